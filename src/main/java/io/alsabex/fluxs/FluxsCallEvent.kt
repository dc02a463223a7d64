/*
 * Holds one signalling event with its sender, recipient and JSON payload.
 */
package io.alsabex.fluxs

import org.json.JSONObject

data class FluxsCallEvent(
    val id: Long,
    val eventType: String,
    val signalType: String,
    val senderUserId: String,
    val recipientUserId: String,
    val payload: JSONObject
)
