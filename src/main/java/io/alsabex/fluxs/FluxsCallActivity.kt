/*
 * Runs a one-to-one audio call screen that can appear over the lock screen and drives a single
 * WebRTC peer connection through signalling events stored on a server. onCreate reads a call id or
 * conversation id from the intent. It then either loads an existing call or, once the microphone
 * permission is granted, starts a new one, and both paths end in startPolling. Polling refetches
 * the call once a second and passes new events to processEvents, which applies offer, answer and
 * ICE signals from the other user to the peer that ensurePeer builds lazily. Local descriptions
 * and candidates go back out through sendSignal on worker threads. Repository results that change
 * call state are handed back with runOnUiThread, and cleanupPeer plus onDestroy tear down the
 * peer, timers, tones and audio routing.
 */
package io.alsabex.fluxs

import android.Manifest
import android.app.KeyguardManager
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import io.alsabex.fluxs.databinding.ActivityFluxsCallBinding
import kotlin.concurrent.thread
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Keeps the whole call lifecycle in one activity. Worker threads and the peer observer reach it
 * from other threads and move to the UI thread through runOnUiThread or updatePeerState before
 * they render.
 */
class FluxsCallActivity : AppCompatActivity() {
    private lateinit var binding: ActivityFluxsCallBinding
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Blank until the server knows the call. startOutgoingCall and resumeExistingActiveCall fill
     * it in, and pollCall, sendSignal and scheduleFullSignalSync return early while it is still
     * blank.
     */
    private var callId = ""
    private var conversationId = ""
    private var conversationTitle = ""
    /**
     * Latest payload fetched from the server. Each poll and each full sync replaces it, so status
     * checks elsewhere see the newest fetch rather than local state.
     */
    private var call: FluxsCallPayload? = null
    /**
     * Set by the start and load results. Polls and full syncs fill it only while it is still
     * empty.
     */
    private var iceServers: List<FluxsIceServer> = emptyList()
    private var peerFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var audioDeviceModule: JavaAudioDeviceModule? = null
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null
    /**
     * Remote candidates that arrive before a peer exists or before its remote description is set.
     * They are applied in arrival order once an offer or answer has been applied.
     */
    private val pendingIceCandidates = mutableListOf<IceCandidate>()
    /**
     * Signals received while this user is the callee and the call is still ringing.
     * acceptIncomingCallAfterPermission replays them through processEvents after the accept
     * request succeeds.
     */
    private val deferredSignalEvents = mutableListOf<FluxsCallEvent>()
    /**
     * Prevents a second offer. It is set just before createAndSendOffer runs, and cleanupPeer
     * resets it to false.
     */
    private var offerSent = false
    /**
     * Zero means the call has not started, and renderTimer shows an empty timer until this is set.
     * That happens on a successful accept (callee) or on the first "accepted" status seen by
     * renderStateFromCall.
     */
    private var callStartedAtMs = 0L
    private var microphoneMuted = false
    private var speakerEnabled = true
    private var peerStateLabel = ""
    /**
     * Highest event id seen so far, including this user's own events. pollCall passes it to
     * getCall as the cursor for the next fetch.
     */
    private var lastEventId = 0L
    /**
     * Used together with fullSignalSyncRunning to throttle scheduleFullSignalSync to one fetch at
     * a time, at least 1.5 s apart.
     */
    private var lastFullSignalSyncAtMs = 0L
    private var fullSignalSyncRunning = false
    /**
     * True only when the focus request returned AUDIOFOCUS_REQUEST_GRANTED. restoreAudioRoute
     * abandons focus only in that case.
     */
    private var audioFocusRequested = false
    /**
     * Ids that have already been handled. Events whose id is zero or negative are never recorded,
     * so they are handled again each time they arrive.
     */
    private val processedEventIds = LinkedHashSet<Long>()
    /**
     * Set once the user ends the call. From then on pollCall starts no new fetch.
     */
    private var finishingRemotely = false
    private var incomingRingtone: Ringtone? = null
    private var outgoingRingbackTone: ToneGenerator? = null
    /**
     * Set once the user accepts or rejects. After that, updateIncomingRingtone only stops the
     * tone, even if a poll still reports "ringing".
     */
    private var ringtoneSuppressed = false

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. A denial leaves the screen in the error state.
     */
    private val microphonePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) continueAfterMicrophonePermission() else showError(getString(R.string.call_status_permission_required))
    }

    /**
     * Reschedules itself every pollIntervalMs. Each run starts a fetch thread and does not wait
     * for the previous fetch to return.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            pollCall()
            handler.postDelayed(this, pollIntervalMs)
        }
    }

    /**
     * Refreshes the elapsed-time label once a second. renderTimer keeps it empty until
     * callStartedAtMs is set.
     */
    private val timerRunnable = object : Runnable {
        override fun run() {
            renderTimer()
            handler.postDelayed(this, timerIntervalMs)
        }
    }

    /**
     * Plays a 1.5 s ringback tone and reposts itself after 4 s, which gives 2.5 s of silence
     * between tones. If the ToneGenerator could not be created, the field is null and nothing
     * plays.
     */
    private val outgoingRingbackRunnable = object : Runnable {
        override fun run() {
            outgoingRingbackTone?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1_500)
            handler.postDelayed(this, 4_000L)
        }
    }

    /**
     * Appearance is applied before super.onCreate so the theme is in place before views inflate.
     * The repository is initialized before hasActiveSession is checked.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        FluxsAppearance.apply(this)
        super.onCreate(savedInstanceState)
        enableShowWhenLocked()
        FluxsRepository.initialize(applicationContext)
        binding = ActivityFluxsCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The key order sets precedence: push extras win for the call id, while the activity's own
        // extra wins for the conversation id and title. firstExtra returns the first value that is
        // non-blank after trimming.
        callId = firstExtra("fluxs_push_call_id", "call_id", extraCallId)
        conversationId = firstExtra(extraConversationId, "fluxs_push_conversation_id", "conversation_id")
        // A missing or blank title falls back to the string resource. loadIncomingCall compares
        // against that same resource.
        conversationTitle = firstExtra(extraConversationTitle, "title").ifBlank { getString(R.string.call_title_fallback) }

        binding.callTitleText.text = conversationTitle
        binding.callStatusText.text = getString(R.string.call_status_connecting)
        binding.callTimerText.text = ""
        binding.callDebugText.text = getString(R.string.call_debug_idle)
        binding.acceptButton.setOnClickListener { acceptIncomingCall() }
        binding.rejectButton.setOnClickListener { rejectIncomingCall() }
        binding.endButton.setOnClickListener { finishCallFromUser() }
        binding.muteButton.setOnClickListener { toggleMicrophone() }
        binding.speakerButton.setOnClickListener { toggleSpeaker() }
        // Runs before any peer exists. It switches to communication mode and turns the speaker on,
        // because speakerEnabled starts true.
        updateAudioRoute()
        renderActions()

        // Without a session, the screen shows an error and makes no network request.
        if (!FluxsRepository.hasActiveSession()) {
            showError("Request failed.")
            return
        }
        when {
            callId.isNotBlank() -> loadIncomingCall()
            conversationId.isNotBlank() -> ensureMicrophonePermission()
            else -> showError("Call data is missing.")
        }
    }

    /**
     * All handler callbacks are removed first. That covers the poll, timer, ringback and the
     * delayed finish, so none of them runs against a destroyed activity while the peer and audio
     * route are being torn down.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        stopIncomingRingtone()
        stopOutgoingRingback()
        cleanupPeer()
        restoreAudioRoute()
        super.onDestroy()
    }

    /**
     * API 27 and later use the activity methods; older versions use the deprecated window flags.
     * On API 26 and later the keyguard is also asked to dismiss, and a secure lock still needs the
     * user to unlock.
     */
    private fun enableShowWhenLocked() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val keyguardManager = getSystemService(KEYGUARD_SERVICE) as? KeyguardManager
            keyguardManager?.requestDismissKeyguard(this, null)
        }
    }

    private fun candidateType(sdp: String): String {
        val marker = "typ "
        val start = sdp.indexOf(marker)
        if (start < 0) return "?"
        return sdp.substring(start + marker.length).substringBefore(' ')
    }

    /**
     * Tries each key in order and returns the first extra that is non-blank once trimmed, or an
     * empty string when none matches.
     */
    private fun firstExtra(vararg keys: String): String = keys.firstNotNullOfOrNull { key ->
        intent.getStringExtra(key)?.trim()?.takeIf { it.isNotBlank() }
    }.orEmpty()

    /**
     * Both branches lead to continueAfterMicrophonePermission. The second one goes through the
     * launcher callback, which shows an error instead if the permission is denied.
     */
    private fun ensureMicrophonePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            continueAfterMicrophonePermission()
        } else {
            microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * A callee with a loaded call goes to the accept path. With no call id, a new outgoing call is
     * started. Otherwise a peer is built, and it creates an offer only when the loaded call names
     * this user as caller; a null call gives false.
     */
    private fun continueAfterMicrophonePermission() {
        val current = call
        when {
            current != null && !current.isCurrentUserCaller -> acceptIncomingCallAfterPermission(current)
            callId.isBlank() -> startOutgoingCall()
            else -> ensurePeer(createOffer = current?.isCurrentUserCaller == true)
        }
    }

    /**
     * The call is created on a worker thread. On success, the returned call, id and ICE servers
     * are stored before polling starts, and the peer is built later once a poll sees "accepted".
     */
    private fun startOutgoingCall() {
        binding.callStatusText.text = getString(R.string.call_status_outgoing)
        renderActions()
        thread(name = "fluxs-call-start-$conversationId") {
            val result = FluxsRepository.startDirectCall(conversationId)
            runOnUiThread {
                // The activity may have finished while the request ran, so results are dropped
                // rather than touching dead views.
                if (isFinishing || isDestroyed) return@runOnUiThread
                when (result) {
                    is FluxsResult.Success -> {
                        call = result.value.call
                        callId = result.value.call.id
                        iceServers = result.value.iceServers
                        binding.callTitleText.text = conversationTitle
                        binding.callStatusText.text = getString(R.string.call_status_waiting_peer)
                        renderActions()
                        startPolling()
                    }
                    is FluxsResult.Error -> {
                        // An error message containing "active call" is treated as the server
                        // already holding a call in this conversation, so that call is looked up
                        // and joined instead of failing.
                        if (result.message.contains("active call", ignoreCase = true)) {
                            resumeExistingActiveCall()
                        } else {
                            showError(result.message)
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the user's active calls and joins the first one in this conversation whose status is
     * not terminal. It then continues through loadIncomingCall with that call's id.
     */
    private fun resumeExistingActiveCall() {
        binding.callStatusText.text = getString(R.string.call_status_connecting)
        updatePeerState("Call: resume active")
        thread(name = "fluxs-call-resume-active-$conversationId") {
            val activeResult = FluxsRepository.getActiveCalls()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                when (activeResult) {
                    is FluxsResult.Success -> {
                        val activeCall = activeResult.value.firstOrNull { candidate ->
                            candidate.conversationId == conversationId &&
                                candidate.status !in setOf("ended", "rejected", "cancelled", "missed", "failed")
                        }
                        if (activeCall == null) {
                            showError("Active call was not found.")
                        } else {
                            call = activeCall
                            callId = activeCall.id
                            binding.callTitleText.text = conversationTitle
                            binding.callStatusText.text = getString(R.string.call_status_connecting)
                            renderActions()
                            loadIncomingCall()
                        }
                    }
                    is FluxsResult.Error -> showError(activeResult.message)
                }
            }
        }
    }

    /**
     * Fetches the call with its events and ICE servers, then starts polling. The same "active
     * call" error fallback as startOutgoingCall applies.
     */
    private fun loadIncomingCall() {
        binding.callStatusText.text = getString(R.string.call_status_connecting)
        thread(name = "fluxs-call-load-$callId") {
            val result = FluxsRepository.getCall(callId)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                when (result) {
                    is FluxsResult.Success -> {
                        call = result.value.call
                        iceServers = result.value.iceServers
                        if (conversationTitle == getString(R.string.call_title_fallback)) {
                            binding.callTitleText.text = getString(R.string.call_title_fallback)
                        }
                        // Only a ringing call where this user is callee shows the incoming label;
                        // every other status shows the waiting label until the next poll renders
                        // it properly.
                        binding.callStatusText.text = if (result.value.call.status == "ringing" && !result.value.call.isCurrentUserCaller) {
                            getString(R.string.call_status_incoming)
                        } else {
                            getString(R.string.call_status_waiting_peer)
                        }
                        // The call is stored first, so a ringing callee's signals are deferred
                        // here rather than applied. The ringtone and action rows then reflect the
                        // fetched status.
                        processEvents(result.value.events)
                        updateIncomingRingtone(result.value.call)
                        renderActions()
                        startPolling()
                    }
                    is FluxsResult.Error -> {
                        if (result.message.contains("active call", ignoreCase = true)) {
                            resumeExistingActiveCall()
                        } else {
                            showError(result.message)
                        }
                    }
                }
            }
        }
    }

    /**
     * Suppressing the ringtone before asking for the permission stops the next poll from
     * restarting it while the permission dialog is open.
     */
    private fun acceptIncomingCall() {
        ringtoneSuppressed = true
        stopIncomingRingtone()
        FluxsNotificationCenter.clearCallNotifications(applicationContext)
        ensureMicrophonePermission()
    }

    /**
     * If the call is no longer ringing, no accept request is sent and a peer is built as answerer
     * straight away.
     */
    private fun acceptIncomingCallAfterPermission(current: FluxsCallPayload) {
        if (current.status != "ringing") {
            ensurePeer(createOffer = false)
            return
        }
        binding.callStatusText.text = getString(R.string.call_status_connecting)
        renderActions()
        thread(name = "fluxs-call-accept-$callId") {
            val result = FluxsRepository.acceptCall(callId)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                when (result) {
                    is FluxsResult.Success -> {
                        call = result.value
                        // On the callee side, the timer counts from the moment the accept
                        // succeeds.
                        callStartedAtMs = System.currentTimeMillis()
                        binding.callStatusText.text = getString(R.string.call_status_waiting_peer)
                        renderActions()
                        // The peer exists before replay, so a deferred offer lands on it. call
                        // already holds the accept result, so shouldDeferIncomingSignal checks the
                        // new status; if that status were still "ringing", the replayed signals
                        // would be queued again.
                        ensurePeer(createOffer = false)
                        flushDeferredSignalEvents()
                    }
                    is FluxsResult.Error -> {
                        if (result.message.contains("active call", ignoreCase = true)) {
                            resumeExistingActiveCall()
                        } else showError(result.message)
                    }
                }
            }
        }
    }

    /**
     * The reject result is not checked; the screen finishes either way once the request returns.
     */
    private fun rejectIncomingCall() {
        ringtoneSuppressed = true
        stopIncomingRingtone()
        FluxsNotificationCenter.clearCallNotifications(applicationContext)
        thread(name = "fluxs-call-reject-$callId") {
            FluxsRepository.rejectCall(callId)
            runOnUiThread { finishAfterRemoteStatus() }
        }
    }

    /**
     * The call and id are captured before cleanup. finishingRemotely then stops further polls, and
     * the peer is torn down at once instead of waiting for the server.
     */
    private fun finishCallFromUser() {
        val currentCall = call
        val currentCallId = callId
        finishingRemotely = true
        stopIncomingRingtone()
        stopOutgoingRingback()
        cleanupPeer()
        binding.callStatusText.text = getString(R.string.call_status_finished)
        renderActions()
        if (currentCallId.isNotBlank()) {
            thread(name = "fluxs-call-end-$currentCallId") {
                // A call still ringing that this user placed is cancelled; any other call is
                // ended. For example, hanging up before the callee answers sends cancel rather
                // than end.
                if (currentCall?.status == "ringing" && currentCall.isCurrentUserCaller) {
                    FluxsRepository.cancelCall(currentCallId)
                } else {
                    FluxsRepository.endCall(currentCallId)
                }
                runOnUiThread { finishAfterRemoteStatus() }
            }
        } else {
            finishAfterRemoteStatus()
        }
    }

    /**
     * Stops both tones, clears the call notifications and shows the finished label. finish() is
     * delayed by 650 ms so the label stays visible briefly.
     */
    private fun finishAfterRemoteStatus() {
        stopIncomingRingtone()
        stopOutgoingRingback()
        FluxsNotificationCenter.clearCallNotifications(applicationContext)
        binding.callStatusText.text = getString(R.string.call_status_finished)
        handler.postDelayed({ finish() }, 650L)
    }

    /**
     * Removing before posting keeps one chain of each runnable, even when several paths call this
     * method.
     */
    private fun startPolling() {
        handler.removeCallbacks(pollRunnable)
        handler.removeCallbacks(timerRunnable)
        handler.post(pollRunnable)
        handler.post(timerRunnable)
    }

    /**
     * The ifBlank block returns from pollCall itself, so nothing is fetched before an id exists.
     */
    private fun pollCall() {
        val currentCallId = callId.ifBlank { return }
        if (finishingRemotely) return
        thread(name = "fluxs-call-poll-$currentCallId") {
            val result = FluxsRepository.getCall(currentCallId, lastEventId)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                when (result) {
                    is FluxsResult.Success -> {
                        call = result.value.call
                        if (iceServers.isEmpty()) iceServers = result.value.iceServers
                        processEvents(result.value.events)
                        renderStateFromCall(result.value.call)
                    }
                    is FluxsResult.Error -> binding.callDebugText.text = result.message
                }
            }
        }
    }

    /**
     * Walks events in list order. Each one advances the cursor, is skipped if already seen or sent
     * by this user, and otherwise runs as a signal or status change.
     */
    private fun processEvents(events: List<FluxsCallEvent>) {
        // Id of the current user in this call; events sent by it are skipped.
        val callerUserId = call?.let { current ->
            if (current.isCurrentUserCaller) current.callerUserId else current.calleeUserId
        } ?: FluxsRepository.currentSession?.userId.orEmpty()
        events.forEach { event ->
            lastEventId = maxOf(lastEventId, event.id)
            if (event.id > 0L && event.id in processedEventIds) {
                return@forEach
            }
            // This user's own events are recorded so they are skipped cheaply if they arrive
            // again.
            if (event.senderUserId == callerUserId) {
                if (event.id > 0L) processedEventIds += event.id
                return@forEach
            }
            when (event.eventType) {
                "signal" -> {
                    // Deferred events are not added to processedEventIds, so when
                    // flushDeferredSignalEvents replays them they pass the duplicate check.
                    if (shouldDeferIncomingSignal(event)) {
                        deferredSignalEvents += event
                        updatePeerState("Signal: ${event.signalType} deferred")
                        return@forEach
                    }
                    if (event.id > 0L) processedEventIds += event.id
                    handleSignal(event.signalType, event.payload)
                }
                "status" -> {
                    if (event.id > 0L) processedEventIds += event.id
                    val status = event.payload.optString("status")
                    // Any terminal status from the other side closes the screen. Other status
                    // values are recorded and otherwise ignored.
                    if (status in setOf("ended", "rejected", "cancelled", "missed", "failed")) finishAfterRemoteStatus()
                }
            }
        }
    }

    /**
     * True only for signal events while the loaded call is ringing and this user is the callee;
     * with no call loaded, nothing is deferred.
     */
    private fun shouldDeferIncomingSignal(event: FluxsCallEvent): Boolean {
        val currentCall = call ?: return false
        return event.eventType == "signal" &&
            currentCall.status == "ringing" &&
            !currentCall.isCurrentUserCaller
    }

    /**
     * The queue is copied and cleared before replay, because processEvents may add events back to
     * deferredSignalEvents while the copy is being walked.
     */
    private fun flushDeferredSignalEvents() {
        if (deferredSignalEvents.isEmpty()) return
        val events = deferredSignalEvents.toList()
        deferredSignalEvents.clear()
        updatePeerState("Signal: replay ${events.size}")
        processEvents(events)
    }

    /**
     * Called after each poll and full sync. A terminal status closes the screen; otherwise labels,
     * tones, timer and buttons follow the fetched status.
     */
    private fun renderStateFromCall(current: FluxsCallPayload) {
        if (current.status in setOf("ended", "rejected", "cancelled", "missed", "failed")) {
            finishAfterRemoteStatus()
            return
        }
        binding.callStatusText.text = when {
            current.status == "ringing" && !current.isCurrentUserCaller -> getString(R.string.call_status_incoming)
            current.status == "ringing" -> getString(R.string.call_status_waiting_peer)
            else -> getString(R.string.call_status_active)
        }
        updateIncomingRingtone(current)
        updateOutgoingRingback(current)
        // The caller builds its peer and sends the offer on the first "accepted" status it sees.
        // The peerConnection null check and offerSent keep later polls from offering again.
        if (current.status == "accepted") {
            if (callStartedAtMs == 0L) callStartedAtMs = System.currentTimeMillis()
            if (current.isCurrentUserCaller && peerConnection == null) ensurePeer(createOffer = true)
        }
        renderActions()
        renderTimer()
    }

    /**
     * Creates the tone generator at volume 70 on the voice call stream only once. If the
     * constructor throws, the field stays null, the runnable plays nothing, and the next poll
     * tries again.
     */
    private fun updateOutgoingRingback(current: FluxsCallPayload?) {
        if (current?.status == "ringing" && current.isCurrentUserCaller) {
            if (outgoingRingbackTone == null) {
                runCatching {
                    outgoingRingbackTone = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70)
                }
                // Removing before posting keeps a single ringback loop running.
                handler.removeCallbacks(outgoingRingbackRunnable)
                handler.post(outgoingRingbackRunnable)
            }
        } else {
            stopOutgoingRingback()
        }
    }

    /**
     * Removes the loop first so no tone starts after release. stopTone and release run inside
     * runCatching, and the field is always cleared.
     */
    private fun stopOutgoingRingback() {
        handler.removeCallbacks(outgoingRingbackRunnable)
        runCatching {
            outgoingRingbackTone?.stopTone()
            outgoingRingbackTone?.release()
        }
        outgoingRingbackTone = null
    }

    /**
     * Plays the default ringtone, or the default notification sound when no ringtone URI exists,
     * only for a ringing callee. A tone that is already playing is left as it is, so repeated
     * polls do not restart it.
     */
    private fun updateIncomingRingtone(current: FluxsCallPayload?) {
        if (ringtoneSuppressed) {
            stopIncomingRingtone()
            return
        }
        if (current?.status == "ringing" && !current.isCurrentUserCaller) {
            if (incomingRingtone?.let { tone ->
                    runCatching { tone.isPlaying }.getOrDefault(false)
                } == true) return
            runCatching {
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                incomingRingtone = RingtoneManager.getRingtone(applicationContext, uri)?.apply { play() }
            }.onFailure { error -> Log.w("FluxsCall", "Incoming ringtone failed: ${error.message.orEmpty()}") }
        } else {
            stopIncomingRingtone()
        }
    }

    private fun stopIncomingRingtone() {
        runCatching { incomingRingtone?.stop() }
        incomingRingtone = null
    }

    /**
     * The accept and reject row shows only for a ringing callee with no peer yet; the end, mute
     * and speaker row shows otherwise. Mute stays disabled until a local track exists.
     */
    private fun renderActions() {
        val current = call
        val showIncomingActions = current?.status == "ringing" &&
            !current.isCurrentUserCaller &&
            peerConnection == null
        binding.incomingActionsRow.visibility = if (showIncomingActions) View.VISIBLE else View.GONE
        binding.activeActionsRow.visibility = if (showIncomingActions) View.GONE else View.VISIBLE
        binding.endButton.isEnabled = callId.isNotBlank() || conversationId.isNotBlank()
        binding.muteButton.isEnabled = localAudioTrack != null
        binding.speakerButton.isEnabled = true
        binding.muteButton.contentDescription = getString(if (microphoneMuted) R.string.call_unmute else R.string.call_mute)
        binding.speakerButton.contentDescription = getString(if (speakerEnabled) R.string.call_speaker_off else R.string.call_speaker)
        renderDebug()
    }

    /**
     * For example, 125,000 ms since the start gives 125 s, which shows as "02:05". The
     * coerceAtLeast keeps a clock that moved backwards from giving negative values.
     */
    private fun renderTimer() {
        if (callStartedAtMs <= 0L) {
            binding.callTimerText.text = ""
            return
        }
        val seconds = ((System.currentTimeMillis() - callStartedAtMs) / 1_000).coerceAtLeast(0)
        val minutes = seconds / 60
        val restSeconds = seconds % 60
        binding.callTimerText.text = String.format("%02d:%02d", minutes, restSeconds)
    }

    /**
     * Writes three lines: the peer state label, the size of the deferred signal queue, and whether
     * any ICE server has both a username and a credential.
     */
    private fun renderDebug() {
        val hasTurn = iceServers.any { it.username.isNotBlank() && it.credential.isNotBlank() }
        binding.callDebugText.text = listOf(
            peerStateLabel.ifBlank { getString(R.string.call_debug_idle) },
            if (deferredSignalEvents.isNotEmpty()) "Signal queue: ${deferredSignalEvents.size}" else "Signal queue: empty",
            if (hasTurn) "TURN: ready" else "TURN: not configured",
        ).joinToString(separator = "\n")
    }

    /**
     * Internal so code outside this class can report progress. The label is stored on the calling
     * thread, while rendering always happens on the main looper.
     */
    internal fun updatePeerState(label: String) {
        peerStateLabel = label
        Log.i("FluxsCall", label)
        if (Looper.myLooper() == Looper.getMainLooper()) renderDebug() else runOnUiThread { renderDebug() }
    }

    /**
     * Tears down the peer and polling, and rewires the end button to only finish the activity,
     * without sending cancel or end to the server.
     */
    private fun showError(message: String) {
        cleanupPeer()
        binding.callStatusText.text = getString(R.string.call_status_error, message)
        binding.incomingActionsRow.visibility = View.GONE
        binding.activeActionsRow.visibility = View.VISIBLE
        binding.muteButton.isEnabled = false
        binding.speakerButton.isEnabled = false
        binding.endButton.text = getString(R.string.call_end)
        binding.endButton.setOnClickListener { finish() }
    }

    /**
     * Safe to call repeatedly. With a peer already in place, it only sends the offer if one is
     * requested and none has been sent yet.
     */
    private fun ensurePeer(createOffer: Boolean) {
        if (peerConnection != null) {
            if (createOffer && !offerSent) {
                offerSent = true
                createAndSendOffer()
            }
            return
        }

        // Runs each time a new peer is built; any failure from initialize is swallowed.
        runCatching {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(applicationContext)
                    .createInitializationOptions(),
            )
        }
        // The audio device module uses the hardware echo canceller and noise suppressor when
        // available. cleanupPeer releases it after the factory is disposed.
        audioDeviceModule = JavaAudioDeviceModule.builder(applicationContext)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        val factory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(audioDeviceModule)
            .createPeerConnectionFactory()
        peerFactory = factory
        audioSource = factory.createAudioSource(MediaConstraints())
        // The timestamp gives each rebuilt track a fresh id. The mute flag survives cleanup, so a
        // rebuilt track starts with the state the user last chose.
        localAudioTrack = factory.createAudioTrack("fluxs-audio-${System.currentTimeMillis()}", audioSource)
        localAudioTrack?.setEnabled(!microphoneMuted)
        val hasTurn = iceServers.any { server ->
            server.username.isNotBlank() && server.credential.isNotBlank()
        }
        Log.i(
            "FluxsCall",
            "ICE servers: ${iceServers.size}, turn=$hasTurn, urls=${iceServers.flatMap { it.urls }}",
        )

        // Unified Plan is required for addTrack on the line below. The server list maps through
        // toWebRtcIceServer.
        val config = PeerConnection.RTCConfiguration(iceServers.map { it.toWebRtcIceServer() }).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        // If createPeerConnection returns null, peerConnection stays null, no track is added, and
        // the offer step below returns early.
        peerConnection = factory.createPeerConnection(config, peerObserver)?.apply {
            addTrack(localAudioTrack, listOf("fluxs-audio"))
        }
        updateAudioRoute()
        renderActions()
        // offerSent is set before the async offer starts, so a poll arriving meanwhile cannot
        // start a second one.
        if (createOffer) {
            offerSent = true
            createAndSendOffer()
        }
    }

    /**
     * Asks to receive audio in the offer. CreateOfferObserver gets the peer and this activity.
     */
    private fun createAndSendOffer() {
        val pc = peerConnection ?: return
        pc.createOffer(
            CreateOfferObserver(pc, this),
            MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            },
        )
    }

    /**
     * Answers the remote offer that has just been applied, using default constraints.
     */
    private fun createAndSendAnswer() {
        val pc = peerConnection ?: return
        pc.createAnswer(
            CreateAnswerObserver(pc, this),
            MediaConstraints(),
        )
    }

    /**
     * The payload is unwrapped first, because the description may sit under one of several wrapper
     * keys.
     */
    private fun handleSignal(signalType: String, payload: JSONObject) {
        val signalPayload = normalizeSignalPayload(payload)
        updatePeerState("Signal: $signalType received")
        when (signalType) {
            "offer" -> {
                // A callee may receive the offer before any peer exists, so one is built here as
                // answerer.
                ensurePeer(createOffer = false)
                val rawSdp = signalPayload.optString("sdp")
                val sdp = normalizeSdp(rawSdp)
                updatePeerState(
                    "Signal: offer sdp ${sdp.length} ${payloadKeys(signalPayload)} ${sdpFirstLine(sdp)}",
                )
                // A blank SDP is reported and dropped, leaving the peer without a remote
                // description.
                if (sdp.isBlank()) {
                    updatePeerState("Signal error: offer empty sdp")
                    return
                }
                peerConnection?.setRemoteDescription(
                    object : SimpleSdpObserver() {
                        // Once the offer is applied, queued remote candidates can be added, and
                        // only then is the answer created and sent.
                        override fun onSetSuccess() {
                            updatePeerState("Signal: offer applied")
                            flushPendingIceCandidates()
                            createAndSendAnswer()
                        }
                        override fun onSetFailure(error: String?) {
                            updatePeerState("Signal error: offer ${error.orEmpty()}")
                        }
                    },
                    SessionDescription(SessionDescription.Type.OFFER, sdp),
                )
            }
            "answer" -> {
                val rawSdp = signalPayload.optString("sdp")
                val sdp = normalizeSdp(rawSdp)
                updatePeerState(
                    "Signal: answer sdp ${sdp.length} ${payloadKeys(signalPayload)} ${sdpFirstLine(sdp)}",
                )
                if (sdp.isBlank()) {
                    updatePeerState("Signal error: answer empty sdp")
                    return
                }
                peerConnection?.setRemoteDescription(
                    object : SimpleSdpObserver() {
                        // Applying the answer completes the caller's negotiation, so the queued
                        // candidates are flushed.
                        override fun onSetSuccess() {
                            updatePeerState("Signal: answer applied")
                            flushPendingIceCandidates()
                        }
                        override fun onSetFailure(error: String?) {
                            updatePeerState("Signal error: answer ${error.orEmpty()}")
                        }
                    },
                    SessionDescription(SessionDescription.Type.ANSWER, sdp),
                )
            }
            "ice_candidate" -> {
                // Missing keys give an empty string, or 0 for sdpMLineIndex, because of optString
                // and optInt defaults.
                val candidate = IceCandidate(
                    signalPayload.optString("sdpMid"),
                    signalPayload.optInt("sdpMLineIndex"),
                    signalPayload.optString("candidate"),
                )
                // A candidate that arrives before the remote description is queued. A full resync
                // then refetches events from id 0, so an offer or answer not yet processed can
                // still be applied.
                if (peerConnection == null || peerConnection?.remoteDescription == null) {
                    pendingIceCandidates += candidate
                    updatePeerState("Signal: remote ICE queued")
                    scheduleFullSignalSync()
                } else {
                    if (peerConnection?.addIceCandidate(candidate) == true) {
                        updatePeerState("Signal: remote ICE applied")
                    } else {
                        updatePeerState("Signal error: remote ICE")
                    }
                }
            }
        }
    }

    // Signals may carry escaped or mixed line breaks; rebuild a CRLF-terminated SDP.
    private fun normalizeSdp(rawSdp: String): String {
        // Escaped sequences are turned into real newlines first. For example, a literal
        // "v=0\r\no=- 1" becomes the two lines "v=0" and "o=- 1", joined as "v=0\r\no=- 1\r\n".
        val normalized = rawSdp
            .replace("\\r\\n", "\n")
            .replace("\\n", "\n")
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .trim()
        // Blank input returns an empty string instead of a lone CRLF, so the callers' isBlank
        // checks catch it.
        if (normalized.isBlank()) return ""
        return normalized
            .lines()
            .map { line -> line.trimEnd() }
            .filter { line -> line.isNotBlank() }
            .joinToString(separator = "\r\n", postfix = "\r\n")
    }

    /**
     * Debug helper that returns the first SDP line, cut to 32 characters.
     */
    private fun sdpFirstLine(sdp: String): String = sdp.lineSequence().firstOrNull().orEmpty().take(32)

    /**
     * Checks the wrapper keys in order and returns a nested object, or a string that parses as a
     * JSON object, for the first key that has one. The return inside runCatching leaves the
     * function; a parse failure moves on to the next key. For example,
     * {"description":{"type":"offer","sdp":"v=0"}} returns the inner object.
     */
    private fun normalizeSignalPayload(payload: JSONObject): JSONObject {
        listOf("payload", "description", "sessionDescription", "signal").forEach { key ->
            val nested = payload.optJSONObject(key)
            if (nested != null) return nested
            val raw = payload.optString(key)
            if (raw.trim().startsWith("{")) {
                runCatching { return JSONObject(raw) }
            }
        }
        return payload
    }

    /**
     * Debug helper that lists the payload's keys, for example "[type, sdp]".
     */
    private fun payloadKeys(payload: JSONObject): String =
        buildList {
            val iterator = payload.keys()
            while (iterator.hasNext()) add(iterator.next())
        }.joinToString(prefix = "[", postfix = "]")

    /**
     * Runs at most one full sync at a time, and at least 1.5 s apart. For example, with the last
     * sync at t=1,000 ms, a call at t=2,000 is dropped and one at t=2,600 is allowed.
     */
    private fun scheduleFullSignalSync() {
        val currentCallId = callId.ifBlank { return }
        if (fullSignalSyncRunning) return
        val now = System.currentTimeMillis()
        if (now - lastFullSignalSyncAtMs < 1_500L) return
        fullSignalSyncRunning = true
        lastFullSignalSyncAtMs = now
        thread(name = "fluxs-call-full-sync-$currentCallId") {
            val result = FluxsRepository.getCall(currentCallId, 0L)
            runOnUiThread {
                // The running flag is cleared before the finishing check, so a finished activity
                // cannot leave it stuck at true.
                fullSignalSyncRunning = false
                if (isFinishing || isDestroyed) return@runOnUiThread
                when (result) {
                    is FluxsResult.Success -> {
                        call = result.value.call
                        if (iceServers.isEmpty()) iceServers = result.value.iceServers
                        updatePeerState("Signal: full sync ${result.value.events.size}")
                        processEvents(result.value.events)
                        renderStateFromCall(result.value.call)
                    }
                    is FluxsResult.Error -> updatePeerState("Signal sync error: ${result.message}")
                }
            }
        }
    }

    /**
     * The list is copied and cleared before adding, so each candidate is tried once. Failures are
     * reported, not retried.
     */
    private fun flushPendingIceCandidates() {
        val pc = peerConnection ?: return
        val pending = pendingIceCandidates.toList()
        pendingIceCandidates.clear()
        pending.forEach { candidate ->
            if (pc.addIceCandidate(candidate)) {
                updatePeerState("Signal: queued ICE applied")
            } else {
                updatePeerState("Signal error: queued ICE")
            }
        }
    }

    /**
     * Internal so code outside this class can send a created offer or answer. canonicalForm gives
     * the lowercase type, such as "offer".
     */
    internal fun sendSessionDescription(signalType: String, description: SessionDescription) {
        updatePeerState("Signal: $signalType sending")
        sendSignal(
            signalType,
            JSONObject()
                .put("type", description.type.canonicalForm())
                .put("sdp", description.description),
        )
    }

    /**
     * The call id and recipient are read on the calling thread before the worker starts, so a
     * later change does not affect this send. The result is only reported through updatePeerState.
     */
    private fun sendSignal(signalType: String, payload: JSONObject) {
        val currentCallId = callId.ifBlank { return }
        val recipientUserId = signalRecipientUserId()
        thread(name = "fluxs-call-signal-$currentCallId-$signalType") {
            when (val result = FluxsRepository.sendCallSignal(
                currentCallId,
                signalType,
                recipientUserId,
                payload,
            )) {
                is FluxsResult.Success -> updatePeerState("Signal: $signalType sent")
                is FluxsResult.Error -> updatePeerState("Signal error: ${result.message}")
            }
        }
    }

    /**
     * Returns the other party's user id, or null when no call is loaded or that id is blank.
     */
    private fun signalRecipientUserId(): String? {
        val current = call ?: return null
        val recipient = if (current.isCurrentUserCaller) current.calleeUserId else current.callerUserId
        return recipient.ifBlank { null }
    }

    /**
     * Muting disables the local track without touching the peer. The flag is kept for a track
     * built later.
     */
    private fun toggleMicrophone() {
        microphoneMuted = !microphoneMuted
        localAudioTrack?.setEnabled(!microphoneMuted)
        renderActions()
    }

    private fun toggleSpeaker() {
        speakerEnabled = !speakerEnabled
        updateAudioRoute()
        renderActions()
    }

    /**
     * Sets communication mode and requests transient focus once. On API 31 and later it also
     * selects the built-in speaker or earpiece device, and the deprecated speakerphone flag is set
     * on every version.
     */
    private fun updateAudioRoute() {
        val audioManager = getSystemService(AUDIO_SERVICE) as? AudioManager ?: return
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        if (!audioFocusRequested) {
            @Suppress("DEPRECATION")
            audioFocusRequested = audioManager.requestAudioFocus(
                null,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
            ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val targetType = if (speakerEnabled) {
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
            } else {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            }
            audioManager.availableCommunicationDevices
                .firstOrNull { device -> device.type == targetType }
                ?.let { device ->
                    runCatching { audioManager.setCommunicationDevice(device) }
                }
        }
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = speakerEnabled
    }

    /**
     * Reverses updateAudioRoute: abandons focus if it was granted, clears the communication device
     * on API 31 and later, turns the speaker off and returns to normal mode.
     */
    private fun restoreAudioRoute() {
        val audioManager = getSystemService(AUDIO_SERVICE) as? AudioManager ?: return
        if (audioFocusRequested) {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(null)
            audioFocusRequested = false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            runCatching { audioManager.clearCommunicationDevice() }
        }
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = false
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    /**
     * Stops polling and the timer, clears the candidate queue and dedupe set, and disposes the
     * media objects from track to audio device module. The deferred signal queue, the mute flag
     * and the speaker flag are left as they are.
     */
    private fun cleanupPeer() {
        handler.removeCallbacks(pollRunnable)
        handler.removeCallbacks(timerRunnable)
        pendingIceCandidates.clear()
        processedEventIds.clear()
        localAudioTrack?.dispose()
        localAudioTrack = null
        audioSource?.dispose()
        audioSource = null
        peerConnection?.close()
        peerConnection?.dispose()
        peerConnection = null
        peerFactory?.dispose()
        peerFactory = null
        audioDeviceModule?.release()
        audioDeviceModule = null
        offerSent = false
    }

    /**
     * An empty url list becomes a single empty string. Username and password are set when either
     * one is non-blank.
     */
    private fun FluxsIceServer.toWebRtcIceServer(): PeerConnection.IceServer =
        PeerConnection.IceServer.builder(urls.ifEmpty { listOf("") }).apply {
            if (username.isNotBlank() || credential.isNotBlank()) {
                setUsername(username)
                setPassword(credential)
            }
        }.createIceServer()

    /**
     * No-op base observer that only logs failures; the anonymous observers in handleSignal
     * override the set callbacks they need.
     */
    internal open class SimpleSdpObserver : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription?) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String?) {
            Log.w("FluxsCall", "SDP create failure: ${error.orEmpty()}")
        }
        override fun onSetFailure(error: String?) {
            Log.w("FluxsCall", "SDP set failure: ${error.orEmpty()}")
        }
    }

    /**
     * Handles peer callbacks, which arrive off the main thread; work that touches audio routing or
     * views is posted back with runOnUiThread.
     */
    private val peerObserver = object : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState?) = Unit
        // The route is re-applied once ICE connects, so the chosen speaker or earpiece holds after
        // the media path opens.
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
            val statusLabel = newState?.name?.lowercase().orEmpty()
            updatePeerState("ICE: $statusLabel")
            if (newState == PeerConnection.IceConnectionState.CONNECTED ||
                newState == PeerConnection.IceConnectionState.COMPLETED
            ) {
                runOnUiThread { updateAudioRoute() }
            }
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState?) = Unit
        // Each local candidate is sent to the other user right away, as candidate, sdpMid and
        // sdpMLineIndex keys. handleSignal reads those same keys on the other side.
        override fun onIceCandidate(candidate: IceCandidate?) {
            candidate ?: return
            Log.i("FluxsCall", "Local ICE cand: ${candidateType(candidate.sdp)}")
            sendSignal(
                "ice_candidate",
                JSONObject()
                    .put("candidate", candidate.sdp)
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex),
            )
        }
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
        override fun onAddStream(stream: MediaStream?) = Unit
        override fun onRemoveStream(stream: MediaStream?) = Unit
        override fun onDataChannel(dataChannel: DataChannel?) = Unit
        override fun onRenegotiationNeeded() = Unit
        // The remote track is enabled, and for audio the route is re-applied on the UI thread.
        override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {
            receiver?.track()?.setEnabled(true)
            if (receiver?.track()?.kind() == "audio") {
                runOnUiThread {
                    updatePeerState("ICE: remote audio")
                    updateAudioRoute()
                }
            }
        }
    }

    /**
     * The extra keys are public so other code can build intents for this screen. Polling and the
     * timer both run every second.
     */
    companion object {
        const val extraCallId = "fluxs.extra.CALL_ID"
        const val extraConversationId = "fluxs.extra.CALL_CONVERSATION_ID"
        const val extraConversationTitle = "fluxs.extra.CALL_CONVERSATION_TITLE"
        private const val pollIntervalMs = 1_000L
        private const val timerIntervalMs = 1_000L
        private const val logTag = "FluxsCall"
    }
}
