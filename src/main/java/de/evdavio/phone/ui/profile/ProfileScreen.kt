/*
 * Renders the profile screen for the playlist that container.repository observes, or an empty
 * state with add and logout buttons while that flow yields null. The main view shows the
 * playlist's credentials, expiry and last sync. Its buttons call helper actions (sync, reload,
 * cleanup, reset, logout), passing the coroutine scope, the container and setters for this
 * screen's local state. Remembered local state drives the progress spinners, a shared status line,
 * a two-step reset confirmation and the field being edited. When a field is chosen,
 * EditFieldDialog is composed after the scrolling column and hands the new value to saveField.
 */
package de.evdavio.phone.ui.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.settings.SettingsSections
import de.evdavio.phone.ui.theme.bgBase
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.danger
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import de.evdavio.phone.ui.theme.textTertiary
import de.evdavio.phone.update.UpdateCheckSection
import de.evdavio.phone.util.CrashReporter
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * onLoggedOut is passed to both logoutAction and resetAction. onAddPlaylist defaults to a no-op
 * and is used by the empty-state button and by SettingsSections.
 */
@Composable
fun ProfileScreen(
    container: AppContainer,
    onLoggedOut: () -> Unit,
    onAddPlaylist: () -> Unit = {}
) {
    // The scope is tied to this composable's lifetime, so coroutines launched from the buttons are
    // cancelled once the screen leaves composition.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // The initial value is null, so the empty state below also shows before the flow's first
    // emission, not only when no playlist exists.
    val playlist by container.repository.observePlaylist().collectAsStateWithLifecycle(null)
    var syncing by remember { mutableStateOf(false) }
    // Sync, reload and cleanup share this one status line, so whichever action writes last is what
    // the user sees.
    var syncMessage by remember { mutableStateOf<String?>(null) }
    var showPwd by remember { mutableStateOf(false) }
    var confirmingReset by remember { mutableStateOf(false) }
    var resetting by remember { mutableStateOf(false) }
    // Read once on first composition; in this screen it changes afterwards only when the Loeschen
    // button sets it to null.
    var lastCrash by remember { mutableStateOf(CrashReporter.lastCrash(ctx)) }
    // Welches Profil-Feld gerade editiert wird (null = keines).
    var editingField by remember { mutableStateOf<EditField?>(null) }

    // When playlist is null, the run block composes the empty-state column and returns early,
    // which skips everything else including the edit dialog.
    val p = playlist ?: run {
        Column(
            Modifier
                .fillMaxSize()
                .background(bgBase)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Keine Playlist vorhanden", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(
                "Du hast keine Playlists hinterlegt. Füge eine neue hinzu oder melde dich neu an.",
                color = textSecondary, fontSize = 13.sp
            )
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = onAddPlaylist,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accent)
            ) { Text("Playlist hinzufügen") }
            Spacer(Modifier.height(12.dp))
            // In the empty state, logging out goes through logoutAction with onLoggedOut as its
            // callback.
            OutlinedButton(
                onClick = { logoutAction(scope, container, onLoggedOut) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            ) { Text("Abmelden") }
        }
        // Because of this return, the date formatters are not remembered in the empty state; they
        // are created once a playlist arrives.
        return
    }
    // Remembered so the formatter is not rebuilt on every recomposition. Both formatters use the
    // device's default time zone and print day.month.year; this one also adds hours and minutes.
    val dateFmt = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY) }
    val dateOnly = remember { SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgBase)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text("Profil", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)

        // The whole header area is clickable and forwards the context to profileHeaderClick. The
        // transparent Surface adds no background of its own.
        Surface(
            Modifier.fillMaxWidth().clickable { profileHeaderClick(ctx) },
            shape = RoundedCornerShape(12.dp),
            color = Color.Transparent
        ) { ProfileHeader() }

        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = bgSurface) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each onEdit only sets editingField, and that state change is what opens the
                // dialog at the end of this function. The Name row also carries PlaylistBadge as
                // trailing content.
                EditableLabelRow("Name", p.name, onEdit = { editingField = EditField.NAME }) {
                    PlaylistBadge(p)
                }
                EditableLabelRow("Server", p.xtreamUrl, onEdit = { editingField = EditField.URL })
                EditableLabelRow("Benutzer", p.xtreamUsername, onEdit = { editingField = EditField.USERNAME })
                // The password row is built by hand rather than with EditableLabelRow because it
                // needs masking and a visibility toggle next to its edit button.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("Passwort", color = textSecondary, fontSize = 12.sp)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The masked text shows 8 to 12 dots whatever the real length. A
                        // 5-character or empty password shows 8 dots and a 20-character one shows
                        // 12, so only lengths 8 to 12 match the dot count.
                        Text(if (showPwd) p.xtreamPassword else "•".repeat(p.xtreamPassword.length.coerceIn(8, 12)), color = textPrimary, fontSize = 12.sp)
                        IconButton(onClick = { showPwd = !showPwd }, modifier = Modifier.size(28.dp)) {
                            Icon(if (showPwd) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, contentDescription = null)
                        }
                        IconButton(onClick = { editingField = EditField.PASSWORD }, modifier = Modifier.size(28.dp)) {
                            Icon(Icons.Filled.Edit, contentDescription = null)
                        }
                    }
                }
                // The expiry and last-sync rows appear only when those nullable timestamps are
                // set; both are epoch milliseconds wrapped in Date for formatting.
                p.expiresAt?.let { exp ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text("Account laeuft ab", color = textSecondary, fontSize = 12.sp)
                        // The timestamp is compared with the clock at composition time, so an
                        // account that expires while the screen sits unchanged turns red only on
                        // the next recomposition.
                        val color = if (exp < System.currentTimeMillis()) danger else textPrimary
                        Text(dateOnly.format(Date(exp)), color = color, fontSize = 12.sp)
                    }
                }
                p.lastSyncAt?.let { ls ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text("Letzte Sync", color = textSecondary, fontSize = 12.sp)
                        Text(dateFmt.format(Date(ls)), color = textPrimary, fontSize = 12.sp)
                    }
                }
            }
        }

        // syncNow receives the scope and two setters rather than the state itself. The button's
        // enabled flag and spinner follow syncing, which this screen changes only through that
        // setter.
        Button(
            onClick = { syncNow(scope, container, p, { syncing = it }, { syncMessage = it }) },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !syncing,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accent)
        ) {
            if (syncing) {
                CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                Icon(Icons.Filled.Refresh, contentDescription = null, tint = Color.White)
                Text(
                    "Jetzt aktualisieren",
                    modifier = Modifier.padding(start = 8.dp),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        // The message stays visible until a later action replaces it, and this screen sets it only
        // through the setters passed to the helpers.
        syncMessage?.let { Text(it, color = textSecondary, fontSize = 12.sp) }

        Spacer(Modifier.height(8.dp))

        // Aktionen für Datenbestand
        Text("Daten", color = textTertiary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        // Reload and cleanup report through the same syncMessage setter as the sync button but
        // never receive the syncing setter, so they show no spinner and stay enabled while they
        // work.
        OutlinedButton(
            onClick = { refreshDataAction(scope, container, { syncMessage = it }) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        ) { Text("Daten neu laden") }
        OutlinedButton(
            onClick = { cleanupAction(scope, container, { syncMessage = it }) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        ) { Text("Daten bereinigen") }

        Spacer(Modifier.height(16.dp))
        // App zuruecksetzen
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = bgSurface) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("App zuruecksetzen", color = textPrimary, fontWeight = FontWeight.SemiBold)
                Text(
                    "Loescht alle lokalen Daten — Playlist, Verlauf, Favoriten — und bringt dich zurueck zum Login.",
                    color = textSecondary, fontSize = 13.sp
                )
                // The reset takes two steps: the first button only flips confirmingReset, and the
                // confirm-and-cancel row then replaces it. Cancelling just flips the flag back.
                if (!confirmingReset) {
                    Button(
                        onClick = { confirmingReset = true },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = danger)
                    ) { Text("Zuruecksetzen") }
                } else {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // resetAction is called inside scope.launch, unlike the other helpers,
                        // which take the scope themselves. While resetting is set through the
                        // passed setter, this button is disabled and shows a spinner.
                        Button(
                            onClick = { scope.launch { resetAction(container, onLoggedOut, { resetting = it }) } },
                            enabled = !resetting,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = danger)
                        ) {
                            if (resetting) {
                                CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                            } else {
                                Text("Bestaetigen")
                            }
                        }
                        OutlinedButton(
                            onClick = { confirmingReset = false },
                            shape = RoundedCornerShape(12.dp)
                        ) { Text("Abbrechen") }
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // The settings and update sections take the container and keep their own state.
        // onAddPlaylist is forwarded so settings can start the same add flow.
        SettingsSections(container, onAddPlaylist)

        Spacer(Modifier.height(16.dp))

        UpdateCheckSection(container)

        Spacer(Modifier.height(16.dp))
        // Crash-Reporter-Block
        Text("Diagnose", color = textTertiary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = bgSurface) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A local copy is needed for the smart cast to String, because lastCrash is a
                // delegated var and cannot be smart-cast.
                val crash = lastCrash
                if (crash == null) {
                    Text("Keine Crashes seit letztem Start.", color = textSecondary, fontSize = 13.sp)
                } else {
                    Text("Letzter Crash erkannt:", color = danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // Only the first 800 characters are shown, while the copy button puts the full
                    // stored text on the clipboard.
                    Text(crash.take(800), color = textSecondary, fontSize = 11.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            onClick = {
                                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cm.setPrimaryClip(ClipData.newPlainText("CheckTV Crash", lastCrash))
                                Toast.makeText(ctx, "Crash kopiert", Toast.LENGTH_SHORT).show()
                            },
                            shape = RoundedCornerShape(12.dp)
                        ) { Text("Kopieren") }
                        // Clears the stored report and the local state together, so the block
                        // falls back to the no-crash text without reading CrashReporter again.
                        OutlinedButton(
                            onClick = { CrashReporter.clear(ctx); lastCrash = null },
                            shape = RoundedCornerShape(12.dp)
                        ) { Text("Loeschen") }
                    }
                }
            }
        }
    }

    editingField?.let {
        // The when has no else branch, so adding a value to EditField requires a new case here.
        val currentValue = when (it) {
            EditField.NAME -> p.name
            EditField.URL -> p.xtreamUrl
            EditField.USERNAME -> p.xtreamUsername
            EditField.PASSWORD -> p.xtreamPassword
        }

        // Dismissing clears editingField directly. After Speichern, closing the dialog is left to
        // saveField through the onEditingField setter it receives.
        EditFieldDialog(
            field = it,
            currentValue = currentValue,
            onConfirm = { newValue ->
                saveField(scope, container, p, it, onEditingField = { f -> editingField = f }, newValue)
            },
            onDismiss = { editingField = null },
        )
    }
}

// Edit dialog for a single profile field, with its text input, password toggle
// and confirm and dismiss buttons.
@Composable
private fun EditFieldDialog(
    field: EditField,
    currentValue: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Seeded once from currentValue, and remember has no key, so a currentValue that changes while
    // the dialog is open does not reset the input. The dialog leaves composition whenever
    // editingField becomes null, so each opening starts fresh.
    var input   by remember { mutableStateOf(currentValue) }
    // Kept separate from the screen's showPwd, so revealing the text here leaves the profile row
    // masked, and each opening starts hidden.
    var showPwd by remember { mutableStateOf(false) }

    // Back press, tapping outside and Abbrechen all end in onDismiss. An input of only spaces, or
    // one equal to the current value, keeps Speichern disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onConfirm(input) },
                // Only allow confirming a non-blank value that differs from the current one
                enabled = input.isNotBlank() && input != currentValue,
                colors  = ButtonDefaults.buttonColors(containerColor = accent)
            ) { Text("Speichern") }
        },
        dismissButton = {
            Button(
                onClick = onDismiss,
                colors  = ButtonDefaults.buttonColors(containerColor = bgSurface)
            ) { Text("Abbrechen") }
        },
        title = { Text("${field.label} aendern", color = textPrimary) },
        text = {
            OutlinedTextField(
                value         = input,
                onValueChange = { input = it },
                label         = { Text(field.label) },
                trailingIcon  = if (field.isPassword) {
                    {
                        // The toggle is shown only for password fields; the text stays masked by
                        // PasswordVisualTransformation until it sets showPwd.
                        TextButton(onClick = { showPwd = !showPwd }) {
                            Text(if (showPwd) "Verbergen" else "Zeigen")
                        }
                    }
                } else null,
                visualTransformation = if (field.isPassword && !showPwd)
                    PasswordVisualTransformation()
                else
                    VisualTransformation.None,
                singleLine = true
            )
        },
        containerColor = bgBase
    )
}
