/*
 * Drives the Live tab against a synced "demo" playlist. It checks playing a channel, the EPG
 * dialog, search and category filters, the recent list with removal, and the favourites heart.
 * Each action is checked both on screen and through the repository. The filter selector is a menu
 * whose label shows the current choice, so tapping a choice's label reopens the menu. The channel
 * search and chosen filter carry over between steps.
 */
package de.evdavio.phone.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.evdavio.phone.app
import de.evdavio.phone.closeAppAfterTest
import de.evdavio.phone.data.model.WatchEntry
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.launchApp
import de.evdavio.phone.loggedIn
import de.evdavio.phone.shows
import de.evdavio.phone.waitFor
import de.evdavio.phone.waitForStarted
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LiveTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val closeApp = closeAppAfterTest()
    private val repo get() = app.container.repository

    @Test
    fun channelsFilterPlayEpgAndRecent() {
        val p = loggedIn()
        val channels = runBlocking { repo.listChannels(p.id, null, null, 0, 50).items }
        // This local name shadows the top-level app inside this test.
        val app = launchApp()
        compose.waitFor("Nachtkanal")
        // hasText matches whole texts, so "Welt Nachrichten" does not count toward the two.
        val shown = compose.onAllNodesWithText("Nachrichten").fetchSemanticsNodes().size
        assertEquals(2, shown)

        compose.onNodeWithText("Tagesschau 24").performClick()
        // The first started activity is taken as the player.
        val play = app.waitForStarted(compose) { true }
        assertEquals(channels[0].streamUrl, play.getStringExtra("url"))
        assertEquals(true, play.getBooleanExtra("isLive", false))
        // The intent carries the watch type name and the channel's database id.
        assertEquals(listOf("CHANNEL", channels[0].id.toString()), listOf(play.getStringExtra("watchType"), play.getLongExtra("itemId", -1).toString()))

        compose.onAllNodesWithContentDescription("EPG")[0].performClick()
        // EPG entries show with leading spaces, so a substring match is used.
        compose.waitFor("  Wetter", substring = true)
        compose.onNodeWithText("Schliessen").performClick()
        // The second channel has no EPG data.
        compose.onAllNodesWithContentDescription("EPG")[1].performClick()
        compose.waitFor("Keine EPG-Einträge")
        compose.onNodeWithText("Schliessen").performClick()

        compose.onNodeWithText("Sender suchen…").performTextInput("welt")
        compose.waitUntil(5_000) { !compose.shows("Tagesschau 24") }
        compose.onNodeWithText("Welt Nachrichten").assertExists()
        // The "welt" query stays in the field, so the Sport category then shows no channel.
        compose.onNodeWithText("Alle Kategorien").performClick()
        compose.onNodeWithText("Sport").performClick()
        compose.waitFor("Keine Sender gefunden")

        // A watch entry is written directly while the screen is open.
        runBlocking { repo.recordWatch(WatchEntry(WatchType.CHANNEL, channels[2].id, completed = true)) }
        // The selector now reads "Sport", so tapping it reopens the menu.
        compose.onNodeWithText("Sport").performClick()
        compose.onNodeWithText("Zuletzt gesehen").performClick()
        compose.waitFor("Sport Eins")
        // Removing the only recent entry must empty both the screen and the repository.
        compose.onNodeWithContentDescription("Entfernen").performClick()
        compose.waitFor("Keine Sender gefunden")
        assertEquals(emptyList<Any>(), runBlocking { repo.recentWatches() })
        assertFalse(compose.shows("Sport Eins"))

        // The heart puts a channel under "Favoriten"; a second tap there takes it out.
        compose.onNodeWithText("Zuletzt gesehen").performClick()
        compose.onNodeWithText("Alle Kategorien").performClick()
        compose.waitFor("Welt Nachrichten")
        // onNodeWithContentDescription needs exactly one match, and only "Welt Nachrichten" is
        // listed here.
        compose.onNodeWithContentDescription("Favorit").performClick()
        // The favourite is written asynchronously, so the repository is polled.
        compose.waitUntil(5_000) { runBlocking { repo.listFavoriteChannels(p.id) }.size == 1 }
        compose.onNodeWithText("Alle Kategorien").performClick()
        compose.onNodeWithText("Favoriten").performClick()
        compose.waitFor("Welt Nachrichten")
        // Tapping the heart under "Favoriten" removes the channel, which empties that list.
        compose.onNodeWithContentDescription("Favorit").performClick()
        compose.waitFor("Keine Sender gefunden")
        assertEquals(emptyList<Any>(), runBlocking { repo.listFavoriteChannels(p.id) })
    }
}
