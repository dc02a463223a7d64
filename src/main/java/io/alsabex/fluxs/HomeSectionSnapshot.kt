/*
 * Bundles one home section's conversation previews with its total, unread and hidden counts.
 */
package io.alsabex.fluxs

data class HomeSectionSnapshot(
    val previews: List<ConversationPreview>,
    val totalCount: Int,
    val unreadCount: Int,
    val hiddenCount: Int,
    val availableSites: List<SiteScope> = emptyList()
)
