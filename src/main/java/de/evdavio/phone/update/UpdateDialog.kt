/*
 * Shows a modal update prompt whose content, buttons and dismiss behaviour all follow one phase
 * value held in composition state. The confirm button resets that phase to an empty download and
 * launches downloadUpdate in the caller's scope, passing a callback through which later phases are
 * written back. When the phase becomes ReadyToInstall, an effect calls installUpdate with the
 * caller's onInstallTriggered. Forced updates hide the later option and block dismissal while
 * idle, and every update blocks dismissal during a download.
 */
package de.evdavio.phone.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.danger
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fixed colours for the button gradient; the start colour is also used for the progress bar, so
 * both stay independent of the theme.
 */
private val GradientStart = Color(0xFFE91E63)
private val GradientEnd = Color(0xFF9C27B0)

/**
 * Modaler Update-Dialog. Phasen:
 *  - Idle:      Aufforderung mit "Jetzt aktualisieren"-Button
 *  - Downloading: Fortschrittsbalken + Bytes geladen/gesamt
 *  - ReadyToInstall: Installer wird per LaunchedEffect gestartet
 *  - Failed:    Fehlermeldung mit "Erneut versuchen"-Button
 *
 * Force-Update blendet den "Später"-Knopf aus.
 */
@Composable
fun UpdateDialog(
    info: UpdateInfo,
    downloader: ApkDownloader,
    scope: CoroutineScope,
    onLater: () -> Unit,
    onInstallTriggered: () -> Unit,
) {
    // Starts as Idle whenever the dialog enters composition; plain remember keeps it across
    // recompositions but not across a recreation of the composition.
    var phase by remember { mutableStateOf<UpdatePhase>(UpdatePhase.Idle) }

    // Wenn Phase auf ReadyToInstall wechselt, Installer starten.
    LaunchedEffect(phase) {
        // Copied to a local val because a delegated var cannot be smart cast, and the cast to
        // ReadyToInstall is needed to pass p to installUpdate. The effect restarts on every phase
        // change, but only the ReadyToInstall value leads to the call.
        val p = phase
        if (p is UpdatePhase.ReadyToInstall) {
            withContext(Dispatchers.Main) {
                installUpdate(downloader, p, onInstallTriggered)
            }
        }
    }

    // The confirm handler always writes Downloading(0, 0) before launching the download, so the
    // button disables and dismissal is blocked on the next recomposition; from Failed the same
    // handler serves as the retry.
    AlertDialog(
        onDismissRequest = {
            // Force-Update: Schließen blockieren solange Idle; während des Downloads immer.
            if (info.forceUpdate && phase is UpdatePhase.Idle) return@AlertDialog
            if (phase is UpdatePhase.Downloading) return@AlertDialog
            onLater()
        },
        confirmButton = {
            // Pill-Button mit Pink-Lila-Gradient statt Material-Standardfarbe.
            val isBusy = phase is UpdatePhase.Downloading || phase is UpdatePhase.ReadyToInstall
            val label = when (phase) {
                is UpdatePhase.Failed -> "Erneut versuchen"
                is UpdatePhase.Downloading -> "Lade…"
                is UpdatePhase.ReadyToInstall -> "Installiere…"
                else -> "Jetzt aktualisieren"
            }
            GradientButton(
                text = label,
                enabled = !isBusy,
                onClick = {
                    phase = UpdatePhase.Downloading(0L, 0L)
                    scope.launch { downloadUpdate(downloader, info) { phase = it } }
                },
            )
        },
        dismissButton = {
            if (!info.forceUpdate && phase !is UpdatePhase.Downloading) {
                // Calls onLater directly instead of going through onDismissRequest; the
                // surrounding condition already excludes forced updates and running downloads.
                TextButton(onClick = onLater) { Text("Später") }
            }
        },
        title = { Text("Update verfügbar") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Neue Version: ${info.versionName}",
                    color = textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Release notes appear only when present and not blank, so an empty or
                // whitespace-only string adds no empty text line.
                info.releaseNotes?.takeIf { it.isNotBlank() }?.let { notes ->
                    Text(notes, color = textSecondary, fontSize = 13.sp)
                }
                // Binding phase to p lets each branch read its own fields through a smart cast.
                when (val p = phase) {
                    is UpdatePhase.Idle -> {
                        // The required-update notice shows only in Idle; once a download starts or
                        // fails, the phase text takes its place.
                        if (info.forceUpdate) {
                            Text(
                                "Dieses Update ist erforderlich um CheckTV weiter zu nutzen.",
                                color = textSecondary,
                                fontSize = 12.sp,
                            )
                        }
                    }
                    is UpdatePhase.Downloading -> {
                        Spacer(Modifier.height(8.dp))
                        // With a total of 0 or less the right side shows "?", e.g. 3,145,728
                        // downloaded bytes read "Wird geladen — 3,0 MB / ?".
                        Text(
                            "Wird geladen — ${formatBytes(p.downloaded)} / " +
                                if (p.total > 0L) formatBytes(p.total) else "?",
                            color = textSecondary,
                            fontSize = 12.sp,
                        )
                        // Fraction of the download, clamped to 0..1; 3,145,728 of 12,582,912 bytes
                        // gives 0.25, and a downloaded count above the total still shows a full
                        // bar. An unknown total leaves the bar empty.
                        val pct = if (p.total > 0L) (p.downloaded.toFloat() / p.total).coerceIn(0f, 1f) else 0f
                        LinearProgressIndicator(
                            progress = { pct },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 6.dp),
                            color = GradientStart,
                            trackColor = bgSurface,
                        )
                    }
                    is UpdatePhase.ReadyToInstall -> {
                        Text(
                            "Download abgeschlossen — Installation wird gestartet.",
                            color = textSecondary,
                            fontSize = 12.sp,
                        )
                    }
                    is UpdatePhase.Failed -> {
                        Text(
                            "Update fehlgeschlagen: ${p.message}",
                            color = danger,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        },
        containerColor = bgSurface,
    )
}

/** Pill-Button mit Pink-Lila-Gradient — feste Farben, unabhängig vom Theme. */
@Composable
private fun GradientButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The Box clips to the same 24 dp pill shape as the button and paints the gradient behind it,
    // because the button's own container is transparent in both enabled and disabled states.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.horizontalGradient(listOf(GradientStart, GradientEnd))),
    ) {
        Button(
            onClick = onClick,
            enabled = enabled,
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                disabledContainerColor = Color.Transparent,
            ),
        ) {
            // The explicit white colour keeps the label white even while the button is disabled
            // during download and install.
            Text(
                text = text,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 14.sp,
            )
        }
    }
}

private fun formatBytes(bytes: Long): String {
    // Zero or negative counts print as "0 MB" instead of going through the division.
    if (bytes <= 0L) return "0 MB"
    // Divides by 1,048,576 (1024 × 1024), so the unit is mebibytes labelled MB; 5,242,880 bytes
    // gives 5.0.
    val mb = bytes / 1_048_576.0
    // The German locale makes the decimal separator a comma and one decimal is kept, so 1,572,864
    // bytes becomes "1,5 MB".
    return "%.1f MB".format(Locale.GERMANY, mb)
}
