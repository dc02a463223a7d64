/*
 * Lets the user drag an attachment's seek bar. While dragging, the position label follows the
 * thumb and userSeeking keeps the timeline from overwriting the bar. On release, the player seeks
 * only if it exists and is prepared.
 */
package io.alsabex.fluxs

import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

class AudioAttachmentSeekBarListener(
    val positionView: TextView,
    val fragment: ChannelPostCommentsFragment,
    val userSeeking: Ref.BooleanRef,
    val player: Ref.ObjectRef<ExoPlayer?>,
    val prepared: Ref.BooleanRef
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            this.positionView.setText(this.fragment.formatAudioDuration(progress))
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        this.userSeeking.element = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        val player = this.player.element

        // A release before preparation finishes only clears the dragging flag.
        if (this.prepared.element && player != null) {
            val position = seekBar?.progress ?: 0
            player.seekTo(position.toLong())
            this.positionView.setText(this.fragment.formatAudioDuration(position))
        }

        // This is cleared even when no seek happened; otherwise the timeline would stop moving the
        // bar.
        this.userSeeking.element = false
    }
}
