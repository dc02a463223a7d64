/*
 * Holds a call payload with its events and ICE servers, both empty by default.
 */
package io.alsabex.fluxs

data class FluxsCallState(
    val call: FluxsCallPayload,
    val events: List<FluxsCallEvent> = emptyList(),
    val iceServers: List<FluxsIceServer> = emptyList(),
)
