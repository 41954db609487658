/*
 * The same catalogue view model as for live TV, bound to movie items. Each override forwards its
 * arguments to the repository's VOD call, and sync refreshes a playlist's movies. A screen passes
 * the companion factory to viewModel() so the view model is built with the repository and
 * settings.
 */
package de.evdavio.phone.ui.movies

import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.evdavio.phone.data.model.Playlist
import de.evdavio.phone.data.model.VodItem
import de.evdavio.phone.data.repository.CheckTvRepository
import de.evdavio.phone.data.settings.AppSettings
import de.evdavio.phone.ui.components.CatalogViewModel

class MoviesViewModel(repository: CheckTvRepository, settings: AppSettings) : CatalogViewModel<VodItem>(repository, settings) {
    override suspend fun list(playlistId: Long, category: String?, query: String?, offset: Int, limit: Int, excludeAdult: Boolean, pushAdultLast: Boolean) =
        repository.listVod(playlistId, category, query, offset, limit, excludeAdult, pushAdultLast)
    override suspend fun categories(playlistId: Long) = repository.listVodCategories(playlistId)
    override suspend fun favorites(playlistId: Long) = repository.listFavoriteMovies(playlistId)
    override suspend fun recent(playlistId: Long) = repository.listRecentMovies(playlistId)
    override suspend fun sync(playlist: Playlist) = repository.syncVod(playlist)

    companion object {
        fun factory(repository: CheckTvRepository, settings: AppSettings) =
            viewModelFactory { initializer { MoviesViewModel(repository, settings) } }
    }
}
