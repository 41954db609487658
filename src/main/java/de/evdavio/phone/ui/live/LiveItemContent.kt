/*
 * Shows a pagination bar as a lazy-list item, with the page read from shared state and paging
 * calls sent to the view model.
 */
package de.evdavio.phone.ui.live

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import de.evdavio.phone.ui.components.PaginationBar

internal class LiveItemContent(
    private val totalPages: Int,
    private val vm: LiveViewModel,
    private val state: State<LiveUiState>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading state.value here makes the bar recompose when the page changes.
        PaginationBar(
            state.value.page,
            totalPages,
            vm::prevPage,
            vm::nextPage,
        )
    }
}
