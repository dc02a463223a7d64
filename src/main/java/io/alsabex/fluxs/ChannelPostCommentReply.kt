/*
 * Compact comment reference: id, author label and body, all required.
 */
package io.alsabex.fluxs

data class ChannelPostCommentReply(
    val id: String,
    val authorLabel: String,
    val body: String,
)
