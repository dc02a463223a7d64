/*
 * Describes one public channel as a catalog entry: its display text, subscriber count, membership
 * and role, and join/leave flags. Only id and title must be supplied; every other field has a
 * default.
 */
package io.alsabex.fluxs

data class PublicChannelCatalogItem(
    val id: String,
    val title: String,
    val description: String = "",
    val avatarUrl: String? = null,
    val ownerLabel: String = "",
    val subscribersCount: Int = 0,
    val lastPostPreview: String = "",
    val lastPostTimeLabel: String = "",
    val sortTimestamp: Long = 0L,
    val isMember: Boolean = false,
    val myRole: String? = null,
    val canJoin: Boolean = false,
    val canLeave: Boolean = false
)
