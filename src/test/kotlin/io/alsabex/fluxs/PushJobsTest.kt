/*
 * Checks the push path under Robolectric in three steps. The device token held in
 * FluxsSessionStore is registered at the test server for each signed-in account. Pushes handed to
 * the app through deliver are shown as notifications and read back with awaitNotification. Each
 * notification's content intent is then replayed, either into a running MainActivity through
 * SplashActivity or as a fresh launch, to see where MainActivity routes it. Registration is
 * verified by matching lines in the server's log.
 */
package io.alsabex.fluxs

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * The push token (FluxsPushManager, the push stand-in in stubs/) registered at the server,
 * pushes delivered to FluxsMessagingService and shown by FluxsNotificationCenter, and the taps that
 * MainActivity routes to a chat, a company or a call.
 */
@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    /**
     * Each test gets its own server through the rule, and registration lines are read from its
     * log.
     */
    @get:Rule val server = FluxsServer()

    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun grantNotifications() {
        // Granted before any activity starts, so the app may post notifications in every test.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun theTokenIsRegisteredOnceSignedInAndAgainAfterALoginOrAnAccountSwitch() {
        // A plain launch with no sign-in.
        val activity = AppProcess.launch().get()
        // The token appears asynchronously, so the test waits until the store holds a non-blank
        // one.
        AppProcess.waitUntil(what = "the push token") { FluxsSessionStore(app).devicePushToken.isNotBlank() }
        val token = FluxsSessionStore(app).devicePushToken
        // While no account is signed in, the server has logged no registration line at all.
        assertFalse("no account yet, nothing to register", "device token for" in server.log)

        signIn(activity, "anna@example.com")
        // awaitLine returns the match, and group 1 is the registered token, which must equal the
        // stored one.
        assertEquals(token, server.awaitLine(Regex("device token for anna@example.com: fcm (\\S+)")).groupValues[1])
        // A second account added through the profile, then a switch back to the first.
        openProfile(activity)
        activity.findViewById<View>(R.id.profileAddAccountButton).performClick()
        AppProcess.idle()
        signIn(activity, "boris@example.com")
        // The same device token is registered again for the second account.
        assertEquals(token, server.awaitLine(Regex("device token for boris@example.com: fcm (\\S+)")).groupValues[1])
        openProfile(activity)
        activity.findViewById<View>(R.id.profileSwitchAccountButton).performClick()
        // The account chooser is expected to be the latest dialog, and an AlertDialog with a list.
        val accounts = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Position 1 is expected to hold the first account, since the test then waits for that
        // account's second registration.
        clickItem(accounts, 1)
        AppProcess.waitUntil(what = "the token registered for anna again") {
            // This counts to two instead of using awaitLine, because a line for this account
            // already exists from the first sign-in.
            server.countLines("device token for anna@example.com: fcm \\S+") == 2
        }

        // A new token from the push service goes to the active account at once.
        deliver(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "rotated-token-2"))
        server.awaitLine(Regex("device token for anna@example.com: fcm rotated-token-2"))
        // The rotated token also replaces the stored one.
        assertEquals("rotated-token-2", FluxsSessionStore(app).devicePushToken)
    }

    @Test
    fun aChatPushIsShownOnTheMessageChannelAndItsTapOpensTheChat() {
        val main = launchSignedIn("anna@example.com")
        // The conversation id is looked up from the signed-in user's side, by the other
        // participant's email.
        val conversationId = conversationWith(login("anna@example.com"), "boris@example.com")
        // This push uses the gcm.notification.* keys, while the second push below uses plain title
        // and body keys; both forms must reach the notification.
        deliver(push(
            "gcm.notification.title" to "Boris Volkov",
            "gcm.notification.body" to "Are you there?",
            "channel" to "direct",
            "conversation_id" to conversationId,
        ))
        val notification = awaitNotification()
        // Compared by prefix, so any channel id that begins with the message channel id passes.
        assertTrue(notification.channelId.startsWith(FluxsNotificationCenter.messageChannelId))
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId)
        assertEquals(app.getString(R.string.push_channel_name), channel.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals("Boris Volkov", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Are you there?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(Notification.CATEGORY_MESSAGE, notification.category)

        // Tapped while the app runs: the splash hands the route to the running MainActivity.
        main.newIntent(throughSplash(shadowOf(notification.contentIntent).savedIntent))
        AppProcess.waitUntil(what = "the chat") { AppProcess.currentDestination(main.get()) == R.id.conversationFragment }
        // The arguments are nullable, so a missing back-stack entry fails the equality check with
        // null instead of throwing.
        val arguments = backStackArguments(main.get())
        assertEquals("direct", arguments?.getString("channel"))
        assertEquals(conversationId, arguments?.getString("conversationId"))

        // Clearing this chat's notification leaves another chat's notification shown.
        deliver(push("title" to "Ivan Petrov", "body" to "Lunch?", "channel" to "direct", "conversation_id" to "77"))
        val manager = app.getSystemService(NotificationManager::class.java)
        AppProcess.waitUntil(what = "the second notification") { manager.activeNotifications.size == 2 }
        // Clearing by channel and conversation id removes only the matching notification.
        FluxsNotificationCenter.clearConversationNotification(app, ConversationChannel.DIRECT, conversationId)
        assertEquals(listOf("Ivan Petrov"), manager.activeNotifications.map { it.notification.extras.getString(Notification.EXTRA_TITLE) })
    }

    @Test
    fun aCompanyPushIsCountedAndItsTapOpensTheCompany() {
        val main = launchSignedIn("anna@example.com")
        // Uses the first company in the user's list.
        val companyId = api(login("anna@example.com"), "GET", "/companies").getJSONArray("companies")
            .getJSONObject(0).get("id").toString()
        deliver(push("title" to "Northwind Logistics", "body" to "You were added to a task.", "company_id" to companyId))
        val notification = awaitNotification()
        assertTrue(notification.channelId.startsWith(FluxsNotificationCenter.messageChannelId))
        assertEquals("You were added to a task.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A company push raises the companies badge count to one.
        assertEquals(1, FluxsSectionBadgeStore.snapshot(app).companies)

        // Tapped after the app was closed: a fresh start routes through the companies list.
        main.pause().stop().destroy()
        val tap = shadowOf(notification.contentIntent).savedIntent
        // The content intent opens SplashActivity rather than MainActivity directly.
        assertEquals(SplashActivity::class.java.name, tap.component?.className)
        val activity = AppProcess.launch(tap).get()
        AppProcess.waitUntil(what = "the company") { AppProcess.currentDestination(activity) == R.id.companyDetailFragment }
        assertEquals(companyId, backStackArguments(activity)?.getString("companyId"))
        // Opening the company resets its badge count to zero.
        assertEquals(0, FluxsSectionBadgeStore.snapshot(app).companies)
    }

    @Test
    fun aCallPushRingsOnTheCallChannelAndOpensTheCallScreen() {
        val main = launchSignedIn("anna@example.com")
        val boris = login("boris@example.com")
        val conversationId = conversationWith(boris, "anna@example.com")
        // The other participant starts an audio call in the shared direct conversation.
        val callId = api(boris, "POST", "/direct-conversations/$conversationId/calls", JSONObject().put("media_type", "audio"))
            .getJSONObject("call").get("id").toString()
        // Kept as pairs so the same data can later become launcher extras.
        val data = arrayOf("type" to "fluxs_call", "call_id" to callId, "conversation_id" to conversationId, "title" to "Boris Volkov")
        deliver(push(*data))
        val notification = awaitNotification()
        // Compared exactly, unlike the message channel's prefix check.
        assertEquals(FluxsNotificationCenter.callChannelId, notification.channelId)
        assertEquals(Notification.CATEGORY_CALL, notification.category)
        // A full-screen intent is what Android uses to bring up an activity for urgent
        // notifications such as incoming calls.
        assertNotNull(notification.fullScreenIntent)
        val tap = shadowOf(notification.contentIntent).savedIntent
        // The tap opens the call screen directly, without going through the splash.
        assertEquals(FluxsCallActivity::class.java.name, tap.component?.className)
        // The phone rings while locked: the call screen asks the system to dismiss the keyguard.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val callScreen = Robolectric.buildActivity(FluxsCallActivity::class.java, tap).setup().get()
        AppProcess.waitUntil(what = "the incoming call") {
            callScreen.findViewById<android.widget.TextView>(R.id.callStatusText).text.toString() ==
                callScreen.getString(R.string.call_status_incoming)
        }

        // The same push shown by the system while the app was in the background opens the
        // launcher with its data: MainActivity routes it to the call screen.
        main.pause().stop().destroy()
        // Each key and value of the same push data becomes a string extra on the launcher intent.
        val launcher = AppProcess.launcherIntent().apply { data.forEach { (key, value) -> putExtra(key, value) } }
        // The new MainActivity's next started activity is null if it started nothing, hence the
        // safe calls below.
        val started = shadowOf(AppProcess.launch(launcher).get()).nextStartedActivity
        assertEquals(FluxsCallActivity::class.java.name, started?.component?.className)
        assertEquals(callId, started?.getStringExtra(FluxsCallActivity.extraCallId))
    }

    // ------------------------------------------------------------------ helpers

    private fun launchSignedIn(email: String): ActivityController<MainActivity> =
        AppProcess.launch().also { signIn(it.get(), email) }

    /**
     * Always signs in with the same password, then waits for the home destination with its loading
     * indicator hidden or absent.
     */
    private fun signIn(activity: MainActivity, email: String) {
        activity.findViewById<EditText>(R.id.loginField).setText(email)
        activity.findViewById<EditText>(R.id.passwordField).setText("secret123")
        activity.findViewById<View>(R.id.signInButton).performClick()
        AppProcess.waitUntil(what = "the home screen of $email") {
            AppProcess.currentDestination(activity) == R.id.homeFragment &&
                activity.findViewById<View>(R.id.loadingIndicator)?.visibility != View.VISIBLE
        }
    }

    private fun openProfile(activity: MainActivity) {
        activity.findViewById<View>(R.id.bottomProfileButton).performClick()
        // The profile screen's buttons are used right after this, so pending work is run first.
        AppProcess.idle()
    }

    private fun clickItem(list: ListView, position: Int) {
        // performItemClick needs a row view, so one is built from the adapter for that position
        // even if the list has not laid out its rows.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        AppProcess.idle()
    }

    /** What a tap on a notification that opens SplashActivity hands on to MainActivity. */
    private fun throughSplash(tap: Intent): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, tap).setup()
        // The splash is idled with 1_000 before its started activity is read; nextStartedActivity
        // is null if it started nothing by then.
        AppProcess.idle(1_000)
        val next = shadowOf(splash.get()).nextStartedActivity
        // The splash is destroyed so only MainActivity remains to receive the handed-on intent.
        splash.destroy()
        return next
    }

    /**
     * Returns the current back-stack entry's arguments, or null when there is none.
     */
    private fun backStackArguments(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment)
            .navController.currentBackStackEntry?.arguments

    /**
     * Picks the first conversation whose other_user has this email; optJSONObject skips entries
     * without other_user, and first throws if none match.
     */
    private fun conversationWith(token: String, email: String): String {
        val conversations = api(token, "GET", "/direct-conversations").getJSONArray("conversations")
        return (0 until conversations.length()).map(conversations::getJSONObject)
            .first { it.optJSONObject("other_user")?.optString("email") == email }.get("id").toString()
    }

}
