// Stand-in for the native WebRTC SDK (org.webrtc), whose native library needs Android's bionic
// libraries and can't run on this host. Only the members the app's call code uses.
package org.webrtc;

import java.util.Locale;

/** An offer or answer as SDP text. */
public class SessionDescription {
    public enum Type {
        OFFER,
        ANSWER;

        /** The lower-case name used on the wire, for example "offer". */
        public String canonicalForm() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
