package io.alsabex.fluxs

import java.util.LinkedHashMap

// Access-ordered map that keeps only the most recently used preview
class FullscreenImagePreviewCache internal constructor() :
    LinkedHashMap<String, FluxsChatImageCache.LoadedBitmap>(2, 0.75f, true) {
    /**
     * This runs after every insert. Whenever the size goes above 1, the least recently accessed
     * entry is dropped.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, FluxsChatImageCache.LoadedBitmap>?): Boolean {
        return size > 1
    }
}
