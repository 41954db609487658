package de.evdavio.phone.ui.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evdavio.phone.data.model.Playlist
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Accessors for the delegated state held by ProfileScreen.

private fun readPlaylist(playlistDelegate: State<Playlist>): Playlist {
    return playlistDelegate.value
}

private fun readSyncing(syncingDelegate: MutableState<Boolean>): Boolean {
    return syncingDelegate.value
}

internal fun setSyncing(syncingDelegate: MutableState<Boolean>, syncing: Boolean) {
    syncingDelegate.value = syncing
}

private fun readSyncMessage(syncMessageDelegate: MutableState<String?>): String? {
    return syncMessageDelegate.value
}

internal fun setSyncMessage(syncMessageDelegate: MutableState<String?>, message: String?) {
    syncMessageDelegate.value = message
}

internal fun readShowPwd(showPwdDelegate: MutableState<Boolean>): Boolean {
    return showPwdDelegate.value
}

private fun setShowPwd(showPwdDelegate: MutableState<Boolean>, showPwd: Boolean) {
    showPwdDelegate.value = showPwd
}

private fun readConfirmingReset(confirmingResetDelegate: MutableState<Boolean>): Boolean {
    return confirmingResetDelegate.value
}

private fun setConfirmingReset(confirmingResetDelegate: MutableState<Boolean>, confirming: Boolean) {
    confirmingResetDelegate.value = confirming
}

internal fun readResetting(resettingDelegate: MutableState<Boolean>): Boolean {
    return resettingDelegate.value
}

internal fun setResetting(resettingDelegate: MutableState<Boolean>, resetting: Boolean) {
    resettingDelegate.value = resetting
}

private fun readLastCrash(lastCrashDelegate: MutableState<String?>): String? {
    return lastCrashDelegate.value
}

private fun setLastCrash(lastCrashDelegate: MutableState<String?>, crash: String?) {
    lastCrashDelegate.value = crash
}

private fun readEditingField(editingFieldDelegate: MutableState<EditField?>): EditField? {
    return editingFieldDelegate.value
}

internal fun setEditingField(editingFieldDelegate: MutableState<EditField?>, field: EditField?) {
    editingFieldDelegate.value = field
}

private fun logoutFromScope(scope: CoroutineScope, container: AppContainer, onLoggedOut: () -> Unit) {
    scope.launch {
        // onLoggedOut runs only after clear() has finished, so the caller never sees the playlist
        // data half-removed.
        container.playlistRepository.clear()
        onLoggedOut()
    }
}

private fun openWebsite(columnScope: ColumnScope, context: Context) {
    // Failures (e.g. no browser installed) are ignored.
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://website.example")).apply {
            // Starting an activity from a Context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK. Without it, startActivity throws, and the runCatching below
            // would swallow that error.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}

private fun syncPlaylistFromScope(
    scope: CoroutineScope,
    container: AppContainer,
    playlist: Playlist,
    syncingDelegate: MutableState<Boolean>,
    syncMessageDelegate: MutableState<String?>
) {
    scope.launch {
        setSyncing(syncingDelegate, true)
        // The finally block clears the syncing flag even when sync throws or the coroutine is
        // cancelled. A message is only set when sync returns normally, so a failed sync leaves the
        // previous message in place.
        try {
            setSyncMessage(syncMessageDelegate, container.playlistRepository.sync(playlist))
        } finally {
            setSyncing(syncingDelegate, false)
        }
    }
}

private fun syncMessageFromScope(
    scope: CoroutineScope,
    container: AppContainer,
    syncMessageDelegate: MutableState<String?>
) {
    scope.launch {
        // Unlike the playlist sync, this does not touch the syncing flag. Its result replaces any
        // earlier sync message.
        setSyncMessage(syncMessageDelegate, container.epgRepository.refresh())
    }
}

private fun otherSyncMessageFromScope(
    scope: CoroutineScope,
    container: AppContainer,
    syncMessageDelegate: MutableState<String?>
) {
    scope.launch {
        // The value clearCache returns replaces whatever message is currently shown.
        setSyncMessage(syncMessageDelegate, container.epgRepository.clearCache())
    }
}

private fun saveFieldFromScope(
    scope: CoroutineScope,
    container: AppContainer,
    playlist: Playlist,
    field: EditField,
    editingFieldDelegate: MutableState<EditField?>,
    newValue: String
) {
    scope.launch {
        container.playlistRepository.updateField(playlist, field, newValue)
        // The editor closes only after updateField returns. If the update throws, the field stays
        // in edit mode.
        setEditingField(editingFieldDelegate, null)
    }
}

@Composable
private fun EditableLabelRow(
    label: String,
    value: String,
    onEdit: () -> Unit,
    valueLabel: @Composable (() -> Unit) = { Text(value, color = textPrimary, fontSize = 12.sp, maxLines = 1) }
) {
    // SpaceBetween keeps the label at the left edge and pushes the value and edit button to the
    // right edge.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = textSecondary, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            valueLabel()
            // The button takes 28dp while the icon inside it is 16dp, which leaves a larger tap
            // area than the visible glyph.
            IconButton(onClick = onEdit, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Outlined.Edit, null, tint = textSecondary, modifier = Modifier.size(16.dp))
            }
        }
    }
}
