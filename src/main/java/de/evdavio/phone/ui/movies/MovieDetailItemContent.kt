/*
 * Renders a movie's detail block inside a lazy list item: the title, a row of rating, year and
 * category, the plot, and a full-width play button. The class takes the item, a context and two
 * mutable states owned by the caller. Calling the instance reads resumeFromMs to choose both the
 * button label and the click action. A positive resume position only raises showResumeDialog for
 * the caller to handle, while zero or less starts PlayerActivity at position 0. Null optional
 * fields are left out of the layout.
 */
package de.evdavio.phone.ui.movies

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.evdavio.phone.data.model.VodItem
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.ui.player.PlayerActivity
import de.evdavio.phone.ui.theme.accent
import de.evdavio.phone.ui.theme.bgElevated
import de.evdavio.phone.ui.theme.ratingStar
import de.evdavio.phone.ui.theme.textPrimary
import de.evdavio.phone.ui.theme.textSecondary

/**
 * Keeps no state of its own. Both MutableState parameters are the caller's objects, so the caller
 * sees the flag this writes, and changes the caller makes to the resume position recompose this
 * content.
 */
class MovieDetailItemContent(
    private val item: VodItem,
    private val context: Context,
    private val resumeFromMs: MutableState<Long>,
    private val showResumeDialog: MutableState<Boolean>,
) {

    /**
     * Called like a function from a lazy list item. Because resumeFromMs.value is read during
     * composition, the button label updates whenever that state changes.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
            Column(
                modifier = Modifier.padding(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    item.name,
                    color = textPrimary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )

                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // A null rating counts as 0.0, so the star appears only for ratings above
                    // zero. Ratings of 0.0, negative values and null are all hidden.
                    if ((item.rating ?: 0.0) > 0) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Star, null,
                                modifier = Modifier.size(14.dp), tint = ratingStar)
                            // Rounds to one decimal using the default locale, so 7.25 shows as
                            // "7.3", or as "7,3" under a German locale.
                            Text(
                                "%.1f".format(item.rating),
                                color = textSecondary, fontSize = 12.sp,
                                modifier = Modifier.padding(start = 4.dp)
                            )
                        }
                    }
                    if (item.year != null) {
                        Text(item.year.toString(), color = textSecondary, fontSize = 12.sp)
                    }
                    if (item.category != null) {
                        // Shows the category as a rounded chip on the elevated background colour.
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = bgElevated
                        ) {
                            Text(
                                item.category,
                                color = textPrimary, fontSize = 11.sp,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
                            )
                        }
                    }
                }

                if (item.plot != null) {
                    Text(
                        item.plot,
                        color = textSecondary,
                        fontSize = 14.sp,
                        modifier = Modifier.padding(top = 12.dp)
                    )
                }

                Button(
                    onClick = {
                        // A saved position asks whether to resume instead of starting over
                        if (resumeFromMs.value > 0L) {
                            // Only raises the flag here. Starting playback from the saved position
                            // is left to whoever observes showResumeDialog.
                            showResumeDialog.value = true
                        } else {
                            // Taken when there is no saved position (resumeFromMs is 0 or less),
                            // so playback starts from the beginning as a non-live movie keyed by
                            // the item's id.
                            PlayerActivity.start(
                                context = context,
                                url = item.streamUrl,
                                title = item.name,
                                isLive = false,
                                watchType = WatchType.MOVIE,
                                itemId = item.id,
                                startAtMs = 0L,
                            )
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = accent),
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp)
                        .height(52.dp)
                ) {
                    Icon(Icons.Filled.PlayArrow, null, modifier = Modifier.size(22.dp))
                    Spacer(Modifier.width(8.dp))
                    // Uses the same test as the click handler, so the label always matches the
                    // action: "Fortsetzen" (resume) opens the resume prompt and "Abspielen" (play)
                    // starts from the beginning.
                    Text(if (resumeFromMs.value > 0L) "Fortsetzen" else "Abspielen", fontSize = 16.sp)
                }
            }
    }
}
