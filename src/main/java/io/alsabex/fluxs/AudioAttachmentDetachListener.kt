/*
 * Frees an attachment card's ExoPlayer when the card leaves the window. It passes the shared
 * player reference and the prepared and preparing flags to the fragment's static release routine,
 * so the player, flags and timeline loop are cleaned up together.
 */
package io.alsabex.fluxs

import android.os.Handler
import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.material.card.MaterialCardView
import kotlin.jvm.internal.Ref

class AudioAttachmentDetachListener(
    val cardView: MaterialCardView,
    val uiHandler: Handler,
    val syncTimeline: AudioAttachmentSyncTimeline,
    val player: Ref.ObjectRef<ExoPlayer?>,
    val prepared: Ref.BooleanRef,
    val preparing: Ref.BooleanRef
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = Unit

    override fun onViewDetachedFromWindow(v: View) {
        ChannelPostCommentsFragment.releaseAudioAttachmentPlayer(
            this.uiHandler,
            this.syncTimeline,
            this.player,
            this.prepared,
            this.preparing,
            this.cardView
        )

        // Unregistering keeps the listener from firing again if the card is detached a second
        // time.
        this.cardView.removeOnAttachStateChangeListener(this)
    }
}
