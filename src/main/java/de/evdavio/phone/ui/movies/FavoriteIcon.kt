/*
 * Draws a heart icon that is filled and tinted with the accent colour when the favorite state is
 * true, and outlined and white when it is false.
 */
package de.evdavio.phone.ui.movies

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import de.evdavio.phone.ui.theme.accent

@Composable
internal fun FavoriteIcon(isFavorite: MutableState<Boolean>) {
    // Reading isFavorite.value here makes Compose redraw the icon whenever that state changes, and
    // "Favorit" is read out by accessibility services.
    Icon(
        if (isFavorite.value) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
        "Favorit",
        tint = if (isFavorite.value) accent else Color.White,
    )
}
