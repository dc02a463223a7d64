/*
 * Releases an inline audio attachment's player when its card leaves the window, then unregisters
 * itself so the release runs once per registration.
 */
package io.alsabex.fluxs

import android.os.Handler
import android.view.View
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.material.card.MaterialCardView
import kotlin.jvm.internal.Ref

public class ConversationAudioAttachmentDetachListener internal constructor(
    internal val card: MaterialCardView, internal val uiHandler: Handler, internal val syncTimeline: ConversationAudioAttachmentSyncTimeline,
    internal val player: Ref.ObjectRef<ExoPlayer>, internal val prepared: Ref.BooleanRef, internal val preparing: Ref.BooleanRef
) : View.OnAttachStateChangeListener {
    /**
     * Reattachment is ignored, so a player released on detach is not recreated by this listener.
     */
    override fun onViewAttachedToWindow(v: View) { }
    override fun onViewDetachedFromWindow(v: View) {
        ConversationFragment.releaseAudioAttachmentPlayer(uiHandler, syncTimeline, player, prepared, preparing,
            card)
        card.removeOnAttachStateChangeListener(this)
    }
}
