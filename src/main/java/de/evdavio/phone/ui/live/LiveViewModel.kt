/*
 * Plugs channel data into the generic catalogue view model. Each override forwards to the
 * repository's channel-specific call, and sync refreshes the live channels of the given playlist.
 * LiveUiState names the catalogue state when it holds channels.
 */
package de.evdavio.phone.ui.live

import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.evdavio.phone.data.model.Channel
import de.evdavio.phone.data.model.Playlist
import de.evdavio.phone.data.repository.CheckTvRepository
import de.evdavio.phone.data.settings.AppSettings
import de.evdavio.phone.ui.components.CatalogUiState
import de.evdavio.phone.ui.components.CatalogViewModel

typealias LiveUiState = CatalogUiState<Channel>

class LiveViewModel(repository: CheckTvRepository, settings: AppSettings) : CatalogViewModel<Channel>(repository, settings) {
    // Paging, filter and adult-content arguments are passed through unchanged.
    override suspend fun list(playlistId: Long, category: String?, query: String?, offset: Int, limit: Int, excludeAdult: Boolean, pushAdultLast: Boolean) =
        repository.listChannels(playlistId, category, query, offset, limit, excludeAdult, pushAdultLast)
    override suspend fun categories(playlistId: Long) = repository.listChannelCategories(playlistId)
    override suspend fun favorites(playlistId: Long) = repository.listFavoriteChannels(playlistId)
    override suspend fun recent(playlistId: Long) = repository.listRecentChannels(playlistId)
    override suspend fun sync(playlist: Playlist) = repository.syncLive(playlist)

    companion object {
        // The factory builds the view model from the repository and settings given here.
        fun factory(repository: CheckTvRepository, settings: AppSettings) =
            viewModelFactory { initializer { LiveViewModel(repository, settings) } }
    }
}
