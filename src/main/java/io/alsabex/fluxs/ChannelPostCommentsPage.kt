/*
 * Holds one page of post comments with the oldest and newest comment ids and whether older
 * comments exist.
 */
package io.alsabex.fluxs

data class ChannelPostCommentsPage(
    val comments: List<ChannelPostComment>,
    val hasOlderComments: Boolean = false,
    val oldestCommentId: String? = null,
    val newestCommentId: String? = null,
    val commentsCount: Int = 0,
    val canComment: Boolean = true
)
