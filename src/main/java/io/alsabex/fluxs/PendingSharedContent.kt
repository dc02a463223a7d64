/*
 * Holds content shared into the app: text, optional title and attachments.
 */
package io.alsabex.fluxs

data class PendingSharedContent(
    val text: String,
    val title: String = "",
    val attachments: List<OutgoingAttachment>,
)
