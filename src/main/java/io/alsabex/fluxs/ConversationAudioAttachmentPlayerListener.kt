/*
 * Reacts to ExoPlayer events for one inline audio attachment and keeps its play button, seek bar,
 * time labels and the shared prepared and preparing flags in step with playback. Play and pause
 * start and stop the posted timeline runnable. The first READY enables the controls and starts
 * playback. ENDED moves the bar to the end, and an error releases the player and shows a toast.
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

public class ConversationAudioAttachmentPlayerListener internal constructor(
    internal val prepared: Ref.BooleanRef, internal val preparing: Ref.BooleanRef, internal val playButton: AppCompatImageButton,
    internal val seekBar: SeekBar, internal val exoPlayer: ExoPlayer, internal val durationView: TextView,
    internal val fragment: ConversationFragment, internal val uiHandler: Handler,
    internal val syncTimeline: ConversationAudioAttachmentSyncTimeline,
    internal val positionView: TextView, internal val player: Ref.ObjectRef<ExoPlayer>, internal val card: MaterialCardView
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        fragment.updateAudioPlayPauseButton(playButton, isPlaying)
        // Posting on play starts the periodic refresh. Removing it on pause drops any queued
        // refresh, so the bar stays where playback stopped.
        if (isPlaying) uiHandler.post(syncTimeline) else uiHandler.removeCallbacks(syncTimeline)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_READY -> {
                // Read before prepared is set, so autoplay happens only on the first READY. Later
                // READY states, such as after buffering or a seek, don't call play again.
                val firstReady = !prepared.element
                prepared.element = true
                preparing.element = false
                playButton.setEnabled(true)
                seekBar.setEnabled(true)
                // A non-positive duration, for example one not yet known, maps to 0. The bar's max
                // is then forced to at least 1, so its range stays valid.
                val duration: Int = exoPlayer.getDuration().takeIf { it > 0L }?.toInt() ?: 0
                seekBar.setMax(duration.coerceAtLeast(1))
                durationView.setText(fragment.formatAudioDuration(duration))
                if (firstReady) {
                    exoPlayer.play()
                    fragment.updateAudioPlayPauseButton(playButton, true)
                    uiHandler.post(syncTimeline)
                }
            }
            Player.STATE_ENDED -> {
                fragment.updateAudioPlayPauseButton(playButton, false)
                uiHandler.removeCallbacks(syncTimeline)
                // Same non-positive to 0 mapping as in READY, so an unknown duration leaves the
                // bar and label at 0.
                val duration: Int = exoPlayer.getDuration().takeIf { it > 0L }?.toInt() ?: 0
                seekBar.setProgress(duration)
                positionView.setText(fragment.formatAudioDuration(duration))
            }
            else -> {}
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        ConversationFragment.releaseAudioAttachmentPlayer(uiHandler, syncTimeline, player, prepared, preparing,
            card)
        // The button stays clickable after the failure, while seeking stays off until a player
        // reaches READY again and re-enables it.
        playButton.setEnabled(true)
        seekBar.setEnabled(false)
        Toast.makeText(fragment.requireContext(),
            fragment.getString(R.string.conversation_attachment_audio_inline_error),
            Toast.LENGTH_SHORT).show()
    }
}
