/*
 * Starts the app signed out against a fresh test server and checks that MainActivity's first
 * destination is the login screen, with the sign-in button's text among the shown views.
 */
package io.alsabex.fluxs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule val server = FluxsServer()

    @Test
    fun splashHandsOnToMainActivityWhichShowsTheLoginScreen() {
        val activity = AppProcess.launch().get()
        assertEquals(R.id.loginFragment, AppProcess.currentDestination(activity))
        val texts = AppProcess.shownTexts(activity.window.decorView)
        // The collected texts serve as the failure message, so a missing button label prints what
        // was actually on screen.
        assertTrue(texts.toString(), activity.getString(R.string.login_button) in texts)
    }
}
