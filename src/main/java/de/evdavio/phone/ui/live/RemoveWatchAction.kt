/*
 * Callback that deletes a channel's watch entry in a coroutine, then reloads the view model's
 * list.
 */
package de.evdavio.phone.ui.live

import androidx.compose.runtime.State
import de.evdavio.phone.data.model.Channel
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.di.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Remove watch entry, then reload the current category
internal class RemoveWatchAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val ch: Channel,
    private val vm: LiveViewModel,
    private val state: State<LiveUiState>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The reload below runs only after this call returns.
            container.repository.removeWatchEntry(WatchType.CHANNEL, ch.id)
            // state.value is read at this point, so the category current after the removal is
            // reloaded.
            vm.setCategory(state.value.category)
        }
    }
}
