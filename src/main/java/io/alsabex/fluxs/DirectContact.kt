/*
 * Immutable value describing one contact: identity, display text, an optional conversation id,
 * contact details, unread count and visibility flags.
 */
package io.alsabex.fluxs

/**
 * Only id, name, subtitle, presenceLabel and conversationId must be passed; conversationId may be
 * null.
 */
data class DirectContact(
    val id: String,
    val name: String,
    val subtitle: String,
    val presenceLabel: String,
    val conversationId: String?,
    val username: String = "",
    val email: String = "",
    val phone: String = "",
    val avatarUrl: String? = null,
    val statusLabel: String = "",
    val statusMediaUrl: String = "",
    val unreadCount: Int = 0,
    val visibilitySources: List<String> = emptyList(),
    val isSavedContact: Boolean = false,
    val isPhonebookMatch: Boolean = false,
    val isOnline: Boolean = false
)
