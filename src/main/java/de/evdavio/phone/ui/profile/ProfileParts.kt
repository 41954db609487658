/*
 * Holds the actions and small composables behind the profile screen. The get and set helpers only
 * read or write the `.value` of a State or MutableState that the screen owns, so all state stays
 * with the screen and is passed in here. Each action launches one coroutine in the caller's scope,
 * calls the repository from AppContainer and reports back through callbacks. syncNow wraps syncAll
 * in the syncing flag, while refresh, cleanup and field saves only post a message or close the
 * editor. resetAction is a suspend function the caller runs itself, and it switches to the main
 * thread before navigating.
 */
package de.evdavio.phone.ui.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material3.Surface
import androidx.compose.ui.text.font.FontWeight
import de.evdavio.phone.BuildConfig
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.danger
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

/**
 * Returns as soon as the coroutine is launched, before logout has happened; the caller learns of
 * completion only through onLoggedOut.
 */
internal fun logoutAction(scope: CoroutineScope, container: AppContainer, onLoggedOut: () -> Unit) {
    scope.launch {
        // onLoggedOut runs only after logoutAndWipe() has finished, so the caller never sees the playlist
        // data half-removed.
        container.repository.logoutAndWipe()
        onLoggedOut()
    }
}

/**
 * Opens the website as a new task from whatever Context is passed in, so it does not need an
 * Activity.
 */
internal fun ColumnScope.profileHeaderClick(context: Context) {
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

/**
 * Syncs the Playlist object passed in, so the sync keeps using that snapshot even if the active
 * playlist changes while it runs.
 */
internal fun syncNow(
    scope: CoroutineScope,
    container: AppContainer,
    playlist: Playlist,
    onSyncing: (Boolean) -> Unit,
    onSyncMessage: (String?) -> Unit
) {
    scope.launch {
        // The flag is set before any work starts, so it is already true while syncAll's network
        // calls run.
        onSyncing(true)
        // The finally block clears the syncing flag even when the coroutine is cancelled. A failed
        // sync comes back from syncAll as its message.
        try {
            onSyncMessage(syncAll(container, playlist))
        } finally {
            onSyncing(false)
        }
    }
}

/**
 * Looks up the current playlist itself instead of taking one. When there is none, it posts "Keine
 * Playlist aktiv" and runs no sync.
 */
internal fun refreshDataAction(
    scope: CoroutineScope,
    container: AppContainer,
    onSyncMessage: (String?) -> Unit
) {
    scope.launch {
        // Unlike the playlist sync, this does not touch the syncing flag. Its result replaces any
        // earlier sync message.
        onSyncMessage(container.repository.currentPlaylist()?.let { syncAll(container, it) } ?: "Keine Playlist aktiv")
    }
}

internal fun cleanupAction(
    scope: CoroutineScope,
    container: AppContainer,
    onSyncMessage: (String?) -> Unit
) {
    scope.launch {
        // The cleanup message replaces whatever message is currently shown.
        container.repository.clearWatchHistory()
        onSyncMessage("Wiedergabeverlauf bereinigt")
    }
}

/**
 * Writes one edited field of the given playlist and then closes the editor through onEditingField.
 */
internal fun saveField(
    scope: CoroutineScope,
    container: AppContainer,
    playlist: Playlist,
    field: EditField,
    onEditingField: (EditField?) -> Unit,
    newValue: String
) {
    scope.launch {
        // Only the argument that matches field receives newValue, and the other three are passed
        // as null. Example: field = URL and newValue "x" give url = "x" and name, username and
        // password = null.
        container.repository.updatePlaylist(
            playlist.id,
            name = newValue.takeIf { field == EditField.NAME },
            url = newValue.takeIf { field == EditField.URL },
            username = newValue.takeIf { field == EditField.USERNAME },
            password = newValue.takeIf { field == EditField.PASSWORD },
        )
        // The editor closes only after updatePlaylist returns. If the update throws, the field stays
        // in edit mode.
        onEditingField(null)
    }
}

/**
 * valueLabel by default shows value as one line of primary-coloured text. Passing another
 * composable replaces that text, and then value is used only by the default.
 */
@Composable
internal fun EditableLabelRow(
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

/** Syncs live TV, movies and the series index of a playlist; the message counts what is stored. */
private suspend fun syncAll(container: AppContainer, playlist: Playlist): String = runCatching {
    // The three syncs run in order, and an exception in one skips the rest; getOrElse turns it
    // into the failure message. The list calls use offset 0, limit 0 and null filters, and only
    // each result's total is read.
    val repo = container.repository
    repo.syncLive(playlist)
    repo.syncVod(playlist)
    repo.syncSeriesIndex(playlist)
    "Aktualisiert: ${repo.listChannels(playlist.id, null, null, 0, 0).total} Sender, " +
        "${repo.listVod(playlist.id, null, null, 0, 0).total} Filme, " +
        "${repo.listSeries(playlist.id, null, null, 0, 0).total} Serien"
}.getOrElse { "Aktualisierung fehlgeschlagen: ${it.message}" }

/** Deletes every playlist with its data, the history and the favourites, then leads to login. */
internal suspend fun resetAction(container: AppContainer, onLoggedOut: () -> Unit, setResetting: (Boolean) -> Unit) {
    // Set before the wipe. The finally clears it even when logoutAndWipe or the settings write
    // throws, and in that case onLoggedOut is never reached.
    setResetting(true)
    try {
        container.repository.logoutAndWipe()
        // Cleared after the wipe, so the active id is removed only once the playlist data is gone.
        container.settings.setActivePlaylistId(null)
    } finally {
        setResetting(false)
    }
    // Navigation belongs on the main thread, wherever the last write resumed.
    withContext(Dispatchers.Main) { onLoggedOut() }
}

/**
 * label is the text shown for each field. isPassword is true only for PASSWORD.
 */
enum class EditField(val label: String, val isPassword: Boolean = false) {
    NAME("Name"),
    URL("Server"),
    USERNAME("Benutzer"),
    PASSWORD("Passwort", isPassword = true),
}

/**
 * Shows a fixed header with the app name and BuildConfig.VERSION_NAME. It has no click handler of
 * its own.
 */
@Composable
internal fun ProfileHeader() {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.AccountCircle, null, tint = accent, modifier = Modifier.size(48.dp))
        Column(Modifier.padding(start = 12.dp)) {
            Text("CheckTV", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("Version ${BuildConfig.VERSION_NAME} · Website öffnen", color = textSecondary, fontSize = 12.sp)
        }
    }
}

/** The playlist's name with its state: expired or active. */
@Composable
internal fun PlaylistBadge(playlist: Playlist) {
    // A null expiresAt counts as not expired, because the let yields null and null == true is
    // false. Example: an expiresAt one second in the past gives true, which shows the danger
    // colour and "Abgelaufen".
    val expired = playlist.expiresAt?.let { it < System.currentTimeMillis() } == true
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(playlist.name, color = textPrimary, fontSize = 12.sp, maxLines = 1)
        Surface(Modifier.padding(start = 6.dp), shape = RoundedCornerShape(12.dp), color = if (expired) danger else accent) {
            Text(if (expired) "Abgelaufen" else "Aktiv", Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = textPrimary, fontSize = 10.sp)
        }
    }
}
