package io.alsabex.fluxs

/** Unread counts of the home sections and the companies tab. */
data class FluxsSectionBadgeCounts(
    val siteChat: Int,
    val direct: Int,
    val channels: Int,
    val companies: Int,
)
