/*
 * Drives the Movies tab: paging, category, search and recent filters, the refresh button, and the
 * detail screen with favourite, play, resume and trailer. Started player intents are checked
 * through the scenario. The count label, such as "58 Filme", is waited on to know a list has
 * loaded. The category selector shows the current choice, so tapping that label reopens the menu.
 */
package de.evdavio.phone.ui

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.evdavio.phone.app
import de.evdavio.phone.closeAppAfterTest
import de.evdavio.phone.data.model.FavoriteType
import de.evdavio.phone.data.model.WatchEntry
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.launchApp
import de.evdavio.phone.loggedIn
import de.evdavio.phone.shows
import de.evdavio.phone.ui.player.PlayerActivity
import de.evdavio.phone.waitFor
import de.evdavio.phone.waitForStarted
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MoviesTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val closeApp = closeAppAfterTest()
    private val repo get() = app.container.repository

    /**
     * Launches, switches to the Filme tab, and waits for the full count of 58, so the grid has
     * loaded.
     */
    private fun openMovies() = launchApp().also {
        compose.onNodeWithText("Filme").performClick()
        compose.waitFor("58 Filme")
    }

    @Test
    fun gridSearchCategoryPagesAndRecent() {
        val p = loggedIn()
        openMovies()
        // The pager row is scrolled into view first. Its text says page 1 of 2 for 58 films.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Seite 1 / 2 · 58 Filme"))
        compose.onNodeWithText("Weiter").performClick()
        // "Mitternacht" shows on the second page.
        compose.waitFor("Mitternacht")
        compose.onNodeWithText("Alle Kategorien").performClick()
        compose.onNodeWithText("Drama").performClick()
        compose.waitFor("1 Filme")
        compose.onNodeWithText("Der lange Weg").assertExists()

        // The selector now reads "Drama", so tapping it reopens the menu.
        compose.onNodeWithText("Drama").performClick()
        compose.onNodeWithText("Alle Kategorien").performClick()
        compose.onNodeWithText("Filme suchen…").performTextInput("donner")
        compose.waitFor("Blitz und Donner")
        assertFalse(compose.shows("Der lange Weg"))

        val movie = runBlocking { repo.listVod(p.id, null, "Blitz", 0, 1).items.single() }
        // A watch entry of 60 of 600 seconds makes the movie appear under "Zuletzt gesehen".
        runBlocking { repo.recordWatch(WatchEntry(WatchType.MOVIE, movie.id, progressSec = 60, durationSec = 600)) }
        compose.onNodeWithText("Alle Kategorien").performClick()
        compose.onNodeWithText("Zuletzt gesehen").performClick()
        compose.waitFor("1 Filme")
        compose.onNodeWithContentDescription("Entfernen").performClick()
        compose.waitFor("Keine Filme gefunden")
        // Removing it from the recent grid must delete the repository entry.
        assertEquals(null, runBlocking { repo.lastWatchFor(WatchType.MOVIE, movie.id) })

        compose.onNodeWithContentDescription("Aktualisieren").performClick()
        // The button's semantics are checked for the Disabled key, which stays while the refresh
        // runs. The wait ends when the key is gone.
        compose.waitUntil(10_000) { compose.onNodeWithContentDescription("Aktualisieren").fetchSemanticsNode().config.none { it.key.name == "Disabled" } }
    }

    @Test
    fun detailFavouritePlayResumeAndTrailer() {
        val p = loggedIn()
        val movie = runBlocking { repo.listVod(p.id, null, "Der lange", 0, 1).items.single() }
        val app = openMovies()
        compose.onNodeWithText("Filme suchen…").performTextInput("weg")
        compose.waitFor("1 Filme")
        compose.onNodeWithText("Der lange Weg").performClick()
        // The detail line joins year, minutes and genre.
        compose.waitFor("2021 · 105 min · Drama")
        compose.onNodeWithText("Eine Reise quer durch Europa.").assertExists()
        compose.onNodeWithText("Regie: Lena Vogt").assertExists()

        compose.onNodeWithContentDescription("Favorit").performClick()
        // The favourite is written asynchronously, so the repository is polled.
        compose.waitUntil(5_000) { runBlocking { repo.isFavorite(FavoriteType.MOVIE, movie.id) } }

        compose.onNodeWithText("Wiedergabe").performClick()
        val play = app.waitForStarted(compose) { it.getStringExtra("url") == movie.streamUrl }
        // Without a watch entry, playback starts at 0 ms, and the intent carries the movie's id.
        assertEquals(listOf(0L, movie.id), listOf(play.getLongExtra("startAtMs", -1), play.getLongExtra("itemId", -1)))
        // A position of 95 seconds is recorded before the trailer is played.
        runBlocking { repo.recordWatch(WatchEntry(WatchType.MOVIE, movie.id, progressSec = 95, durationSec = 6300)) }
        compose.onNodeWithText("Trailer").performClick()
        val trailer = app.waitForStarted(compose) { true }
        assertTrue(trailer.getStringExtra("url")!!.endsWith("/trailer/1001.mp4"))
        // The trailer is really launched in the player and closed, so the check below shows it
        // left the movie's position and favourite alone.
        ActivityScenario.launch<PlayerActivity>(trailer).close()

        // Back in the grid, the favourites list it; reopened, the heart and the position saved
        // before the trailer hold.
        compose.onNodeWithContentDescription("Zurück").performClick()
        compose.onNodeWithText("Alle Kategorien").performClick()
        compose.onNodeWithText("Favoriten").performClick()
        compose.waitFor("1 Filme")
        compose.onNodeWithText("Der lange Weg").performClick()
        compose.waitFor("2021 · 105 min · Drama")
        compose.onNodeWithText("Wiedergabe").performClick()
        // "Wiedergabe" now offers a choice, and "Fortsetzen" resumes at 95 seconds, which is
        // 95,000 ms.
        compose.onNodeWithText("Fortsetzen").performClick()
        assertEquals(95_000L, app.waitForStarted(compose) { true }.getLongExtra("startAtMs", -1))
    }
}
