/*
 * Holds one call participant's user id, role and status as strings.
 */
package io.alsabex.fluxs

data class FluxsCallParticipant(
    val userId: String,
    val role: String,
    val status: String
)
