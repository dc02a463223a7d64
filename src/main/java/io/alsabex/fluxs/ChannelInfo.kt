/*
 * Describes a channel with role, permission and subscriber data, where only the title must be
 * supplied.
 */
package io.alsabex.fluxs

/**
 * When not supplied, the fields describe a private, unmuted channel with role "subscriber",
 * reactions and comments allowed, no manage or publish rights, zero subscribers and no members.
 */
data class ChannelInfo(
    val title: String,
    val description: String = "",
    val avatarUrl: String? = null,
    val ownerUserId: String? = null,
    val owner: UserProfile? = null,
    val myRole: String = "subscriber",
    val canManage: Boolean = false,
    val canPublish: Boolean = false,
    val allowReactions: Boolean = true,
    val allowComments: Boolean = true,
    val isMuted: Boolean = false,
    val isPublic: Boolean = false,
    val subscribersCount: Int = 0,
    val members: List<ChannelMember> = emptyList(),
)
