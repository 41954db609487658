/*
 * Toggles one series' favourite status through the repository and stores the result in a Boolean
 * state shared with the caller.
 */
package de.evdavio.phone.ui.series

import androidx.compose.runtime.MutableState
import de.evdavio.phone.data.model.FavoriteType
import de.evdavio.phone.data.model.SeriesItem
import de.evdavio.phone.di.AppContainer

/** Suspendierbarer Favoriten-Toggle für das Serien-Detail. */
internal class SeriesDetailFavoriteToggle(
    private val container: AppContainer,
    private val item: SeriesItem,
    private val state: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // The state takes the repository's returned status rather than negating the old value
        // locally.
        state.value = container.repository.toggleFavorite(FavoriteType.SERIES, item.id)
    }
}
