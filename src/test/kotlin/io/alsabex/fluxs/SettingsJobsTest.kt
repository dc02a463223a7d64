/*
 * Robolectric tests that drive the settings screens on a fixed 400×800 dp screen against a local
 * FluxsServer. Sign-in goes through the real login form. The tests then change cards, radio
 * groups, switches and the language dropdown in the drawer or in SettingsFragment. They check the
 * stored choices, the recreated activity's configuration and the intents the screens start.
 * Outgoing intents come from Robolectric's shadow queue, and drainStartedActivities empties that
 * queue before a click so that the next intent read belongs to that click. Theme, accent and
 * language changes recreate the activity, so the tests keep the controller and switch to the new
 * instance. AppCompat's night mode and locales outlive each test and are reset afterwards.
 */
package io.alsabex.fluxs

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.res.Configuration
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.tabs.TabLayout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Settings, the app update check and the way into SettingsFragment (and BotsFragment behind it). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class SettingsJobsTest {
    /**
     * A new server is built for each test method, so server.log holds only this test's requests.
     */
    @get:Rule val server = FluxsServer()

    /** Night mode and the app's locales are process-wide in AppCompat: the next test class starts from the defaults. */
    @After
    fun restoreAppCompatDefaults() {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test
    fun aNewUserWithoutChannelsOpensSettingsFromTheDirectTabAndThenBots() {
        val email = "olga@example.com"
        // A new user is registered through the API. The server then writes a six-digit code to its
        // log, and the test reads it from there to finish registration.
        api(null, "POST", "/register", JSONObject().put("name", "Olga Nikitina").put("email", email)
            .put("password", "olga-pass-1").put("password_confirmation", "olga-pass-1"))
        val code = server.awaitLine(Regex("register code for olga@example\\.com: (\\d{6})")).groupValues[1]
        // The reply carries its HTTP status under "http_status".
        assertEquals(200, api(null, "POST", "/register/verify", JSONObject().put("email", email).put("code", code)).getInt("http_status"))
        val activity = AppProcess.launchSignedIn(email, "olga-pass-1")
        val tabs = activity.findViewById<TabLayout>(R.id.sectionTabs)
        // With no channels, the selected tab is direct messages and the section header menu is
        // hidden.
        assertEquals(activity.getString(R.string.direct_messages_tab), tabs.getTabAt(tabs.selectedTabPosition)!!.text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sectionHeaderMenuButton).visibility)
        openSettingsFromHome(activity)
        assertTrue(AppProcess.currentFragment(activity) is SettingsFragment)
        // The bots card navigates asynchronously, so the destination is polled.
        activity.findViewById<View>(R.id.settingsBotsCard).performClick()
        AppProcess.waitUntil(what = "the bots screen") { AppProcess.currentDestination(activity) == R.id.botsFragment }
        assertTrue(AppProcess.currentFragment(activity) is BotsFragment)
    }

    // ---------------------------------------------------------------- settings in the drawer

    @Test
    fun theDrawerSettingsChangeBackgroundSoundThemeAccentAndLanguageThroughTheSplash() {
        // signIn returns the same controller it was given. The controller is what hands out each
        // recreated activity later.
        val controller = signIn(AppProcess.launch())
        var activity = controller.get()
        openVisualDrawerSettings(activity)

        // findText finds the label. The tile that takes the click is the label's parent.
        AppProcess.findText(activity.findViewById(R.id.drawerBackgroundPreviewGrid), activity.getString(R.string.settings_background_ocean_label))!!
            .let { (it.parent as View).performClick() }
        assertEquals(FluxsBackgroundStyle.OCEAN, FluxsAppearance.getBackgroundStyle(activity))

        // The radio and the switch store their values at once, with no save step.
        activity.findViewById<RadioGroup>(R.id.drawerSoundProfileGroup).check(R.id.drawerSoundSilent)
        activity.findViewById<CompoundButton>(R.id.drawerForegroundChatSoundSwitch).isChecked = false
        assertEquals(FluxsSystemSoundProfile.SILENT, FluxsSoundSettings.getSoundProfile(activity))
        assertFalse(FluxsSoundSettings.isForegroundChatSoundEnabled(activity))
        // The summary is compared only by its prefix of profile label and open-chat label.
        assertTrue(
            activity.findViewById<TextView>(R.id.drawerSoundSummaryText).text.toString()
                .startsWith(soundSummary(activity, R.string.settings_sound_silent_label, R.string.settings_sound_open_chat_disabled_label))
        )

        // The system sound picker answers with a notification sound: it is kept and the profile
        // goes back to notification.
        val picked = Uri.parse("content://media/internal/audio/media/7")
        // Silent was chosen just above, yet the pick moves the radio back to notification.
        pickNotificationSound(activity, activity.findViewById(R.id.drawerOpenNotificationSettingsButton), picked)
        assertEquals(activity.getString(R.string.settings_sound_selected_label), ShadowToast.getTextOfLatestToast())
        assertEquals(picked, FluxsSoundSettings.resolveSoundUri(activity))
        assertEquals(R.id.drawerSoundNotification, activity.findViewById<RadioGroup>(R.id.drawerSoundProfileGroup).checkedRadioButtonId)

        activity.findViewById<RadioGroup>(R.id.drawerThemeModeGroup).check(R.id.drawerThemeModeDark)
        // Changing the theme recreates the activity. From here on only the new instance is used.
        activity = recreated(controller, activity)
        assertEquals(FluxsThemeMode.DARK, FluxsAppearance.getThemeMode(activity))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The new instance's resources really are in night mode, not only the stored choice.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)

        // The drawer is opened again on the recreated activity before the accent card is clicked.
        openVisualDrawerSettings(activity)
        activity.findViewById<View>(R.id.drawerAccentOceanCard).performClick()
        activity = recreated(controller, activity)
        assertEquals(FluxsAccentPalette.OCEAN, FluxsAppearance.getAccentPalette(activity))
        // The theme's primary colour now comes from the ocean palette.
        assertEquals(
            ContextCompat.getColor(activity, R.color.fluxs_primary_ocean),
            FluxsAppearance.resolveThemeColor(activity, com.google.android.material.R.attr.colorPrimary)
        )

        // Russian from the language list: an overlay, then the app starts again through the splash.
        activity.findViewById<View>(R.id.bottomSettingsButton).performClick()
        AppProcess.idle(500)
        val dropdown = activity.findViewById<AutoCompleteTextView>(R.id.drawerLanguageDropdown)
        // The queue is emptied so that the next started activity read is the restart.
        drainStartedActivities(activity)
        dropdown.showDropDown()
        AppProcess.idle()
        // The test takes entry 1 of the list. The language check after the restart confirms it was
        // Russian.
        dropdown.listSelection = 1
        dropdown.performCompletion()
        // The overlay appears at once. The restart intent is read only after a further idle.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.languageRestartOverlay).visibility)
        AppProcess.idle(300)
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, restart.component?.className)
        assertTrue(restart.getBooleanExtra(SplashActivity.EXTRA_LANGUAGE_RESTART, false))
        assertTrue(activity.isFinishing)

        // As on a device, the finishing activity goes only after the splash has started.
        val restarted = AppProcess.launch(restart).get()
        controller.pause().stop().destroy()
        assertEquals(FluxsLanguageMode.RUSSIAN, FluxsAppearance.getLanguageMode(restarted))
        assertEquals("ru", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // After the splash, the app comes back to the home screen.
        assertEquals(R.id.homeFragment, AppProcess.currentDestination(restarted))
    }

    // ---------------------------------------------------------------- settings in SettingsFragment

    @Test
    fun theSettingsScreenChangesThemeAccentLanguageAndSoundAndOpensThePrivacyPolicy() {
        val controller = signIn(AppProcess.launch())
        var activity = controller.get()
        openSettingsFromHome(activity)

        activity.findViewById<RadioGroup>(R.id.settingsSoundProfileGroup).check(R.id.settingsSoundSilent)
        activity.findViewById<CompoundButton>(R.id.settingsForegroundChatSoundSwitch).isChecked = false
        assertEquals(FluxsSystemSoundProfile.SILENT, FluxsSoundSettings.getSoundProfile(activity))
        assertFalse(FluxsSoundSettings.isForegroundChatSoundEnabled(activity))
        // With the silent profile, a new push lands on a channel with no sound.
        assertEquals(null, nextMessagePushChannel().sound)
        val picked = Uri.parse("content://media/internal/audio/media/9")
        pickNotificationSound(activity, activity.findViewById(R.id.settingsOpenNotificationSettingsButton), picked)
        assertEquals(activity.getString(R.string.settings_sound_selected_label), ShadowToast.getTextOfLatestToast())
        assertEquals(picked, FluxsSoundSettings.resolveSoundUri(activity))
        // After the pick, the channel that the next push lands on carries the picked sound.
        assertEquals(picked, nextMessagePushChannel().sound)
        assertEquals(R.id.settingsSoundNotification, activity.findViewById<RadioGroup>(R.id.settingsSoundProfileGroup).checkedRadioButtonId)
        assertTrue(
            activity.findViewById<TextView>(R.id.settingsSoundSummaryText).text.toString()
                .startsWith(soundSummary(activity, R.string.settings_sound_notification_label, R.string.settings_sound_open_chat_disabled_label))
        )

        // Earlier intents are emptied so that the next one read comes from the policy click.
        drainStartedActivities(activity)
        activity.findViewById<View>(R.id.settingsPrivacyPolicyButton).performClick()
        val policy = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertEquals("https://app-site.example/privacy-policy", policy.dataString)

        // Unlike the drawer's language change, these changes keep SettingsFragment open after
        // recreation and show the stored choice.
        activity.findViewById<RadioGroup>(R.id.themeModeGroup).check(R.id.themeModeLight)
        activity = recreated(controller, activity)
        assertEquals(FluxsThemeMode.LIGHT, FluxsAppearance.getThemeMode(activity))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertTrue(AppProcess.currentFragment(activity) is SettingsFragment)
        assertEquals(R.id.themeModeLight, activity.findViewById<RadioGroup>(R.id.themeModeGroup).checkedRadioButtonId)

        activity.findViewById<View>(R.id.accentLilacCard).performClick()
        activity = recreated(controller, activity)
        assertEquals(FluxsAccentPalette.LILAC, FluxsAppearance.getAccentPalette(activity))
        assertEquals(
            ContextCompat.getColor(activity, R.color.fluxs_primary_lilac),
            FluxsAppearance.resolveThemeColor(activity, com.google.android.material.R.attr.colorPrimary)
        )

        activity.findViewById<RadioGroup>(R.id.languageModeGroup).check(R.id.languageModeEnglish)
        activity = recreated(controller, activity)
        assertEquals(FluxsLanguageMode.ENGLISH, FluxsAppearance.getLanguageMode(activity))
        // English gives "en" as the app's locale list and is applied by recreation, without a
        // restart through the splash.
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        assertEquals(R.id.languageModeEnglish, activity.findViewById<RadioGroup>(R.id.languageModeGroup).checkedRadioButtonId)
    }

    @Test
    fun aRingtonePickIsRefusedAndALinkNoAppCanOpenShowsAToast() {
        val activity = signIn(AppProcess.launch()).get()
        openSettingsFromHome(activity)
        activity.findViewById<RadioGroup>(R.id.settingsSoundProfileGroup).check(R.id.settingsSoundSilent)

        // The default ringtone URI is refused with the too-long message. The profile and the radio
        // both stay silent.
        pickNotificationSound(activity, activity.findViewById(R.id.settingsOpenNotificationSettingsButton), Settings.System.DEFAULT_RINGTONE_URI)
        assertEquals(activity.getString(R.string.settings_sound_too_long_label), ShadowToast.getTextOfLatestToast())
        assertEquals(FluxsSystemSoundProfile.SILENT, FluxsSoundSettings.getSoundProfile(activity))
        assertEquals(R.id.settingsSoundSilent, activity.findViewById<RadioGroup>(R.id.settingsSoundProfileGroup).checkedRadioButtonId)

        // With checkActivities(true), Robolectric makes startActivity throw when no activity
        // matches the intent, so the link cannot open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        activity.findViewById<View>(R.id.settingsPrivacyPolicyCard).performClick()
        assertEquals(activity.getString(R.string.settings_privacy_policy_open_error_label), ShadowToast.getTextOfLatestToast())
    }

    // ---------------------------------------------------------------- app update check

    @Test
    fun theUpdateButtonOpensTheStorePageWhileTheStartChecksNothing() {
        val activity = signIn(AppProcess.launch()).get()
        // This build has no self-update: the start asks no server and opens nothing.
        assertFalse(FluxsDistribution.isSelfUpdateEnabled())
        // Starting the app sent no request to the update endpoint.
        assertFalse(server.log.contains("/app-update/android"))
        // None of the intents queued during start is a view intent.
        assertTrue(drainStartedActivities(activity).none { it.action == Intent.ACTION_VIEW })

        openSettingsFromHome(activity)
        val button = activity.findViewById<TextView>(R.id.settingsCheckUpdateButton)
        val status = activity.findViewById<TextView>(R.id.settingsUpdateStatusText)
        assertEquals(activity.getString(R.string.app_update_open_rustore_button), button.text.toString())
        assertTrue(button.isEnabled)
        assertEquals(activity.getString(R.string.app_update_settings_hint_rustore), status.text.toString())
        // The manifest carries the build's version.
        val version = activity.findViewById<TextView>(R.id.settingsAppVersionText).text.toString()
        // The version text is matched only by its prefix. What follows the comma is not checked.
        assertTrue(version, version.startsWith("Version 1.1.225,"))

        // The click opens the build's public install URL. The server still sees no update request.
        button.performClick()
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(FluxsDistribution.publicInstallUrl(), store.dataString)
        assertEquals(BuildConfig.PUBLIC_INSTALL_URL, store.dataString)
        assertEquals(activity.getString(R.string.app_update_store_opened_status), status.text.toString())
        assertFalse(server.log.contains("/app-update/android"))

        // Without an app for the store link the status says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        button.performClick()
        assertEquals(activity.getString(R.string.app_update_store_unavailable_status), status.text.toString())
    }

    // ---------------------------------------------------------------- helpers

    private fun signIn(controller: ActivityController<MainActivity>): ActivityController<MainActivity> {
        val activity = controller.get()
        activity.findViewById<android.widget.EditText>(R.id.loginField).setText("anna@example.com")
        activity.findViewById<android.widget.EditText>(R.id.passwordField).setText("secret123")
        activity.findViewById<View>(R.id.signInButton).performClick()
        try {
            // The test waits up to 30 seconds for the home screen. On timeout the error is thrown
            // again with the visible texts and the full server log, to help find the cause.
            AppProcess.waitUntil(30_000, "the home screen") { AppProcess.currentDestination(activity) == R.id.homeFragment }
        } catch (timeout: AssertionError) {
            throw AssertionError("${timeout.message}; shown: ${AppProcess.shownTexts(activity.window.decorView)}; server log:\n${server.log}")
        }
        return controller
    }

    /** The bottom dock's settings button opens the drawer's settings; its appearance card opens the visual settings. */
    private fun openVisualDrawerSettings(activity: MainActivity) {
        activity.findViewById<View>(R.id.bottomSettingsButton).performClick()
        // Each poll draws the whole window onto an 8×8 bitmap. The pixels are never read; only the
        // draw pass runs.
        val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888))
        AppProcess.waitUntil(what = "the open drawer") {
            activity.window.decorView.draw(canvas)
            activity.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.START)
        }
        activity.findViewById<View>(R.id.drawerVisualMenuCard).performClick()
        AppProcess.idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.drawerSettingsVisualSection).visibility)
    }

    private fun pickNotificationSound(activity: Activity, button: View, picked: Uri) {
        drainStartedActivities(activity)
        button.performClick()
        // The click must start the system ringtone picker for a result, asking for notification
        // sounds.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.intent.action)
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, request.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1))
        // The picker's RESULT_OK reply is handed back with the picked URI, as if a user had chosen
        // it.
        shadowOf(activity).receiveResult(
            request.intent,
            Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked)
        )
        AppProcess.idle()
    }

    /** Delivers a chat push to the app's messaging service; returns the channel that its notification is posted on. */
    private fun nextMessagePushChannel(): NotificationChannel {
        val app = RuntimeEnvironment.getApplication()
        // The notification permission is granted before the push is delivered.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = app.getSystemService(NotificationManager::class.java)
        // All earlier notifications are cancelled before the push is delivered.
        manager.cancelAll()
        deliver(push("title" to "Boris Volkov", "body" to "Are you there?", "channel" to "direct", "conversation_id" to "1"))
        return manager.getNotificationChannel(awaitNotification().channelId)
    }

    private fun recreated(controller: ActivityController<MainActivity>, before: MainActivity): MainActivity {
        // Idling runs the pending recreation, after which the controller holds a new instance. The
        // 300 ms idle after the check lets the new screen settle.
        AppProcess.idle()
        val after = controller.get()
        assertTrue("the activity was not recreated", after !== before)
        AppProcess.idle(300)
        return after
    }

    /**
     * The shadow's queue is read until it returns null, which empties it. The list holds what was
     * queued.
     */
    private fun drainStartedActivities(activity: Activity): List<Intent> =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList()

    /**
     * This builds the expected prefix of the sound summary from the profile label and the
     * open-chat label.
     */
    private fun soundSummary(activity: Activity, profile: Int, openChat: Int): String =
        activity.getString(R.string.settings_sound_summary_label, activity.getString(profile), activity.getString(openChat))
}
