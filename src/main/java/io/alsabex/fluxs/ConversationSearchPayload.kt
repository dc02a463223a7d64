/*
 * Wraps a list of search results, with hasMore defaulting to false.
 */
package io.alsabex.fluxs

data class ConversationSearchPayload(
    val results: List<ConversationSearchResult>,
    val hasMore: Boolean = false
)
