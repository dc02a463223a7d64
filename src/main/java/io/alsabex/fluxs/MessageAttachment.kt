/*
 * Describes a file already attached to a message, with its media kind.
 */
package io.alsabex.fluxs

data class MessageAttachment(
    val url: String,
    val name: String,
    val mimeType: String,
    val sizeBytes: Long,
    val isImage: Boolean,
    val isVideo: Boolean = false,
)
