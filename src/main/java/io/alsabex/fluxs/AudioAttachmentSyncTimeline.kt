package io.alsabex.fluxs

import android.os.Handler
import android.widget.SeekBar
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import kotlin.jvm.internal.Ref

class AudioAttachmentSyncTimeline(
    private val player: Ref.ObjectRef<ExoPlayer?>,
    private val prepared: Ref.BooleanRef,
    private val userSeeking: Ref.BooleanRef,
    private val seekBar: SeekBar,
    private val positionView: TextView,
    private val fragment: ChannelPostCommentsFragment,
    private val durationView: TextView,
    private val uiHandler: Handler
) : Runnable {
    override fun run() {
        val instance = player.element ?: return
        if (!prepared.element) return
        // ExoPlayer reports an unknown duration as a negative value, so anything not positive
        // becomes 0 here.
        val durationMs = instance.duration.takeIf { it > 0L }
        val safeDuration = durationMs?.toInt() ?: 0
        // Position is clamped to 0..duration, so it reads 0 while the duration is still unknown.
        val safePosition = instance.currentPosition.coerceIn(0L, safeDuration.coerceAtLeast(0).toLong()).toInt()
        // While the user drags, the thumb is left alone so polling doesn't pull it back.
        if (!userSeeking.element) {
            // A max of at least 1 keeps the bar from having an empty range.
            seekBar.max = safeDuration.coerceAtLeast(1)
            seekBar.progress = safePosition
        }
        positionView.text = fragment.formatAudioDuration(safePosition.toLong())
        durationView.text = fragment.formatAudioDuration(safeDuration.toLong())
        // Keep refreshing the timeline while playback is running.
        if (instance.isPlaying) {
            // Once playback stops, the loop ends and must be posted again to resume.
            uiHandler.postDelayed(this, 250L)
        }
    }
}
