// Stand-in for the native WebRTC SDK (org.webrtc), whose native library needs Android's bionic
// libraries and can't run on this host. Only the members the app's call code uses.
package org.webrtc;

/** A local or remote media track with its enabled flag. */
public class MediaStreamTrack {
    private final String id;
    private final String kind;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    String id() {
        return id;
    }

    /** "audio" for audio tracks. */
    public String kind() {
        return kind;
    }

    /** Returns false once the track is disposed. */
    public boolean setEnabled(boolean enable) {
        if (disposed) {
            return false;
        }
        enabled = enable;
        return true;
    }

    public boolean enabled() {
        return enabled;
    }

    public void dispose() {
        disposed = true;
    }
}
