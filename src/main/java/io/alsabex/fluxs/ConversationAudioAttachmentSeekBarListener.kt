/*
 * Lets the user drag the seek bar of an inline audio attachment. During a drag, userSeeking is
 * raised so the timeline refresh stops moving the bar, and the position label follows the thumb.
 * On release the player seeks to the chosen position in milliseconds.
 */
package io.alsabex.fluxs

import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

public class ConversationAudioAttachmentSeekBarListener internal constructor(
    internal val positionView: TextView, internal val fragment: ConversationFragment, internal val userSeeking: Ref.BooleanRef,
    internal val player: Ref.ObjectRef<ExoPlayer>, internal val prepared: Ref.BooleanRef
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Only user drags update the label here. Programmatic setProgress calls come from the
        // timeline refresh, which sets the label itself.
        if (fromUser) {
            positionView.setText(fragment.formatAudioDuration(progress))
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        userSeeking.element = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        val exoPlayer: ExoPlayer? = player.element
        // No seek is made without a prepared player, but userSeeking is still cleared below so
        // later refreshes resume.
        if (prepared.element && exoPlayer != null) {
            val progress: Int = if (seekBar != null) seekBar.getProgress() else 0
            exoPlayer.seekTo(progress.toLong())
            positionView.setText(fragment.formatAudioDuration(progress))
        }
        userSeeking.element = false
    }
}
