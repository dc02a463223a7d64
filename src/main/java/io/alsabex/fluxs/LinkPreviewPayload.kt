/*
 * Carries a link preview's URL, title, description, provider, optional image and type.
 */
package io.alsabex.fluxs

data class LinkPreviewPayload(
    val url: String,
    val title: String,
    val description: String,
    val provider: String,
    val imageUrl: String?,
    val type: String
)
