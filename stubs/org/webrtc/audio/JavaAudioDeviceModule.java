// Stand-in for the native WebRTC SDK (org.webrtc), whose native library needs Android's bionic
// libraries and can't run on this host. Only the members the app's call code uses.
package org.webrtc.audio;

import android.content.Context;

/** The audio device module. This host plays and records nothing, so it only keeps its settings. */
public class JavaAudioDeviceModule {
    public static class Builder {
        private boolean useHardwareAcousticEchoCanceler;
        private boolean useHardwareNoiseSuppressor;

        private Builder() {
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            useHardwareAcousticEchoCanceler = use;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            useHardwareNoiseSuppressor = use;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(useHardwareAcousticEchoCanceler, useHardwareNoiseSuppressor);
        }
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    private final boolean useHardwareAcousticEchoCanceler;
    private final boolean useHardwareNoiseSuppressor;

    private JavaAudioDeviceModule(boolean useHardwareAcousticEchoCanceler, boolean useHardwareNoiseSuppressor) {
        this.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
        this.useHardwareNoiseSuppressor = useHardwareNoiseSuppressor;
    }

    /** Nothing to free: no audio device was opened. */
    public void release() {
    }
}
