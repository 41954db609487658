package de.evdavio.phone.ui.profile

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.bgBase
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.textPrimary

// Edit dialog for a single profile field, with its text input, password toggle
// and confirm and dismiss buttons.
@Composable
private fun EditFieldDialog(
    field: EditField,
    currentValue: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // remember has no key, so input is seeded from currentValue only when the dialog enters
    // composition; if currentValue changes while it is open, the typed text stays and is compared
    // against the new value.
    var input   by remember { mutableStateOf(currentValue) }
    // Starts false, so a password field always opens masked.
    var showPwd by remember { mutableStateOf(false) }

    // Back press or tapping outside calls the same onDismiss as the cancel button, so the typed
    // text is dropped and onConfirm is never called.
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
                        // The toggle exists only for password fields; flipping showPwd removes
                        // PasswordVisualTransformation, showing the text unmasked.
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
