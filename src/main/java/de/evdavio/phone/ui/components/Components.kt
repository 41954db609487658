/*
 * Shared Compose widgets for the catalogue screens: a page switcher, a category picker that can
 * also offer favourites and recent items, a search field and a resume-or-restart prompt. Each
 * widget leaves its state with the caller. Page, selection, query and dialog visibility come in as
 * parameters, and every change goes back out through a callback. The only internal state is the
 * dropdown's open flag.
 */
package de.evdavio.phone.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.automirrored.filled.NavigateBefore
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evdavio.phone.ui.theme.bgSurface
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary
import de.evdavio.phone.ui.theme.textTertiary

/** Zero-based page; nothing is shown for a single page. */
@Composable
fun PaginationBar(page: Int, totalPages: Int, onPrev: () -> Unit, onNext: () -> Unit) {
    // Returning early emits nothing, so with 0 or 1 pages the bar takes no space at all.
    if (totalPages <= 1) return
    Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // On page 0, Zurück is disabled. On page 2 of 3 the label reads Seite 3 / 3 and Weiter is
        // disabled because 3 < 3 fails. The buttons only report clicks, so the caller must keep
        // page between 0 and totalPages - 1.
        TextButton(onClick = onPrev, enabled = page > 0) {
            Icon(Icons.AutoMirrored.Filled.NavigateBefore, null)
            Text("Zurück")
        }
        Text("Seite ${page + 1} / $totalPages", Modifier.weight(1f), color = textTertiary, fontSize = 12.sp, textAlign = TextAlign.Center)
        TextButton(onClick = onNext, enabled = page + 1 < totalPages) {
            Text("Weiter")
            Icon(Icons.AutoMirrored.Filled.NavigateNext, null)
        }
    }
}

/** null selects all; "__favorites__" and "__recent__" select the library lists. */
@Composable
fun CategoryDropdown(
    categories: List<String>,
    selected: String?,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
    showFavorites: Boolean = false,
    showRecent: Boolean = false,
) {
    // Only the menu's open flag lives here; the selection itself stays with the caller.
    var open by remember { mutableStateOf(false) }
    // The list starts with the all entry, then the optional library lists, then the categories.
    // Each category's label is its own value.
    val options = listOf<Pair<String?, String>>(null to "Alle Kategorien") +
        (if (showFavorites) listOf(FAVORITES to "Favoriten") else emptyList()) +
        (if (showRecent) listOf(RECENT to "Zuletzt gesehen") else emptyList()) +
        categories.map { it to it }
    Box(modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
        OutlinedButton(onClick = { open = true }, shape = RoundedCornerShape(12.dp)) {
            // The label comes from the first pair whose value equals selected, so null always
            // shows Alle Kategorien. A selected category that is no longer in the list shows its
            // raw string instead.
            Text(options.firstOrNull { it.first == selected }?.second ?: selected.orEmpty(), color = textPrimary)
            Icon(Icons.Filled.ArrowDropDown, "Kategorie wählen", tint = textSecondary)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each item closes the menu before passing its value on; that value is null for all
            // categories.
            options.forEach { (value, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { open = false; onSelect(value) })
            }
        }
    }
}

/**
 * Every keystroke goes straight to onQueryChange, and the field shows only what the caller passes
 * back as query.
 */
@Composable
fun SearchBar(query: String, onQueryChange: (String) -> Unit, placeholder: String) {
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(placeholder, color = textTertiary) },
        leadingIcon = { Icon(Icons.Filled.Search, null, tint = textSecondary) },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
    )
}

@Composable
fun ResumeOrRestartDialog(resumeFromMs: Long, onResume: () -> Unit, onRestart: () -> Unit, onDismiss: () -> Unit) {
    // Milliseconds are truncated to whole seconds and shown as hours, minutes and seconds. For
    // example, 3725000 ms gives 3725 s, shown as 1:02:05. Hours are not wrapped, so 90000 s shows
    // 25:00:00.
    val seconds = resumeFromMs / 1000
    // Tapping outside calls onDismiss, which is neither resume nor restart, so the caller must
    // handle all three outcomes.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onResume) { Text("Fortsetzen") } },
        dismissButton = { TextButton(onClick = onRestart) { Text("Von vorne") } },
        title = { Text("Wiedergabe fortsetzen?") },
        text = { Text("Fortsetzen bei %d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60), color = textSecondary) },
        containerColor = bgSurface,
    )
}
