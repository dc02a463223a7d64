/*
 * Seek bar listener for the inline MediaPlayer variant. While the user drags, the label shows the
 * thumb's time and userSeeking pauses timeline updates to the bar. On release, a prepared player
 * seeks to the chosen position.
 */
package io.alsabex.fluxs

import android.media.MediaPlayer
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class InlineAudioSeekBarListener(
    val positionView: TextView,
    val adapter: ChannelPostCommentsFragment.ChannelPostCommentsAdapter,
    val userSeeking: Ref.BooleanRef,
    val mediaPlayer: Ref.ObjectRef<MediaPlayer?>,
    val prepared: Ref.BooleanRef
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            this.positionView.setText(this.adapter.formatDuration(progress))
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        this.userSeeking.element = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        val player = this.mediaPlayer.element

        if (this.prepared.element && player != null) {
            val position = seekBar?.progress ?: 0
            // MediaPlayer takes an Int position, so the progress in milliseconds is passed
            // straight through.
            player.seekTo(position)
            this.positionView.setText(this.adapter.formatDuration(position))
        }

        // This is reset whether or not a seek happened, so the timeline resumes updating the bar.
        this.userSeeking.element = false
    }
}
