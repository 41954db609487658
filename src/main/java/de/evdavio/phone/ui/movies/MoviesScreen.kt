/*
 * Builds the movies tab, where a MoviesViewModel made from the container's repository and settings
 * supplies one state object that drives everything shown: a header with refresh, a sync bar, error
 * text, search, a category dropdown, and then a spinner, an empty placeholder or a three-column
 * poster grid with a paging footer. Search, category, refresh and paging go back only through
 * view-model methods. In the recents category, card clicks and deletes also call the repository
 * directly from a coroutine scope tied to this composition.
 */
package de.evdavio.phone.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.NavigateBefore
import androidx.compose.material.icons.filled.NavigateNext
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import de.evdavio.phone.data.model.VodItem
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.components.CategoryDropdown
import de.evdavio.phone.ui.components.RECENT
import de.evdavio.phone.ui.components.SearchBar
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.bgBase
import de.evdavio.phone.ui.theme.bgElevated
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.danger
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import de.evdavio.phone.ui.theme.textTertiary
import kotlinx.coroutines.launch

@Composable
fun MoviesScreen(container: AppContainer, onMovieClick: (streamId: Long) -> Unit) {
    // viewModel returns the same instance across recompositions for the same owner, so the factory
    // and its arguments are only used when the instance is first created.
    val vm: MoviesViewModel = viewModel(factory = MoviesViewModel.factory(container.repository, container.settings))
    val state by vm.state.collectAsStateWithLifecycle()
    // Ceiling division that yields at least one page, so the footer never reads "/ 0"; with a page
    // size of 20, a total of 45 gives (44 / 20) + 1 = 3 and a total of 40 gives (39 / 20) + 1 = 2.
    val totalPages = if (state.total <= 0) 1 else ((state.total - 1) / vm.pageSizeForUi) + 1
    val ctx = LocalContext.current
    // Coroutines launched from card clicks belong to this composition and are cancelled when the
    // screen leaves it, which can cut off a repository write still in progress.
    val scope = rememberCoroutineScope()
    // The RECENT category switches the grid into recents mode. Clicks then bump the entry's
    // recency, and each card gets a remove button.
    val isRecent = state.category == RECENT

    Column(Modifier.fillMaxSize().background(bgBase)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("Filme", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Disabled while a sync runs, so this button cannot start a second refresh on top of
            // the current one.
            IconButton(onClick = vm::refresh, enabled = !state.syncing) {
                Icon(
                    Icons.Filled.Refresh, "Aktualisieren",
                    tint = if (state.syncing) textTertiary else textSecondary,
                )
            }
        }
        if (state.syncing) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = accent)
        }
        state.error?.let {
            Text(
                it,
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = danger,
                fontSize = 12.sp,
            )
        }
        Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            SearchBar(state.query, vm::setQuery, "Filme suchen…")
        }
        // The dropdown stays hidden until the view model has loaded at least one category.
        if (state.categories.isNotEmpty()) {
            CategoryDropdown(
                categories = state.categories,
                selected = state.category,
                onSelect = vm::setCategory,
                showFavorites = true,
                showRecent = true,
            )
        }

        // The checks run in this order: before the first load the spinner shows whatever the items
        // are. The placeholder appears only when nothing is syncing, so a sync with no items falls
        // through to the grid branch and shows "0 Filme" under the progress bar.
        if (!state.initialLoaded) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = accent)
            }
        } else if (state.items.isEmpty() && !state.syncing) {
            Empty()
        } else {
            Text(
                "${state.total} Filme",
                Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = textTertiary,
                fontSize = 11.sp,
            )
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed by id, and LazyVerticalGrid requires those keys to be unique
                // within the list, so state.items must not repeat an id.
                items(state.items, key = { it.id }) { movie ->
                    MovieCard(
                        movie = movie,
                        onClick = {
                            if (isRecent) scope.launch {
                                // Looks up the stored watch entry and records it again with only
                                // its timestamp changed. If no entry is found, nothing is written.
                                // Navigation below runs right away and does not wait for this
                                // write.
                                container.repository.lastWatchFor(WatchType.MOVIE, movie.id)
                                    ?.let { container.repository.recordWatch(it.copy(watchedAt = System.currentTimeMillis())) }
                            }
                            onMovieClick(movie.id)
                        },
                        onDelete = if (isRecent) {
                            {
                                scope.launch {
                                    // Removal finishes before refresh is called inside the same
                                    // coroutine, so the reload no longer includes the entry;
                                    // calling refresh first could reload the old list.
                                    container.repository.removeWatchEntry(WatchType.MOVIE, movie.id)
                                    vm.refresh()
                                }
                            }
                        } else null,
                    )
                }
                // A footer item spanning all three columns is always added, but it draws nothing
                // when there is only one page.
                item(span = { GridItemSpan(3) }) {
                    if (totalPages > 1) {
                        Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Pages are zero-based, so Back is disabled on page 0.
                            TextButton(onClick = vm::prevPage, enabled = state.page > 0) {
                                Icon(Icons.Filled.NavigateBefore, null)
                                Text("Zurück")
                            }
                            // Adds one to show a one-based page number, so page 0 of 3 reads
                            // "Seite 1 / 3".
                            Text("Seite ${state.page + 1} / $totalPages · ${state.total} Filme", Modifier.weight(1f), color = textTertiary, fontSize = 12.sp, textAlign = TextAlign.Center)
                            // Next is disabled on the last page; with totalPages 3 and page 2, 2 +
                            // 1 < 3 is false.
                            TextButton(onClick = vm::nextPage, enabled = state.page + 1 < totalPages) {
                                Text("Weiter")
                                Icon(Icons.Filled.NavigateNext, null)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one grid cell: a 2:3 poster area with an optional rating badge and an optional remove
 * button, then the title and year. A null onDelete means no remove button is drawn.
 */
@Composable
private fun MovieCard(movie: VodItem, onClick: () -> Unit, onDelete: (() -> Unit)? = null) {
    Surface(
        Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = bgSurface,
    ) {
        Column {
            Box(
                Modifier.aspectRatio(2f / 3f).background(bgElevated),
                contentAlignment = Alignment.Center,
            ) {
                val poster = movie.posterUrl
                // Without a poster URL, the elevated background shows a centred movie icon in its
                // place.
                if (poster != null) {
                    AsyncImage(poster, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                } else {
                    Icon(Icons.Outlined.Movie, null, tint = textTertiary, modifier = Modifier.size(32.dp))
                }
                // A null rating counts as 0.0, so the badge is hidden for null, zero and negative
                // ratings. The value is formatted to one decimal with the default locale (7.84
                // becomes "7.8", and on a German-locale device the separator may be a comma).
                if ((movie.rating ?: 0.0) > 0.0) {
                    Surface(
                        Modifier.padding(4.dp).align(Alignment.TopEnd),
                        shape = RoundedCornerShape(4.dp),
                        color = Color.Black.copy(alpha = 0.7f),
                    ) {
                        Text(
                            "%.1f".format(movie.rating ?: 0.0),
                            Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                            color = Color.White,
                            fontSize = 10.sp,
                        )
                    }
                }
                // The remove button is drawn last in the Box so it stacks above the poster at the
                // top-left, across from the rating badge at the top-right.
                onDelete?.let {
                    Surface(
                        Modifier.padding(4.dp).align(Alignment.TopStart),
                        shape = RoundedCornerShape(50),
                        color = Color.Black.copy(alpha = 0.7f),
                    ) {
                        IconButton(onClick = it, modifier = Modifier.size(24.dp)) {
                            Icon(Icons.Filled.Close, "Entfernen", tint = Color.White, modifier = Modifier.size(14.dp))
                        }
                    }
                }
            }
            Column(Modifier.padding(8.dp)) {
                // Titles are capped at two lines, and the year line appears only when a year is
                // present.
                Text(movie.name, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
                movie.year?.let { Text(it.toString(), color = textTertiary, fontSize = 10.sp) }
            }
        }
    }
}

/**
 * Full-size centred placeholder shown once loading has finished, the list is empty and no sync is
 * running.
 */
@Composable
private fun Empty() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Outlined.Movie, null, tint = textTertiary, modifier = Modifier.size(48.dp))
            Text("Keine Filme gefunden", Modifier.padding(top = 8.dp), color = textSecondary)
        }
    }
}
