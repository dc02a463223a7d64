/*
 * Immutable value for one channel member's profile and membership settings.
 */
package io.alsabex.fluxs

/**
 * Only id, name, email and phone are required; role defaults to subscriber.
 */
data class ChannelMember(
    val id: String,
    val name: String,
    val email: String,
    val phone: String,
    val avatarUrl: String? = null,
    val joinedAt: String = "",
    val role: String = "subscriber",
    val isMuted: Boolean = false,
    val lastReadPostId: String? = null,
    val username: String = "",
    val statusLabel: String = "",
    val statusMediaUrl: String = "",
)
