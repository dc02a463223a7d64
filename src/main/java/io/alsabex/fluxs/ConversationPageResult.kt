/*
 * One page of messages, plus a cursor for loading older ones.
 */
package io.alsabex.fluxs

data class ConversationPageResult(
    val messages: List<ConversationMessage>,
    val hasOlderMessages: Boolean = false,
    val oldestMessageId: String? = null
)
