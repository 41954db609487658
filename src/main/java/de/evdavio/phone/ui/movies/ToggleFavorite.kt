package de.evdavio.phone.ui.movies

import androidx.compose.runtime.MutableState
import de.evdavio.phone.data.model.FavoriteType
import de.evdavio.phone.data.model.VodItem
import de.evdavio.phone.di.AppContainer

// Flips the movie's favorite flag in the repository and stores the new value in the screen state.
internal suspend fun AppContainer.toggleFavorite(item: VodItem, state: MutableState<Boolean>) {
    // State takes the repository's returned value rather than negating locally, so it matches
    // storage.
    state.value = repository.toggleFavorite(FavoriteType.MOVIE, item.id)
}
