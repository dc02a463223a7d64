/*
 * Holds one conversation's header texts, loaded messages, paging markers and permission flags as
 * an immutable value; only the first seven properties are required, and the rest default to null
 * or false.
 */
package io.alsabex.fluxs

/**
 * Equality compares every property, including the whole message list, and since all properties are
 * val, any change needs copy.
 */
data class ConversationDetail(
    val channel: ConversationChannel,
    val id: String,
    val title: String,
    val subtitle: String,
    val badgeText: String,
    val policyNote: String,
    val messages: List<ConversationMessage>,
    val pinnedMessage: ConversationMessage? = null,
    val avatarUrl: String? = null,
    val canDeleteConversation: Boolean = false,
    val isGroup: Boolean = false,
    val canEditGroup: Boolean = false,
    val canPublish: Boolean = false,
    val channelInfo: ChannelInfo? = null,
    val groupInfo: GroupInfo? = null,
    val otherUserProfile: UserProfile? = null,
    val hasOlderMessages: Boolean = false,
    val oldestLoadedMessageId: String? = null
)
