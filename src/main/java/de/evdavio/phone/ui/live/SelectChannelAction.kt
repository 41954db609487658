package de.evdavio.phone.ui.live

import androidx.compose.runtime.MutableState
import de.evdavio.phone.data.model.Channel
import de.evdavio.phone.data.model.EpgEntry
import de.evdavio.phone.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Select channel for EPG + load listings
internal class SelectChannelAction(
    private val ch: Channel,
    private val scope: CoroutineScope,
    private val epgChannel: MutableState<Channel?>,
    private val epgListings: MutableState<List<EpgEntry>?>,
    private val container: AppContainer,
) : () -> Unit {
    override fun invoke() {
        epgChannel.value = ch
        // Reset before the fetch starts, so the previous channel's listings are not shown under
        // the new channel while the load runs.
        epgListings.value = null
        scope.launch {
            val listings = container.repository.getShortEpg(ch)
            // A fetch for a channel that is no longer selected is dropped.
            if (epgChannel.value == ch) epgListings.value = listings
        }
    }
}
