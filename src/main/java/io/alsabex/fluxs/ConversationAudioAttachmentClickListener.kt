/*
 * Holds everything one inline audio attachment row needs and hands it to ConversationFragment when
 * a click arrives. The player, prepared and userSeeking holders are shared mutable cells, so a
 * change made through any holder of the same Ref objects is seen here on the next click. The
 * views, handler and sync runnable are fixed references to one row.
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

/**
 * Play-button click listener for an inline audio attachment. It passes all captured state and the
 * clicked view to onAudioAttachmentButtonClick.
 */
public final class ConversationAudioAttachmentClickListener(
    player: Ref.ObjectRef<ExoPlayer>, prepared: Ref.BooleanRef, fragment: ConversationFragment,
    playButton: AppCompatImageButton, uiHandler: Handler, syncTimeline: ConversationAudioAttachmentSyncTimeline,
    userSeeking: Ref.BooleanRef, context: Context, card: MaterialCardView, seekBar: SeekBar,
    positionView: TextView, durationView: TextView, attachment: MessageAttachment
) : View.OnClickListener {
    /**
     * A holder rather than a plain ExoPlayer, so the player can be set, replaced or cleared
     * elsewhere and this listener passes the current value on each click.
     */
    public final val player: Ref.ObjectRef<ExoPlayer>
    public final val prepared: Ref.BooleanRef
    public final val fragment: ConversationFragment
    public final val playButton: AppCompatImageButton
    public final val uiHandler: Handler
    public final val syncTimeline: ConversationAudioAttachmentSyncTimeline
    /**
     * Passed along so the click handler can tell whether the user is dragging the seek bar at the
     * moment of the click.
     */
    public final val userSeeking: Ref.BooleanRef
    public final val context: Context
    public final val card: MaterialCardView
    public final val seekBar: SeekBar
    public final val positionView: TextView
    public final val durationView: TextView
    public final val attachment: MessageAttachment
    init {
        this.player = player
        this.prepared = prepared
        this.fragment = fragment
        this.playButton = playButton
        this.uiHandler = uiHandler
        this.syncTimeline = syncTimeline
        this.userSeeking = userSeeking
        this.context = context
        this.card = card
        this.seekBar = seekBar
        this.positionView = positionView
        this.durationView = durationView
        this.attachment = attachment
    }
    /**
     * Every click forwards the same captured objects plus the clicked view. The listener keeps no
     * state beyond its fields, so one instance can serve repeated clicks for the same row.
     */
    override fun onClick(view: View) {
        ConversationFragment.onAudioAttachmentButtonClick(player, prepared, fragment, playButton, uiHandler, syncTimeline,
            userSeeking, context, card, seekBar, positionView, durationView, attachment,
            view)
    }
}
