/*
 * Releases an inline card's MediaPlayer when the card leaves the window. It hands the shared
 * player reference, the state flags and the timeline to the adapter's release routine, then
 * unregisters itself. The onViewAttachedToWindow callback does nothing, so a reattached card
 * starts without a player until it is tapped again.
 */
package io.alsabex.fluxs

import android.media.MediaPlayer
import android.os.Handler
import android.view.View
import com.google.android.material.card.MaterialCardView
import kotlin.jvm.internal.Ref

class InlineAudioDetachListener(
    val cardView: MaterialCardView,
    val uiHandler: Handler,
    val syncTimeline: InlineAudioSyncTimeline,
    val mediaPlayer: Ref.ObjectRef<MediaPlayer?>,
    val prepared: Ref.BooleanRef,
    val preparing: Ref.BooleanRef
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = Unit

    override fun onViewDetachedFromWindow(v: View) {
        ChannelPostCommentsFragment.ChannelPostCommentsAdapter.releaseInlineAudioAttachmentPlayer(
            this.uiHandler,
            this.syncTimeline,
            this.mediaPlayer,
            this.prepared,
            this.preparing,
            this.cardView
        )

        this.cardView.removeOnAttachStateChangeListener(this)
    }
}
