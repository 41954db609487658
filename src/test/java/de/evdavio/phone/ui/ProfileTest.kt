/*
 * Drives the profile screen end to end through Compose test rules against a stubbed backend, then
 * checks each UI action against the repository, settings store or crash record the app keeps. Each
 * test logs in, launches the app and opens the profile tab through openProfile. It then clicks by
 * visible German text or content description. Where a change is written asynchronously, the test
 * polls the repository with waitUntil inside runBlocking rather than trusting the screen. The
 * closeApp rule shuts the app after every test, so no state carries over between tests.
 */
package de.evdavio.phone.ui

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.evdavio.phone.Stub
import de.evdavio.phone.app
import de.evdavio.phone.closeAppAfterTest
import de.evdavio.phone.data.model.WatchEntry
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.data.settings.AutoSyncMode
import de.evdavio.phone.launchApp
import de.evdavio.phone.loggedIn
import de.evdavio.phone.shows
import de.evdavio.phone.util.CrashReporter
import de.evdavio.phone.waitFor
import de.evdavio.phone.waitForStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ProfileTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val closeApp = closeAppAfterTest()
    /**
     * A getter, not a stored value, so each access reads the container of the app instance running
     * now; this matters once the app is relaunched in the middle of a test.
     */
    private val repo get() = app.container.repository

    /**
     * Returns launchApp's result so callers can later close the app or wait for intents it starts.
     * The profile screen counts as loaded once "Zuhause" appears.
     */
    private fun openProfile() = launchApp().also {
        compose.onNodeWithText("Profil").performClick()
        compose.waitFor("Zuhause")
    }
    /**
     * Scrolls first because the profile is a long list, and a click on a node outside the viewport
     * would not land.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /** The row buttons of the playlist card: edit name, server, user, show password, edit password. */
    private fun rowButton(index: Int) = compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Passwort")))[index].performClick()

    @Test
    fun playlistDataEditsAndDataActions() {
        loggedIn()
        val app = openProfile()
        // The password starts masked. Row button 3 reveals the stored "geheim".
        compose.onNodeWithText("••••••••").assertExists()
        rowButton(3)
        compose.waitFor("geheim")
        rowButton(4)
        // Save stays disabled both before any edit and after the field is cleared, so an unchanged
        // or empty password cannot be saved.
        compose.onNodeWithText("Speichern").assertIsNotEnabled()
        compose.onNode(hasText("Passwort") and hasSetTextAction()).performTextClearance()
        compose.onNodeWithText("Speichern").assertIsNotEnabled()
        compose.onNode(hasText("Passwort") and hasSetTextAction()).performTextInput("neu12345")
        compose.onNodeWithText("Speichern").assertIsEnabled().performClick()
        // The save is asynchronous, so the test polls the stored playlist for up to 5 seconds
        // instead of checking it once.
        compose.waitUntil(5_000) { runBlocking { repo.currentPlaylist()!!.xtreamPassword } == "neu12345" }

        rowButton(0)
        compose.onNode(hasText("Name") and hasSetTextAction()).performTextClearance()
        compose.onNode(hasText("Name") and hasSetTextAction()).performTextInput("Wohnzimmer")
        compose.onNodeWithText("Speichern").performClick()
        compose.waitFor("Wohnzimmer")
        // The password is changed behind the UI's back. Because it is still revealed, seeing
        // "geheim" again proves the screen follows repository changes.
        runBlocking { repo.updatePlaylist(repo.currentPlaylist()!!.id, password = "geheim") }
        compose.waitFor("geheim")

        click("Jetzt aktualisieren")
        compose.waitFor("Aktualisiert: 4 Sender, 58 Filme, 2 Serien")
        // Records a completed channel watch so the clean-up below has history to remove, and its
        // effect can be checked through recentWatches.
        runBlocking { repo.recordWatch(WatchEntry(WatchType.CHANNEL, 1, completed = true)) }
        click("Daten bereinigen")
        compose.waitFor("Wiedergabeverlauf bereinigt")
        assertEquals(emptyList<Any>(), runBlocking { repo.recentWatches() })
        click("Daten neu laden")
        compose.waitFor("Aktualisiert: 4 Sender, 58 Filme, 2 Serien")

        // With the stub's channel set to "stable", the update check is expected to offer version
        // 1.4. The dialog is dismissed before the link below is tapped.
        Stub.updateChannel("stable")
        click("Nach Updates suchen")
        compose.waitFor("Neue Version: 1.4")
        compose.onNodeWithText("Später").performClick()
        compose.onNodeWithText("CheckTV").performScrollTo().performClick()
        // Passes only when the app starts an ACTION_VIEW intent, meaning the link is handed off to
        // another app.
        assertEquals(Intent.ACTION_VIEW, app.waitForStarted(compose) { it.action == Intent.ACTION_VIEW }.action)
    }

    @Test
    fun settingsSwitchDeletePlaylistsAndReset() {
        // Keeps the originally logged-in playlist so its id can be compared after switching back
        // and after the reset.
        val first = loggedIn()
        val adding = openProfile()
        click("Playlist hinzufügen")
        compose.waitFor("Playlist anmelden")
        listOf("Name" to "Zweitanbieter", "Server-URL" to Stub.url(), "Benutzername" to "voll", "Passwort" to "geheim")
            .forEach { (field, value) -> compose.onNodeWithText(field).performTextInput(value) }
        compose.onNodeWithText("Anmelden").performClick()
        // Logging in hits the stub server, so up to 10 seconds are allowed for the login form to
        // disappear.
        compose.waitUntil(10_000) { !compose.shows("Playlist anmelden") }
        assertEquals("Zweitanbieter", runBlocking { repo.currentPlaylist()!!.name })
        // Home may come back on another tab than Profil, so the app starts anew for the next steps.
        adding.close()
        openProfile()
        click("Zuhause")
        compose.waitFor("demo")
        // Selecting the entry makes the first playlist current again. Only then is the second
        // playlist deleted, leaving exactly one.
        assertEquals(first.id, runBlocking { repo.currentPlaylist()!!.id })
        compose.onNodeWithContentDescription("Playlist Zweitanbieter löschen").performScrollTo().performClick()
        compose.waitUntil(5_000) { runBlocking { repo.listAllPlaylists() }.size == 1 }

        val settings = app.container.settings
        // The chips scroll sideways: first bring the section below them into view.
        compose.onNodeWithText("Wiedergabegeschwindigkeit (Filme und Serien)").performScrollTo()
        click("Wöchentlich")
        compose.waitUntil(5_000) { runBlocking { settings.autoSyncMode.first() } == AutoSyncMode.WEEKLY }
        compose.onNodeWithText("Wiedergabe und Inhalte").performScrollTo()
        click("1.5x")
        compose.waitUntil(5_000) { runBlocking { settings.playbackSpeed.first() } == 1.5f }
        // The first toggleable node is the auto-play switch. It is on by default, so one click
        // must turn it off.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        compose.waitUntil(5_000) { runBlocking { !settings.autoPlayNext.first() } }

        click("Zuruecksetzen")
        click("Bestaetigen")
        compose.waitFor("Playlist anmelden")
        assertEquals(emptyList<Any>(), runBlocking { repo.listAllPlaylists() })
        // After the reset, no playlists remain and the VOD table is empty too: a total of 0 for
        // the first playlist's id with no filter.
        assertEquals(0, runBlocking { repo.listVod(first.id, null, null, 0, 0).total })
    }

    @Test
    fun crashIsShownUntilCleared() {
        loggedIn()
        // The exception goes uncaught on its own thread, and join waits for that thread to end.
        // This way the crash is recorded before the app is launched and reads it.
        Thread { throw IllegalStateException("Testabsturz") }.apply { start(); join() }
        openProfile()
        click("Letzter Crash erkannt:")
        compose.waitFor("Testabsturz", substring = true)
        click("Loeschen")
        compose.waitFor("Keine Crashes seit letztem Start.")
        assertNull(CrashReporter.lastCrash(app))
    }
}
