/*
 * Holds a group's title, optional avatar and admin, manage flag and members.
 */
package io.alsabex.fluxs

data class GroupInfo(
    val title: String,
    val avatarUrl: String? = null,
    val adminUserId: String? = null,
    val canManage: Boolean = false,
    val members: List<GroupMember> = emptyList(),
)
