/*
 * Per-emoji reaction total plus the current user's share.
 */
package io.alsabex.fluxs

data class MessageReaction(
    val emoji: String,
    val count: Int,
    val myCount: Int = 0,
    val reactedByMe: Boolean = false,
)
