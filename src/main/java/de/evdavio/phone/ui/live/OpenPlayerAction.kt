/*
 * Callback bound to one channel that starts the player screen when invoked.
 */
package de.evdavio.phone.ui.live

import android.content.Context
import de.evdavio.phone.data.model.Channel
import de.evdavio.phone.data.model.WatchType
import de.evdavio.phone.ui.player.PlayerActivity

// Opens the channel's live stream in the player
internal class OpenPlayerAction(
    private val context: Context,
    private val ch: Channel,
) : () -> Unit {
    override fun invoke() {
        // Passes the URL, the name, a true flag, the CHANNEL type and the channel id.
        PlayerActivity.start(context, ch.streamUrl, ch.name, true,
            WatchType.CHANNEL, ch.id)
    }
}
