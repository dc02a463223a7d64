/*
 * Recognizes Lottie JSON stickers and attachments by MIME type or name, renders a static square
 * preview bitmap, and loads animations into a LottieAnimationView. createView, loadFile and
 * loadUrl all install a failure listener that stops playback and clears the image, and every
 * loader returns null or false on any Throwable.
 */
package io.alsabex.fluxs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.ViewGroup
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import java.io.File
import java.io.InputStream
import kotlin.math.max
import kotlin.math.roundToInt

object FluxsLottieJsonSupport {
    const val mimeType = "application/lottie+json"

    fun isLottieJsonMime(value: String): Boolean {
        val normalized = value.trim().lowercase()
        // The value is trimmed and lowercased first, and two MIME spellings are accepted.
        return normalized == mimeType || normalized == "application/json+lottie"
    }

    fun isLottieJsonFileName(value: String): Boolean {
        return value.trim().lowercase().endsWith(".json")
    }

    fun normalizeMimeType(mimeTypeValue: String, fileName: String): String {
        // Any .json name overrides the given MIME type.
        return if (isLottieJsonFileName(fileName)) mimeType else mimeTypeValue
    }

    fun isLottieJsonSticker(item: ComposerStickerItem): Boolean {
        return isLottieJsonMime(item.mimeType) || isLottieJsonFileName(item.sourceValue)
    }

    fun isLottieJsonAttachment(attachment: MessageAttachment): Boolean {
        // Since && binds tighter than ||, a name or URL matches only if it contains fluxs_sticker_
        // and ends in .json, so a plain data.json needs the Lottie MIME type.
        return isLottieJsonMime(attachment.mimeType) ||
            attachment.name.trim().lowercase().contains("fluxs_sticker_") && isLottieJsonFileName(attachment.name) ||
            attachment.url.trim().lowercase().contains("fluxs_sticker_") && isLottieJsonFileName(attachment.url)
    }

    /**
     * Missing files yield null, and the absolute path becomes the composition cache key.
     */
    fun createPreviewBitmap(file: File, sizePx: Int = 220): Bitmap? {
        if (!file.exists()) return null
        return file.inputStream().use { input ->
            createPreviewBitmap(input, file.absolutePath, sizePx)
        }
    }

    fun createPreviewBitmap(input: InputStream, cacheKey: String, sizePx: Int = 220): Bitmap? {
        return try {
            val composition = LottieCompositionFactory.fromJsonInputStreamSync(input, cacheKey).value ?: return null
            val bounds = composition.bounds
            // Non-positive bounds fall back to sizePx, which avoids a division by zero below.
            val sourceWidth = bounds.width().takeIf { it > 0 } ?: sizePx
            val sourceHeight = bounds.height().takeIf { it > 0 } ?: sizePx
            // Fits and centers the animation inside a sizePx square: bounds of 400x200 at 220 give
            // a scale of 0.55, so it is drawn 220x110 at left 0, top 55.
            val scale = minOf(sizePx.toFloat() / sourceWidth, sizePx.toFloat() / sourceHeight)
            val width = max(1, (sourceWidth * scale).roundToInt())
            val height = max(1, (sourceHeight * scale).roundToInt())
            val left = (sizePx - width) / 2
            val top = (sizePx - height) / 2
            val drawable = LottieDrawable().apply {
                callback = null
                setComposition(composition)
                // Draws only the first frame.
                progress = 0f
                setBounds(left, top, left + width, top + height)
            }
            Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888).also { bitmap ->
                drawable.draw(Canvas(bitmap))
            }
        } catch (_: Throwable) {
            null
        }
    }

    fun createView(context: Context): LottieAnimationView {
        return LottieAnimationView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(Color.TRANSPARENT)
            setSafeMode(true)
            // A failed load stops playback and leaves the view empty instead of throwing.
            setFailureListener {
                cancelAnimation()
                setImageDrawable(null)
            }
            repeatCount = LottieDrawable.INFINITE
        }
    }

    fun loadFile(view: LottieAnimationView, file: File, autoplay: Boolean = true, loop: Boolean = true): Boolean {
        if (!file.exists()) return false
        return try {
            // Stops any previous animation, since the view may be reused, and reinstalls the
            // failure listener so any view behaves like one from createView.
            view.cancelAnimation()
            view.setSafeMode(true)
            view.setFailureListener {
                view.cancelAnimation()
                view.setImageDrawable(null)
            }
            // Reads the whole file on the calling thread.
            view.setAnimationFromJson(file.readText(), file.absolutePath)
            // Zero repeats means the animation plays once.
            view.repeatCount = if (loop) LottieDrawable.INFINITE else 0
            view.progress = 0f
            if (autoplay) view.playAnimation()
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun loadUrl(view: LottieAnimationView, url: String, autoplay: Boolean = true, loop: Boolean = true): Boolean {
        if (url.isBlank()) return false
        return try {
            view.cancelAnimation()
            view.setSafeMode(true)
            view.setFailureListener {
                view.cancelAnimation()
                view.setImageDrawable(null)
            }
            // Lottie fetches the URL asynchronously, keyed by the URL, so true only means the
            // request started and later failures reach the failure listener.
            view.setAnimationFromUrl(url, url)
            view.repeatCount = if (loop) LottieDrawable.INFINITE else 0
            view.progress = 0f
            if (autoplay) view.playAnimation()
            true
        } catch (_: Throwable) {
            false
        }
    }
}
