/*
 * Pairs a list of catalog items with total and joined counts that are passed in separately.
 */
package io.alsabex.fluxs

data class PublicChannelCatalogSnapshot(
    val channels: List<PublicChannelCatalogItem>,
    val totalCount: Int,
    val joinedCount: Int
)
