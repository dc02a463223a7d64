package io.alsabex.fluxs

import android.content.Context
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import com.google.android.material.card.MaterialCardView
import java.io.File
import java.util.Locale

/** Views of one audio card: play button, seek bar (milliseconds), position and duration. */
internal class AudioCardViews(
    val card: MaterialCardView,
    val playButton: AppCompatImageButton,
    val seekBar: SeekBar,
    val positionView: TextView,
    val durationView: TextView,
)

/**
 * Media pieces that the chat screen and a post's comments share: the file a picker returns,
 * voice-note recording, and the audio card that the inline and dialog players drive.
 */
internal object FluxsChatMedia {
    /** Marks an audio card's play button, so releasing a player can reset it. */
    const val AUDIO_PLAY_BUTTON_TAG = "fluxsAudioPlayButton"

    /** The picked file's bytes, name (or [fallbackName]) and type (or [defaultMimeType]); null when it can't be read. */
    fun readPickedAttachment(context: Context, uri: Uri, fallbackName: String, defaultMimeType: String): OutgoingAttachment? {
        val resolver = context.contentResolver
        var resolvedName = fallbackName
        runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (cursor.moveToFirst() && index >= 0) {
                    resolvedName = cursor.getString(index)?.takeIf(String::isNotBlank) ?: resolvedName
                }
            }
        }
        val bytes = runCatching { resolver.openInputStream(uri)?.use { input -> input.readBytes() } }.getOrNull()
            ?: return null
        val mimeType = resolver.getType(uri)?.takeIf(String::isNotBlank) ?: defaultMimeType
        return OutgoingAttachment(
            fileName = resolvedName,
            mimeType = mimeType,
            sizeBytes = bytes.size.toLong(),
            bytes = bytes,
        )
    }

    /**
     * Starts recording the microphone into [file] (AAC in MPEG-4). Null when the recorder can't
     * start; the recorder is then released and the file deleted.
     */
    fun startVoiceRecorder(context: Context, file: File): MediaRecorder? {
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        val started = runCatching {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(file.absolutePath)
            recorder.prepare()
            recorder.start()
        }.isSuccess
        if (!started) {
            recorder.release()
            file.delete()
            return null
        }
        return recorder
    }

    /** Stops and releases [recorder]; false when nothing usable was recorded (stop() throws then, e.g. right after start). */
    fun stopVoiceRecorder(recorder: MediaRecorder): Boolean {
        val stopped = runCatching { recorder.stop() }.isSuccess
        recorder.release()
        return stopped
    }

    /** A card with the title (hidden when blank), a play button, a seek bar and the two time labels. */
    fun createAudioCard(context: Context, title: String, widthPx: Int, topMarginDp: Int): AudioCardViews {
        val density = context.resources.displayMetrics.density
        val padding = (10 * density).toInt()
        val card = MaterialCardView(context).apply {
            layoutParams = LinearLayout.LayoutParams(widthPx, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = (topMarginDp * density).toInt()
            }
        }
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        val titleView = TextView(context).apply {
            text = title
            visibility = if (title.isBlank()) View.GONE else View.VISIBLE
        }
        val controls = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val playButton = AppCompatImageButton(context).apply {
            tag = AUDIO_PLAY_BUTTON_TAG
            setBackgroundColor(Color.TRANSPARENT)
        }
        setAudioPlaying(playButton, false)
        val seekBar = SeekBar(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            max = 1
            // Seeking is enabled once a player is prepared.
            isEnabled = false
        }
        controls.addView(playButton)
        controls.addView(seekBar)
        val times = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        val positionView = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            text = formatAudioDuration(0)
        }
        val durationView = TextView(context).apply { text = formatAudioDuration(0) }
        times.addView(positionView)
        times.addView(durationView)
        content.addView(titleView)
        content.addView(controls)
        content.addView(times)
        card.addView(content)
        return AudioCardViews(card, playButton, seekBar, positionView, durationView)
    }

    fun setAudioPlaying(button: AppCompatImageButton, isPlaying: Boolean) {
        button.setImageResource(if (isPlaying) R.drawable.ic_stop_24 else R.drawable.ic_play_24)
        button.contentDescription = button.context.getString(
            if (isPlaying) R.string.conversation_attachment_audio_pause else R.string.conversation_attachment_audio_play,
        )
    }

    /** Milliseconds as m:ss, e.g. 75000 as 1:15; negative values read as 0:00. */
    fun formatAudioDuration(milliseconds: Long): CharSequence {
        val totalSeconds = milliseconds.coerceAtLeast(0L) / 1000L
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60L, totalSeconds % 60L)
    }
}
