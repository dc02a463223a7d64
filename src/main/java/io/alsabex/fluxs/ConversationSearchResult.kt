/*
 * Holds one search hit: a message id plus author, excerpt and time text.
 */
package io.alsabex.fluxs

data class ConversationSearchResult(
    val messageId: String,
    val authorLabel: String,
    val excerpt: String,
    val timeLabel: String
)
