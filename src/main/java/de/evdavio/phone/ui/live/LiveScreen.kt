/*
 * Builds the live TV tab: a header with a refresh button, search and category filters, a paged
 * channel list and an EPG dialog for one channel. Filter and list state come from LiveViewModel's
 * state flow. Each row's favourite flag and the dialog's channel and listings live in local
 * Compose state. Row actions run in the screen's coroutine scope against container.repository. The
 * dialog is shown while epgChannel is non-null, and its body follows epgListings, where null means
 * the listings are still loading.
 */
package de.evdavio.phone.ui.live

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.AsyncImage
import de.evdavio.phone.data.model.Channel
import de.evdavio.phone.data.model.EpgEntry
import de.evdavio.phone.data.model.FavoriteType
import de.evdavio.phone.di.AppContainer
import de.evdavio.phone.ui.components.CategoryDropdown
import de.evdavio.phone.ui.components.FAVORITES
import de.evdavio.phone.ui.components.RECENT
import de.evdavio.phone.ui.components.SearchBar
import de.evdavio.phone.ui.movies.FavoriteIcon
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.bgBase
import de.evdavio.phone.ui.theme.bgElevated
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.danger
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import de.evdavio.phone.ui.theme.textTertiary
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun LiveScreen(container: AppContainer) {
    // The factory is used only when no LiveViewModel exists yet for the current
    // ViewModelStoreOwner; later recompositions get the same instance.
    val vm: LiveViewModel = viewModel(factory = LiveViewModel.factory(container.repository, container.settings))
    // state is kept as a State so that lambdas running later can read the newest value. s is only
    // this composition's snapshot. Collection pauses while the lifecycle is below STARTED.
    val state = vm.state.collectAsStateWithLifecycle()
    val s = state.value
    // Ceiling division of total by the page size, with a minimum of 1. With a page size of 20,
    // total 40 gives 39 / 20 + 1 = 2 pages and total 41 gives 3. Total 0 still gives one page.
    val totalPages = if (s.total <= 0) 1 else ((s.total - 1) / vm.pageSizeForUi) + 1
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A non-null channel opens the EPG dialog. Its listings stay null until loaded, then hold the
    // entries, which may be an empty list.
    val epgChannel = remember { mutableStateOf<Channel?>(null) }
    val epgListings = remember { mutableStateOf<List<EpgEntry>?>(null) }

    Column(Modifier.fillMaxSize().background(bgBase)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("Live TV", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // Disabled while syncing, so a second refresh cannot start from here; the icon tint
            // greys out to match.
            IconButton(onClick = vm::refresh, enabled = !s.syncing) {
                Icon(Icons.Filled.Refresh, "Aktualisieren", tint = if (s.syncing) textTertiary else textSecondary)
            }
        }
        if (s.syncing) LinearProgressIndicator(Modifier.fillMaxWidth(), color = accent)
        s.error?.let { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = danger, fontSize = 12.sp) }
        Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            SearchBar(s.query, vm::setQuery, "Sender suchen…")
        }
        // The dropdown is hidden until categories are known, and that also hides its favourites
        // and recent entries.
        if (s.categories.isNotEmpty()) {
            CategoryDropdown(s.categories, s.category, vm::setCategory, Modifier, showFavorites = true, showRecent = true)
        }
        // Three cases: a spinner before the first load, a message when the filtered list is empty
        // and no sync is running, and the list otherwise. During a sync an empty result still
        // shows the list, holding only its trailing item.
        if (!s.initialLoaded) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = accent) }
        } else if (s.items.isEmpty() && !s.syncing) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Keine Sender gefunden", color = textSecondary)
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keying rows by channel id keeps each row's remembered favourite flag with its
                // channel when the list shifts.
                items(s.items, key = { it.id }) { ch ->
                    val isFavorite = remember { mutableStateOf(false) }
                    // The flag starts false and is read from the repository once per channel id,
                    // so the heart can flip shortly after the row appears.
                    LaunchedEffect(ch.id) { isFavorite.value = container.repository.isFavorite(FavoriteType.CHANNEL, ch.id) }
                    // The remove action is passed only while the recent list is shown, so the
                    // close button appears nowhere else.
                    ChannelRow(
                        ch,
                        onClick = OpenPlayerAction(ctx, ch),
                        onEpg = SelectChannelAction(ch, scope, epgChannel, epgListings, container),
                        onRemove = if (s.category == RECENT) RemoveWatchAction(scope, container, ch, vm, state) else null,
                        isFavorite = isFavorite,
                        onFavorite = {
                            scope.launch {
                                // The value toggleFavorite returns becomes the shown flag. The
                                // category check below reads state.value rather than s, because
                                // the coroutine runs after this composition and s may be stale by
                                // then.
                                isFavorite.value = container.repository.toggleFavorite(FavoriteType.CHANNEL, ch.id)
                                // In "Favoriten" the list reloads, so a channel taken out leaves it.
                                if (state.value.category == FAVORITES) vm.setCategory(FAVORITES)
                            }
                        },
                    )
                }
                // A single extra item after the channel rows, built from the page count and the
                // view model's state.
                item { with(LiveItemContent(totalPages, vm, state)) { Content() } }
            }
        }
    }

    // Dismissing the dialog either way clears epgChannel, which removes it. The formatter is
    // remembered only while the dialog is shown and uses the device's default time zone.
    epgChannel.value?.let { ch ->
        val time = remember { SimpleDateFormat("HH:mm", Locale.GERMANY) }
        AlertDialog(
            onDismissRequest = { epgChannel.value = null },
            confirmButton = { TextButton(onClick = { epgChannel.value = null }) { Text("Schliessen") } },
            title = { Text(ch.name) },
            text = {
                val listings = epgListings.value
                when {
                    listings == null -> CircularProgressIndicator(color = accent)
                    listings.isEmpty() -> Text("Keine EPG-Einträge", color = textSecondary)
                    else -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Entries without a start time show --:-- in place of the time.
                        listings.forEach { e ->
                            val start = e.startMillis?.let { time.format(Date(it)) } ?: "--:--"
                            Text("$start  ${e.title}", color = textPrimary, fontSize = 13.sp)
                        }
                    }
                }
            },
            containerColor = bgSurface,
        )
    }
}

/**
 * Draws one tappable channel card. The favourite, EPG and remove buttons take their own taps, so
 * only taps elsewhere on the card reach onClick. Without a logo URL a TV icon fills the 48 dp box,
 * a null category drops the second line, and the remove button exists only when onRemove is
 * non-null.
 */
@Composable
private fun ChannelRow(
    ch: Channel, onClick: () -> Unit, onEpg: () -> Unit, onRemove: (() -> Unit)?,
    isFavorite: MutableState<Boolean>, onFavorite: () -> Unit,
) {
    Surface(Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(12.dp), color = bgSurface) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(48.dp).background(bgElevated, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
                if (ch.logoUrl != null) AsyncImage(ch.logoUrl, null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                else Icon(Icons.Outlined.LiveTv, null, tint = textTertiary)
            }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(ch.name, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                ch.category?.let { Text(it, color = textTertiary, fontSize = 11.sp) }
            }
            IconButton(onClick = onFavorite) { FavoriteIcon(isFavorite) }
            IconButton(onClick = onEpg) { Icon(Icons.Outlined.Info, "EPG", tint = textSecondary) }
            onRemove?.let { IconButton(onClick = it) { Icon(Icons.Filled.Close, "Entfernen", tint = textSecondary) } }
        }
    }
}
