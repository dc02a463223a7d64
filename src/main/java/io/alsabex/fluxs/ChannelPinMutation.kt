/*
 * Carries a pin change result; both fields may be null.
 */
package io.alsabex.fluxs

data class ChannelPinMutation(
    val pinnedPostId: String? = null,
    val updatedPost: ConversationMessage? = null,
)
