/*
 * Loads a preview bitmap for a media URL into an ImageView through FluxsChatImageCache and keeps
 * the view hidden until the load succeeds. The URL kept in the view's tag makes callbacks for
 * stale URLs do nothing.
 */
package io.alsabex.fluxs

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView

object FluxsMediaPreviewLoader {
    private const val fallbackPreviewDp = 56

    fun bind(imageView: ImageView, mediaUrl: String?) {
        val normalizedUrl = mediaUrl.orEmpty().trim()
        // Blank URLs and the excluded CDN host clear and hide the view without loading anything.
        if (normalizedUrl.isBlank() || normalizedUrl.isTelegramCdnUrl()) {
            imageView.tag = null
            imageView.setImageDrawable(null)
            imageView.visibility = View.GONE
            return
        }

        // The tag must be set before loading because both callbacks compare against it, which
        // matters when views are recycled.
        imageView.tag = normalizedUrl
        imageView.setImageDrawable(null)
        imageView.visibility = View.GONE
        FluxsChatImageCache.load(
            context = imageView.context.applicationContext,
            mediaUrl = normalizedUrl,
            request = previewRequest(imageView),
            onSuccess = { bitmap ->
                if (imageView.tag == normalizedUrl) {
                    imageView.visibility = View.VISIBLE
                    imageView.setImageBitmap(bitmap)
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

    /**
     * Matches URLs that contain both ://cdn and .telesco.pe/, ignoring case.
     */
    private fun String.isTelegramCdnUrl(): Boolean {
        val normalized = trim().lowercase()
        return normalized.contains("://cdn") &&
            normalized.contains(".telesco.pe/")
    }

    private fun previewRequest(imageView: ImageView): FluxsChatImageCache.Request {
        // At density 2.0 this gives 112 px, never below 56, and it is used while the view is still
        // unmeasured.
        val fallbackSizePx = (fallbackPreviewDp * imageView.resources.displayMetrics.density).toInt()
            .coerceAtLeast(fallbackPreviewDp)
        val width = imageView.width.takeIf { it > 0 } ?: fallbackSizePx
        val height = imageView.height.takeIf { it > 0 } ?: fallbackSizePx
        // RGB_565 halves the memory per pixel compared with ARGB_8888 but drops alpha.
        return FluxsChatImageCache.Request(
            variant = "conversation-card-preview",
            maxWidthPx = width,
            maxHeightPx = height,
            bitmapConfig = Bitmap.Config.RGB_565,
        )
    }
}
