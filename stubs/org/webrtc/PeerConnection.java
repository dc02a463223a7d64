// Stand-in for the native WebRTC SDK (org.webrtc), whose native library needs Android's bionic
// libraries and can't run on this host. Only the members the app's call code uses.
package org.webrtc;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * One audio call leg. Offers and answers are SDP text with one audio section and this
 * connection's own ICE credentials and DTLS fingerprint. Setting a local description gathers host
 * candidates from this machine's network interfaces; once both descriptions are set and a remote
 * candidate has been added, the ICE state moves from NEW through CHECKING to CONNECTED. No media
 * flows. All observer callbacks arrive on the factory's signaling thread.
 */
public class PeerConnection {
    public enum SdpSemantics {
        UNIFIED_PLAN,
    }

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_REMOTE_OFFER,
        CLOSED,
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        CLOSED,
    }

    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE,
    }

    public static class IceServer {
        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        final List<String> urls;
        final String username;
        final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = Collections.unmodifiableList(new ArrayList<>(urls));
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final SecureRandom random = new SecureRandom();
    private static final String iceChars =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final int audioPayloadType = 111;
    private static final int maxHostCandidates = 3;

    private final RTCConfiguration configuration;
    private final Observer observer;
    private final Executor signalingThread;

    // Fixed for the life of the connection, like the real ICE credentials and certificate.
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private final String iceUfrag = randomIceString(4);
    private final String icePwd = randomIceString(24);
    private final String fingerprint = randomFingerprint();
    private final String cname = randomIceString(16);
    private final long ssrc = 1L + (random.nextInt() & 0xffffffffL) % 0xfffffffeL;
    private int sessionVersion = 1;

    private MediaStreamTrack localTrack;
    private List<String> localStreamIds = Collections.emptyList();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private boolean remoteTrackReported;
    private boolean closed;

    PeerConnection(RTCConfiguration configuration, Observer observer, Executor signalingThread) {
        this.configuration = configuration;
        this.observer = observer;
        this.signalingThread = signalingThread;
    }

    /** Sends this track in the audio section of the next offer or answer. */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        synchronized (this) {
            localTrack = track;
            localStreamIds = new ArrayList<>(streamIds);
        }
        post(observer::onRenegotiationNeeded);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            String sdp;
            synchronized (this) {
                boolean receive = !"false".equalsIgnoreCase(constraints.mandatoryValue("OfferToReceiveAudio"));
                String direction = direction(localTrack != null, receive);
                sdp = buildSdp("0", "actpass", direction);
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    /** Answers the remote offer; fails when no remote offer is set. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            String sdp = null;
            synchronized (this) {
                if (signalingState == SignalingState.HAVE_REMOTE_OFFER) {
                    String remoteDirection = sdpDirection(remoteDescription.description);
                    boolean remoteSends = remoteDirection.equals("sendrecv") || remoteDirection.equals("sendonly");
                    boolean remoteReceives = remoteDirection.equals("sendrecv") || remoteDirection.equals("recvonly");
                    String mid = firstAttribute(remoteDescription.description, "mid", "0");
                    sdp = buildSdp(mid, "active", direction(localTrack != null && remoteReceives, remoteSends));
                }
            }
            if (sdp == null) {
                sdpObserver.onCreateFailure("CreateAnswer called without a remote offer.");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            String error = applyDescription(description, true);
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            observer.onSignalingChange(currentSignalingState());
            sdpObserver.onSetSuccess();
            gatherHostCandidates();
            checkConnectivity();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        post(() -> {
            String error = applyDescription(description, false);
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            observer.onSignalingChange(currentSignalingState());
            reportRemoteTrack();
            sdpObserver.onSetSuccess();
            checkConnectivity();
        });
    }

    public synchronized SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * Accepts a candidate line for a media section of the remote description. Returns false when
     * no remote description is set, the connection is closed, or the candidate does not fit.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        synchronized (this) {
            if (closed || remoteDescription == null || candidate == null || candidate.sdp == null) {
                return false;
            }
            String line = candidate.sdp.trim();
            if (line.startsWith("a=")) {
                line = line.substring(2);
            }
            // A remote candidate is checked only for its prefix and at least eight space-separated
            // fields, and its address and port are never parsed. WebRTC parses the whole candidate
            // line.
            if (!line.startsWith("candidate:") || line.split(" ").length < 8) {
                return false;
            }
            String remoteSdp = remoteDescription.description;
            boolean midKnown = candidate.sdpMid != null && !candidate.sdpMid.isEmpty()
                && sdpLines(remoteSdp).contains("a=mid:" + candidate.sdpMid);
            boolean indexKnown = candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < mediaSectionCount(remoteSdp);
            if (!midKnown && !indexKnown) {
                return false;
            }
            remoteCandidates.add(candidate);
        }
        post(this::checkConnectivity);
        return true;
    }

    /** Ends the connection; no observer is called afterwards. */
    public synchronized void close() {
        closed = true;
        signalingState = SignalingState.CLOSED;
        iceConnectionState = IceConnectionState.CLOSED;
    }

    public void dispose() {
        close();
        synchronized (this) {
            localTrack = null;
            remoteCandidates.clear();
        }
    }

    // Runs the task on the signaling thread unless the connection is closed by then.
    private void post(Runnable task) {
        try {
            signalingThread.execute(() -> {
                synchronized (this) {
                    if (closed) {
                        return;
                    }
                }
                task.run();
            });
        } catch (RejectedExecutionException disposedFactory) {
            // The factory is disposed, so nothing runs any more.
        }
    }

    private synchronized SignalingState currentSignalingState() {
        return signalingState;
    }

    // Returns an error text, or null when the description was stored.
    private synchronized String applyDescription(SessionDescription description, boolean local) {
        if (description == null || description.type == null || description.description == null) {
            return "SessionDescription is null.";
        }
        List<String> lines = sdpLines(description.description);
        // The description is checked only for a leading v=0 and at least one m= line, so SDP that
        // WebRTC would reject as unparsable can be stored here.
        if (lines.isEmpty() || !lines.get(0).equals("v=0") || mediaSectionCount(description.description) == 0) {
            return "Failed to parse SessionDescription.";
        }
        boolean offer = description.type == SessionDescription.Type.OFFER;
        SignalingState next;
        if (local && offer && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_LOCAL_OFFER)) {
            next = SignalingState.HAVE_LOCAL_OFFER;
        } else if (local && !offer && signalingState == SignalingState.HAVE_REMOTE_OFFER) {
            next = SignalingState.STABLE;
        } else if (!local && offer && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_REMOTE_OFFER)) {
            next = SignalingState.HAVE_REMOTE_OFFER;
        } else if (!local && !offer && signalingState == SignalingState.HAVE_LOCAL_OFFER) {
            next = SignalingState.STABLE;
        } else {
            return "Called in wrong state: " + signalingState.name().toLowerCase(Locale.ROOT);
        }
        if (local) {
            localDescription = description;
        } else {
            remoteDescription = description;
        }
        signalingState = next;
        return null;
    }

    // A remote audio section that sends gives one remote audio track, reported once.
    private void reportRemoteTrack() {
        RtpReceiver receiver;
        synchronized (this) {
            String remoteDirection = sdpDirection(remoteDescription.description);
            if (remoteTrackReported || !(remoteDirection.equals("sendrecv") || remoteDirection.equals("sendonly"))) {
                return;
            }
            remoteTrackReported = true;
            String msid = firstAttribute(remoteDescription.description, "msid", "");
            String trackId = msid.contains(" ") ? msid.substring(msid.indexOf(' ') + 1) : "remote-audio";
            receiver = new RtpReceiver(new AudioTrack(trackId));
        }
        observer.onAddTrack(receiver, new MediaStream[0]);
    }

    // Host candidates for this machine's addresses, gathered once per connection.
    private void gatherHostCandidates() {
        String mid;
        synchronized (this) {
            if (iceGatheringState != IceGatheringState.NEW) {
                return;
            }
            iceGatheringState = IceGatheringState.GATHERING;
            mid = firstAttribute(localDescription.description, "mid", "0");
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        // Only host candidates from local interfaces are produced, and the configured ICE servers
        // are never contacted, unlike WebRTC, which also gathers server-reflexive and relay
        // candidates from STUN and TURN servers.
        List<InetAddress> addresses = hostAddresses();
        for (int index = 0; index < addresses.size(); index++) {
            InetAddress address = addresses.get(index);
            String ip = address.getHostAddress();
            int zone = ip.indexOf('%');
            if (zone >= 0) {
                ip = ip.substring(0, zone);
            }
            long priority = (126L << 24) + ((long) (65535 - index) << 8) + 255L;
            int port = 49152 + random.nextInt(16383);
            String foundation = Integer.toUnsignedString(("host" + ip + "udp").hashCode());
            String line = "candidate:" + foundation + " 1 udp " + priority + " " + ip + " " + port
                + " typ host generation 0 ufrag " + iceUfrag + " network-id " + (index + 1);
            observer.onIceCandidate(new IceCandidate(mid, 0, line));
        }
        synchronized (this) {
            iceGatheringState = IceGatheringState.COMPLETE;
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    // NEW -> CHECKING -> CONNECTED once both descriptions and a remote candidate are there.
    private void checkConnectivity() {
        synchronized (this) {
            if (iceConnectionState != IceConnectionState.NEW || localDescription == null
                || remoteDescription == null || remoteCandidates.isEmpty()) {
                return;
            }
            // No STUN connectivity checks are sent, so the state reaches CONNECTED even when the
            // remote candidate is unreachable, unlike WebRTC, which checks candidate pairs and can
            // end in FAILED; this enum has no FAILED state.
            iceConnectionState = IceConnectionState.CHECKING;
        }
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        post(() -> {
            synchronized (this) {
                if (iceConnectionState != IceConnectionState.CHECKING) {
                    return;
                }
                iceConnectionState = IceConnectionState.CONNECTED;
            }
            observer.onIceConnectionReceivingChange(true);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        });
    }

    private String buildSdp(String mid, String setup, String direction) {
        String streamId = localStreamIds.isEmpty() ? "-" : localStreamIds.get(0);
        List<String> lines = new ArrayList<>();
        lines.add("v=0");
        lines.add("o=- " + sessionId + " " + sessionVersion++ + " IN IP4 127.0.0.1");
        lines.add("s=-");
        lines.add("t=0 0");
        lines.add("a=group:BUNDLE " + mid);
        lines.add("a=msid-semantic: WMS" + (localTrack != null ? " " + streamId : ""));
        lines.add("m=audio 9 UDP/TLS/RTP/SAVPF " + audioPayloadType);
        lines.add("c=IN IP4 0.0.0.0");
        lines.add("a=rtcp:9 IN IP4 0.0.0.0");
        lines.add("a=ice-ufrag:" + iceUfrag);
        lines.add("a=ice-pwd:" + icePwd);
        lines.add("a=ice-options:trickle");
        lines.add("a=fingerprint:sha-256 " + fingerprint);
        lines.add("a=setup:" + setup);
        lines.add("a=mid:" + mid);
        lines.add("a=" + direction);
        if (localTrack != null) {
            lines.add("a=msid:" + streamId + " " + localTrack.id());
        }
        lines.add("a=rtcp-mux");
        // Only Opus is offered, unlike WebRTC, whose audio sections also list further codecs such
        // as G722, PCMU and PCMA.
        lines.add("a=rtpmap:" + audioPayloadType + " opus/48000/2");
        lines.add("a=fmtp:" + audioPayloadType + " minptime=10;useinbandfec=1");
        if (direction.equals("sendrecv") || direction.equals("sendonly")) {
            lines.add("a=ssrc:" + ssrc + " cname:" + cname);
        }
        return String.join("\r\n", lines) + "\r\n";
    }

    private static String direction(boolean send, boolean receive) {
        if (send) {
            return receive ? "sendrecv" : "sendonly";
        }
        return receive ? "recvonly" : "inactive";
    }

    // The direction of the first media section; sendrecv when none is written.
    private static String sdpDirection(String sdp) {
        for (String line : sdpLines(sdp)) {
            switch (line) {
                case "a=sendrecv":
                case "a=sendonly":
                case "a=recvonly":
                case "a=inactive":
                    return line.substring(2);
                default:
                    break;
            }
        }
        return "sendrecv";
    }

    private static String firstAttribute(String sdp, String name, String fallback) {
        String prefix = "a=" + name + ":";
        for (String line : sdpLines(sdp)) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return fallback;
    }

    private static int mediaSectionCount(String sdp) {
        int count = 0;
        for (String line : sdpLines(sdp)) {
            if (line.startsWith("m=")) {
                count++;
            }
        }
        return count;
    }

    private static List<String> sdpLines(String sdp) {
        List<String> lines = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                lines.add(trimmed);
            }
        }
        return lines;
    }

    // Up to three addresses of running non-loopback interfaces, IPv4 first; loopback when none.
    private static List<InetAddress> hostAddresses() {
        List<InetAddress> ipv4 = new ArrayList<>();
        List<InetAddress> ipv6 = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface networkInterface : interfaces == null ? Collections.<NetworkInterface>emptyList() : Collections.list(interfaces)) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLinkLocalAddress() || address.isLoopbackAddress()) {
                        continue;
                    }
                    (address instanceof Inet6Address ? ipv6 : ipv4).add(address);
                }
            }
        } catch (SocketException noInterfaces) {
            // Treated like a host without network: loopback only.
        }
        List<InetAddress> addresses = new ArrayList<>(ipv4);
        addresses.addAll(ipv6);
        if (addresses.isEmpty()) {
            addresses.add(InetAddress.getLoopbackAddress());
        }
        return addresses.subList(0, Math.min(addresses.size(), maxHostCandidates));
    }

    private static String randomIceString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int index = 0; index < length; index++) {
            builder.append(iceChars.charAt(random.nextInt(iceChars.length())));
        }
        return builder.toString();
    }

    private static String randomFingerprint() {
        // The fingerprint is made of random bytes and no certificate is behind it, unlike WebRTC,
        // which writes the SHA-256 digest of its DTLS certificate.
        byte[] digest = new byte[32];
        random.nextBytes(digest);
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < digest.length; index++) {
            if (index > 0) {
                builder.append(':');
            }
            builder.append(String.format(Locale.ROOT, "%02X", digest[index] & 0xff));
        }
        return builder.toString();
    }
}
