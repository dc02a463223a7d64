// Stand-in for the native WebRTC SDK (org.webrtc), whose native library needs Android's bionic
// libraries and can't run on this host. Only the members the app's call code uses.
package org.webrtc;

/** The microphone source behind a local audio track. */
public class AudioSource {
    AudioSource() {
    }

    /** Nothing to free: this host captures no sound. */
    public void dispose() {
    }
}
