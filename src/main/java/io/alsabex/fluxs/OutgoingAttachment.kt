/*
 * Holds a file's raw bytes and metadata before it is sent.
 */
package io.alsabex.fluxs

data class OutgoingAttachment(
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val bytes: ByteArray,
)
