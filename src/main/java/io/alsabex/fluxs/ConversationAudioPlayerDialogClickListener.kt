/*
 * Connects one audio player dialog's MediaPlayer, button, handler and timeline runnable to a click
 * handler in ConversationFragment. It uses the platform MediaPlayer, unlike the inline attachment
 * listeners, which use ExoPlayer. The flag is a Ref cell shared by reference, so a value the
 * handler writes to it is still there on the next click.
 */
package io.alsabex.fluxs

import android.media.MediaPlayer
import android.os.Handler
import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import kotlin.jvm.internal.Ref

/**
 * Click listener that passes its captured flag, player, fragment, button, handler and timeline
 * runnable, plus the clicked view, to onAudioPlayerDialogButtonClick.
 */
public final class ConversationAudioPlayerDialogClickListener(
    flag: Ref.BooleanRef, player: MediaPlayer, fragment: ConversationFragment, button: AppCompatImageButton,
    handler: Handler, syncTimeline: AudioTimelineRunnable
) : View.OnClickListener {
    public final val flag: Ref.BooleanRef
    public final val player: MediaPlayer
    public final val fragment: ConversationFragment
    public final val button: AppCompatImageButton
    public final val handler: Handler
    public final val syncTimeline: AudioTimelineRunnable
    init {
        this.flag = flag
        this.player = player
        this.fragment = fragment
        this.button = button
        this.handler = handler
        this.syncTimeline = syncTimeline
    }
    /**
     * The clicked view is passed alongside the captured button, so the handler receives both.
     */
    override fun onClick(view: View) {
        ConversationFragment.onAudioPlayerDialogButtonClick(flag, player, fragment, button, handler, syncTimeline, view)
    }
}
