/*
 * Tests the series screens against stubbed series and episode data. It covers the detail view, the
 * player hand-off, the grid filters and the recently watched list. Playback is checked through the
 * intent the app starts: its extras carry the stream URL, ids, the next episode and the resume
 * position. Watch progress and favourites are seeded or checked directly in the repository, so the
 * UI's reaction can be compared with stored state.
 */
package de.evdavio.phone.ui

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.evdavio.phone.app
import de.evdavio.phone.closeAppAfterTest
import de.evdavio.phone.data.model.FavoriteType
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SeriesTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val closeApp = closeAppAfterTest()
    private val repo get() = app.container.repository

    private fun openSeries() = launchApp().also {
        compose.onNodeWithText("Serien").performClick()
        // The screen counts as loaded once the count label reads "2 Serien", matching the two
        // series in the stub data.
        compose.waitFor("2 Serien")
    }

    @Test
    fun detailEpisodesPlayWithNextResumeAndFavourite() {
        val p = loggedIn()
        val app = openSeries()
        compose.onNodeWithText("Kommissar Kühn").performClick()
        compose.waitFor("2. Letzte Runde")
        listOf("Staffel 1", "Staffel 2", "1. Der erste Fall", "2. Die Spur", "1. Neue Wege").forEach { compose.onNodeWithText(it).assertExists() }
        // Searches "Kommissar" with page size 1. single() fails unless exactly one series matches.
        val series = runBlocking { repo.listSeries(p.id, null, "Kommissar", 0, 1).items.single() }
        val episodes = runBlocking { repo.listEpisodes(series.id) }

        compose.onNodeWithText("1. Der erste Fall").performClick()
        // The predicate accepts any intent, so the first one started after the click is taken.
        val first = app.waitForStarted(compose) { true }
        assertEquals(episodes[0].streamUrl, first.getStringExtra("url"))
        // A default of -1 makes a missing extra fail the comparison instead of passing silently.
        assertEquals(listOf(episodes[0].id, series.id, episodes[1].id), listOf("itemId", "seriesId", "nextItemId").map { first.getLongExtra(it, -1) })
        assertEquals(episodes[1].streamUrl, first.getStringExtra("nextUrl"))
        assertEquals(listOf("EPISODE", "Die Spur"), listOf(first.getStringExtra("watchType"), first.getStringExtra("nextTitle")))

        runBlocking { repo.recordWatch(WatchEntry(WatchType.EPISODE, episodes[1].id, series.id, progressSec = 120, durationSec = 2700)) }
        compose.onNodeWithText("2. Die Spur").performClick()
        // 120 stored seconds become 120 × 1000 = 120000 ms in startAtMs.
        assertEquals(120_000L, app.waitForStarted(compose) { true }.getLongExtra("startAtMs", -1))

        compose.onNodeWithContentDescription("Favorit").performClick()
        compose.waitUntil(5_000) { runBlocking { repo.isFavorite(FavoriteType.SERIES, series.id) } }
        compose.onNodeWithContentDescription("Zurück").performClick()
        compose.onNodeWithText("Alle Kategorien").performClick()
        compose.onNodeWithText("Favoriten").performClick()
        compose.waitFor("1 Serien")

        // Opened again, the detail syncs its episodes anew; the saved position still resumes.
        compose.onNodeWithText("Kommissar Kühn").performClick()
        compose.waitFor("2. Die Spur")
        // Waits until no indeterminate progress bar remains, so the episode re-sync has finished
        // before the episode is clicked.
        compose.waitUntil(10_000) { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("2. Die Spur").performClick()
        assertEquals(120_000L, app.waitForStarted(compose) { true }.getLongExtra("startAtMs", -1))
    }

    @Test
    fun gridSearchCategoryAndRecentPlaysLastEpisode() {
        val p = loggedIn()
        val app = openSeries()
        compose.onNodeWithText("Serien suchen…").performTextInput("sonne")
        compose.waitFor("1 Serien")
        compose.onNodeWithText("Familie Sonnenschein").assertExists()
        compose.onNodeWithText("Alle Kategorien").performClick()
        // With the "sonne" search still active, the Krimi category matches nothing.
        compose.onNodeWithText("Krimi").performClick()
        compose.waitFor("Keine Serien gefunden")

        val series = runBlocking { repo.listSeries(p.id, null, "Kommissar", 0, 1).items.single() }
        val episode = runBlocking {
            // Episodes are synced first so that index 2 exists. In the detail order that is the
            // first Staffel 2 episode, "Neue Wege".
            repo.syncEpisodes(p, series.id, series.externalId)
            repo.listEpisodes(series.id)[2].also {
                repo.recordWatch(WatchEntry(WatchType.EPISODE, it.id, series.id, progressSec = 300, durationSec = 2700))
            }
        }
        compose.onNodeWithText("Krimi").performClick()
        compose.onNodeWithText("Zuletzt gesehen").performClick()
        compose.waitFor("1 Serien")
        compose.onNodeWithText("Kommissar Kühn").performClick()
        // In the recently watched view, a click on a series starts its last watched episode
        // directly: 300 s resume at 300000 ms.
        val play = app.waitForStarted(compose) { true }
        assertEquals(listOf(episode.streamUrl, "Neue Wege"), listOf(play.getStringExtra("url"), play.getStringExtra("title")))
        assertEquals(300_000L, play.getLongExtra("startAtMs", -1))

        compose.onNodeWithText("✕").performClick()
        compose.waitFor("Keine Serien gefunden")
        // Removing the entry deletes the series' last watch. The "Zuletzt gesehen" filter itself
        // stays selectable even though it is now empty.
        assertNull(runBlocking { repo.lastWatchForSeries(series.id) })
        assertFalse(compose.shows("Kommissar Kühn"))
        assertTrue(compose.shows("Zuletzt gesehen"))
    }
}
