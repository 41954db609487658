/*
 * Shows one series with its episodes and starts playback of a chosen episode. SeriesDetailScreen
 * loads the series, its favourite flag and the stored episodes in one LaunchedEffect keyed on
 * seriesId. It then syncs episodes from the current playlist and reloads them, and until the
 * series is found it draws only a loading box. Episodes are grouped by season in list order.
 * Tapping one calls playEpisodeUrl with the following episode, which reads the watch history to
 * pick a resume position before opening PlayerActivity. SeriesPager is a separate zero-based page
 * control.
 */
package de.evdavio.phone.ui.series

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.NavigateBefore
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evdavio.phone.data.model.Episode
import de.evdavio.phone.data.model.FavoriteType
import de.evdavio.phone.data.model.SeriesItem
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.data.repository.CheckTvRepository
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.player.PlayerActivity
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.bgBase
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.danger
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import de.evdavio.phone.ui.theme.textTertiary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plays the episode with this stream URL, recorded in the watch history under its episode and
 * series ids and resumed at its saved unfinished position; next is handed to the player.
 */
fun playEpisodeUrl(ctx: Context, scope: CoroutineScope, repository: CheckTvRepository, url: String, next: Episode?) {
    scope.launch {
        // An unknown URL still plays: episode is null, the title is empty, and no ids or history
        // entry are passed on.
        val episode = repository.getEpisodeByUrl(url)
        val last = episode?.let { repository.lastWatchFor(WatchType.EPISODE, it.id) }
        // Playback resumes only for an unfinished entry past 10 seconds, converting progress
        // seconds to start milliseconds. Example: progressSec 95 and not completed give 95000;
        // progressSec 8 or a completed entry gives 0.
        val startAtMs = if (last != null && !last.completed && last.progressSec > 10) last.progressSec * 1000L else 0L
        PlayerActivity.start(
            ctx, url, episode?.title ?: "", false, WatchType.EPISODE, episode?.id, episode?.seriesId, startAtMs,
            nextUrl = next?.streamUrl, nextTitle = next?.title, nextItemId = next?.id,
        )
    }
}

@Composable
fun SeriesPager(page: Int, totalPages: Int, hasMore: Boolean, onPage: (Int) -> Unit) {
    // page is zero-based, and nothing is drawn when there is one page or fewer.
    if (totalPages <= 1) return
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { onPage(page - 1) }, enabled = page > 0) {
            Icon(Icons.AutoMirrored.Filled.NavigateBefore, null)
            Text("Zurück")
        }
        Text("Seite ${page + 1} / $totalPages", Modifier.weight(1f), color = textTertiary, fontSize = 12.sp, textAlign = TextAlign.Center)
        // Forward is enabled by hasMore alone, not by comparing page with totalPages.
        TextButton(onClick = { onPage(page + 1) }, enabled = hasMore) {
            Text("Weiter")
            Icon(Icons.AutoMirrored.Filled.NavigateNext, null)
        }
    }
}

@Composable
fun SeriesDetailScreen(container: AppContainer, seriesId: Long, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var series by remember { mutableStateOf<SeriesItem?>(null) }
    var episodes by remember { mutableStateOf<List<Episode>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Kept as a MutableState object rather than a delegate so the same object can be handed to the
    // favourite icon and toggle below.
    val isFavorite = remember { mutableStateOf(false) }

    LaunchedEffect(seriesId) {
        // If no series is found, the effect stops here: series stays null, loading stays true and
        // episodes stay empty.
        val s = container.repository.getSeries(seriesId) ?: return@LaunchedEffect
        series = s
        isFavorite.value = container.repository.isFavorite(FavoriteType.SERIES, seriesId)
        // Stored episodes show at once; a failed sync keeps them.
        episodes = container.repository.listEpisodes(seriesId)
        try {
            // With no current playlist no sync runs, and the reload on the next line still runs.
            container.repository.currentPlaylist()?.let { container.repository.syncEpisodes(it, seriesId, s.externalId) }
            episodes = container.repository.listEpisodes(seriesId)
        } catch (e: Exception) {
            error = "Folgen konnten nicht geladen werden: ${e.message}"
        }
        // Cleared after both success and a caught failure, so the progress bar hides either way.
        loading = false
    }

    // The composable returns early while series is null, because everything below needs s.
    val s = series ?: run {
        Box(Modifier.fillMaxSize().background(bgBase), contentAlignment = Alignment.Center) { Text("Lade…", color = textTertiary) }
        return
    }
    // The icon is rebuilt only when the isFavorite object changes, and the toggle only when s
    // changes.
    val favoriteIcon = remember(isFavorite) { SeriesDetailFavoriteIcon(isFavorite) }
    val toggleFavorite = remember(s) { SeriesDetailFavoriteToggle(container, s, isFavorite) }

    LazyColumn(Modifier.fillMaxSize().background(bgBase), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück", tint = textPrimary) }
                Text(s.name, Modifier.weight(1f), color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                IconButton(onClick = { scope.launch { toggleFavorite() } }) { favoriteIcon() }
            }
            // Joins year and category with a dot and skips nulls. The line is left out when both
            // are null.
            listOfNotNull(s.year?.toString(), s.category).takeIf { it.isNotEmpty() }?.let {
                Text(it.joinToString(" · "), Modifier.padding(horizontal = 16.dp), color = textTertiary, fontSize = 12.sp)
            }
            s.plot?.let { Text(it, Modifier.padding(16.dp), color = textSecondary, fontSize = 14.sp) }
            if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = accent)
            error?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = danger, fontSize = 12.sp) }
            if (!loading && episodes.isEmpty()) Text("Keine Folgen vorhanden", Modifier.padding(16.dp), color = textSecondary)
        }
        // groupBy keeps the order in which seasons first appear and the order of episodes within
        // each season, so the order returned by listEpisodes decides what is shown.
        episodes.groupBy { it.seasonNumber }.forEach { (season, list) ->
            item { Text("Staffel $season", Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp), color = textPrimary, fontWeight = FontWeight.SemiBold) }
            items(list, key = { it.id }) { ep ->
                val next = episodes.getOrNull(episodes.indexOf(ep) + 1)
                Surface(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 3.dp)
                        .clickable { playEpisodeUrl(ctx, scope, container.repository, ep.streamUrl, next) },
                    shape = RoundedCornerShape(12.dp),
                    color = bgSurface,
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text("${ep.episodeNumber}. ${ep.title}", color = textPrimary, fontSize = 14.sp)
                        // Integer division drops the seconds. Example: 1499 seconds shows as "24
                        // min".
                        ep.durationSecs?.let { Text("${it / 60} min", color = textTertiary, fontSize = 11.sp) }
                    }
                }
            }
        }
    }
}
