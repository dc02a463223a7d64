/*
 * Takes a newly created offer and applies it as the peer's local description; the offer is sent
 * only after that step succeeds.
 */
package io.alsabex.fluxs

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class CreateOfferObserver(
    private val peer: PeerConnection,
    private val activity: FluxsCallActivity
) : FluxsCallActivity.SimpleSdpObserver() {
    override fun onCreateSuccess(description: SessionDescription?) {
        // A null description ends here, so nothing is set or sent.
        description ?: return
        peer.setLocalDescription(OfferLocalDescriptionObserver(activity, description), description)
    }
}
