/*
 * Wraps a ConversationDetail with a flag, false unless set, marking local history as exhausted.
 */
package io.alsabex.fluxs

data class CachedConversationPageResult(
    val detail: ConversationDetail,
    val exhaustedLocalHistory: Boolean = false,
)
