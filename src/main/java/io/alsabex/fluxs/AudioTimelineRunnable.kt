/*
 * Mirrors MediaPlayer progress into a dialog's seek bar and time labels, re-posting itself every
 * 250 ms while playback runs. Shared Ref flags stop it before the player is prepared and keep it
 * off the seek bar while the user drags.
 */
package io.alsabex.fluxs

import android.app.Dialog
import android.media.MediaPlayer
import android.os.Handler
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class AudioTimelineRunnable(
    private val prepared: Ref.BooleanRef,
    private val dialog: Dialog,
    private val userSeeking: Ref.BooleanRef,
    private val seekBar: SeekBar,
    private val positionView: TextView,
    private val fragment: ConversationFragment,
    private val durationView: TextView,
    private val mediaPlayer: MediaPlayer,
    private val uiHandler: Handler
) : Runnable {
    override fun run() {
        // Ends the refresh loop once the dialog closes.
        if (!prepared.element || !dialog.isShowing) {
            return
        }
        // Failed reads count as 0, and position is then clamped into 0..duration.
        val duration = runCatching { mediaPlayer.duration }.getOrDefault(0).coerceAtLeast(0)
        val position = runCatching { mediaPlayer.currentPosition }.getOrDefault(0)
            .coerceIn(0, duration.coerceAtLeast(0))
        if (!userSeeking.element) {
            // At least 1, so a zero duration still gives a usable bar.
            seekBar.max = duration.coerceAtLeast(1)
            seekBar.progress = position
        }
        positionView.text = fragment.formatAudioDuration(position)
        durationView.text = fragment.formatAudioDuration(duration)
        // Keep refreshing the timeline while playback is running.
        if (mediaPlayer.isPlaying) {
            uiHandler.postDelayed(this, 250L)
        }
    }
}
