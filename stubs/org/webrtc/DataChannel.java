// Stand-in for the native WebRTC SDK (org.webrtc), whose native library needs Android's bionic
// libraries and can't run on this host. Only the members the app's call code uses.
package org.webrtc;

/** A data channel; the app only receives it as a callback parameter, and this stand-in opens none. */
public class DataChannel {
    private DataChannel() {
    }
}
