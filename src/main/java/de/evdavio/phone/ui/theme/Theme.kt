/*
 * Defines the app's fixed colour values and wraps content in a Material 3 dark scheme built from
 * them. Other files import the named values directly as well as reaching them through
 * MaterialTheme. Roles not set here keep darkColorScheme's defaults.
 */
package de.evdavio.phone.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val accent = Color(0xFFE91E63)
val bgBase = Color(0xFF0F0F14)
val bgSurface = Color(0xFF1C1C23)
val bgElevated = Color(0xFF2A2A33)
val danger = Color(0xFFEF4444)
val textPrimary = Color(0xFFFFFFFF)
val textSecondary = Color(0xFFB4B4BE)
val textTertiary = Color(0xFF7C7C88)
/**
 * Not part of the colour scheme, so it is reachable only by direct import.
 */
val ratingStar = Color(0xFFFACC15)

@Composable
fun CheckTvTheme(content: @Composable () -> Unit) {
    // There is no light variant, so the scheme is dark whatever the system setting.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = accent,
            background = bgBase,
            onBackground = textPrimary,
            surface = bgSurface,
            onSurface = textPrimary,
            surfaceVariant = bgElevated,
            onSurfaceVariant = textSecondary,
            error = danger,
        ),
        content = content,
    )
}
