/*
 * Hosts the app's Compose entry point. The activity takes the shared container from its
 * Application and renders AppRoot inside the theme. AppRoot picks the start route from the stored
 * playlist, runs a throttled background sync whenever a playlist appears, and checks for an app
 * update at most every six hours. A found update is kept in local state and shown as a dialog over
 * the navigation graph until the user postpones it or starts the install.
 */
package de.evdavio.phone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.rememberNavController
import de.evdavio.phone.data.settings.AutoSyncMode
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.navigation.AppNavGraph
import de.evdavio.phone.ui.theme.CheckTvTheme
import de.evdavio.phone.update.ApkDownloader
import de.evdavio.phone.update.UpdateChecker
import de.evdavio.phone.update.UpdateDialog
import de.evdavio.phone.update.UpdateInfo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as CheckTvApp).container
        setContent { CheckTvTheme { AppRoot(container) } }
    }
}

@Composable
fun AppRoot(container: AppContainer) {
    val nav = rememberNavController()
    val playlist by container.repository.observePlaylist().collectAsStateWithLifecycle(initialValue = null)
    // The flow's initial value is null, so the first composition always chooses "login" until a
    // stored playlist is emitted.
    val start = if (playlist != null) "home" else "login"

    // Auto-Sync beim App-Start, sobald eine Playlist vorhanden ist.
    LaunchedEffect(playlist?.id) {
        // The effect is keyed on the playlist id, so it reruns when a different playlist is
        // observed; with no playlist it returns at once.
        val p = playlist ?: return@LaunchedEffect
        val mode = container.settings.autoSyncMode.first()
        if (mode == AutoSyncMode.OFF) return@LaunchedEffect

        val last = container.settings.lastAutoSyncAt.first()
        val now = System.currentTimeMillis()
        // Sync is skipped while fewer than mode.intervalMs milliseconds have passed since the last
        // recorded sync.
        if (now - last < mode.intervalMs) return@LaunchedEffect

        // The timestamp is written only after all three syncs succeed, so an exception leaves it
        // unchanged and the next run tries again.
        try {
            container.repository.syncLive(p)
            container.repository.syncVod(p)
            container.repository.syncSeriesIndex(p)
            container.settings.setLastAutoSyncAt(now)
        } catch (e: Exception) {
        }
    }

    // Auto-Update-Check einmal pro 6h. Bei verfügbarer Version zeigen wir den
    // Dialog über den NavHost.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var pendingUpdate by remember { mutableStateOf<UpdateInfo?>(null) }

    LaunchedEffect(Unit) {
        val now = System.currentTimeMillis()
        val last = container.settings.lastUpdateCheckAt.first()
        // 6 × 60 × 60 × 1000 = 21,600,000 ms.
        val sixHours = 6L * 60 * 60 * 1000
        if (now - last < sixHours) return@LaunchedEffect
        val info = UpdateChecker(container.httpClient, container.json).check(BuildConfig.VERSION_CODE)
        // The check time is saved even when no update is found, which throttles the next check.
        container.settings.setLastUpdateCheckAt(now)
        if (info != null) {
            // Diese Version wurde schon abgelehnt? Dann nicht erneut zeigen, außer bei Pflicht-Update.
            val dismissed = container.settings.lastUpdateDismissedVersion.first()
            // The dismissed version is stored as a Long and narrowed for comparison; forced
            // updates bypass the dismissal.
            if (!info.forceUpdate && dismissed.toInt() == info.versionCode) return@LaunchedEffect
            pendingUpdate = info
        }
    }

    AppNavGraph(navController = nav, startDestination = start, container = container)

    // "Later" stores this versionCode so the check above hides it next time, while triggering the
    // install only clears the state.
    pendingUpdate?.let { info ->
        val downloader = remember(context) { ApkDownloader(context, container.httpClient) }
        UpdateDialog(
            info = info,
            downloader = downloader,
            scope = scope,
            onLater = {
                scope.launch { container.settings.setLastUpdateDismissedVersion(info.versionCode.toLong()) }
                pendingUpdate = null
            },
            onInstallTriggered = { pendingUpdate = null },
        )
    }
}
