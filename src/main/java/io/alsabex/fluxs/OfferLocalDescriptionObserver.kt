/*
 * Once the local offer description is applied, reports the ready state to the activity and then
 * sends that offer out as signalling.
 */
package io.alsabex.fluxs

import org.webrtc.SessionDescription

internal class OfferLocalDescriptionObserver(
    private val activity: FluxsCallActivity,
    private val description: SessionDescription
) : FluxsCallActivity.SimpleSdpObserver() {
    override fun onSetSuccess() {
        activity.updatePeerState("Signal: offer ready")
        activity.sendSessionDescription("offer", description)
    }
}
