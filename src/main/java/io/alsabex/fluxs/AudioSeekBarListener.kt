/*
 * Syncs a seek bar with a MediaPlayer and a position label: dragging only updates the label, and
 * release seeks if the player is prepared. The shared userSeeking flag is true from touch start to
 * touch stop.
 */
package io.alsabex.fluxs

import android.media.MediaPlayer
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class AudioSeekBarListener(
    private val positionView: TextView,
    private val fragment: ChannelPostCommentsFragment,
    private val userSeeking: Ref.BooleanRef,
    private val prepared: Ref.BooleanRef,
    private val mediaPlayer: MediaPlayer
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            positionView.text = fragment.formatAudioDuration(progress.toLong())
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        userSeeking.element = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (prepared.element) {
            // Progress goes to seekTo as milliseconds; a null bar seeks to 0.
            val targetPosition = seekBar?.progress ?: 0
            mediaPlayer.seekTo(targetPosition)
            positionView.text = fragment.formatAudioDuration(targetPosition.toLong())
        }
        // Cleared even when no seek happened.
        userSeeking.element = false
    }
}
