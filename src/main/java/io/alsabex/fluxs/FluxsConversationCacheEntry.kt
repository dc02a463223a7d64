/*
 * One stored cache row for an account, as returned by getEntriesForAccount.
 */
package io.alsabex.fluxs

internal data class FluxsConversationCacheEntry(
    val cacheType: String,
    val channel: String,
    val conversationId: String,
    val payload: String,
)
