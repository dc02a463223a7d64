/*
 * Once the local answer description is applied, reports the ready state to the activity and then
 * sends that answer out as signalling.
 */
package io.alsabex.fluxs

import org.webrtc.SessionDescription

internal class AnswerLocalDescriptionObserver(
    private val activity: FluxsCallActivity,
    private val description: SessionDescription
) : FluxsCallActivity.SimpleSdpObserver() {
    override fun onSetSuccess() {
        activity.updatePeerState("Signal: answer ready")
        activity.sendSessionDescription("answer", description)
    }
}
