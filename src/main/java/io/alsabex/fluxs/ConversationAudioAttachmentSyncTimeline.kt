/*
 * A Runnable that copies an inline audio player's position and duration into the seek bar and time
 * labels. It reposts itself every 250 ms while audio plays.
 */
package io.alsabex.fluxs

import android.os.Handler
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

public class ConversationAudioAttachmentSyncTimeline internal constructor(
    internal val player: Ref.ObjectRef<ExoPlayer>, internal val prepared: Ref.BooleanRef, internal val userSeeking: Ref.BooleanRef,
    internal val seekBar: SeekBar, internal val positionView: TextView, internal val fragment: ConversationFragment,
    internal val durationView: TextView, internal val uiHandler: Handler
) : java.lang.Runnable {
    override fun run() {
        val exoPlayer: ExoPlayer? = player.element
        // Returns without reposting, so a released or unprepared player ends the refresh loop.
        if (exoPlayer == null || !prepared.element) return
        val durationMs: Int = exoPlayer.getDuration().takeIf { it > 0L }?.toInt() ?: 0
        // Position is clamped into 0..duration. For example, a position of 5300 with a duration of
        // 5000 shows 5000, and with an unknown duration it shows 0.
        val positionMs: Int = exoPlayer.getCurrentPosition().coerceIn(0L, durationMs.toLong().coerceAtLeast(0L)).toInt()
        // While the user drags, the bar is left alone so it does not jump away from the thumb.
        if (!userSeeking.element) {
            seekBar.setMax(durationMs.coerceAtLeast(1))
            seekBar.setProgress(positionMs)
        }
        positionView.setText(fragment.formatAudioDuration(positionMs))
        durationView.setText(fragment.formatAudioDuration(durationMs))
        // Keep refreshing the timeline while audio is playing
        if (exoPlayer.isPlaying()) uiHandler.postDelayed(this, 250L)
    }
}
