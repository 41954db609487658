/*
 * Shows the detail page for one movie. A coroutine keyed on movieId loads the item, its favorite
 * flag and the last watch entry from the repository into remembered state, and a loading
 * placeholder is drawn while the item is still null. Once loaded, a lazy column shows the header,
 * play and trailer buttons, and the optional plot and cast cards. Play either starts the player at
 * zero or, when a resume offset is stored, raises a flag that shows the resume-or-restart dialog,
 * whose callbacks clear that flag before launching the player.
 */
package de.evdavio.phone.ui.movies

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import de.evdavio.phone.data.model.FavoriteType
import de.evdavio.phone.data.model.VodItem
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.components.ResumeOrRestartDialog
import de.evdavio.phone.ui.player.PlayerActivity
import de.evdavio.phone.ui.theme.bgBase
import de.evdavio.phone.ui.theme.textTertiary
import kotlinx.coroutines.launch

@Composable
fun MovieDetailScreen(container: AppContainer, movieId: Long, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until the effect loads the item, and that null is what selects the placeholder
    // below.
    var movie by remember { mutableStateOf<VodItem?>(null) }
    var isFavorite by remember { mutableStateOf(false) }
    // Zero means no resume is offered, so Play starts the player directly.
    var resumeFromMs by remember { mutableStateOf(0L) }
    var showResumeDialog by remember { mutableStateOf(false) }

    // The three repository calls run in sequence, so the page can appear while isFavorite and
    // resumeFromMs still hold their defaults.
    LaunchedEffect(movieId) {
        movie = container.repository.getVod(movieId)
        isFavorite = container.repository.isFavorite(FavoriteType.MOVIE, movieId)
        val last = container.repository.lastWatchFor(WatchType.MOVIE, movieId)
        // Offers a resume only for an unfinished watch past 10 seconds; for example, 95 s stored
        // becomes 95000 ms. Any other movie starts at 0.
        resumeFromMs = if (last != null && !last.completed && last.progressSec > 10) {
            last.progressSec * 1000L
        } else 0L
    }

    // Returning early skips the column and the dialog, so no dialog can open before the movie is
    // loaded.
    val m = movie ?: run {
        Box(Modifier.fillMaxSize().background(bgBase), contentAlignment = Alignment.Center) {
            Text("Lade…", color = textTertiary)
        }
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(bgBase),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        item {
            // Null parts are dropped from meta; for example, year 2010, no duration and genre
            // Drama give two entries.
            DetailHeader(
                posterUrl = m.posterUrl, title = m.name, subtitle = null,
                meta = listOfNotNull(m.year?.toString(), m.durationMin?.let { "$it min" }, m.genre),
                isFav = isFavorite,
                onBack = onBack,
                onToggleFav = { on -> scope.launch {
                    container.repository.toggleFavorite(FavoriteType.MOVIE, m.id)
                    // Local state changes only after toggleFavorite returns; if that call throws, the
                    // heart keeps its old state.
                    isFavorite = on
                }},
            )
        }
        item {
            // Wiedergabe + Trailer
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                PrimaryCta("Wiedergabe") {
                    // A positive offset exists only when the effect found an unfinished watch past
                    // ten seconds.
                    if (resumeFromMs > 0) showResumeDialog = true
                    else PlayerActivity.start(ctx, m.streamUrl, m.name, false, WatchType.MOVIE, m.id, startAtMs = 0)
                }
                PrimaryCta("Trailer", highlighted = false, modifier = Modifier) {
                    // Without a trailer URL the button does nothing.
                    m.trailerUrl?.let {
                        PlayerActivity.start(ctx, it, "${m.name} – Trailer", true)
                    }
                }
            }
            if (!m.plot.isNullOrBlank()) {
                PlotCard(m.plot)
            }
            // A rating alone does not show the cast card; it needs a non-blank cast or director.
            if (!m.cast.isNullOrBlank() || !m.director.isNullOrBlank()) {
                CastCard(cast = m.cast, director = m.director, rating = m.rating)
            }
        }
    }

    // Every dialog callback clears the flag first, so the dialog closes whichever way it is left.
    if (showResumeDialog) {
        ResumeOrRestartDialog(
            resumeFromMs = resumeFromMs,
            onResume = { showResumeDialog = false ; PlayerActivity.start(ctx, m.streamUrl, m.name, false, WatchType.MOVIE, m.id, startAtMs = resumeFromMs) },
            onRestart = { showResumeDialog = false ; PlayerActivity.start(ctx, m.streamUrl, m.name, false, WatchType.MOVIE, m.id, startAtMs = 0) },
            onDismiss = { showResumeDialog = false },
        )
    }
}
