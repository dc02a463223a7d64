/*
 * Pairs a started call with its ICE servers, an empty list by default.
 */
package io.alsabex.fluxs

data class FluxsCallStartResult(
    val call: FluxsCallPayload,
    val iceServers: List<FluxsIceServer> = emptyList()
)
