/*
 * Drives the app's account flows end to end under Robolectric against the FluxsServer rule:
 * password sign-in, sign-in through a browser OAuth redirect, registration with an emailed code,
 * holding and switching several accounts, profile editing with an avatar, and password change.
 * Each test starts the app through AppProcess, which runs SplashActivity and hands on to
 * MainActivity. It then types into fields by view id, clicks, and waits with AppProcess.waitUntil,
 * because the app's network calls finish on background threads. Results are checked on the
 * navigation destination, on the text shown, and on the server side, through its log or through
 * direct HTTP calls made with the private http helper.
 */
package io.alsabex.fluxs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Sign-in, OAuth, registration, several accounts, profile, password. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * JUnit builds a new test instance for each test, so every test gets its own server. Its log
     * is a CharSequence that the tests search with regular expressions.
     */
    @get:Rule val server = FluxsServer()

    @Test
    fun logInWithLoginAndPassword() {
        val activity = AppProcess.launch().get()
        signIn(activity, "boris@example.com", "secret123")

        assertEquals(R.id.homeFragment, AppProcess.currentDestination(activity))
        assertEquals("Boris Volkov", FluxsRepository.getCurrentSession()?.userName)
        // The device-token request is separate from login, so its log line is awaited before the
        // log is read to check order.
        server.awaitLine(Regex("POST service\\.example/api/mobile/device-tokens -> 200"))
        val log = server.log.toString()
        // indexOf gives -1 for a missing line, so this range check fails if the login line is
        // absent or comes after the device-token line. For example, a login at 0 and tokens at 120
        // passes, but a login at -1 fails.
        assertTrue(log, log.indexOf("POST service.example/api/mobile/login -> 200") in 0 until
            log.indexOf("POST service.example/api/mobile/device-tokens -> 200"))
        // The token registered with the server belongs to the account that just signed in.
        server.awaitLine(Regex("device token for boris@example\\.com: fcm \\S+"))
        // The home screen greets Boris and lists his chat with Anna from the server.
        AppProcess.waitUntil(what = "Boris's home screen") {
            // findText matches the whole text by default, so the greeting must equal the formatted
            // home_operator_prefix exactly, not just contain the name.
            AppProcess.findText(activity.window.decorView, activity.getString(R.string.home_operator_prefix, "Boris Volkov")) != null &&
                AppProcess.findText(activity.window.decorView, "Anna Smirnova") != null
        }
    }

    @Test
    fun logInWithYandexOrVkThroughTheBrowser() {
        val controller = AppProcess.launch()
        val activity = controller.get()

        activity.findViewById<View>(R.id.yandexLoginButton).performClick()
        // Robolectric records the ACTION_VIEW intent instead of opening a browser, and
        // nextStartedActivity takes it off the recorded queue, so the next button's intent is read
        // fresh.
        val yandex = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, yandex.action)
        assertEquals("https://api.example/auth/yandex/redirect?client=android", yandex.dataString)
        activity.findViewById<View>(R.id.vkLoginButton).performClick()
        val vk = shadowOf(activity).nextStartedActivity
        assertEquals("https://api.example/auth/vk/redirect?client=android", vk.dataString)

        // The browser follows the provider's redirect and hands its target to the app.
        val callback = redirectLocation(vk.dataString!!)
        // The redirect ends at the app's own scheme, with the sign-in result carried in the
        // payload query parameter.
        assertTrue(callback, callback.startsWith("fluxs://oauth/callback?payload="))
        // newIntent delivers the callback to the MainActivity that is already running, rather than
        // launching a new activity.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(callback)))
        AppProcess.waitUntil(what = "the home screen") { AppProcess.currentDestination(activity) == R.id.homeFragment }

        assertEquals(activity.getString(R.string.login_oauth_success), ShadowToast.getTextOfLatestToast())
        // Nothing was typed into the login fields, so this session can only have come from the
        // callback payload.
        assertEquals("maria@example.com", FluxsRepository.getCurrentSession()?.userEmail)
        // The token from the callback is one the server issued: the device registers with it.
        server.awaitLine(Regex("device token for maria@example\\.com: fcm \\S+"))
    }

    @Test
    fun aColdStartFromTheBrowsersCallbackOpensOneHomeScreen() {
        // The callback is fetched straight from the redirect endpoint, without any button being
        // clicked in the app.
        val callback = redirectLocation("https://api.example/auth/yandex/redirect?client=android")
        // The callback intent goes to SplashActivity itself, so the process starts from the
        // browser's hand-off and not from the launcher.
        val activity = AppProcess.launch(Intent(Intent.ACTION_VIEW, Uri.parse(callback))).get()
        AppProcess.waitUntil(what = "the home screen") { AppProcess.currentDestination(activity) == R.id.homeFragment }
        // There is no earlier back-stack entry, so no login screen is left beneath the home
        // screen.
        assertEquals(null, navController(activity).previousBackStackEntry)
    }

    @Test
    fun registerWithTheEmailCode() {
        val activity = AppProcess.launch().get()
        activity.findViewById<View>(R.id.registerButton).performClick()
        AppProcess.idle()
        assertEquals(R.id.registerFragment, AppProcess.currentDestination(activity))

        // setText fills each field directly, and each value is chosen to pass validation so that
        // the request reaches the server.
        text(activity, R.id.registerNameField, "Olga Nikitina")
        text(activity, R.id.registerUsernameField, "olga")
        text(activity, R.id.registerEmailField, "olga@example.com")
        text(activity, R.id.registerPhoneField, "+7 900 555-66-77")
        text(activity, R.id.registerPasswordField, "olga-pass-1")
        text(activity, R.id.registerPasswordConfirmField, "olga-pass-1")
        activity.findViewById<View>(R.id.registerSubmitButton).performClick()
        // The status text names the address the code was sent to.
        val codeSent = activity.getString(R.string.register_status_code_sent, "olga@example.com")
        waitForText(activity, R.id.registerStatusText, codeSent)
        // Codes are read from the server's log, where each issued code appears as six digits after
        // the address.
        server.awaitLine(Regex("register code for olga@example\\.com: \\d{6}"))
        // Exactly one code has been issued before the resend.
        assertEquals(1, registerCodes("olga@example.com").size)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.registerCodeLayout).visibility)
        assertEquals(activity.getString(R.string.register_verify_button), shownText(activity, R.id.registerSubmitButton))
        // isCountdown accepts any of the 60 second values for the given minute, so this check does
        // not depend on exact timing.
        assertTrue(isCountdown(activity, shownText(activity, R.id.registerCodeTimerText), 9))

        // Resend: a new code arrives and the countdown starts from the server's expiry (10 minutes).
        activity.findViewById<View>(R.id.registerResendCodeButton).performClick()
        // The resend is asynchronous, so the test waits for the second code to appear in the log.
        AppProcess.waitUntil(what = "a second code") { registerCodes("olga@example.com").size == 2 }
        // registerCodes keeps log order, so last() is the newest code, the one sent by the resend.
        val code = registerCodes("olga@example.com").last()
        AppProcess.waitUntil(what = "the countdown") {
            isCountdown(activity, shownText(activity, R.id.registerCodeTimerText), 9)
        }
        // This moves the main-looper clock a minute forward and runs what became due, so the
        // countdown drops a minute, for example from 9:58 to 8:58.
        AppProcess.idle(60_000)
        val later = shownText(activity, R.id.registerCodeTimerText)
        assertTrue(later, isCountdown(activity, later, 8))

        text(activity, R.id.registerCodeField, code)
        activity.findViewById<View>(R.id.registerSubmitButton).performClick()
        AppProcess.waitUntil(what = "the home screen") { AppProcess.currentDestination(activity) == R.id.homeFragment }
        // The session takes its name from the registration form.
        assertEquals("Olga Nikitina", FluxsRepository.getCurrentSession()?.userName)
        // The account now exists on the server: its password signs in.
        assertEquals(200, http("POST", "$API/login", JSONObject().put("login", "olga").put("password", "olga-pass-1")).first)
    }

    @Test
    fun addSwitchAndLogOutOfSeveralAccounts() {
        // launchSignedIn returns only after the home screen is shown and its loading indicator is
        // no longer visible.
        val activity = AppProcess.launchSignedIn("anna@example.com")
        openProfile(activity)
        activity.findViewById<View>(R.id.profileAddAccountButton).performClick()
        AppProcess.idle()
        assertEquals(R.id.loginFragment, AppProcess.currentDestination(activity))
        // The login screen is opened with add_account set in its arguments, which marks it as
        // adding an account instead of a first sign-in.
        assertTrue(navController(activity).currentBackStackEntry!!.arguments!!.getBoolean("add_account"))
        signIn(activity, "boris@example.com", "secret123")
        // The account added last is listed before the one that signed in first.
        assertEquals(listOf("boris@example.com", "anna@example.com"), FluxsRepository.getStoredAccounts().map { it.userEmail })

        // The switcher lists both accounts, the active one marked; choosing Anna makes her active.
        openProfile(activity)
        waitForText(activity, R.id.profileNameField, "Boris Volkov")
        activity.findViewById<View>(R.id.profileSwitchAccountButton).performClick()
        // The switcher is read from ShadowDialog as the most recently shown dialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val items = dialog.listView
        // The labels come from the adapter's items through toString, so they are what the list
        // displays.
        val labels = (0 until items.adapter.count).map { items.adapter.getItem(it).toString() }
        // Only the active account's label is wrapped in profile_accounts_current_item, and the
        // other label is the plain "name / email".
        assertEquals(listOf(
            activity.getString(R.string.profile_accounts_current_item, "Boris Volkov / boris@example.com"),
            "Anna Smirnova / anna@example.com",
        ), labels)
        // Position 1 is the non-active account, so clicking it switches the active session.
        clickItem(items, 1)
        waitForText(activity, R.id.profileNameField, "Anna Smirnova")
        assertEquals(activity.getString(R.string.profile_accounts_active_label, "Anna Smirnova / anna@example.com"),
            shownText(activity, R.id.profileActiveAccountText))

        // Logging out of Anna leaves Boris active on the home screen; logging out of him, the login screen.
        logOutFromDrawer(activity)
        assertEquals(R.id.homeFragment, AppProcess.currentDestination(activity))
        assertEquals("boris@example.com", FluxsRepository.getCurrentSession()?.userEmail)
        // The second logout removes the last stored account, which leaves no session and sends the
        // app to the login screen.
        logOutFromDrawer(activity)
        assertEquals(R.id.loginFragment, AppProcess.currentDestination(activity))
        assertFalse(FluxsRepository.hasActiveSession())
        assertTrue(FluxsRepository.getStoredAccounts().isEmpty())
    }

    @Test
    fun viewAndEditTheProfileWithAnAvatar() {
        val activity = AppProcess.launchSignedIn("anna@example.com")
        openProfile(activity)
        waitForText(activity, R.id.profileNameField, "Anna Smirnova")
        assertEquals("anna", shownText(activity, R.id.profileUsernameField))
        assertEquals("+7 900 111-22-33", shownText(activity, R.id.profilePhoneField))
        // The email is shown as a label, not as one of the editable fields.
        assertEquals(activity.getString(R.string.profile_email_label, "anna@example.com"), shownText(activity, R.id.profileEmailText))

        text(activity, R.id.profileNameField, "Anna Smirnova-Lee")
        text(activity, R.id.profileUsernameField, "anna.lee")
        text(activity, R.id.profilePhoneField, "+7 900 999-00-11")
        val png = png()
        // The avatar is picked before saving, so the save call carries the new picture together
        // with the text fields.
        pickAvatar(activity, png)
        activity.findViewById<View>(R.id.profileSaveButton).performClick()
        waitForText(activity, R.id.profileStatusText, activity.getString(R.string.profile_saved))
        assertEquals("Anna Smirnova-Lee", shownText(activity, R.id.profileNameField))
        // After the save, the avatar image view is made visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.profileAvatarImage).visibility)

        // Another user sees the new details, and the avatar URL serves the picked picture.
        val token = apiToken("boris@example.com")
        // The list is read with another account's token, so the check sees what the server stored,
        // not what the app holds locally.
        val users = JSONObject(http("GET", "$API/users", token = token).second).getJSONArray("users")
        // single fails unless exactly one user has this email.
        val anna = (0 until users.length()).map(users::getJSONObject).single { it.getString("email") == "anna@example.com" }
        assertEquals("Anna Smirnova-Lee", anna.getString("name"))
        assertEquals("anna.lee", anna.getString("username"))
        assertEquals("+7 900 999-00-11", anna.getString("phone"))
        // The app's session takes the avatar URL the server assigned.
        assertEquals(anna.getString("avatar_url"), FluxsRepository.getCurrentSession()?.userAvatarUrl)
        assertTrue(anna.getString("avatar_url"), anna.getString("avatar_url").endsWith("/me.png"))
        // The served image must equal the picked bytes exactly.
        assertArrayEquals(png, download(anna.getString("avatar_url")))
    }

    @Test
    fun changePasswordThenSignInWithTheNewOne() {
        val activity = AppProcess.launchSignedIn("anna@example.com")
        openProfile(activity)
        waitForText(activity, R.id.profileNameField, "Anna Smirnova")
        text(activity, R.id.profileCurrentPasswordField, "secret123")
        text(activity, R.id.profileNewPasswordField, "brand-new-pass")
        text(activity, R.id.profileNewPasswordConfirmField, "brand-new-pass")
        activity.findViewById<View>(R.id.profilePasswordButton).performClick()
        waitForText(activity, R.id.profileStatusText, activity.getString(R.string.profile_password_saved))
        // A successful password change clears the new-password field.
        assertEquals("", shownText(activity, R.id.profileNewPasswordField))

        logOutFromDrawer(activity)
        assertEquals(R.id.loginFragment, AppProcess.currentDestination(activity))
        // Only the password is typed, and the old one must be refused with the server's error text
        // inside login_status_error_prefix.
        text(activity, R.id.passwordField, "secret123")
        activity.findViewById<View>(R.id.signInButton).performClick()
        waitForText(activity, R.id.loginStatusText,
            activity.getString(R.string.login_status_error_prefix, "Invalid login or password."))
        // Signing in with the new password succeeds, which shows the change was saved on the
        // server.
        signIn(activity, "anna@example.com", "brand-new-pass")
        assertEquals("anna@example.com", FluxsRepository.getCurrentSession()?.userEmail)
    }

    // ---------------------------------------------------------------- helpers

    private fun signIn(activity: MainActivity, login: String, password: String) {
        // A refused login never reaches the home screen, so signIn then fails through waitUntil's
        // AssertionError after its 30-second default.
        text(activity, R.id.loginField, login)
        text(activity, R.id.passwordField, password)
        activity.findViewById<View>(R.id.signInButton).performClick()
        AppProcess.waitUntil(what = "the home screen") { AppProcess.currentDestination(activity) == R.id.homeFragment }
    }

    /**
     * The NavController of the main nav host is read to inspect the back stack and the destination
     * arguments.
     */
    private fun navController(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment).navController

    private fun openProfile(activity: MainActivity) {
        // The destination is checked right after idle, so opening the profile must not wait on the
        // network.
        activity.findViewById<View>(R.id.bottomProfileButton).performClick()
        AppProcess.idle()
        assertEquals(R.id.profileFragment, AppProcess.currentDestination(activity))
    }

    private fun logOutFromDrawer(activity: MainActivity) {
        // The logout button is reached through the settings button. Callers check the resulting
        // destination themselves.
        activity.findViewById<View>(R.id.bottomSettingsButton).performClick()
        AppProcess.idle()
        activity.findViewById<View>(R.id.drawerLogoutButton).performClick()
        AppProcess.idle()
    }

    /** Picks [png] as "me.png" in the system picker: its result is a content Uri of a documents provider. */
    private fun pickAvatar(activity: MainActivity, png: ByteArray) {
        activity.findViewById<View>(R.id.profileAvatarButton).performClick()
        // The picker request recorded by Robolectric is taken here so that receiveResult can
        // answer that same intent.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        // PickedFiles.add stores the bytes under a name and type and returns the Uri that comes
        // back as the picker's result data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(PickedFiles.add("me.png", "image/png", png)))
        AppProcess.idle()
    }

    private fun clickItem(list: ListView, position: Int) {
        // getView with no recycled view builds a row to pass to performItemClick together with the
        // position and item id.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        AppProcess.idle()
    }

    private fun text(activity: Activity, id: Int, value: String) {
        // setText writes the value directly, without simulated keystrokes.
        activity.findViewById<EditText>(id).setText(value)
    }

    private fun shownText(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    private fun waitForText(activity: Activity, id: Int, expected: String) {
        // The timeout message is built once, when waitUntil is called, so it reports the text
        // shown at the start of the wait.
        AppProcess.waitUntil(what = "'$expected' (shown: '${shownText(activity, id)}')") { shownText(activity, id) == expected }
    }

    private fun isCountdown(activity: Activity, shown: String, minutes: Long): Boolean =
        (0L..59L).any { shown == activity.getString(R.string.register_code_timer_value, minutes, it) }

    private fun registerCodes(email: String): List<String> =
        Regex("register code for ${Regex.escape(email)}: (\\d{6})").findAll(server.log).map { it.groupValues[1] }.toList()

    private fun apiToken(email: String): String =
        JSONObject(http("POST", "$API/login", JSONObject().put("login", email).put("password", "secret123")).second)
            .getString("access_token")

    private fun redirectLocation(url: String): String {
        // Redirects are not followed, so the Location header of the 302 comes back as text, even
        // when it points at the app's custom scheme.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        try {
            // Any status other than 302 fails the test here.
            assertEquals(302, connection.responseCode)
            return connection.getHeaderField("Location")
        } finally {
            connection.disconnect()
        }
    }

    private fun download(url: String): ByteArray {
        // No status check is made, and inputStream throws for an error status.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns the status code with the body text, so callers can assert on refusals as well as
     * successes.
     */
    private fun http(method: String, url: String, body: JSONObject? = null, token: String? = null): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // toByteArray encodes in UTF-8, which matches the charset declared in the
                // Content-Type header.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            // For a non-2xx status the body is read from errorStream, so the caller still gets the
            // server's error text.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            return status to stream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        /**
         * This is the same base that the server's log lines show for the app's own requests.
         */
        const val API = "https://service.example/api/mobile"
    }
}
