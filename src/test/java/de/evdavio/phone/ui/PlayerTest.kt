/*
 * Tests PlayerActivity directly, using intents captured from PlayerActivity.start and a 30-second
 * WAV served by the stub. The tests cover watch entries written on exit, playback speed,
 * picture-in-picture pausing, the connection-limit dialog, the error panel and next-episode
 * handling. Because the player reports from its own thread, await pumps Robolectric's main looper
 * until a condition holds. The view helpers walk the window's view tree on the main thread to find
 * buttons, texts and the PlayerView.
 */
package de.evdavio.phone.ui

import android.app.PictureInPictureParams
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.evdavio.phone.app
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.loggedIn
import de.evdavio.phone.ui.player.PlayerActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Runs main-looper work until [done] holds (the player reports from its own thread). With [oneTask]
 * it runs one due task at a time, so that [done] sees what that task has just done.
 */
fun await(seconds: Int = 15, oneTask: Boolean = false, done: () -> Boolean) {
    // The timeout uses wall-clock time, because Robolectric's looper clock only moves when
    // advanced.
    val end = System.currentTimeMillis() + seconds * 1000L
    val main = shadowOf(Looper.getMainLooper())
    while (!done()) {
        // check throws IllegalStateException, which fails the test with "timed out".
        check(System.currentTimeMillis() < end) { "timed out" }
        if (oneTask) {
            // With nothing due, a millisecond's sleep lets the player thread post its next task.
            if (main.isIdle) Thread.sleep(1) else main.runOneTask()
            continue
        }
        // Robolectric's clock stands still unless advanced: the player's retries and polls wait on it.
        main.idleFor(Duration.ofMillis(50))
        // A short real sleep gives the player's own threads time between steps.
        Thread.sleep(10)
    }
}

/** The intent that a screen's call of PlayerActivity.start builds. */
fun startIntent(start: (Context) -> Unit): Intent {
    var intent: Intent? = null
    // The wrapper captures the intent instead of starting anything. The !! fails if start never
    // calls startActivity.
    start(object : ContextWrapper(app) { override fun startActivity(i: Intent) { intent = i } })
    return intent!!
}

@RunWith(AndroidJUnit4::class)
class PlayerTest {
    private val repo get() = app.container.repository

    /**
     * Lists a view and all its descendants, depth first, root included.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun ActivityScenario<PlayerActivity>.find(match: (View) -> Boolean): View? {
        var found: View? = null
        onActivity { a -> found = views(a.window.decorView).firstOrNull(match) }
        return found
    }
    /**
     * Matched by prefix, because labels such as the next-episode countdown have more text after
     * it.
     */
    private fun ActivityScenario<PlayerActivity>.button(text: String) = find { it is Button && it.text.startsWith(text) } as Button?
    private fun ActivityScenario<PlayerActivity>.player() = (find { it is PlayerView } as PlayerView).player
    /**
     * "00:30" is the duration shown once the 30-second file is loaded.
     */
    private fun ActivityScenario<PlayerActivity>.showsDuration() = find { it is TextView && it.text == "00:30" } != null

    @Test
    fun watchEntriesWrittenOnExitWithSpeed() {
        val p = loggedIn()
        val wav = "${p.xtreamUrl}/series/demo/geheim/70202.wav"
        runBlocking { app.container.settings.setPlaybackSpeed(1.5f) }
        // Starting at 28 seconds of 30 lets playback run to the end, so the entry is completed.
        val nearEnd = ActivityScenario.launch<PlayerActivity>(startIntent { PlayerActivity.start(it, wav, "Film", false, WatchType.MOVIE, 11L, startAtMs = 28_000) })
        await { nearEnd.showsDuration() }
        // The stored speed of 1.5 is applied to the player.
        assertEquals(1.5f, nearEnd.player()!!.playbackParameters.speed)
        nearEnd.close()
        // Built by hand, so that the main looper runs nothing between the player's build and its
        // pause: Robolectric's audio sink takes data as fast as it comes, so any playing would reach
        // the end at a speed that depends on the threads.
        val early = Robolectric.buildActivity(PlayerActivity::class.java, startIntent { PlayerActivity.start(it, wav, "Film", false, WatchType.MOVIE, 12L, startAtMs = 3_000) }).create().start().resume()
        val view = views(early.get().window.decorView).first { it is PlayerView } as PlayerView
        // The looper runs one task at a time, so the loop stops on the task that attaches the
        // player, before any playing.
        await(oneTask = true) { view.player != null }
        // Pausing at once keeps progress near the 3-second start, hence the 3 to 8 range asserted
        // below.
        view.player!!.pause()
        await { views(view).any { it is TextView && it.text == "00:30" } }
        early.pause().stop().destroy()
        val live = ActivityScenario.launch<PlayerActivity>(startIntent { PlayerActivity.start(it, wav, "Sender", true, WatchType.CHANNEL, 13L) })
        // Live playback stays at speed 1.0 despite the stored 1.5. A missing player also counts as
        // 1.0.
        assertEquals(1.0f, live.player()?.playbackParameters?.speed ?: 1.0f)
        live.close()

        // Entries are written on exit off the main thread, so the test waits for all three.
        await { runBlocking { repo.recentWatches() }.size == 3 }
        val byId = runBlocking { repo.recentWatches() }.associateBy { it.itemId }
        // The live entry has duration 0, while both file entries record 30 seconds.
        assertEquals(listOf(30, 30, 0), listOf(11L, 12L, 13L).map { byId[it]!!.durationSec })
        assertTrue(byId[11]!!.completed)
        assertFalse(byId[12]!!.completed)
        assertTrue(byId[12]!!.progressSec in 3..8)
        // A live channel's entry is stored as completed.
        assertTrue(byId[13]!!.completed)
    }

    @Test
    fun pictureInPicturePlaysOnUntilClosed() {
        val p = loggedIn()
        val live = ActivityScenario.launch<PlayerActivity>(startIntent { PlayerActivity.start(it, "${p.xtreamUrl}/live/demo/geheim/101.ts", "Sender", true, WatchType.CHANNEL, 1L) })
        await { live.player() != null }
        live.onActivity { it.enterPictureInPictureMode(PictureInPictureParams.Builder().build()) }
        // STARTED stands for the paused but visible state in picture-in-picture, where playback
        // must go on.
        live.moveToState(Lifecycle.State.STARTED)
        assertTrue(live.player()!!.playWhenReady)
        // The mini window is closed.
        live.moveToState(Lifecycle.State.CREATED)
        assertFalse(live.player()!!.playWhenReady)
        // Resuming after the window closed plays again.
        live.moveToState(Lifecycle.State.RESUMED)
        assertTrue(live.player()!!.playWhenReady)
    }

    @Test
    fun connectionLimitAsksBeforePlaying() {
        // The "voll" account is at its connection limit, so the player asks before starting.
        val p = loggedIn("voll")
        val intent = startIntent { PlayerActivity.start(it, "${p.xtreamUrl}/live/voll/geheim/101.ts", "Sender", true, WatchType.CHANNEL, 1L) }
        val cancelled = ActivityScenario.launch<PlayerActivity>(intent)
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(views(dialog.window!!.decorView).any { it is TextView && it.text == "Verbindungs-Limit erreicht" })
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The negative button finishes the activity.
        cancelled.onActivity { assertTrue(it.isFinishing) }

        val accepted = ActivityScenario.launch<PlayerActivity>(intent)
        // The test waits for a new dialog, so the one from the first launch is not mistaken for
        // it.
        await { ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog()?.isShowing == true }
        // No player exists until the dialog is accepted.
        assertEquals(null, accepted.player())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(accepted.player() != null)
    }

    @Test
    fun failedStreamShowsErrorRetryAndClose() {
        val p = loggedIn()
        // Stream 9999 is absent from the catalogue, so the HTTP status error text appears.
        val missing = ActivityScenario.launch<PlayerActivity>(startIntent { PlayerActivity.start(it, "${p.xtreamUrl}/movie/demo/geheim/9999.mp4", "Film", false) })
        val error = { missing.find { it is TextView && it.isShown && it.text.contains("ERROR_CODE_IO_BAD_HTTP_STATUS") } != null }
        await(done = error)
        missing.button("Erneut versuchen")!!.performClick()
        // Checked with no wait: the retry hides the error at once, before it fails again.
        assertFalse(error())
        await(done = error)
        missing.button("Schliessen")!!.performClick()
        // "Schliessen" finishes the activity.
        missing.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun nextEpisodeByButtonAndAutoPlay() {
        val p = loggedIn()
        val episode = startIntent {
            // A start at 27 seconds of 30 reaches the end quickly. The nine positional arguments
            // give item id 5 and series id 7, plus the next episode's URL, title and id.
            PlayerActivity.start(it, "${p.xtreamUrl}/series/demo/geheim/70202.wav", "Letzte Runde", false, WatchType.EPISODE, 5L, 7L,
                startAtMs = 27_000, nextUrl = "${p.xtreamUrl}/series/demo/geheim/70201.mkv", nextTitle = "Neue Wege", nextItemId = 6L)
        }
        runBlocking { app.container.settings.setAutoPlayNext(false) }
        val tapped = ActivityScenario.launch<PlayerActivity>(episode)
        // With auto-play off, the countdown button waits to be tapped.
        await { tapped.button("Naechste Folge in")?.isShown == true }
        tapped.button("Naechste Folge in")!!.performClick()
        var next: Intent? = null
        tapped.onActivity { next = shadowOf(it).nextStartedActivity }
        assertEquals("${p.xtreamUrl}/series/demo/geheim/70201.mkv", next!!.getStringExtra("url"))
        assertEquals(listOf(6L, 7L), listOf(next!!.getLongExtra("itemId", 0), next!!.getLongExtra("seriesId", 0)))
        // The started next episode gets no further next episode of its own.
        assertFalse(next!!.hasExtra("nextUrl"))

        runBlocking { app.container.settings.setAutoPlayNext(true) }
        val auto = ActivityScenario.launch<PlayerActivity>(episode)
        // Each poll takes the next started intent off the queue and succeeds once one carries the
        // next episode's title.
        await { var started: Intent? = null; auto.onActivity { started = shadowOf(it).nextStartedActivity }; started?.getStringExtra("title") == "Neue Wege" }
        // Reaching the end stores the finished episode as completed.
        assertTrue(runBlocking { repo.lastWatchFor(WatchType.EPISODE, 5L) }!!.completed)
    }
}
