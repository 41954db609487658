/*
 * Shared helpers for the Robolectric tests. Stub starts one local Python server process per
 * catalogue file and points the update check at one of its channels through a system property.
 * launchApp records each scenario, and closeAppAfterTest closes them and drains the main looper
 * after each test. loggedIn prepares a logged-in, fully synced playlist directly through the
 * repository, so UI tests can start with content. The Compose and scenario extensions poll with a
 * timeout, so asynchronous work can finish before assertions.
 */
package de.evdavio.phone

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.evdavio.phone.data.model.Playlist
import de.evdavio.phone.data.repository.LoginResult
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The Xtream and update stand-in (stubs/xtream_stub.py), one process per catalogue file. */
object Stub {
    /**
     * Maps a catalogue's absolute path to the base URL of its server process. The lock around
     * getOrPut keeps concurrent callers from starting two processes for one file.
     */
    private val started = HashMap<String, String>()

    /** Base URL of a stand-in serving [catalogue] (stubs/catalogue.json by default). */
    fun url(catalogue: File = File("stubs/catalogue.json")): String = synchronized(started) {
        started.getOrPut(catalogue.absolutePath) {
            // Error output is merged into standard output, so the first line read, whichever
            // stream wrote it, is taken as the port. readLine blocks until the process prints it.
            val process = ProcessBuilder("python3", "stubs/xtream_stub.py", "0", catalogue.absolutePath)
                .redirectErrorStream(true).start()
            // The processes live for the whole JVM run and are reused across tests. The hook
            // destroys them at exit.
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().trim()
        }
    }

    /** Points the app's update check at one of the stand-in's update channels. */
    fun updateChannel(name: String) {
        // Calling url() here starts the default catalogue's server if it is not running yet.
        System.setProperty("checktv.updateUrl", "${url()}/update/$name.json")
    }
}

/**
 * The Robolectric application under test, cast to the app class so its container is reachable.
 */
val app: CheckTvApp get() = ApplicationProvider.getApplicationContext()

/**
 * Every scenario started through launchApp in the current test, kept so the rule can close them.
 */
private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/** Starts the app as the launcher does. */
fun launchApp(): ActivityScenario<MainActivity> =
    ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).also { launched += it }

/**
 * Closes the app after a test and runs what is left on the main looper. Robolectric drops what is still
 * queued there when a test ends, and a dropped Compose dispatch (AndroidUiDispatcher) would keep state
 * written off the main thread from being applied in every later test of the run.
 */
fun closeAppAfterTest() = object : ExternalResource() {
    override fun after() {
        // onEach closes each scenario and then clear empties the list, so the next test starts
        // with none.
        launched.onEach { it.close() }.clear()
        // Drains whatever is still queued on the main looper before Robolectric resets it.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Logs in to the stand-in through the repository and syncs it, as the app's auto-sync would. */
fun loggedIn(username: String = "demo"): Playlist = runBlocking {
    Stub.updateChannel("current")
    val repo = app.container.repository
    // The cast fails fast if the stub refuses this user.
    val id = (repo.login("Zuhause", Stub.url(), username, "geheim") as LoginResult.Success).playlistId
    // The playlist is made active, because currentPlaylist reads the active id.
    app.container.settings.setActivePlaylistId(id)
    val playlist = repo.currentPlaylist()!!
    repo.syncLive(playlist)
    repo.syncVod(playlist)
    repo.syncSeriesIndex(playlist)
    app.container.settings.setLastAutoSyncAt(System.currentTimeMillis())
    // The playlist is read again after the syncs, so the returned copy carries what they stored,
    // such as lastSyncAt.
    repo.currentPlaylist()!!
}

/**
 * Polls for up to 10 seconds. hasText matches the whole text unless substring is true.
 */
fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/**
 * Checks once without waiting, for asserting that text is absent.
 */
fun ComposeTestRule.shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

/** Waits for an activity start from this activity that matches, passing over the others. */
fun <A : Activity> ActivityScenario<A>.waitForStarted(compose: ComposeTestRule, match: (Intent) -> Boolean): Intent {
    var found: Intent? = null
    compose.waitUntil(10_000) {
        // onActivity runs on the main thread. The loop takes started intents off the shadow's
        // queue until one matches or the queue is empty. Non-matching intents are consumed and
        // lost.
        onActivity { while (found == null) found = (shadowOf(it).nextStartedActivity ?: break).takeIf(match) }
        found != null
    }
    // waitUntil throws on timeout, so found is set whenever this line is reached.
    return found!!
}
