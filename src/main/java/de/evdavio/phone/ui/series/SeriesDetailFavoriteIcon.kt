/*
 * Draws a heart whose shape and colour follow a Boolean state held outside: filled and
 * accent-tinted when true, outlined and white when false.
 */
package de.evdavio.phone.ui.series

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import de.evdavio.phone.ui.theme.accent

/**
 * Herz-Icon im Serien-Detail. Färbt sich, wenn die Serie als Favorit
 * markiert ist.
 */
internal class SeriesDetailFavoriteIcon(
    private val isFavorite: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reading isFavorite.value here makes any write to that state recompose the icon; the
        // description "Favorit" stays the same in both cases.
        Icon(
            imageVector = if (isFavorite.value) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
            contentDescription = "Favorit",
            tint = if (isFavorite.value) accent else Color.White,
        )
    }
}
