/*
 * Routes a tap on the audio dialog's play button to the fragment's static handler. It passes the
 * shared ready flag, the dialog's MediaPlayer and the timeline runnable.
 */
package io.alsabex.fluxs

import android.media.MediaPlayer
import android.os.Handler
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import kotlin.jvm.internal.Ref

class ShowAudioPlayerDialogClickListener(
    val ready: Ref.BooleanRef,
    val player: MediaPlayer,
    val fragment: ChannelPostCommentsFragment,
    val button: AppCompatImageButton,
    val handler: Handler,
    val syncTimeline: ShowAudioPlayerDialogSyncTimeline
) : View.OnClickListener {
    /**
     * The tapped view, which may be null, is forwarded last.
     */
    override fun onClick(view: View?) {
        ChannelPostCommentsFragment.onAudioPlayerDialogButtonClick(
            this.ready,
            this.player,
            this.fragment,
            this.button,
            this.handler,
            this.syncTimeline,
            view,
        )
    }
}
