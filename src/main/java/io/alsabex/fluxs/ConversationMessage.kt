/*
 * Immutable model of one conversation message: author, body, time labels, attachments, reactions,
 * and per-message permission and state flags. Defaults let callers build a plain text message from
 * only the five required fields, with no attachments, reactions or comments count.
 */
package io.alsabex.fluxs

data class ConversationMessage(
    val id: String,
    val authorLabel: String,
    val body: String,
    val timeLabel: String,
    val isMine: Boolean,
    val authorAvatarUrl: String? = null,
    val attachments: List<MessageAttachment> = emptyList(),
    val canDelete: Boolean = false,
    val isRead: Boolean = false,
    val reactions: List<MessageReaction> = emptyList(),
    val isPinned: Boolean = false,
    val canPin: Boolean = false,
    val canReact: Boolean = true,
    val canComment: Boolean = true,
    val commentsEnabled: Boolean = true,
    val commentsCount: Int = 0,
    val canEdit: Boolean = false,
    val newsTitle: String = "",
    val webUrl: String = "",
    val sourceChannelTitle: String = "",
    val canRefreshTelegramMedia: Boolean = false,
    val timestampIso: String = "",
    val contentType: ContentType = ContentType.TEXT
)
