/*
 * Describes one composer sticker: its source and optional preview, each given as a type plus a
 * value string.
 */
package io.alsabex.fluxs

data class ComposerStickerItem(
    val id: String,
    val title: String,
    val mimeType: String,
    val sourceType: String,
    val sourceValue: String,
    val previewType: String = "",
    val previewValue: String = "",
    val isBuiltIn: Boolean = false,
    val category: String = ""
)
