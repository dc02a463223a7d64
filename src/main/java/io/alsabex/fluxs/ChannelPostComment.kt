/*
 * Immutable value for one comment on a channel post, linked by postId.
 */
package io.alsabex.fluxs

/**
 * Attachments and reactions default to empty lists, replyTo to null.
 */
data class ChannelPostComment(
    val id: String,
    val postId: String,
    val authorLabel: String,
    val body: String,
    val timeLabel: String,
    val authorAvatarUrl: String? = null,
    val canDelete: Boolean = false,
    val attachments: List<MessageAttachment> = emptyList(),
    val replyTo: ChannelPostCommentReply? = null,
    val reactions: List<MessageReaction> = emptyList(),
)
