/*
 * Carries a site's identifier, display name, domain and chat count.
 */
package io.alsabex.fluxs

data class SiteScope(
    val id: String,
    val name: String,
    val domain: String,
    val chatCount: Int
)
