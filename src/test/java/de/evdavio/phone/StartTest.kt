/*
 * Drives the app from a cold launch through the login form and the start-up work. The start-up
 * work covers auto-sync in its different modes and the update dialog for the stable, forced and
 * broken update channels. Each test sets the update channel through Stub before launching, because
 * the launch reads it. Tests then wait on visible text or on stored settings before asserting.
 * closeAppAfterTest closes every launched scenario and drains the main looper, so no start-up work
 * leaks into the next test.
 */
package de.evdavio.phone

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.evdavio.phone.data.repository.LoginResult
import de.evdavio.phone.data.settings.AutoSyncMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val closeApp = closeAppAfterTest()

    /**
     * Fills all three fields, using the default stub catalogue as the server, and taps "Anmelden".
     * Callers wait for the outcome themselves, because the result arrives asynchronously.
     */
    private fun login(user: String, password: String) {
        compose.onNodeWithText("Server-URL").performTextInput(Stub.url())
        compose.onNodeWithText("Benutzername").performTextInput(user)
        compose.onNodeWithText("Passwort").performTextInput(password)
        compose.onNodeWithText("Anmelden").performClick()
    }

    @Test
    fun loginFromStartOpensHomeAndStoresPlaylist() {
        Stub.updateChannel("current")
        launchApp()
        // Tapping with every field empty must give the fill-in message at once, before any request
        // is made.
        compose.onNodeWithText("Anmelden").performClick()
        compose.onNodeWithText("Bitte Server-URL, Benutzername und Passwort ausfüllen.").assertExists()
        // The stub refuses the wrong password, so "Zugang abgelehnt" must appear and nothing may
        // be stored.
        login("demo", "falsch")
        compose.waitFor("Zugang abgelehnt")
        // performTextInput appends to the field, so the wrong password is cleared first.
        compose.onNodeWithText("Passwort").performTextClearance()
        compose.onNodeWithText("Passwort").performTextInput("geheim")
        compose.onNodeWithText("Anmelden").performClick()
        // Auto-sync runs at once after the first login and fills the Live tab.
        compose.waitFor("Tagesschau 24")
        val stored = runBlocking { app.container.repository.listAllPlaylists() }
        // A single "demo" playlist proves that the refused attempt stored nothing.
        assertEquals(listOf("demo"), stored.map { it.xtreamUsername })
    }

    @Test
    fun autoSyncAtStartFollowsMode() {
        Stub.updateChannel("current")
        val repo = app.container.repository
        val settings = app.container.settings
        runBlocking {
            // The cast makes the test fail at once if the stub refuses the login.
            repo.login("Zuhause", Stub.url(), "demo", "geheim") as LoginResult.Success
            settings.setAutoSyncMode(AutoSyncMode.OFF)
        }
        // The launch is closed right away. waitForIdle then lets the start-up work on the main
        // looper finish before the VOD count is read.
        launchApp().close()
        compose.waitForIdle()
        val playlist = runBlocking { repo.currentPlaylist()!! }
        // With OFF, no sync may run, so the playlist has zero movies. A limit of 0 only asks for
        // the total.
        assertEquals(0, runBlocking { repo.listVod(playlist.id, null, null, 0, 0).total })

        // lastAutoSyncAt is still 0 after the OFF launch, so a WEEKLY launch counts as due.
        runBlocking { settings.setAutoSyncMode(AutoSyncMode.WEEKLY) }
        launchApp()
        compose.waitFor("Tagesschau 24")
        // The sync timestamp is awaited before counting, because the Live tab can show before
        // movies and series are stored.
        compose.waitUntil(10_000) { runBlocking { settings.lastAutoSyncAt.first() } > 0 }
        // 58 movies and 2 series are what the default stub catalogue holds.
        assertEquals(58, runBlocking { repo.listVod(playlist.id, null, null, 0, 0).total })
        assertEquals(2, runBlocking { repo.listSeries(playlist.id, null, null, 0, 0).total })
    }

    @Test
    fun updateDialogLaterAndInstall() {
        // loggedIn selects the "current" channel itself, so the channel is switched to "stable"
        // only afterwards.
        loggedIn()
        val settings = app.container.settings
        Stub.updateChannel("stable")
        val first = launchApp()
        compose.waitFor("Neue Version: 1.4")
        compose.onNodeWithText("Später").performClick()
        // Tapping "Später" must store the offered version number, here 5, as dismissed.
        compose.waitUntil(5_000) { runBlocking { settings.lastUpdateDismissedVersion.first() } == 5L }
        first.close()

        // The next start checks again (the six hours are reset) but leaves the dismissed version out.
        runBlocking { settings.setLastUpdateCheckAt(0) }
        launchApp()
        compose.waitFor("Tagesschau 24")
        // Waiting for a fresh check timestamp ensures the check really ran before the missing
        // dialog is asserted.
        compose.waitUntil(5_000) { runBlocking { settings.lastUpdateCheckAt.first() } > 0 }
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(hasText("Update verfügbar")).fetchSemanticsNodes().isEmpty())

        // A forced update shows even when dismissed, and offers no "Später".
        runBlocking { settings.setLastUpdateCheckAt(0); settings.setLastUpdateDismissedVersion(6) }
        // Dismissed version 6 would cover the forced offer too, which makes this a test that
        // forced updates ignore the dismissal.
        Stub.updateChannel("forced")
        val forced = launchApp()
        compose.waitFor("Neue Version: 1.5")
        assertTrue(compose.onAllNodes(hasText("Später")).fetchSemanticsNodes().isEmpty())
        compose.onNodeWithText("Jetzt aktualisieren").performClick()
        // The install is expected as an ACTION_VIEW intent carrying the APK MIME type. Other
        // started activities are passed over.
        val install = forced.waitForStarted(compose) { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        // The downloaded file's text is checked against what the stub serves for that update.
        assertTrue(app.cacheDir.resolve("updates/checktv-update.apk").readText().startsWith("checktv-6.apk"))
    }

    @Test
    fun failedDownloadShowsErrorAndRetries() {
        loggedIn()
        // The check time is reset so this launch checks again, even though loggedIn ran just
        // before.
        runBlocking { app.container.settings.setLastUpdateCheckAt(0) }
        Stub.updateChannel("broken")
        launchApp()
        compose.waitFor("Neue Version: 1.6")
        compose.onNodeWithText("Jetzt aktualisieren").performClick()
        compose.waitFor("Update fehlgeschlagen: HTTP 404")
        // A retry after the HTTP 404 must fail the same way and show the same message again.
        compose.onNodeWithText("Erneut versuchen").performClick()
        compose.waitFor("Update fehlgeschlagen: HTTP 404")
    }
}
