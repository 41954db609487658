/*
 * Draws the settings part of the profile. Every value comes from a Flow on the repository or
 * AppSettings, collected as Compose state. Every change is written back by launching a coroutine
 * that calls the matching setter, so a chip or switch changes only when the new value flows back.
 * Section and SwitchRow give each group the same card and row layout.
 */
package de.evdavio.phone.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evdavio.phone.data.settings.AutoSyncMode
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.danger
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import de.evdavio.phone.ui.theme.textTertiary
import kotlinx.coroutines.launch

/**
 * These are the choices offered as speed chips. The selected chip is found by exact float equality
 * with the stored speed, so a stored value outside this list selects none.
 */
private val speeds = listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

/** Profile settings: saved playlists, auto-sync, playback speed, auto-play and adult content. */
@Composable
fun SettingsSections(container: AppContainer, onAddPlaylist: () -> Unit) {
    val scope = rememberCoroutineScope()
    val settings = container.settings
    val playlists by container.repository.observeAllPlaylists().collectAsState(emptyList())
    val active by container.repository.observePlaylist().collectAsState(null)
    // The initial values are shown until each flow first emits, and collection lasts as long as
    // this composable.
    val autoSync by settings.autoSyncMode.collectAsState(AutoSyncMode.DAILY)
    val speed by settings.playbackSpeed.collectAsState(1.0f)
    val autoPlayNext by settings.autoPlayNext.collectAsState(true)
    val excludeAdult by settings.excludeAdult.collectAsState(false)
    val pushAdultLast by settings.pushAdultLast.collectAsState(true)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Einstellungen", color = textTertiary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Section("Playlists") {
            playlists.forEach { p ->
                val isActive = p.id == active?.id
                // Tapping the row only stores this playlist's id as active in settings.
                Row(
                    Modifier.fillMaxWidth().clickable { scope.launch { settings.setActivePlaylistId(p.id) } },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(if (isActive) Icons.Filled.CheckCircle else Icons.Outlined.Circle, if (isActive) "Aktiv" else null, tint = if (isActive) accent else textTertiary)
                    Text(p.name, Modifier.weight(1f).padding(start = 8.dp), color = textPrimary, fontSize = 14.sp)
                    IconButton(onClick = {
                        scope.launch {
                            // Deletion comes first. The active id is cleared only if this row was
                            // active when the list was drawn, because isActive is captured at
                            // composition.
                            container.repository.deletePlaylist(p.id)
                            if (isActive) settings.setActivePlaylistId(null)
                        }
                    }) { Icon(Icons.Filled.Delete, "Playlist ${p.name} löschen", tint = danger) }
                }
            }
            OutlinedButton(onClick = onAddPlaylist, shape = RoundedCornerShape(12.dp)) { Text("Playlist hinzufügen") }
        }
        Section("Automatische Aktualisierung") {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Shows one chip per AutoSyncMode entry in declaration order, using each enum's
                // label.
                AutoSyncMode.entries.forEach { mode ->
                    FilterChip(autoSync == mode, { scope.launch { settings.setAutoSyncMode(mode) } }, { Text(mode.label) })
                }
            }
        }
        Section("Wiedergabegeschwindigkeit (Filme und Serien)") {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                speeds.forEach { s ->
                    FilterChip(speed == s, { scope.launch { settings.setPlaybackSpeed(s) } }, { Text("${s}x") })
                }
            }
        }
        Section("Wiedergabe und Inhalte") {
            // Each switch passes its new value straight to the setter, and the displayed state
            // follows the collected flow.
            SwitchRow("Nächste Folge automatisch abspielen", autoPlayNext) { scope.launch { settings.setAutoPlayNext(it) } }
            SwitchRow("Erwachseneninhalte ausblenden", excludeAdult) { scope.launch { settings.setExcludeAdult(it) } }
            SwitchRow("Erwachseneninhalte ans Ende", pushAdultLast) { scope.launch { settings.setPushAdultLast(it) } }
        }
    }
}

/**
 * Wraps content in a rounded surface card under a bold title, with 8dp between children.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = bgSurface) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = textPrimary, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}

/**
 * The label takes all remaining width, so the switch sits at the right edge.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = textSecondary, fontSize = 13.sp)
        Switch(checked, onChange)
    }
}
