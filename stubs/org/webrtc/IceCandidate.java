// Stand-in for the native WebRTC SDK (org.webrtc), whose native library needs Android's bionic
// libraries and can't run on this host. Only the members the app's call code uses.
package org.webrtc;

/** One ICE candidate line together with the media section it belongs to. */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
