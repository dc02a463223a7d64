/*
 * Holds one conversation's summary as immutable values: text labels, unread and reply state,
 * optional site and avatar details, last attachment and pin flag.
 */
package io.alsabex.fluxs

/**
 * Being a data class, equality compares every field, so two previews differing only in isPinned
 * are unequal; changes are made with copy().
 */
data class ConversationPreview(
    val id: String,
    val title: String,
    val subtitle: String,
    val badgeText: String,
    val lastMessage: String,
    val timeLabel: String,
    val sortTimestamp: Long = 0L,
    val unreadCount: Int,
    val hasMessages: Boolean,
    val canDelete: Boolean = true,
    val awaitingReply: Boolean = false,
    val siteId: String? = null,
    val siteName: String? = null,
    val siteDomain: String? = null,
    val avatarUrl: String? = null,
    val isGroup: Boolean = false,
    val statusMediaUrl: String = "",
    val lastAttachment: MessageAttachment? = null,
    val isPinned: Boolean = false
)
