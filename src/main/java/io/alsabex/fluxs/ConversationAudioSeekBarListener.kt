package io.alsabex.fluxs

import android.media.MediaPlayer
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class ConversationAudioSeekBarListener(
    private val positionView: TextView,
    private val fragment: ConversationFragment,
    private val userSeeking: Ref.BooleanRef,
    private val prepared: Ref.BooleanRef,
    private val mediaPlayer: MediaPlayer
) : SeekBar.OnSeekBarChangeListener {
    /**
     * Only drags by the user update the label here; progress set in code is labelled by the
     * timeline refresh.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            positionView.text = fragment.formatAudioDuration(progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        // While this flag is set, the timeline refresh stops moving the thumb under the user's
        // finger.
        userSeeking.element = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Seeking is skipped before preparation, but the flag is still cleared so refreshes
        // resume.
        if (prepared.element) {
            val target = seekBar?.progress ?: 0
            mediaPlayer.seekTo(target)
            positionView.text = fragment.formatAudioDuration(target)
        }
        userSeeking.element = false
    }
}
