/*
 * Holds an ICE server's URLs plus a username and credential, both defaulting to empty.
 */
package io.alsabex.fluxs

data class FluxsIceServer(
    val urls: List<String>,
    val username: String = "",
    val credential: String = "",
)
