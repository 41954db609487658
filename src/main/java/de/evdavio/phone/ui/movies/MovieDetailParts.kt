/*
 * Building blocks for a movie detail screen: a poster header with back and favourite buttons, a
 * main action button, and plot and cast cards that share one titled card frame. All of them are
 * stateless. Values come in as parameters and taps go out through callbacks, so the caller must
 * update isFav after onToggleFav for the heart to change.
 */
package de.evdavio.phone.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.bgElevated
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.ratingStar
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import de.evdavio.phone.ui.theme.textTertiary

/** Poster, back button, favourite heart, title and meta line of a detail screen. */
@Composable
fun DetailHeader(
    posterUrl: String?,
    title: String,
    subtitle: String?,
    meta: List<String>,
    isFav: Boolean,
    onBack: () -> Unit,
    onToggleFav: (Boolean) -> Unit,
) {
    Column {
        // The poster and the button row share this Box, so the buttons sit on top of the image.
        // The elevated background shows when there is no poster URL.
        Box(Modifier.fillMaxWidth().height(240.dp).background(bgElevated)) {
            if (posterUrl != null) AsyncImage(posterUrl, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(240.dp))
            Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück", tint = Color.White) }
                // The heart gets a fresh state whenever isFav changes, so it always mirrors the
                // parameter. A tap passes the opposite of the current value and changes nothing by
                // itself.
                IconButton(onClick = { onToggleFav(!isFav) }) { FavoriteIcon(remember(isFav) { mutableStateOf(isFav) }) }
            }
        }
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(title, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            subtitle?.let { Text(it, color = textSecondary, fontSize = 13.sp) }
            // Meta parts are joined with a middle dot, so [2019, 120 min] becomes 2019 · 120 min;
            // an empty list drops the line.
            if (meta.isNotEmpty()) Text(meta.joinToString(" · "), color = textTertiary, fontSize = 12.sp)
        }
    }
}

/**
 * highlighted picks the accent colour, otherwise the elevated background; the label is white in
 * both cases.
 */
@Composable
fun PrimaryCta(label: String, highlighted: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = if (highlighted) accent else bgElevated),
    ) { Text(label, color = Color.White, fontWeight = FontWeight.SemiBold) }
}

@Composable
fun PlotCard(plot: String?) {
    // A null plot still shows the card, with empty text.
    InfoCard("Handlung") { Text(plot.orEmpty(), color = textSecondary, fontSize = 14.sp) }
}

@Composable
fun CastCard(cast: String?, director: String?, rating: Double?) {
    InfoCard("Besetzung") {
        cast?.takeIf { it.isNotBlank() }?.let { Text("Darsteller: $it", color = textSecondary, fontSize = 13.sp) }
        director?.takeIf { it.isNotBlank() }?.let { Text("Regie: $it", color = textSecondary, fontSize = 13.sp) }
        // Null, zero and negative ratings hide the star row. Blank cast and director lines are
        // skipped, so when all three are missing the card shows only its title.
        if ((rating ?: 0.0) > 0.0) Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Star, null, tint = ratingStar, modifier = Modifier.size(14.dp))
            // The rating is formatted with one decimal in the default locale: 7.8 shows as 7.8, or
            // as 7,8 on a device set to German.
            Text(" %.1f".format(rating), color = textSecondary, fontSize = 13.sp)
        }
    }
}

/**
 * Shared frame: a full-width card with its title above the given content, spaced 6 dp apart.
 */
@Composable
private fun InfoCard(title: String, content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), shape = RoundedCornerShape(12.dp), color = bgSurface) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = textPrimary, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}
