/*
 * Backs the composer's emoji and sticker pickers with one private SharedPreferences file, where
 * each list is stored as a JSON array string. Stickers come from two places: built-in files found
 * under an asset folder, and user imports copied into app storage. loadStickers merges the two,
 * built-ins first, and rewrites the stored user list when entries are dropped or gain a preview.
 * Lottie JSON stickers get a PNG preview that is rendered once and cached under a key derived from
 * the source, so later loads reuse the file. Callers then turn a chosen item into an
 * OutgoingAttachment or a file Uri, and its source type decides how that works.
 */
package io.alsabex.fluxs

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ComposerPickerStore {

    /**
     * All picker data lives in this single private preferences file, with emojis and stickers kept
     * under separate keys.
     */
    private const val prefsName = "fluxs_composer_picker"
    private const val emojisKey = ""
    /**
     * Key for the user sticker JSON array. Built-in stickers are never written here because they
     * are rebuilt from assets on every load.
     */
    private const val stickersKey = "sticker_pack_v1"
    /**
     * These values are stored as sourceType and decide how an item is opened: an asset-relative
     * path versus an absolute file path.
     */
    private const val stickerSourceAsset = "asset"
    private const val stickerSourceFile = "file"
    /**
     * This constant shares its value with stickerSourceFile but is only ever compared against
     * previewType, so the two never collide.
     */
    private const val previewFile = "file"
    /**
     * Each direct subfolder of this asset root is treated as one sticker category.
     */
    private const val builtInStickersAssetsRoot = "stickers"

    private val defaultEmojis = listOf(
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", ""
    )

    /**
     * Defaults are added first, and the linked set drops later duplicates while keeping insertion
     * order, so a stored emoji equal to a default appears once.
     */
    fun loadEmojis(context: Context): List<String> {
        val merged = linkedSetOf<String>()
        merged += defaultEmojis
        merged += readEmojiJson(context)
        return merged.toList()
    }

    /**
     * Returns false for blank input or a value already in the merged list. Otherwise the whole
     * merged list is written back, so the defaults end up stored too.
     */
    fun addEmoji(context: Context, value: String): Boolean {
        val normalized = value.trim()
        if (normalized.isBlank()) return false
        val next = loadEmojis(context).toMutableList()
        if (normalized in next) return false
        next += normalized
        saveEmojiJson(context, next)
        return true
    }

    fun loadStickers(context: Context): List<ComposerStickerItem> {
        val merged = linkedMapOf<String, ComposerStickerItem>()
        loadBuiltInAssetStickers(context).forEach { builtIn ->
            merged[builtIn.id] = ensureStickerPreview(context, builtIn)
        }
        // Unsupported or changed user stickers trigger a rewrite of the stored list.
        var shouldRewriteUserStickers = false
        readStickerJson(context).forEach { item ->
            val isSupportedUserSticker = isSupportedSticker(item.mimeType, item.sourceValue) &&
                !item.sourceValue.lowercase(Locale.ROOT).endsWith(".lottie")
            // Items whose source ends in .lottie are dropped even when the type check passes.
            // importSticker and nextStickerTitle apply the same rule, so such entries are neither
            // kept nor counted.
            if (!isSupportedUserSticker) {
                shouldRewriteUserStickers = true
                return@forEach
            }
            // A Lottie item that gains a preview path comes back as a copy that differs from the
            // original, which flags the rewrite so the new path is persisted.
            val ensured = ensureStickerPreview(context, item)
            if (ensured != item) {
                shouldRewriteUserStickers = true
            }
            merged[ensured.id] = ensured
        }
        // Only non-built-in entries are saved, which also discards the unsupported ones skipped
        // above. The write goes through apply and is therefore asynchronous.
        if (shouldRewriteUserStickers) {
            saveStickerJson(
                context = context,
                values = merged.values.filter { !it.isBuiltIn }
            )
        }
        return merged.values.toList()
    }

    /**
     * Returns null when the type is unsupported or the input stream cannot be opened. On success
     * the content is copied into app storage under a random name, so the stored item no longer
     * depends on the source Uri.
     */
    fun importSticker(context: Context, uri: Uri): ComposerStickerItem? {
        val resolver = context.contentResolver
        val displayName = resolveDisplayName(context, uri).ifBlank { "sticker" }
        val rawMime = resolver.getType(uri).orEmpty().ifBlank { "application/octet-stream" }
        val mimeType = FluxsLottieJsonSupport.normalizeMimeType(rawMime, displayName)
        if (!isSupportedSticker(mimeType, displayName)) return null

        // The extension falls back from the MIME map to the display name's suffix; when neither
        // yields one, the copy ends in .bin.
        val extension = MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(mimeType)
            ?.takeIf { it.isNotBlank() }
            ?: displayName.substringAfterLast('.', "")
                .takeIf { it.isNotBlank() }
            ?: "bin"
        val directory = File(context.filesDir, "composer-stickers").apply { mkdirs() }
        val targetFile = File(directory, "sticker_${UUID.randomUUID().toString().replace("-", "")}.$extension")
        // A null input stream leaves copied false and the import returns null. An exception thrown
        // while copying is not caught here and propagates to the caller.
        val copied = resolver.openInputStream(uri)?.use { input ->
            targetFile.outputStream().use { output -> input.copyTo(output) }
            true
        } == true
        if (!copied) return null

        // Only Lottie JSON imports get a preview at import time. It is keyed by the stored file's
        // base name, the same key ensureStickerPreview derives for file stickers, so both find the
        // same cached PNG.
        val previewCachePath = if (FluxsLottieJsonSupport.isLottieJsonMime(mimeType)) {
            createLottiePreviewFile(context, targetFile.nameWithoutExtension) {
                FluxsLottieJsonSupport.createPreviewBitmap(targetFile, 220)
            }?.absolutePath.orEmpty()
        } else {
            ""
        }

        // The title counts stored stickers before this one is appended. With two supported
        // stickers already stored, the new one is numbered 3.
        val item = ComposerStickerItem(
            id = UUID.randomUUID().toString(),
            title = nextStickerTitle(context),
            mimeType = mimeType,
            sourceType = stickerSourceFile,
            sourceValue = targetFile.absolutePath,
            previewType = if (previewCachePath.isNotBlank()) previewFile else "",
            previewValue = previewCachePath,
            category = ""
        )
        // Storage is re-read here instead of using loadStickers, so built-ins are never saved.
        // Stored .lottie entries are dropped in the same write.
        val next = readStickerJson(context)
            .filterNot { it.sourceValue.lowercase(Locale.ROOT).endsWith(".lottie") }
            .toMutableList()
        next += item
        saveStickerJson(context, next)
        return item
    }

    /**
     * Any sourceType other than the two constants yields null.
     */
    fun buildOutgoingAttachment(context: Context, item: ComposerStickerItem): OutgoingAttachment? {
        return when (item.sourceType) {
            stickerSourceAsset -> buildAssetAttachment(context, item)
            stickerSourceFile -> buildFileAttachment(item)
            else -> null
        }
    }

    /**
     * Only file-backed stickers have a playable Uri. Asset stickers, and files no longer on disk,
     * give null.
     */
    fun resolvePlayableUri(context: Context, item: ComposerStickerItem): Uri? {
        return when (item.sourceType) {
            stickerSourceFile -> File(item.sourceValue)
                .takeIf { it.exists() }
                ?.let(Uri::fromFile)
            else -> null
        }
    }

    /**
     * A preview Uri exists only when a file preview is recorded and that file is still on disk.
     */
    fun resolvePreviewUri(context: Context, item: ComposerStickerItem): Uri? {
        return when (item.previewType) {
            previewFile -> File(item.previewValue)
                .takeIf { it.exists() }
                ?.let(Uri::fromFile)
            else -> null
        }
    }

    /**
     * Any failure while opening or reading the asset becomes null through runCatching. The
     * extension prefers the asset path's suffix, then the MIME map, then json for Lottie or bin
     * otherwise.
     */
    private fun buildAssetAttachment(context: Context, item: ComposerStickerItem): OutgoingAttachment? {
        return runCatching {
            val bytes = context.assets.open(item.sourceValue).use { input -> input.readBytes() }
            val extension = item.sourceValue.substringAfterLast('.', "")
                .ifBlank {
                    MimeTypeMap.getSingleton().getExtensionFromMimeType(item.mimeType).orEmpty()
                }
                .ifBlank { if (FluxsLottieJsonSupport.isLottieJsonMime(item.mimeType)) "json" else "bin" }
            OutgoingAttachment(
                fileName = "fluxs_sticker_${item.title.lowercase(Locale.ROOT).replace(Regex(""), "_").trim(*charArrayOf()).ifBlank { "sticker" }}.$extension",
                mimeType = item.mimeType,
                sizeBytes = bytes.size.toLong(),
                bytes = bytes
            )
        }.getOrNull()
    }

    /**
     * Unlike the asset path, read errors here are not caught, and a blank MIME type is replaced
     * with octet-stream. The whole file is read into memory.
     */
    private fun buildFileAttachment(item: ComposerStickerItem): OutgoingAttachment? {
        val file = File(item.sourceValue)
        if (!file.exists()) return null
        val extension = file.extension.ifBlank {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(item.mimeType).orEmpty()
        }.ifBlank { if (FluxsLottieJsonSupport.isLottieJsonMime(item.mimeType)) "json" else "bin" }
        return OutgoingAttachment(
            fileName = "fluxs_sticker_${item.title.lowercase(Locale.ROOT).replace(Regex(""), "_").trim(*charArrayOf()).ifBlank { "sticker" }}.$extension",
            mimeType = item.mimeType.ifBlank { "application/octet-stream" },
            sizeBytes = file.length(),
            bytes = file.readBytes()
        )
    }

    /**
     * Files are filtered using a MIME type guessed from the name alone. Both folders and files are
     * sorted, so ids and display order stay stable between loads.
     */
    private fun loadBuiltInAssetStickers(context: Context): List<ComposerStickerItem> {
        val items = mutableListOf<ComposerStickerItem>()
        val categoryDirs = context.assets.list(builtInStickersAssetsRoot).orEmpty().sorted()
        categoryDirs.forEach { categoryDir ->
            val relativeDir = "$builtInStickersAssetsRoot/$categoryDir"
            val stickerFiles = context.assets.list(relativeDir)
                .orEmpty()
                .filter { fileName ->
                    isSupportedSticker(
                        mimeType = FluxsLottieJsonSupport.normalizeMimeType("", fileName),
                        fileName = fileName
                    )
                }
                .sorted()
            stickerFiles.forEach { fileName ->
                val sourcePath = "$relativeDir/$fileName"
                items += ComposerStickerItem(
                    id = "builtin_${sourcePath.lowercase(Locale.ROOT).replace(Regex(""), "_").trim(*charArrayOf())}",
                    title = assetDisplayTitle(fileName),
                    mimeType = FluxsLottieJsonSupport.normalizeMimeType("", fileName),
                    sourceType = stickerSourceAsset,
                    sourceValue = sourcePath,
                    isBuiltIn = true,
                    category = categoryDisplayName(categoryDir)
                )
            }
        }
        return items
    }

    /**
     * Non-Lottie items, and items whose recorded preview still exists, are returned unchanged.
     * Otherwise a cached PNG is looked up by key (the asset path, the file's base name, or the id)
     * and rendered only if missing. A failed render returns the item as it is, so the next load
     * tries again.
     */
    private fun ensureStickerPreview(context: Context, item: ComposerStickerItem): ComposerStickerItem {
        if (!FluxsLottieJsonSupport.isLottieJsonSticker(item)) return item
        if (item.previewType == previewFile && item.previewValue.isNotBlank() && File(item.previewValue).exists()) {
            return item
        }

        val previewCacheKey = when (item.sourceType) {
            stickerSourceAsset -> item.sourceValue
            stickerSourceFile -> File(item.sourceValue).nameWithoutExtension.ifBlank { item.id }
            else -> item.id
        }
        val cachedFile = resolvePreviewCacheFile(context, previewCacheKey)
        if (cachedFile.exists()) {
            return item.copy(previewType = previewFile, previewValue = cachedFile.absolutePath)
        }
        val derivedPreviewFile = when (item.sourceType) {
            stickerSourceAsset -> createLottiePreviewFile(context, previewCacheKey) {
                context.assets.open(item.sourceValue).use { input ->
                    FluxsLottieJsonSupport.createPreviewBitmap(input, item.sourceValue, 220)
                }
            }
            stickerSourceFile -> File(item.sourceValue)
                .takeIf { it.exists() }
                ?.let { source ->
                    createLottiePreviewFile(context, previewCacheKey) {
                        FluxsLottieJsonSupport.createPreviewBitmap(source, 220)
                    }
                }
            else -> null
        }

        return if (derivedPreviewFile != null) {
            item.copy(previewType = previewFile, previewValue = derivedPreviewFile.absolutePath)
        } else {
            item
        }
    }

    /**
     * An existing cached file is returned without calling the factory, so rendering happens once
     * per key. A null bitmap returns null with nothing written. The bitmap is recycled on both
     * success and failure.
     */
    private fun createLottiePreviewFile(
        context: Context,
        previewCacheKey: String,
        bitmapFactory: () -> android.graphics.Bitmap?
    ): File? {
        val previewFile = resolvePreviewCacheFile(context, previewCacheKey)
        if (previewFile.exists()) return previewFile
        val bitmap = bitmapFactory() ?: return null
        return runCatching {
            previewFile.parentFile?.mkdirs()
            FileOutputStream(previewFile).use { output ->
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, output)
            }
            bitmap.recycle()
            previewFile
        }.getOrElse {
            bitmap.recycle()
            null
        }
    }

    /**
     * The key is lowercased before becoming a file name, so keys that differ only in case share
     * one preview file. A key that ends up blank falls back to a fixed name.
     */
    private fun resolvePreviewCacheFile(context: Context, previewCacheKey: String): File {
        val normalizedKey = previewCacheKey
            .lowercase(Locale.ROOT)
            .replace(Regex(""), "_")
            .trim(*charArrayOf())
            .ifBlank { "sticker_preview" }
        val dir = File(context.filesDir, "composer-stickers-previews").apply { mkdirs() }
        return File(dir, "preview_$normalizedKey.png")
    }

    /**
     * Uses the provider's display name when the query returns a row that has that column.
     * Otherwise it falls back to the Uri's last path segment, or to an empty string.
     */
    private fun resolveDisplayName(context: Context, uri: Uri): String {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && index >= 0) {
                return cursor.getString(index).orEmpty()
            }
        }
        return uri.lastPathSegment.orEmpty()
    }

    /**
     * Builds a title by dropping the extension, turning underscores and dashes into spaces and
     * titlecasing lowercase first letters. It falls back to Sticker when nothing remains.
     */
    private fun assetDisplayTitle(fileName: String): String {
        return fileName.substringBeforeLast('.')
            .replace('_', ' ')
            .replace('-', ' ')
            .trim()
            .split(*charArrayOf())
            .filter { it.isNotBlank() }
            .joinToString(" ") { part ->
                part.replaceFirstChar { ch ->
                    if (ch.isLowerCase()) ch.titlecase(Locale.ROOT) else ch.toString()
                }
            }
            .ifBlank { "Sticker" }
    }

    /**
     * Applies the same transformation to a category folder name, without stripping an extension,
     * and falls back to Built-in.
     */
    private fun categoryDisplayName(categoryDir: String): String {
        return categoryDir
            .replace('_', ' ')
            .replace('-', ' ')
            .trim()
            .split(*charArrayOf())
            .filter { it.isNotBlank() }
            .joinToString(" ") { part ->
                part.replaceFirstChar { ch ->
                    if (ch.isLowerCase()) ch.titlecase(Locale.ROOT) else ch.toString()
                }
            }
            .ifBlank { "Built-in" }
    }

    /**
     * Counts only stored stickers that pass the same support and .lottie checks loadStickers
     * keeps, so entries it would drop do not raise the number.
     */
    private fun nextStickerTitle(context: Context): String {
        val existingCount = readStickerJson(context).count {
            isSupportedSticker(it.mimeType, it.sourceValue) &&
                !it.sourceValue.lowercase(Locale.ROOT).endsWith(".lottie")
        }
        return "Стикер ${existingCount + 1}"
    }

    /**
     * application/json passes only when the name looks like a Lottie file. Any image/ or video/
     * type passes, which already covers image/gif.
     */
    private fun isSupportedSticker(mimeType: String, fileName: String): Boolean {
        val normalizedMime = mimeType.lowercase(Locale.ROOT)
        val normalizedName = fileName.lowercase(Locale.ROOT)
        return FluxsLottieJsonSupport.isLottieJsonMime(normalizedMime) ||
            (normalizedMime == "application/json" && FluxsLottieJsonSupport.isLottieJsonFileName(normalizedName)) ||
            normalizedMime == "image/gif" ||
            normalizedMime.startsWith("video/") ||
            normalizedMime.startsWith("image/") ||
            Regex("", RegexOption.IGNORE_CASE).containsMatchIn(normalizedName)
    }

    /**
     * Returns trimmed, non-blank strings. The JSONArray constructor throws JSONException on
     * malformed stored text, and that propagates to callers.
     */
    private fun readEmojiJson(context: Context): List<String> {
        val raw = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getString(emojisKey, "[]")
            .orEmpty()
        val array = JSONArray(raw)
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optString(index).orEmpty().trim()
                if (value.isNotBlank()) add(value)
            }
        }
    }

    /**
     * Overwrites the entire stored list. apply commits the write asynchronously.
     */
    private fun saveEmojiJson(context: Context, values: List<String>) {
        val array = JSONArray()
        values.forEach(array::put)
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .putString(emojisKey, array.toString())
            .apply()
    }

    /**
     * Objects lacking an id, title, source type or source value are skipped, and every item read
     * here is marked non-built-in.
     */
    private fun readStickerJson(context: Context): List<ComposerStickerItem> {
        val raw = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .getString(stickersKey, "[]")
            .orEmpty()
        val array = JSONArray(raw)
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("").orEmpty()
                val title = item.optString("title").orEmpty()
                val mimeType = item.optString("mimeType").orEmpty()
                val sourceType = item.optString("sourceType").orEmpty()
                val sourceValue = item.optString("sourceValue").orEmpty()
                if (id.isBlank() || title.isBlank() || sourceType.isBlank() || sourceValue.isBlank()) continue
                add(
                    ComposerStickerItem(
                        id = id,
                        title = title,
                        mimeType = mimeType,
                        sourceType = sourceType,
                        sourceValue = sourceValue,
                        previewType = item.optString("previewType").orEmpty(),
                        previewValue = item.optString("previewValue").orEmpty(),
                        isBuiltIn = false,
                        category = item.optString("category").orEmpty()
                    )
                )
            }
        }
    }

    /**
     * Writes the same fields readStickerJson reads back. isBuiltIn is not stored because only user
     * stickers are ever saved.
     */
    private fun saveStickerJson(context: Context, values: List<ComposerStickerItem>) {
        val array = JSONArray()
        values.forEach { item ->
            array.put(
                JSONObject()
                    .put("", item.id)
                    .put("title", item.title)
                    .put("mimeType", item.mimeType)
                    .put("sourceType", item.sourceType)
                    .put("sourceValue", item.sourceValue)
                    .put("previewType", item.previewType)
                    .put("previewValue", item.previewValue)
                    .put("category", item.category)
            )
        }
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            .edit()
            .putString(stickersKey, array.toString())
            .apply()
    }
}
