package io.alsabex.fluxs

import android.app.Dialog
import android.media.MediaPlayer
import android.os.Handler
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ShowAudioPlayerDialogSyncTimeline(
    private val prepared: Ref.BooleanRef,
    private val dialog: Dialog,
    private val userSeeking: Ref.BooleanRef,
    private val seekBar: SeekBar,
    private val positionView: TextView,
    private val fragment: ChannelPostCommentsFragment,
    private val durationView: TextView,
    private val mediaPlayer: MediaPlayer,
    private val uiHandler: Handler
) : Runnable {
    override fun run() {
        // Closing the dialog ends the refresh loop, because nothing is reposted.
        if (!prepared.element || !dialog.isShowing) return
        // MediaPlayer getters can throw in the wrong state, and the duration may be -1. Both cases
        // fall back to 0.
        val duration = runCatching { mediaPlayer.duration }.getOrDefault(0).coerceAtLeast(0)
        val position = runCatching { mediaPlayer.currentPosition }.getOrDefault(0)
            .coerceIn(0, duration.coerceAtLeast(0))
        if (!userSeeking.element) {
            // A max of at least 1 keeps the seek bar's range non-empty.
            seekBar.max = duration.coerceAtLeast(1)
            seekBar.progress = position
        }
        positionView.text = fragment.formatAudioDuration(position.toLong())
        durationView.text = fragment.formatAudioDuration(duration.toLong())
        // Keep refreshing the timeline while playback is running.
        if (mediaPlayer.isPlaying) {
            uiHandler.postDelayed(this, 250L)
        }
    }
}
