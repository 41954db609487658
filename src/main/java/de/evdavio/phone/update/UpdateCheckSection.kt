/*
 * Shows the current app version and a button that checks for updates. A found update is held in
 * pending, and while it is set UpdateDialog is shown with a remembered ApkDownloader. checking
 * disables the button during a check, and message reports when no newer version exists. Both
 * dialog callbacks clear pending, which closes the dialog.
 */
package de.evdavio.phone.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evdavio.phone.BuildConfig
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import kotlinx.coroutines.launch

/** Profile block: checks for an update on demand and opens UpdateDialog when there is one. */
@Composable
fun UpdateCheckSection(container: AppContainer) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var checking by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var pending by remember { mutableStateOf<UpdateInfo?>(null) }

    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = bgSurface) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("App-Version ${BuildConfig.VERSION_NAME}", color = textPrimary, fontWeight = FontWeight.SemiBold)
            OutlinedButton(
                onClick = {
                    checking = true
                    scope.launch {
                        // A new UpdateChecker is made on each click. check returns null instead of
                        // throwing, so an unreachable server shows the same latest-version message
                        // as no update.
                        val info = UpdateChecker(container.httpClient, container.json).check(BuildConfig.VERSION_CODE)
                        checking = false
                        pending = info
                        // Cleared when an update is found, so an earlier message does not stay
                        // under the dialog.
                        message = if (info == null) "Du nutzt die neueste Version." else null
                    }
                },
                enabled = !checking,
                shape = RoundedCornerShape(12.dp),
            ) { Text(if (checking) "Suche…" else "Nach Updates suchen") }
            message?.let { Text(it, color = textSecondary, fontSize = 12.sp) }
        }
    }

    pending?.let { info ->
        val downloader = remember(context) { ApkDownloader(context, container.httpClient) }
        UpdateDialog(info, downloader, scope, onLater = { pending = null }, onInstallTriggered = { pending = null })
    }
}
