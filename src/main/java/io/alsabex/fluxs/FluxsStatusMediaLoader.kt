package io.alsabex.fluxs

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView

/**
 * The small picture beside a user's status: a still image, or the first frame of a GIF. The view
 * is hidden while the URL is blank or the picture can't be loaded.
 */
object FluxsStatusMediaLoader {
    private const val fallbackStatusMediaDp = 40

    fun bind(imageView: ImageView, url: String) {
        val normalizedUrl = url.trim()
        if (normalizedUrl.isBlank()) {
            imageView.tag = null
            imageView.setImageDrawable(null)
            imageView.visibility = View.GONE
            return
        }
        // A view rebound to the same URL keeps its picture while the load runs again.
        if (imageView.tag != normalizedUrl) {
            imageView.setImageDrawable(null)
        }
        // The tag records the requested URL, so a recycled view ignores an older result.
        imageView.tag = normalizedUrl
        FluxsChatImageCache.load(
            context = imageView.context.applicationContext,
            mediaUrl = normalizedUrl,
            request = statusMediaRequest(imageView),
            onSuccess = { bitmap ->
                if (imageView.tag == normalizedUrl) {
                    imageView.setImageBitmap(bitmap)
                    imageView.visibility = View.VISIBLE
                }
            },
            onError = {
                if (imageView.tag == normalizedUrl) {
                    imageView.setImageDrawable(null)
                    imageView.visibility = View.GONE
                }
            },
        )
    }

    private fun statusMediaRequest(imageView: ImageView): FluxsChatImageCache.Request {
        val fallbackSizePx = (fallbackStatusMediaDp * imageView.resources.displayMetrics.density).toInt()
            .coerceAtLeast(fallbackStatusMediaDp)
        val width = imageView.width.takeIf { it > 0 } ?: fallbackSizePx
        val height = imageView.height.takeIf { it > 0 } ?: fallbackSizePx
        return FluxsChatImageCache.Request(
            variant = "status-media",
            maxWidthPx = width,
            maxHeightPx = height,
            bitmapConfig = Bitmap.Config.ARGB_8888,
        )
    }
}
