/*
 * Collects a playlist name, server URL, user name and password for an Xtream account and submits
 * them through container.repository.login. The fields and the busy and error flags are local
 * Compose state. While the request runs, busy disables the button and replaces its label with a
 * spinner. On success the new playlist id is stored as the active one before onLoggedIn fires, so
 * the next screen already finds it. On failure the message from the result is shown above the
 * button.
 */
package de.evdavio.phone.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evdavio.phone.data.repository.LoginResult
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.bgBase
import de.evdavio.phone.ui.theme.danger
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Adds a playlist: the account is checked by the provider, stored and made the active playlist. */
@Composable
fun LoginScreen(container: AppContainer, onLoggedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().background(bgBase).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Playlist anmelden", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("Zugangsdaten Deines IPTV-Anbieters (Xtream)", color = textSecondary, fontSize = 13.sp)
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
        OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("Server-URL") }, singleLine = true)
        OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Benutzername") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Passwort") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        error?.let { Text(it, color = danger, fontSize = 13.sp) }
        // A blank URL, user name or password stops before any request and only sets the message.
        // The name may stay empty. Name, URL and password are sent as typed; only the user name is
        // trimmed.
        Button(
            onClick = {
                if (url.isBlank() || username.isBlank() || password.isBlank()) {
                    error = "Bitte Server-URL, Benutzername und Passwort ausfüllen."
                    return@Button
                }
                busy = true
                error = null
                scope.launch {
                    when (val result = container.repository.login(name, url, username.trim(), password)) {
                        is LoginResult.Success -> {
                            container.settings.setActivePlaylistId(result.playlistId)
                            // Navigation belongs on the main thread, wherever the write resumed.
                            withContext(Dispatchers.Main) { onLoggedIn() }
                        }
                        is LoginResult.Error -> error = result.message
                    }
                    // Runs after both result branches, which enables the button again.
                    busy = false
                }
            },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = accent),
        ) {
            // While busy, a spinner takes the label's place inside the button, which keeps its 52
            // dp height.
            if (busy) CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp)
            else Text("Anmelden", color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }
}
