// Stand-in for the native WebRTC SDK (org.webrtc), whose native library needs Android's bionic
// libraries and can't run on this host. Only the members the app's call code uses.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Key/value options for creating offers, answers and sources. */
public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        String key() {
            return key;
        }

        String value() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    /** The value of a mandatory constraint, or null when it is not set. */
    String mandatoryValue(String key) {
        for (KeyValuePair pair : mandatory) {
            if (pair.key().equals(key)) {
                return pair.value();
            }
        }
        return null;
    }
}
