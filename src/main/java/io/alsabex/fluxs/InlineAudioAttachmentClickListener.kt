/*
 * Routes a tap on an inline audio attachment's play button to the adapter's static click handler,
 * for the MediaPlayer variant of attachment playback. The MediaPlayer reference and the prepared
 * and userSeeking flags are the same Ref objects that the inline seek bar listener, timeline and
 * detach listener hold. A player that the handler creates or releases through them is therefore
 * seen by all of those pieces.
 */
package io.alsabex.fluxs

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import com.google.android.material.card.MaterialCardView
import kotlin.jvm.internal.Ref

class InlineAudioAttachmentClickListener(
    val mediaPlayerRef: Ref.ObjectRef<MediaPlayer?>,
    val prepared: Ref.BooleanRef,
    val adapter: ChannelPostCommentsFragment.ChannelPostCommentsAdapter,
    val button: AppCompatImageButton,
    val handler: Handler,
    val syncTimeline: InlineAudioSyncTimeline,
    val userSeeking: Ref.BooleanRef,
    val cardView: MaterialCardView,
    val seekBar: SeekBar,
    val positionView: TextView,
    val durationView: TextView,
    val context: Context,
    val attachment: MessageAttachment
) : View.OnClickListener {
    /**
     * Fields are forwarded in the handler's parameter order, ending with the tapped view, which
     * may be null.
     */
    override fun onClick(view: View?) {
        ChannelPostCommentsFragment.ChannelPostCommentsAdapter.onInlineAudioAttachmentButtonClick(
            this.mediaPlayerRef,
            this.prepared,
            this.adapter,
            this.button,
            this.handler,
            this.syncTimeline,
            this.userSeeking,
            this.cardView,
            this.seekBar,
            this.positionView,
            this.durationView,
            this.context,
            this.attachment,
            view,
        )
    }
}
