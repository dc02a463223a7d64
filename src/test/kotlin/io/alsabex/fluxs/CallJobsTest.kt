/*
 * Robolectric tests of incoming calls, with one account signed into the app and the caller driven
 * only through HTTP requests to the per-test server. The call screen is built from the Intent that
 * MainActivity's polling tries to start, or from a hand-made Intent. Each test waits on the
 * visible status text, the screen's debug text or entries under the "FluxsCall" log tag. It then
 * checks what the server recorded for the call. The @Before step must run first, because the label
 * order checks assume an empty log.
 */
package io.alsabex.fluxs

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * An incoming call found by MainActivity's polling, accepted (offer and answer through the
 * server, the org.webrtc stand-in in stubs/) or rejected; and the rules of FluxsCallActivity's
 * signalling. The caller (boris) is driven through the API as his own device would.
 */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    /**
     * As a JUnit rule, the server is set up before each test and torn down after it, so calls and
     * events never carry over between tests.
     */
    @get:Rule val server = FluxsServer()

    /**
     * A getter rather than a stored value, so it always reads the application Robolectric created
     * for the test now running.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun microphoneAllowed() {
        // Granted before any activity starts, so the call screen finds the permission already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The phone rings while locked: the call screen asks the system to dismiss the keyguard.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // labels() reads every entry under the tag, so starting from an empty log keeps the index
        // comparisons to this test's own entries.
        ShadowLog.clear()
    }

    @Test
    fun anIncomingCallFoundByPollingIsAcceptedAndAnswered() {
        val main = AppProcess.launchSignedIn("anna@example.com")
        // The returned token is what every api call made on the caller's behalf passes, as his
        // device would.
        val boris = login("boris@example.com")
        // Starting the call from the caller's side leaves a ringing call on the server, which the
        // app has to discover by polling.
        val callId = startCall(boris, conversationWith(boris, "anna@example.com"))

        // Robolectric records the Intent but does not launch the activity, so the test builds it
        // from that Intent itself.
        val screen = awaitCallScreen(main)
        assertEquals(callId, screen.getStringExtra(FluxsCallActivity.extraCallId))
        val call = Robolectric.buildActivity(FluxsCallActivity::class.java, screen).setup().get()
        awaitStatus(call, R.string.call_status_incoming)
        assertTrue(call.findViewById<View>(R.id.incomingActionsRow).isShown)

        // The offer is posted before accept is pressed, so accepting finds the remote description
        // already waiting at the server.
        api(boris, "POST", "/calls/$callId/signal", offer())
        call.findViewById<View>(R.id.acceptButton).performClick()
        awaitStatus(call, R.string.call_status_active)
        assertFalse(call.findViewById<View>(R.id.incomingActionsRow).isShown)
        // The caller's device gets the answer through the server.
        var answer: JSONObject? = null
        // The answer reaches the server asynchronously, so the caller's event list is re-read
        // until an answer signal shows up.
        AppProcess.waitUntil(what = "the answer at the server") {
            answer = events(boris, callId).firstOrNull { it.optString("signal_type") == "answer" }
            answer != null
        }
        // The answer's SDP must begin with the "v=0" line followed by CRLF, as every SDP body
        // does.
        assertTrue(answer!!.getJSONObject("payload").getString("sdp").startsWith("v=0\r\n"))
        assertEquals("accepted", api(boris, "GET", "/calls/$callId").getJSONObject("call").getString("status"))
    }

    @Test
    fun rejectingAnIncomingCallEndsItForTheCaller() {
        val main = AppProcess.launchSignedIn("anna@example.com")
        val boris = login("boris@example.com")
        val callId = startCall(boris, conversationWith(boris, "anna@example.com"))
        val call = Robolectric.buildActivity(FluxsCallActivity::class.java, awaitCallScreen(main)).setup().get()
        awaitStatus(call, R.string.call_status_incoming)

        call.findViewById<View>(R.id.rejectButton).performClick()
        // Rejecting closes the screen, which is visible as isFinishing before the server's state
        // is checked.
        AppProcess.waitUntil(what = "the call screen to close") { call.isFinishing }
        assertEquals("rejected", api(boris, "GET", "/calls/$callId").getJSONObject("call").getString("status"))
        // The rejection is checked twice: as the call's status, and as a status event the caller's
        // device would receive.
        assertTrue(events(boris, callId).any { it.optString("event_type") == "status" && it.getJSONObject("payload").getString("status") == "rejected" })
        assertEquals(0, api(boris, "GET", "/calls/active").getJSONArray("calls").length())
    }

    @Test
    fun signalsHeldWhileRingingAreReplayedInOrderAndOwnEventsAreSkipped() {
        AppProcess.launchSignedIn("anna@example.com")
        val boris = login("boris@example.com")
        val callId = startCall(boris, conversationWith(boris, "anna@example.com"))
        // The screen is opened directly with the call id, so polling plays no part in what
        // follows.
        val call = openCallScreen(Intent().putExtra(FluxsCallActivity.extraCallId, callId))
        awaitStatus(call, R.string.call_status_incoming)

        // The caller's offer and candidate arrive while it still rings: nothing is applied yet.
        api(boris, "POST", "/calls/$callId/signal", offer())
        api(boris, "POST", "/calls/$callId/signal", JSONObject().put("signal_type", "ice_candidate").put("payload", JSONObject()
            .put("candidate", "candidate:1 1 udp 2122260223 192.0.2.10 50000 typ host generation 0")
            .put("sdpMid", "0").put("sdpMLineIndex", 0)))
        // The debug text's queue count shows both signals held rather than applied while the call
        // still rings.
        AppProcess.waitUntil(what = "both signals held") { "Signal queue: 2" in debugText(call) }

        call.findViewById<View>(R.id.acceptButton).performClick()
        AppProcess.waitUntil(what = "the connection") { "ICE: connected" in labels() }
        // Later polls bring back this side's own answer and candidates: they are skipped.
        AppProcess.waitUntil(what = "the own answer at the server") {
            // The other side's token is used to read the events, and an answer there shows this
            // side's answer reached the server.
            events(login("anna@example.com"), callId).any { it.optString("signal_type") == "answer" }
        }
        // The extra idle time lets later polls bring back this side's own answer and candidates,
        // so the check that none were handled covers them.
        AppProcess.idle(3_000)
        val labels = labels()
        // Each expected label is mapped to its index and must be present. The indexes must already
        // be ascending: for example [2, 3, 5, 7, 8] passes, while "offer received" logged before
        // "replay 2" makes the sorted list differ.
        val order = listOf(
            "Signal: offer deferred", "Signal: ice_candidate deferred", "Signal: replay 2", "Signal: offer received",
            "Signal: ice_candidate received",
        ).map { expected -> labels.indexOf(expected).also { assertTrue("$expected missing in $labels", it >= 0) } }
        assertEquals(labels.toString(), order.sorted(), order)
        // The candidate is added once the offer is applied: at once, or from the queue when it came first.
        val iceApplied = labels.indexOfFirst { it == "Signal: remote ICE applied" || it == "Signal: queued ICE applied" }
        // If neither ICE label was logged, iceApplied is -1 and the range is empty, so the check
        // also fails when no candidate was applied.
        assertTrue(labels.toString(), labels.indexOf("Signal: offer applied") in 0 until iceApplied)
        assertTrue(labels.toString(), "Signal: answer sent" in labels)
        // No "answer received" means the echoed own answer was skipped rather than applied as a
        // remote description.
        assertTrue(labels.toString(), labels.none { it.startsWith("Signal error") || it == "Signal: answer received" })
        // The second debug line shows the queue drained after the replay.
        assertEquals("Signal queue: empty", debugText(call).lines()[1])
    }

    @Test
    fun callingIntoAChatWithARingingCallJoinsItAndABusyLineIsAnError() {
        AppProcess.launchSignedIn("anna@example.com")
        val boris = login("boris@example.com")
        val anna = login("anna@example.com")
        val borisChat = conversationWith(anna, "boris@example.com")
        val callId = startCall(boris, conversationWith(boris, "anna@example.com"))

        // Anna presses call in the chat where Boris is already ringing her: she joins his call.
        val joined = openCallScreen(Intent().putExtra(FluxsCallActivity.extraConversationId, borisChat))
        awaitStatus(joined, R.string.call_status_incoming)
        assertTrue(joined.findViewById<View>(R.id.incomingActionsRow).isShown)
        // Exactly one active call, and it is the caller's, so joining created no second call.
        val active = api(anna, "GET", "/calls/active").getJSONArray("calls")
        assertEquals(1, active.length())
        assertEquals(callId, active.getJSONObject(0).get("id").toString())

        // Calling Ivan meanwhile: the server answers "active call", and no call of that chat exists.
        val busy = openCallScreen(Intent().putExtra(FluxsCallActivity.extraConversationId, conversationWith(anna, "ivan@example.com")))
        AppProcess.waitUntil(what = "the busy error") {
            // The expected text is the error format filled with the server's message.
            statusText(busy) == busy.getString(R.string.call_status_error, "Active call was not found.")
        }
        // The other party of the refused call has no active call either, so nothing was left
        // ringing.
        assertEquals(0, api(login("ivan@example.com"), "GET", "/calls/active").getJSONArray("calls").length())
    }

    // ------------------------------------------------------------------ helpers

    /** MainActivity polls /calls/active every 15 s and opens the call screen for a ringing call. */
    private fun awaitCallScreen(main: MainActivity): Intent {
        // Holds the Intent found by the loop, and is read once the wait succeeds.
        var started: Intent? = null
        AppProcess.waitUntil(what = "the call screen") {
            // Each pass idles before looking, so repeated passes let MainActivity's next poll come
            // round.
            AppProcess.idle(1_000)
            // Drains every started activity until null, keeping the first call-screen Intent. Any
            // other Intents before it are consumed along the way.
            started = generateSequence { shadowOf(main).nextStartedActivity }
                .firstOrNull { it.component?.className == FluxsCallActivity::class.java.name }
            started != null
        }
        return started!!
    }

    /**
     * setClass gives hand-made Intents the call activity as their component.
     */
    private fun openCallScreen(intent: Intent): FluxsCallActivity =
        Robolectric.buildActivity(FluxsCallActivity::class.java, intent.setClass(app, FluxsCallActivity::class.java)).setup().get()

    private fun awaitStatus(call: FluxsCallActivity, status: Int) {
        // Compares against the resolved string, so the test follows the app's resources rather
        // than fixed English.
        AppProcess.waitUntil(what = "'${call.getString(status)}'") { statusText(call) == call.getString(status) }
    }

    private fun statusText(call: FluxsCallActivity) = call.findViewById<TextView>(R.id.callStatusText).text.toString()

    private fun debugText(call: FluxsCallActivity) = call.findViewById<TextView>(R.id.callDebugText).text.toString()

    /** The call screen's signalling states, in the order it went through them. */
    private fun labels(): List<String> = ShadowLog.getLogsForTag("FluxsCall").map { it.msg }

    /**
     * The SDP lines are joined with CRLF, and the postfix ends the last line with CRLF as well,
     * since SDP requires every line to end that way.
     */
    private fun offer(): JSONObject = JSONObject().put("signal_type", "offer").put("payload", JSONObject()
        .put("type", "offer")
        .put("sdp", listOf(
            "v=0", "o=- 4611731400430051336 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE 0",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111", "c=IN IP4 0.0.0.0", "a=ice-ufrag:Bx4k", "a=ice-pwd:q2Uv3yWn7sPz0aLm4dEf8gHj",
            "a=setup:actpass", "a=mid:0", "a=sendrecv", "a=msid:fluxs-audio caller-track", "a=rtcp-mux",
            "a=rtpmap:111 opus/48000/2",
        ).joinToString("\r\n", postfix = "\r\n")))

    /**
     * toString() gives the id as text whether the server sends it as a number or a string.
     */
    private fun startCall(token: String, conversationId: String): String =
        api(token, "POST", "/direct-conversations/$conversationId/calls", JSONObject()
            .put("media_type", "audio").put("provider", "p2p").put("client_call_id", "test-call"))
            .getJSONObject("call").get("id").toString()

    /**
     * Flattens the call's events array into a list, in the server's order.
     */
    private fun events(token: String, callId: String): List<JSONObject> =
        api(token, "GET", "/calls/$callId").getJSONArray("events").let { list -> (0 until list.length()).map(list::getJSONObject) }

    private fun conversationWith(token: String, email: String): String {
        // first() throws NoSuchElementException when no conversation's other_user has that email,
        // which fails the test at once.
        val conversations = api(token, "GET", "/direct-conversations").getJSONArray("conversations")
        return (0 until conversations.length()).map(conversations::getJSONObject)
            .first { it.optJSONObject("other_user")?.optString("email") == email }.get("id").toString()
    }

}
