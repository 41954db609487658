/*
 * Shows the series browsing screen: a header with a refresh button, sync progress and error text,
 * a search bar, a category dropdown, and then a loading spinner, an empty message, or a
 * three-column grid of series cards ending in a pager. Screen state comes from SeriesViewModel and
 * is collected with lifecycle awareness. Query, category, refresh and page actions go straight
 * back to the view model's methods. When the RECENT marker category is selected, a card with a
 * watch URL plays that URL directly and shows a delete badge that removes the entry from history.
 * Otherwise, tapping a card passes the series id to onSeriesClick.
 */
package de.evdavio.phone.ui.series

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import de.evdavio.phone.data.model.SeriesItem
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.components.CategoryDropdown
import de.evdavio.phone.ui.components.RECENT
import de.evdavio.phone.ui.components.SearchBar
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.bgBase
import de.evdavio.phone.ui.theme.bgElevated
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.danger
import de.evdavio.phone.ui.theme.ratingStar
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import de.evdavio.phone.ui.theme.textTertiary
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

@Composable
fun SeriesScreen(container: AppContainer, onSeriesClick: (Long) -> Unit) {
    // viewModel() returns the same instance across recompositions for this owner, so the factory
    // with repository and settings is only used when no instance exists yet.
    val vm: SeriesViewModel = viewModel(factory = SeriesViewModel.factory(container.repository, container.settings))
    val state by vm.state.collectAsStateWithLifecycle()
    // This is a ceiling division with a floor of one page, so the pager always has at least page
    // 1. With pageSizeForUi 24, a total of 48 gives 47/24+1 = 2 pages, 49 gives 48/24+1 = 3, and 0
    // gives 1.
    val totalPages = if (state.total <= 0) 1 else ((state.total - 1) / vm.pageSizeForUi) + 1
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // RECENT is a marker category, not a real one. When it is selected, open and delete act
    // on history entries.
    val isRecent = state.category == RECENT

    // A card is played directly only if RECENT is selected and its watchUrl is not blank. Every
    // other case, including a RECENT entry without a URL, navigates by id instead.
    fun open(series: SeriesItem) {
        if (isRecent && !series.watchUrl.isNullOrBlank()) playEpisodeUrl(ctx, scope, container.repository, series.watchUrl, null)
        else onSeriesClick(series.id)
    }

    Column(modifier = Modifier.fillMaxSize().background(bgBase)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Serien", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The button is disabled during a sync, so it cannot start a second refresh while one
            // is running, and the icon is dimmed to match.
            IconButton(onClick = vm::refresh, enabled = !state.syncing) {
                Icon(Icons.Filled.Refresh, contentDescription = "Aktualisieren", tint = if (state.syncing) textTertiary else textSecondary)
            }
        }
        if (state.syncing) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = accent)
        state.error?.let { Text(it, color = danger, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }

        Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            SearchBar(state.query, vm::setQuery, "Serien suchen…")
        }

        // The dropdown stays hidden until the view model has supplied at least one category.
        if (state.categories.isNotEmpty()) {
            CategoryDropdown(state.categories, state.category, vm::setCategory, Modifier, true, true)
        }

        when {
            // Branch order matters here. The spinner covers everything until the first load has
            // finished. The empty view appears only when no sync is running, so an empty list
            // during a sync falls through to the grid with its count and pager.
            !state.initialLoaded -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = accent)
            }
            state.items.isEmpty() && !state.syncing -> Empty()
            else -> {
                Text(
                    text = "${state.total} Serien",
                    color = textTertiary,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
                // Lazy grid keys must be unique, so each SeriesItem id may appear only once in
                // state.items. The keys let card state follow items when the list changes. The
                // delete action exists only for RECENT entries with a watch URL. It runs in the
                // screen's coroutine scope, removes the entry from history, then sets the current
                // category again so the list reloads without it.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    content = {
                        items(
                            items = state.items,
                            key = { it.id },
                        ) { s ->
                            SeriesCard(
                                series = s,
                                onClick = { open(s) },
                                onDelete = if (isRecent && !s.watchUrl.isNullOrBlank())
                                    { { scope.launch { container.repository.removeSeriesFromHistory(s.id); vm.setCategory(state.category) } } } else null,
                            )
                        }
                        item(span = { GridItemSpan(3) }) {
                            // Spanning all three columns puts the pager on its own full-width row
                            // after the last card.
                            SeriesPager(page = vm.pageForUi, totalPages = totalPages, hasMore = state.hasMore, onPage = vm::goToPage)
                        }
                    },
                )
            }
        }
    }
}

@Composable
private fun SeriesCard(series: SeriesItem, onClick: () -> Unit, onDelete: (() -> Unit)? = null) {
    // The whole card is clickable. The delete badge has its own clickable, so a tap on the badge
    // deletes rather than opens.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        color = bgSurface, shape = RoundedCornerShape(8.dp),
    ) {
        Column {
            // The poster area keeps a 2:3 ratio whether it shows the cropped poster image or, when
            // posterUrl is null, a TV placeholder icon.
            Box(
                modifier = Modifier.aspectRatio(2f / 3f).background(bgElevated),
                contentAlignment = Alignment.Center,
            ) {
                if (series.posterUrl != null) {
                    AsyncImage(model = series.posterUrl, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                } else {
                    Icon(Icons.Outlined.Tv, contentDescription = null, tint = textTertiary, modifier = Modifier.size(32.dp))
                }
                // A null rating counts as 0.0, so the badge appears only for ratings above zero.
                if ((series.rating ?: 0.0) > 0.0) {
                    Surface(
                        color = Color.Black.copy(alpha = 0.7f),
                        shape = RoundedCornerShape(4.dp),
                        modifier = Modifier.padding(4.dp).align(Alignment.TopEnd),
                    ) {
                        Row(modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Star, contentDescription = null, tint = ratingStar, modifier = Modifier.size(10.dp))
                            // The rating is rounded to one decimal place. For example, 7.46
                            // becomes 74.6, rounds to 75, and shows as " 7.5", while 8.0 shows as
                            // " 8.0".
                            Text(
                                text = " " + (((series.rating ?: 0.0) * 10).roundToInt() / 10.0).toString(),
                                color = Color.White,
                                fontSize = 9.sp,
                            )
                        }
                    }
                }
                // The delete badge sits at the top-start corner, so it does not overlap the rating
                // badge at top-end.
                if (onDelete != null) {
                    Surface(
                        color = Color.Black.copy(alpha = 0.7f),
                        shape = RoundedCornerShape(50),
                        modifier = Modifier.padding(4.dp).align(Alignment.TopStart),
                    ) { Text("✕", color = Color.White, fontSize = 10.sp, modifier = Modifier.clickable(onClick = onDelete).padding(horizontal = 5.dp, vertical = 2.dp)) }
                }
            }
            Column(modifier = Modifier.padding(8.dp)) {
                // Long names are cut to two lines, and the year line is left out when year is
                // null.
                Text(series.name, color = textPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
                if (series.year != null) Text(series.year.toString(), color = textTertiary, fontSize = 10.sp)
            }
        }
    }
}

/**
 * This is shown when the list is empty and no sync is running, and it fills the rest of the
 * column.
 */
@Composable
private fun Empty() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Outlined.Tv, contentDescription = null, tint = textTertiary, modifier = Modifier.size(48.dp))
            Text("Keine Serien gefunden", color = textSecondary, modifier = Modifier.padding(top = 8.dp))
        }
    }
}
