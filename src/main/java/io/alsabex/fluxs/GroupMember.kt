/*
 * Holds one group member's identity and contact details; optional fields default to null, empty or
 * false.
 */
package io.alsabex.fluxs

data class GroupMember(
    val id: String,
    val name: String,
    val email: String,
    val phone: String,
    val avatarUrl: String? = null,
    val joinedAt: String = "",
    val isAdmin: Boolean = false,
    val username: String = "",
    val statusLabel: String = "",
    val statusMediaUrl: String = ""
)
