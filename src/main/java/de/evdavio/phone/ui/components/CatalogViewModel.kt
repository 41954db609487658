/*
 * Base for the catalogue screens: subclasses supply the data calls, and this class keeps the UI
 * state. Page, query and category changes go through reload, which applies the change at once and
 * loads in a job that cancels the previous one, so only the newest request writes results.
 */
package de.evdavio.phone.ui.components

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.evdavio.phone.data.model.Playlist
import de.evdavio.phone.data.repository.CheckTvRepository
import de.evdavio.phone.data.repository.PagedResult
import de.evdavio.phone.data.settings.AppSettings
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * These category values never reach the list query; reload serves them from favorites or recent
 * instead.
 */
const val FAVORITES = "__favorites__"
const val RECENT = "__recent__"

data class CatalogUiState<T>(
    val items: List<T> = emptyList(),
    val total: Int = 0,
    val page: Int = 0,
    val query: String = "",
    val category: String? = null,
    val categories: List<String> = emptyList(),
    val syncing: Boolean = false,
    val error: String? = null,
    val initialLoaded: Boolean = false,
    val hasMore: Boolean = false,
)

/**
 * One page of a catalogue (channels, movies or series) of the active playlist. It reloads when the
 * active playlist, its last sync, the auto-sync stamp or the adult-content settings change.
 */
abstract class CatalogViewModel<T>(
    protected val repository: CheckTvRepository,
    settings: AppSettings,
) : ViewModel() {
    /**
     * Page size for every load; page n starts at offset n × 50.
     */
    val pageSizeForUi = 50
    private val _state = MutableStateFlow(CatalogUiState<T>())
    val state: StateFlow<CatalogUiState<T>> = _state
    private var excludeAdult = false
    private var pushAdultLast = false
    private var loadJob: Job? = null

    protected abstract suspend fun list(playlistId: Long, category: String?, query: String?, offset: Int, limit: Int, excludeAdult: Boolean, pushAdultLast: Boolean): PagedResult<T>
    protected abstract suspend fun categories(playlistId: Long): List<String>
    protected abstract suspend fun favorites(playlistId: Long): List<T>
    protected abstract suspend fun recent(playlistId: Long): List<T>
    protected abstract suspend fun sync(playlist: Playlist)

    /**
     * combine waits until all four flows have emitted, so nothing loads before the settings are
     * read. distinctUntilChanged drops repeated equal values, so an unchanged emission causes no
     * reload.
     */
    init {
        viewModelScope.launch {
            combine(repository.observePlaylist(), settings.lastAutoSyncAt, settings.excludeAdult, settings.pushAdultLast) { p, sync, ex, push ->
                Triple(p to sync, ex, push)
            }.distinctUntilChanged().collect { (_, ex, push) ->
                excludeAdult = ex
                pushAdultLast = push
                reload()
            }
        }
    }

    fun setQuery(query: String) = reload { it.copy(query = query, page = 0) }
    fun setCategory(category: String?) = reload { it.copy(category = category, page = 0) }
    /**
     * Negative pages become 0. There is no upper bound here; hasMore tells the screen when to
     * stop.
     */
    fun goToPage(page: Int) = reload { it.copy(page = page.coerceAtLeast(0)) }
    fun prevPage() = goToPage(_state.value.page - 1)
    fun nextPage() = goToPage(_state.value.page + 1)

    /** Syncs the active playlist from the provider, then reloads; a failure shows in error. */
    fun refresh() {
        // Ignores a second refresh while one is running.
        if (_state.value.syncing) return
        _state.update { it.copy(syncing = true, error = null) }
        viewModelScope.launch {
            try {
                repository.currentPlaylist()?.let { sync(it) }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Aktualisierung fehlgeschlagen: ${e.message}") }
            }
            // Runs after success and failure alike, then reloads so new rows show.
            _state.update { it.copy(syncing = false) }
            reload()
        }
    }

    private fun reload(change: (CatalogUiState<T>) -> CatalogUiState<T> = { it }) {
        _state.update(change)
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // State is read once when the job starts, so a newer change goes into the next job,
            // which cancels this one.
            val s = _state.value
            val playlist = repository.currentPlaylist()
            if (playlist == null) {
                _state.update { it.copy(items = emptyList(), total = 0, categories = emptyList(), initialLoaded = true, hasMore = false) }
                return@launch
            }
            val offset = s.page * pageSizeForUi
            val query = s.query.takeIf { it.isNotBlank() }
            val page = when (s.category) {
                FAVORITES, RECENT -> {
                    val all = if (s.category == FAVORITES) favorites(playlist.id) else recent(playlist.id)
                    // Filtered and paged in memory, so the query and adult settings do not apply
                    // here. For example, 120 favorites on page 2 give the last 20 items and a
                    // total of 120.
                    PagedResult(all.drop(offset).take(pageSizeForUi), all.size)
                }
                else -> list(playlist.id, s.category, query, offset, pageSizeForUi, excludeAdult, pushAdultLast)
            }
            val categories = categories(playlist.id)
            _state.update {
                it.copy(
                    items = page.items, total = page.total, categories = categories,
                    initialLoaded = true, hasMore = offset + page.items.size < page.total,
                )
            }
        }
    }
}
