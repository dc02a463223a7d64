/*
 * Refreshes an inline card's seek bar and time labels from its MediaPlayer. It reschedules itself
 * every 250 ms while audio is playing.
 */
package io.alsabex.fluxs

import android.media.MediaPlayer
import android.os.Handler
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class InlineAudioSyncTimeline(
    val mediaPlayer: Ref.ObjectRef<MediaPlayer?>,
    val prepared: Ref.BooleanRef,
    val userSeeking: Ref.BooleanRef,
    val seekBar: SeekBar,
    val positionView: TextView,
    val adapter: ChannelPostCommentsFragment.ChannelPostCommentsAdapter,
    val durationView: TextView,
    val uiHandler: Handler
) : Runnable {
    override fun run() {
        val player = this.mediaPlayer.element

        // Before preparation, reading the timing values is skipped altogether.
        if (player == null || !this.prepared.element) {
            return
        }

        // Failing or negative reads become 0.
        val duration = runCatching { player.duration }
            .getOrDefault(0)
            .coerceAtLeast(0)
        // Clamped into the track, so a reported 90500 ms in a 90000 ms track shows as 90000.
        val position = runCatching { player.currentPosition }
            .getOrDefault(0)
            .coerceIn(0, duration.coerceAtLeast(0))

        // The bar is left alone during a drag so that it does not pull the thumb away from the
        // user.
        if (!this.userSeeking.element) {
            this.seekBar.max = duration.coerceAtLeast(1)
            this.seekBar.progress = position
        }

        this.positionView.text = this.adapter.formatDuration(position)
        this.durationView.text = this.adapter.formatDuration(duration)

        // Keep refreshing the timeline while audio is playing
        if (player.isPlaying) {
            this.uiHandler.postDelayed(this, 250L)
        }
    }
}
