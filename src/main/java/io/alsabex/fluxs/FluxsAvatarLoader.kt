package io.alsabex.fluxs

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.util.Locale

/**
 * Round avatars: the initials of the title stay visible until the picture from the avatar URL has
 * loaded, then the picture replaces them. Loaded pictures are kept in memory as round bitmaps.
 */
object FluxsAvatarLoader {
    private const val fallbackAvatarDp = 96
    private const val maxInitials = 2

    /**
     * Sized in KB: an eighth of the heap, so a long list of avatars does not crowd out the rest.
     */
    private val memoryCache = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 1024L / 8L).toInt().coerceAtLeast(1024)
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int =
            (value.allocationByteCount / 1024).coerceAtLeast(1)
    }

    fun bind(imageView: ImageView, initialsView: TextView, title: String, avatarUrl: String?) {
        val normalizedUrl = avatarUrl.orEmpty().trim()
        initialsView.text = initialsOf(title)

        // The tag records the requested URL, so a recycled view ignores a picture that arrives
        // for the URL it showed before.
        imageView.tag = normalizedUrl.ifBlank { null }
        if (normalizedUrl.isBlank()) {
            showInitials(imageView, initialsView)
            return
        }

        cached(normalizedUrl)?.let { bitmap ->
            showBitmap(imageView, initialsView, bitmap)
            return
        }

        showInitials(imageView, initialsView)
        FluxsChatImageCache.load(
            context = imageView.context.applicationContext,
            mediaUrl = normalizedUrl,
            request = avatarRequest(imageView),
            onSuccess = { bitmap ->
                val circularBitmap = toCircularBitmap(bitmap)
                remember(normalizedUrl, circularBitmap)
                if (imageView.tag == normalizedUrl) {
                    showBitmap(imageView, initialsView, circularBitmap)
                }
            },
            onError = {
                if (imageView.tag == normalizedUrl) {
                    showInitials(imageView, initialsView)
                }
            },
        )
    }

    /**
     * Keeps a round bitmap for the URL, so the next bind of that URL shows it at once (for
     * example an avatar just uploaded from the device).
     */
    fun remember(url: String, bitmap: Bitmap) {
        val normalizedUrl = url.trim()
        if (normalizedUrl.isBlank()) {
            return
        }
        synchronized(memoryCache) {
            memoryCache.put(normalizedUrl, bitmap)
        }
    }

    /**
     * Crops the centre square of the bitmap into a circle on a transparent background.
     */
    fun toCircularBitmap(bitmap: Bitmap): Bitmap {
        val size = minOf(bitmap.width, bitmap.height).coerceAtLeast(1)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(
                Matrix().apply {
                    setTranslate(
                        -(bitmap.width - size) / 2f,
                        -(bitmap.height - size) / 2f,
                    )
                }
            )
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.shader = shader
        }
        val radius = size / 2f
        Canvas(output).drawCircle(radius, radius, radius, paint)
        return output
    }

    private fun cached(url: String): Bitmap? = synchronized(memoryCache) {
        memoryCache.get(url)
    }

    private fun showBitmap(imageView: ImageView, initialsView: TextView, bitmap: Bitmap) {
        imageView.setImageBitmap(bitmap)
        imageView.visibility = View.VISIBLE
        initialsView.visibility = View.GONE
    }

    private fun showInitials(imageView: ImageView, initialsView: TextView) {
        imageView.setImageDrawable(null)
        imageView.visibility = View.GONE
        initialsView.visibility = View.VISIBLE
    }

    /**
     * The first letter or digit of the first two words, upper-cased: "Anna Smirnova" gives "AS",
     * "@support" gives "S". A title without letters or digits gives "?".
     */
    private fun initialsOf(title: String): String {
        val initials = title.trim()
            .split(Regex("\\s+"))
            .mapNotNull { word -> word.firstOrNull { it.isLetterOrDigit() } }
            .take(maxInitials)
            .joinToString("")
            .uppercase(Locale.getDefault())
        return initials.ifBlank { "?" }
    }

    private fun avatarRequest(imageView: ImageView): FluxsChatImageCache.Request {
        val fallbackSizePx = (fallbackAvatarDp * imageView.resources.displayMetrics.density).toInt()
            .coerceAtLeast(fallbackAvatarDp)
        val width = imageView.width.takeIf { it > 0 } ?: fallbackSizePx
        val height = imageView.height.takeIf { it > 0 } ?: fallbackSizePx
        return FluxsChatImageCache.Request(
            variant = "avatar",
            maxWidthPx = width,
            maxHeightPx = height,
            bitmapConfig = Bitmap.Config.ARGB_8888,
            useSharedMemoryCache = false,
        )
    }
}
