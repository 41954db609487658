/*
 * Binds the generic CatalogViewModel to series. Each override forwards to the matching series call
 * on the repository. recent also enriches every series with a stream URL through a chain of
 * history and episode lookups. The companion factory builds the model from a repository and
 * settings as a ViewModelProvider factory.
 */
package de.evdavio.phone.ui.series

import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.evdavio.phone.data.model.Playlist
import de.evdavio.phone.data.model.SeriesItem
import de.evdavio.phone.data.repository.CheckTvRepository
import de.evdavio.phone.data.settings.AppSettings
import de.evdavio.phone.ui.components.CatalogViewModel

class SeriesViewModel(repository: CheckTvRepository, settings: AppSettings) : CatalogViewModel<SeriesItem>(repository, settings) {
    /**
     * Returns the page field of the base class's state at the moment it is read.
     */
    val pageForUi: Int get() = state.value.page

    override suspend fun list(playlistId: Long, category: String?, query: String?, offset: Int, limit: Int, excludeAdult: Boolean, pushAdultLast: Boolean) =
        repository.listSeries(playlistId, category, query, offset, limit, excludeAdult, pushAdultLast)
    override suspend fun categories(playlistId: Long) = repository.listSeriesCategories(playlistId)
    override suspend fun favorites(playlistId: Long) = repository.listFavoriteSeries(playlistId)

    /** Each recent series carries the stream URL of its last watched episode. */
    override suspend fun recent(playlistId: Long) = repository.listRecentSeries(playlistId).map { s ->
        s.copy(watchUrl = repository.lastWatchForSeries(s.id)?.let { repository.getEpisode(it.itemId) }?.streamUrl)
    }
    /**
     * Refreshing this catalog syncs only the series index; the detail screen fetches episodes per
     * series.
     */
    override suspend fun sync(playlist: Playlist) = repository.syncSeriesIndex(playlist)

    companion object {
        // Each initializer call constructs a fresh SeriesViewModel from the given repository and
        // settings.
        fun factory(repository: CheckTvRepository, settings: AppSettings) =
            viewModelFactory { initializer { SeriesViewModel(repository, settings) } }
    }
}
