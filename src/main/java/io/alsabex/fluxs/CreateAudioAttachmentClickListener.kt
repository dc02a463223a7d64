/*
 * Routes a tap on an ExoPlayer-backed audio attachment's play button to the fragment's static
 * click handler. It passes along every view and state holder that handler needs. Because it holds
 * the same Ref instances as the player listener, seek bar listener and timeline, the handler can
 * see whether a player exists and whether it is prepared.
 */
package io.alsabex.fluxs

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.material.card.MaterialCardView
import kotlin.jvm.internal.Ref

class CreateAudioAttachmentClickListener(
    val playerRef: Ref.ObjectRef<ExoPlayer?>,
    val prepared: Ref.BooleanRef,
    val fragment: ChannelPostCommentsFragment,
    val button: AppCompatImageButton,
    val handler: Handler,
    val syncTimeline: AudioAttachmentSyncTimeline,
    val userSeeking: Ref.BooleanRef,
    val context: Context,
    val cardView: MaterialCardView,
    val seekBar: SeekBar,
    val positionView: TextView,
    val durationView: TextView,
    val attachment: MessageAttachment
) : View.OnClickListener {
    /**
     * Every captured field is forwarded unchanged, in the order of the handler's parameters, with
     * the tapped view last. That view may be null.
     */
    override fun onClick(view: View?) {
        ChannelPostCommentsFragment.onAudioAttachmentButtonClick(
            this.playerRef,
            this.prepared,
            this.fragment,
            this.button,
            this.handler,
            this.syncTimeline,
            this.userSeeking,
            this.context,
            this.cardView,
            this.seekBar,
            this.positionView,
            this.durationView,
            this.attachment,
            view,
        )
    }
}
