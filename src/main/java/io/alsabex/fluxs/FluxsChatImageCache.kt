/*
 * Downloads remote chat images, decodes them into down-sampled bitmaps, and caches them in a
 * shared in-memory LRU and in a bounded directory under the app cache. loadDetailed trims the URL
 * and derives a source key that ignores volatile query parameters. It checks the memory cache on
 * the caller's thread. On a miss it hands the work to a three-thread pool, which reuses or
 * downloads the disk file, decodes it with a sample size and stores the result. Callbacks are
 * always posted to the main looper, disk work for one source key is serialized through a per-key
 * lock, and each successful download is followed by a disk trim.
 */
package io.alsabex.fluxs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object FluxsChatImageCache {
    private const val diskDirName = "chat-image-cache"
    /**
     * Seven days in milliseconds, 604,800,000; files older than this are re-downloaded and removed
     * by trimDiskCache.
     */
    private const val maxEntryAgeMs = 7L * 24L * 60L * 60L * 1000L
    private const val maxDiskEntries = 240
    /**
     * 96 MiB, that is 100,663,296 bytes, summed over every regular file in the cache directory.
     */
    private const val maxDiskBytes = 96L * 1024L * 1024L

    private val mainHandler = Handler(Looper.getMainLooper())
    private val workerCounter = AtomicInteger(1)
    /**
     * Three fixed workers with a 48-slot queue; when the queue is full, DiscardOldestPolicy drops
     * the oldest queued load, and that load's callbacks are then never posted.
     */
    private val executor = ThreadPoolExecutor(
        3,
        3,
        30L,
        TimeUnit.SECONDS,
        LinkedBlockingDeque(48),
        ThreadFactory { runnable ->
            Thread(runnable, "fluxs-chat-image-${workerCounter.getAndIncrement()}").apply {
                // Daemon workers do not keep the process alive on their own.
                isDaemon = true
            }
        },
        ThreadPoolExecutor.DiscardOldestPolicy(),
    ).apply {
        // Letting core threads time out means idle workers exit after the 30-second keep-alive.
        allowCoreThreadTimeOut(true)
    }
    /**
     * One lock object per source key, created on demand and removed once the locked section in
     * ensureSourceFile finishes.
     */
    private val fileLocks = ConcurrentHashMap<String, Any>()

    private val memoryCache = object : LruCache<String, Bitmap>(resolveMemoryBudgetKb()) {
        override fun sizeOf(key: String, value: Bitmap): Int {
            // Sizes are in kilobytes to match resolveMemoryBudgetKb, with a floor of 1 so that
            // every bitmap counts against the budget.
            return (value.allocationByteCount / 1024).coerceAtLeast(1)
        }
    }

    /**
     * Every field except useSharedMemoryCache goes into the memory key, so different variants or
     * sizes of one URL get separate bitmaps but share one disk file.
     */
    data class Request(
        val variant: String,
        val maxWidthPx: Int,
        val maxHeightPx: Int,
        val bitmapConfig: Bitmap.Config = Bitmap.Config.RGB_565,
        val maxDecodedPixels: Long? = null,
        val useSharedMemoryCache: Boolean = true,
    ) {
        /**
         * Clamping to at least 1 keeps the halving loop in calculateInSampleSize finite and the
         * memory key stable.
         */
        val safeWidth: Int = maxWidthPx.coerceAtLeast(1)
        val safeHeight: Int = maxHeightPx.coerceAtLeast(1)
    }

    /**
     * sourceWidth and sourceHeight hold the encoded image's dimensions, not the size of the
     * down-sampled bitmap.
     */
    data class LoadedBitmap(
        val bitmap: Bitmap,
        val sourceWidth: Int,
        val sourceHeight: Int,
    )

    fun load(
        context: Context,
        mediaUrl: String?,
        request: Request,
        onSuccess: (Bitmap) -> Unit,
        onError: () -> Unit,
    ) {
        loadDetailed(
            context = context,
            mediaUrl = mediaUrl,
            request = request,
            onSuccess = { loaded -> onSuccess(loaded.bitmap) },
            onError = onError,
        )
    }

    fun loadDetailed(
        context: Context,
        mediaUrl: String?,
        request: Request,
        onSuccess: (LoadedBitmap) -> Unit,
        onError: () -> Unit,
    ) {
        // Null and whitespace-only URLs become blank and fail. The error is still posted rather
        // than called directly, so callers never get a synchronous callback.
        val normalizedUrl = mediaUrl.orEmpty().trim()
        if (normalizedUrl.isBlank()) {
            mainHandler.post(onError)
            return
        }

        val appContext = context.applicationContext
        val sourceKey = stableSourceKey(normalizedUrl)
        val memoryKey = buildMemoryKey(sourceKey, request)
        // On a hit, the cached bitmap's own size is reported as the source size, so it is the
        // decoded size and not the original one.
        if (request.useSharedMemoryCache) {
            synchronized(memoryCache) {
                memoryCache.get(memoryKey)
            }?.let { cachedBitmap ->
                mainHandler.post {
                    onSuccess(LoadedBitmap(cachedBitmap, cachedBitmap.width, cachedBitmap.height))
                }
                return
            }
        }

        executor.execute {
            // runCatching turns any network, file or decode exception into null, which leads to
            // onError.
            val loadedBitmap = runCatching {
                val cacheFile = ensureSourceFile(
                    context = appContext,
                    normalizedUrl = normalizedUrl,
                    sourceKey = sourceKey,
                ) ?: return@runCatching null

                decodeBitmapDetailed(
                    sourceFile = cacheFile,
                    request = request,
                )?.also { decoded ->
                    if (request.useSharedMemoryCache) {
                        synchronized(memoryCache) {
                            memoryCache.put(memoryKey, decoded.bitmap)
                        }
                    }
                }
            }.getOrNull()

            mainHandler.post {
                if (loadedBitmap != null) {
                    onSuccess(loadedBitmap)
                } else {
                    onError()
                }
            }
        }
    }

    /**
     * Only queued loads are dropped; running ones still complete, and dropped loads post neither
     * callback.
     */
    fun cancelPending() {
        executor.queue.clear()
    }

    /**
     * Failures while deleting the directory are swallowed, so the disk may be left partly cleared.
     */
    fun clearAll(context: Context) {
        synchronized(memoryCache) {
            memoryCache.evictAll()
        }
        runCatching {
            cacheDir(context.applicationContext).deleteRecursively()
        }
    }

    private fun ensureSourceFile(
        context: Context,
        normalizedUrl: String,
        sourceKey: String,
    ): File? {
        val directory = cacheDir(context)
        if (!directory.exists()) {
            directory.mkdirs()
        }
        val target = File(directory, buildFileName(sourceKey, normalizedUrl))
        // Lock-free fast path; a fresh file is touched so that disk trimming treats it as recently
        // used.
        if (target.exists() && !isExpired(target)) {
            touch(target)
            return target
        }
        val lock = fileLocks.getOrPut(sourceKey) { Any() }
        synchronized(lock) {
            try {
                // Checked again under the lock, because another thread may have finished
                // downloading while this one waited.
                if (target.exists() && !isExpired(target)) {
                    touch(target)
                    return target
                }
                if (target.exists()) {
                    target.delete()
                }
                // Writing to a temporary name keeps a partial download from ever appearing under
                // the target name.
                val tempFile = File(directory, "${target.name}.download")
                if (tempFile.exists()) {
                    tempFile.delete()
                }
                val downloaded = downloadToFile(normalizedUrl, tempFile)
                // A failed status, a missing file or an empty body all count as failure, and the
                // temporary file is removed.
                if (!downloaded || !tempFile.exists() || tempFile.length() <= 0L) {
                    tempFile.delete()
                    return null
                } else {
                    if (target.exists()) {
                        target.delete()
                    }
                    // If the rename fails, the file is copied instead.
                    if (!tempFile.renameTo(target)) {
                        tempFile.copyTo(target, overwrite = true)
                        tempFile.delete()
                    }
                    touch(target)
                    // The new file is passed as keepFile so that trimming can never delete the
                    // entry about to be returned.
                    trimDiskCache(directory = directory, keepFile = target)
                    return target
                }
            } finally {
                // The two-argument remove deletes the mapping only if it still points to this lock
                // object.
                fileLocks.remove(sourceKey, lock)
            }
        }
    }

    private fun downloadToFile(
        normalizedUrl: String,
        targetFile: File,
    ): Boolean {
        // The address actually fetched comes from FluxsApiEndpoint.preferredMediaUrl, while the
        // cache keys still use the original URL.
        val previewUrl = FluxsApiEndpoint.preferredMediaUrl(normalizedUrl)
        val connection = URL(previewUrl).openConnection() as HttpURLConnection
        // 15 s to connect and 20 s between reads; a timeout throws and ends in onError.
        connection.connectTimeout = 15000
        connection.readTimeout = 20000
        connection.doInput = true
        connection.instanceFollowRedirects = true
        connection.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0 Mobile Safari/537.36 TelegramBot (compatible; Fluxs Android media preview)",
        )
        connection.setRequestProperty("Accept", "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8")
        connection.setRequestProperty("Referer", "https://t.me/")
        return try {
            val status = connection.responseCode
            // Any non-2xx status returns false without reading the body; redirects have already
            // been followed.
            if (status !in 200..299) {
                false
            } else {
                connection.inputStream.use { input ->
                    targetFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                true
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun decodeBitmapDetailed(
        sourceFile: File,
        request: Request,
    ): LoadedBitmap? {
        // Touching on every decode pushes the file to the back of the oldest-first trim order.
        touch(sourceFile)
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // This bounds-only pass reads the dimensions without allocating pixels; on an unreadable
        // file they are not positive.
        BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
        val sourceWidth = bounds.outWidth
        val sourceHeight = bounds.outHeight
        val options = BitmapFactory.Options().apply {
            inPreferredConfig = request.bitmapConfig
            // The larger of the two sample sizes wins, so both the target size and the pixel
            // budget are respected.
            inSampleSize = maxOf(
                calculateInSampleSize(bounds, request.safeWidth, request.safeHeight),
                calculatePixelBudgetSampleSize(bounds, request.maxDecodedPixels),
            ).coerceAtLeast(1)
        }
        val decoded = BitmapFactory.decodeFile(sourceFile.absolutePath, options) ?: return null
        // When bounds decoding gave no size, the decoded bitmap's size is used as the source size.
        val outputWidth = if (sourceWidth > 0) sourceWidth else decoded.width
        val outputHeight = if (sourceHeight > 0) sourceHeight else decoded.height
        return LoadedBitmap(
            bitmap = decoded,
            sourceWidth = outputWidth,
            sourceHeight = outputHeight,
        )
    }

    private fun calculateInSampleSize(
        bounds: BitmapFactory.Options,
        targetWidth: Int,
        targetHeight: Int,
    ): Int {
        val sourceWidth = bounds.outWidth
        val sourceHeight = bounds.outHeight
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return 1
        }
        // For example, a 4000x3000 source with a 1000x1000 target first halves to 2000x1500, which
        // fits, so sample becomes 2. Halving again gives 1000x750, whose height is below the
        // target, so the result stays 2.
        var sample = 1
        var width = sourceWidth / 2
        var height = sourceHeight / 2
        while (width >= targetWidth && height >= targetHeight) {
            sample *= 2
            width /= 2
            height /= 2
        }
        return sample.coerceAtLeast(1)
    }

    private fun calculatePixelBudgetSampleSize(
        bounds: BitmapFactory.Options,
        maxDecodedPixels: Long?,
    ): Int {
        // A null or non-positive budget means no pixel limit, which gives a sample of 1.
        val budget = maxDecodedPixels?.takeIf { it > 0L } ?: return 1
        var sourceWidth = bounds.outWidth.toLong()
        var sourceHeight = bounds.outHeight.toLong()
        if (sourceWidth <= 0L || sourceHeight <= 0L) {
            return 1
        }
        var sample = 1
        // For example, 4000x3000 is 12,000,000 pixels with a 2,000,000 budget. Halving gives
        // 3,000,000, so sample is 2; halving again gives 750,000, so sample is 4.
        while (sourceWidth * sourceHeight > budget) {
            sample *= 2
            sourceWidth = (sourceWidth / 2L).coerceAtLeast(1L)
            sourceHeight = (sourceHeight / 2L).coerceAtLeast(1L)
        }
        return sample.coerceAtLeast(1)
    }

    private fun trimDiskCache(
        directory: File,
        keepFile: File? = null,
    ) {
        // The first pass removes every expired regular file except keepFile.
        val now = System.currentTimeMillis()
        directory.listFiles()
            ?.filter { file ->
                file.isFile &&
                    file != keepFile &&
                    now - file.lastModified() > maxEntryAgeMs
            }
            ?.forEach { expired ->
                expired.delete()
            }

        // Files are then sorted oldest first by modification time, which touch keeps current, so
        // eviction is least recently used.
        val files = directory.listFiles()
            ?.filter { it.isFile }
            ?.sortedBy { it.lastModified() }
            ?.toMutableList()
            ?: return

        var totalBytes = files.sumOf { it.length() }
        // Evicts from the oldest end until both the 240-file and byte limits hold, and stops if
        // keepFile is the only file left.
        while (files.size > maxDiskEntries || totalBytes > maxDiskBytes) {
            val oldest = files.firstOrNull { it != keepFile } ?: break
            totalBytes -= oldest.length()
            oldest.delete()
            files.remove(oldest)
        }
    }

    private fun cacheDir(context: Context): File = File(context.cacheDir, diskDirName)

    private fun isExpired(file: File): Boolean =
        System.currentTimeMillis() - file.lastModified() > maxEntryAgeMs

    private fun touch(file: File) {
        runCatching {
            file.setLastModified(System.currentTimeMillis())
        }
    }

    /**
     * For example, "chat|h|/attachments/chat/a.png|thumb|320x240|RGB_565|none".
     */
    private fun buildMemoryKey(
        sourceKey: String,
        request: Request,
    ): String {
        return listOf(
            sourceKey,
            request.variant,
            "${request.safeWidth}x${request.safeHeight}",
            request.bitmapConfig.name,
            request.maxDecodedPixels?.toString() ?: "none",
        ).joinToString("|")
    }

    private fun buildFileName(
        sourceKey: String,
        normalizedUrl: String,
    ): String {
        // Hashing the source key means URLs that differ only in stripped query parameters share
        // one file.
        val extension = extractExtension(normalizedUrl)
        return "${sha256(sourceKey)}.$extension"
    }

    private fun extractExtension(normalizedUrl: String): String {
        val lastSegment = runCatching { Uri.parse(normalizedUrl).lastPathSegment.orEmpty() }
            .getOrDefault("")
        val rawExtension = lastSegment
            .substringAfterLast('.', "")
            .lowercase(Locale.US)
        // The extension must be 1 to 6 lowercase letters or digits, otherwise "img" is used;
        // "photo.JPEG" gives "jpeg".
        return if (rawExtension.matches(Regex("[a-z0-9]{1,6}"))) rawExtension else "img"
    }

    private fun stableSourceKey(normalizedUrl: String): String {
        return runCatching {
            val uri = Uri.parse(normalizedUrl)
            val host = uri.host.orEmpty().lowercase(Locale.US)
            val encodedPath = uri.encodedPath.orEmpty()
            // A URL with no path is used as its own key.
            if (encodedPath.isBlank()) {
                normalizedUrl
            } else if (encodedPath.contains("/attachments/chat/")) {
                "chat|$host|$encodedPath"
            } else {
                // For example, the query "w=200&Expires=9&X-Amz-Date=1" becomes "?w=200". Paths
                // containing /attachments/chat/ skip this step and drop the whole query.
                val stableQuery = uri.encodedQuery
                    .orEmpty()
                    .split('&')
                    .filter { param ->
                        val key = param.substringBefore('=')
                        !key.equals("signature", ignoreCase = true) &&
                            !key.equals("expires", ignoreCase = true) &&
                            !key.startsWith("X-Amz-", ignoreCase = true)
                    }
                    .joinToString("&")
                val suffix = if (stableQuery.isBlank()) "" else "?$stableQuery"
                "url|$host|$encodedPath$suffix"
            }
        }.getOrDefault(normalizedUrl)
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in all.
        val hex = StringBuilder(digest.size * 2)
        digest.forEach { byte ->
            hex.append(String.format(Locale.US, "%02x", byte))
        }
        return hex.toString()
    }

    private fun resolveMemoryBudgetKb(): Int {
        // The heap size is floored at 12 MiB, and one twelfth of it is clamped to between 8 and 24
        // MiB. For example, a 256 MiB heap gives 262,144 / 12 = 21,845 KB.
        val maxMemoryKb = (Runtime.getRuntime().maxMemory() / 1024L).coerceAtLeast(12L * 1024L)
        return ((maxMemoryKb / 12L).coerceIn(8L * 1024L, 24L * 1024L)).toInt()
    }
}
