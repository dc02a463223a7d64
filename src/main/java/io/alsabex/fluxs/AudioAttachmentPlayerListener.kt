/*
 * Reacts to ExoPlayer events for one audio attachment card and keeps its play button, seek bar and
 * time labels in step with the player. The Ref holders are shared with the sync timeline, seek bar
 * listener and detach listener, so the prepared flag set here is what allows seeking and timeline
 * refreshes elsewhere. The timeline runnable is posted when playback starts, and its pending
 * callbacks are removed when playback pauses, ends or fails.
 */
package io.alsabex.fluxs

import android.os.Handler
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.material.card.MaterialCardView
import kotlin.jvm.internal.Ref

class AudioAttachmentPlayerListener(
    val prepared: Ref.BooleanRef,
    val preparing: Ref.BooleanRef,
    val playButton: AppCompatImageButton,
    val seekBar: SeekBar,
    val exoPlayer: ExoPlayer,
    val durationView: TextView,
    val fragment: ChannelPostCommentsFragment,
    val uiHandler: Handler,
    val syncTimeline: AudioAttachmentSyncTimeline,
    val positionView: TextView,
    val player: Ref.ObjectRef<ExoPlayer?>,
    val cardView: MaterialCardView
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_READY -> {
                // Read before prepared is set, so only the first STATE_READY counts as firstReady.
                // READY states after later buffering or seeking do not restart playback.
                val firstReady = !this.prepared.element
                this.prepared.element = true
                this.preparing.element = false
                this.playButton.isEnabled = true
                this.seekBar.isEnabled = true

                // An unknown or non-positive duration, such as the negative value ExoPlayer
                // reports before the length is known, becomes 0.
                val duration = this.exoPlayer.duration.takeIf { value -> value > 0 }?.toInt() ?: 0
                // Keeping the maximum at 1 or more leaves a usable bar when the duration is 0.
                this.seekBar.max = duration.coerceAtLeast(1)
                this.durationView.text = this.fragment.formatAudioDuration(duration)
                // Playback starts on its own the first time it is ready, and the timeline loop starts with it.
                if (firstReady) {
                    this.exoPlayer.play()
                    this.fragment.updateAudioPlayPauseButton(this.playButton, true)
                    this.uiHandler.post(this.syncTimeline)
                }
            }

            Player.STATE_ENDED -> {
                this.fragment.updateAudioPlayPauseButton(this.playButton, false)
                this.uiHandler.removeCallbacks(this.syncTimeline)
                // The bar and position label are snapped to the full length, so a 90000 ms clip
                // shows 90000 at the end rather than the last sampled position.
                val duration = this.exoPlayer.duration.takeIf { value -> value > 0 }?.toInt() ?: 0
                this.seekBar.progress = duration
                this.positionView.text = this.fragment.formatAudioDuration(duration)
            }
        }
    }

    /**
     * Pausing, buffering and ending all arrive here, and they start or stop the refresh loop to
     * match.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        this.fragment.updateAudioPlayPauseButton(this.playButton, isPlaying)

        if (isPlaying) {
            this.uiHandler.post(this.syncTimeline)
        } else {
            this.uiHandler.removeCallbacks(this.syncTimeline)
        }
    }

    /**
     * The player is released first, which clears the shared Ref state. Afterwards the seek bar is
     * disabled because no prepared player remains, and the button stays tappable.
     */
    override fun onPlayerError(error: PlaybackException) {
        ChannelPostCommentsFragment.releaseAudioAttachmentPlayer(
            this.uiHandler,
            this.syncTimeline,
            this.player,
            this.prepared,
            this.preparing,
            this.cardView
        )
        this.playButton.isEnabled = true
        this.seekBar.isEnabled = false
        Toast.makeText(
            this.fragment.requireContext(),
            this.fragment.getString(R.string.conversation_attachment_audio_inline_error),
            Toast.LENGTH_SHORT
        ).show()
    }
}
