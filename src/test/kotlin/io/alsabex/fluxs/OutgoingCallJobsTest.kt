/*
 * Drives outgoing audio calls end to end under Robolectric. The caller's app runs for real, while
 * the callee's device is played only through REST requests to the test server. Each test launches
 * a signed-in MainActivity, opens a direct chat, presses the call button and builds the
 * FluxsCallActivity from the exact intent MainActivity started. Progress is read from three
 * places: the call screen's status text, the "FluxsCall" log tag that records signalling steps,
 * and the call record and events the server returns. Permissions and the locked keyguard are set
 * in the before-hook so every activity starts with them.
 */
package io.alsabex.fluxs

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.content.pm.PackageManager
import android.media.AudioManager
import android.view.View
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * An outgoing audio call from the chat header. The callee (Boris) is driven through the
 * API as his own device would: he accepts, then answers the offer the app sent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class OutgoingCallJobsTest {
    /**
     * A new test-class instance per test gives each test its own server through the rule; all api,
     * login and countLines calls below go to it.
     */
    @get:Rule val server = FluxsServer()

    /**
     * A getter rather than a stored value, so it always returns the application Robolectric set up
     * for the running test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Every call screen that callFromChat builds is kept here so the after-hook can take each one
     * through pause, stop and destroy.
     */
    private val callScreens = mutableListOf<ActivityController<FluxsCallActivity>>()

    @Before
    fun permissionsAndLockedPhone() {
        // MainActivity asks for notifications at start; the call needs the microphone.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        // The call screen asks the system to dismiss the keyguard, which needs a locked one here.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // Emptying the log buffer means labels() sees only signalling steps logged during this
        // test.
        ShadowLog.clear()
    }

    @After
    fun endCallScreens() {
        // Each teardown runs in its own runCatching, so an error on one screen, such as one that
        // already finished, neither skips the rest nor hides the test's own result.
        callScreens.forEach { runCatching { it.pause().stop().destroy() } }
    }

    @Test
    fun theCallButtonCallsBorisWhoAcceptsAndAnswersThenMuteSpeakerAndEndWork() {
        val main = AppProcess.launchSignedIn()
        // login returns a bearer token for the callee, and api uses it for every request made on
        // the callee's behalf.
        val boris = login("boris@example.com")
        val call = callFromChat(main, "Boris Volkov")
        // The callee's active-call list is read only after the screen shows it is waiting for the
        // peer.
        awaitStatus(call, R.string.call_status_waiting_peer)
        val ringing = api(boris, "GET", "/calls/active").getJSONArray("calls").getJSONObject(0)
        // Both fields are compared as one list, so a failure prints the status and the caller flag
        // together.
        assertEquals(listOf("ringing", false), listOf(ringing.getString("status"), ringing.getBoolean("is_current_user_caller")))
        // get("id").toString() yields the same text whether the server sends the id as a number or
        // a string.
        val callId = ringing.get("id").toString()

        // Boris accepts: Anna's side offers, Boris answers that offer.
        api(boris, "POST", "/calls/$callId/accept")
        // The app learns of the acceptance through its own polling, and the switch to the active
        // status shows it has seen it.
        awaitStatus(call, R.string.call_status_active)
        // offer is declared outside the lambda so the matching event survives the wait; the !!
        // below relies on waitUntil returning only once the block has returned true.
        var offer: JSONObject? = null
        AppProcess.waitUntil(what = "the offer at the server") {
            offer = events(boris, callId).firstOrNull { it.optString("signal_type") == "offer" }
            offer != null
        }
        // The answer must reuse the offer's media identifier, so the offer's SDP is taken out of
        // the signal payload.
        val offerSdp = offer!!.getJSONObject("payload").getString("sdp")
        // The answer goes back to whoever sent the offer, taken from the event's sender_user_id
        // rather than assumed.
        api(boris, "POST", "/calls/$callId/signal", JSONObject().put("signal_type", "answer")
            .put("recipient_user_id", offer!!.get("sender_user_id")).put("payload", answerTo(offerSdp)))
        // One host candidate follows the answer; its sdpMid and sdpMLineIndex point at the single
        // audio section.
        api(boris, "POST", "/calls/$callId/signal", JSONObject().put("signal_type", "ice_candidate").put("payload", JSONObject()
            .put("candidate", "candidate:1 1 udp 2122260223 192.0.2.20 50000 typ host generation 0")
            .put("sdpMid", "0").put("sdpMLineIndex", 0)))
        // This waits for the connected label first. The answer-applied check that follows prints
        // every label seen if it fails.
        AppProcess.waitUntil(what = "the connection") { "ICE: connected" in labels() }
        assertTrue(labels().toString(), "Signal: answer applied" in labels())
        // The row with mute, speaker and end is expected to be visible only once the call is
        // active.
        assertTrue(call.findViewById<View>(R.id.activeActionsRow).isShown)

        // Mute and speaker switch back and forth.
        val mute = call.findViewById<View>(R.id.muteButton)
        assertTrue(mute.isEnabled)
        mute.performClick()
        // The content description names the action the next press would take, so a muted call
        // offers unmute, and a second press brings back mute.
        assertEquals(call.getString(R.string.call_unmute), mute.contentDescription)
        mute.performClick()
        assertEquals(call.getString(R.string.call_mute), mute.contentDescription)
        val audio = app.getSystemService(AudioManager::class.java)
        // The speakerphone starts on, as the AudioManager reports. One press turns it off, and the
        // button then offers speaker again.
        assertTrue(audio.isSpeakerphoneOn)
        call.findViewById<View>(R.id.speakerButton).performClick()
        assertFalse(audio.isSpeakerphoneOn)
        assertEquals(call.getString(R.string.call_speaker), call.findViewById<View>(R.id.speakerButton).contentDescription)

        // Ending reaches the server and closes the screen.
        call.findViewById<View>(R.id.endButton).performClick()
        // This waits only for finish() to be called; destroying the screen is left to the
        // after-hook.
        AppProcess.waitUntil(what = "the call screen to close") { call.isFinishing }
        assertEquals("ended", api(boris, "GET", "/calls/$callId").getJSONObject("call").getString("status"))
        // Beyond the call status, the server must also have recorded a status event whose payload
        // says ended.
        assertTrue(events(boris, callId).any { it.optString("event_type") == "status" && it.getJSONObject("payload").getString("status") == "ended" })
    }

    // ---------------------------------------------------------------- call state transitions

    @Test
    fun hangingUpWhileItRingsCancelsAndTheCalleesRejectClosesTheScreen() {
        val main = AppProcess.launchSignedIn()
        val boris = login("boris@example.com")
        // A var, because the second attempt replaces it with a newly built call screen.
        var call = callFromChat(main, "Boris Volkov")
        awaitStatus(call, R.string.call_status_waiting_peer)
        // The first call's id is read while the call is still ringing and listed as active.
        val first = activeCallId(boris)
        call.findViewById<View>(R.id.endButton).performClick()
        // This is asserted right after the click with no wait, so the screen shows finished before
        // it closes.
        assertEquals(call.getString(R.string.call_status_finished), statusText(call))
        AppProcess.waitUntil(what = "the call screen to close") { call.isFinishing }
        // Hanging up before the callee accepts is recorded as cancelled, unlike the rejected and
        // ended outcomes checked elsewhere.
        assertEquals("cancelled", api(boris, "GET", "/calls/$first").getJSONObject("call").getString("status"))
        // Nothing was offered while it rang.
        assertTrue(events(boris, first).none { it.optString("event_type") == "signal" })

        // Calling again from the same chat; Boris declines.
        call = callFromChat(main, "Boris Volkov", fromHome = false)
        awaitStatus(call, R.string.call_status_waiting_peer)
        val second = activeCallId(boris)
        // The second attempt creates a new call at the server instead of reusing the cancelled
        // one.
        assertTrue(second != first)
        api(boris, "POST", "/calls/$second/reject")
        AppProcess.waitUntil(what = "the call screen to close") { call.isFinishing }
        // After the callee's rejection closes the screen, its status reads finished, just as after
        // the caller's own hang-up.
        assertEquals(call.getString(R.string.call_status_finished), statusText(call))
        assertEquals("rejected", api(boris, "GET", "/calls/$second").getJSONObject("call").getString("status"))
    }

    @Test
    fun anAcceptedCallOffersOnceRunsItsTimerAndEndsWhenTheCalleeHangsUp() {
        val main = AppProcess.launchSignedIn()
        val boris = login("boris@example.com")
        val call = callFromChat(main, "Boris Volkov")
        awaitStatus(call, R.string.call_status_waiting_peer)
        val callId = activeCallId(boris)
        // Before acceptance the timer shows nothing at all.
        assertEquals("", call.findViewById<TextView>(R.id.callTimerText).text.toString())

        api(boris, "POST", "/calls/$callId/accept")
        awaitStatus(call, R.string.call_status_active)
        // Later polls still read "accepted": the offer is not sent again.
        AppProcess.waitUntil(what = "the offer at the server") { events(boris, callId).any { it.optString("signal_type") == "offer" } }
        // This counts logged poll requests that carry after_event_id for this call. The baseline
        // lets the next wait require three more polls after the offer arrived.
        val polls = server.countLines("GET \\S+/calls/$callId\\?after_event_id")
        AppProcess.waitUntil(what = "three more polls") { server.countLines("GET \\S+/calls/$callId\\?after_event_id") >= polls + 3 }
        // Three more polls that still saw the accepted state have not produced a second offer.
        assertEquals(1, events(boris, callId).count { it.optString("signal_type") == "offer" })
        // Minutes and seconds each need a leading zero, so "00:03" passes and "00:12" would fail;
        // the call must still be under ten seconds old here.
        assertTrue(Regex("0[0-9]:0[0-9]").matches(call.findViewById<TextView>(R.id.callTimerText).text))

        api(boris, "POST", "/calls/$callId/end")
        AppProcess.waitUntil(what = "the call screen to close") { call.isFinishing }
        assertEquals(call.getString(R.string.call_status_finished), statusText(call))
        // A fresh login as the caller must find no active call left once the callee ended it.
        assertEquals(0, api(login("anna@example.com"), "GET", "/calls/active").getJSONArray("calls").length())
    }

    @Test
    fun withoutTheMicrophoneNoCallStartsAndOnlyChatsWithOnePersonOfferTheButton() {
        // Denied before launch, so the call screen's microphone check fails and it asks for the
        // permission.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val main = AppProcess.launchSignedIn()
        val call = callFromChat(main, "Boris Volkov")
        // Robolectric records the request instead of showing a dialog, and the test answers it by
        // hand.
        val request = shadowOf(call).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // The screen's callback is called directly with a denial, as if the user had declined.
        call.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        AppProcess.idle()
        // The error status takes the permission-required text as its format argument.
        assertEquals(call.getString(R.string.call_status_error, call.getString(R.string.call_status_permission_required)), statusText(call))
        // The trailing space matches only the call-creation request, not paths like
        // /calls/<id>/accept, so no call was ever created.
        assertEquals(0, server.countLines("POST \\S+/calls "))
        call.findViewById<View>(R.id.endButton).performClick()
        // No wait is needed here: the end button finishes the screen during the click.
        assertTrue(call.isFinishing)

        // A group and a bot take no calls.
        for (title in listOf("Weekend trip", "Helper Bot")) {
            // Each pass goes back to home first, because the previous chat is still open.
            main.findViewById<View>(R.id.conversationBackButton).performClick()
            AppProcess.waitUntil(what = "the home screen") { AppProcess.currentDestination(main) == R.id.homeFragment }
            openChat(main, title)
            // The title is the failure message, so it names which chat wrongly showed the button.
            assertFalse(title, main.findViewById<View>(R.id.callToggleButton).isShown)
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the chat with [name] from home and presses the header's call button; returns the started call screen. */
    private fun callFromChat(main: MainActivity, name: String, fromHome: Boolean = true): FluxsCallActivity {
        if (fromHome) openChat(main, name)
        // The safe call treats a button that is not inflated yet as not shown instead of throwing.
        AppProcess.waitUntil(what = "the call button") { main.findViewById<View>(R.id.callToggleButton)?.isShown == true }
        main.findViewById<View>(R.id.callToggleButton).performClick()
        // The started-activity queue is drained until the call screen's intent turns up, and
        // earlier starts are dropped. The sequence ends at null, so first throws if no call screen
        // was started.
        val started = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component?.className == FluxsCallActivity::class.java.name }
        // The chat's id comes from the navigation back stack's arguments and must match the id the
        // call intent carries.
        val chatId = (main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main) as androidx.navigation.fragment.NavHostFragment)
            .navController.currentBackStackEntry!!.arguments!!.getString("conversationId")
        assertEquals(chatId, started.getStringExtra(FluxsCallActivity.extraConversationId))
        assertEquals(name, started.getStringExtra(FluxsCallActivity.extraConversationTitle))
        // A real activity is built from that exact intent and run through setup, and its
        // controller is registered for teardown.
        return Robolectric.buildActivity(FluxsCallActivity::class.java, started).setup().also { callScreens += it }.get()
    }

    private fun openChat(main: MainActivity, title: String) {
        // getTabAt takes a zero-based index.
        main.findViewById<TabLayout>(R.id.sectionTabs).getTabAt(DIRECT_TAB)!!.select()
        AppProcess.waitUntil(what = "'$title' in the list") { title in cardTitles(main) }
        // single fails if no card, or more than one card, has this title.
        homeCards(main).single { it.findViewById<TextView>(R.id.titleText).text.toString() == title }.performClick()
        AppProcess.waitUntil(what = "the chat of '$title'") {
            main.findViewById<TextView>(R.id.conversationTitleText)?.text?.toString() == title
        }
    }

    /**
     * Takes the first entry, so it assumes the user has exactly one active call at a time.
     */
    private fun activeCallId(token: String): String =
        api(token, "GET", "/calls/active").getJSONArray("calls").getJSONObject(0).get("id").toString()

    private fun awaitStatus(call: FluxsCallActivity, status: Int) {
        // The shown text inside the description is filled in once, when the wait starts, not when
        // it gives up.
        AppProcess.waitUntil(what = "'${call.getString(status)}' (shown: '${statusText(call)}')") { statusText(call) == call.getString(status) }
    }

    private fun statusText(call: FluxsCallActivity) = call.findViewById<TextView>(R.id.callStatusText).text.toString()

    /** The call screen's signalling states, in the order it went through them. */
    private fun labels(): List<String> = ShadowLog.getLogsForTag("FluxsCall").map { it.msg }

    /** Boris's answer: his own ICE credentials, the offer's media section, active DTLS role. */
    private fun answerTo(offerSdp: String): JSONObject {
        // The answer bundles and labels its one audio section with this mid so it lines up with
        // the offer's section; first throws if the offer has no a=mid line.
        val mid = offerSdp.lines().first { it.startsWith("a=mid:") }.removePrefix("a=mid:").trim()
        // Lines are joined with CRLF and the body ends with one, since SDP lines are
        // CRLF-terminated.
        return JSONObject().put("type", "answer").put("sdp", listOf(
            "v=0", "o=- 2890844526 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE $mid",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111", "c=IN IP4 0.0.0.0", "a=ice-ufrag:Qw3r", "a=ice-pwd:z8Yx6Vb4Nm2Lk0Jh8Gf6Ds4A",
            "a=setup:active", "a=mid:$mid", "a=sendrecv", "a=msid:fluxs-audio callee-track", "a=rtcp-mux",
            "a=rtpmap:111 opus/48000/2",
        ).joinToString("\r\n", postfix = "\r\n"))
    }

    /**
     * The call endpoint returns the call together with its events. The events array is turned into
     * a list, and an empty array gives an empty list.
     */
    private fun events(token: String, callId: String): List<JSONObject> =
        api(token, "GET", "/calls/$callId").getJSONArray("events").let { list -> (0 until list.length()).map(list::getJSONObject) }

    /**
     * Used by openChat to pick the direct-chat tab.
     */
    private companion object {
        // Anna runs a site: site chats, direct, channels, companies.
        const val DIRECT_TAB = 1
    }
}
