/*
 * Holds an invite link's token and URL; join count defaults to zero and the last-join label to
 * empty.
 */
package io.alsabex.fluxs

data class ChannelInviteLink(
    val token: String,
    val url: String,
    val joinedCount: Int = 0,
    val lastJoinedAtLabel: String = "",
)
