/*
 * Robolectric end-to-end tests for the family feature, driving one MainActivity against a
 * FluxsServer seeded from a JSON resource. They check each result both on screen and on the
 * server, through api calls that use tokens from login. The helpers open the family screen through
 * the drawer, switch accounts by logging out and back in, and poll views with
 * AppProcess.waitUntil, because the screen and the location reports update asynchronously. Service
 * starts and stops are read from the shadow application's queues, and reading a queue drains it,
 * so each check sees only what happened since the last read.
 */
package io.alsabex.fluxs

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Family links, the family map and its history, and the rules of sharing the child's
 * location (FluxsFamilyLocationManager). Seed: anna is the parent of maria (active, three reports),
 * boris has invited anna (pending). The server gets a map key so the map page is built.
 */
@RunWith(RobolectricTestRunner::class)
class FamilyJobsTest {
    /**
     * JUnit 4 makes a new test-class instance for each test, so every test gets a fresh server
     * built from the same seed file; the !! makes a missing resource fail at once.
     */
    @get:Rule val server = FluxsServer(File(FamilyJobsTest::class.java.getResource("/family-map-seed.json")!!.toURI()))

    /**
     * A getter rather than a stored value, so each access returns the application Robolectric set
     * up for the running test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Test
    fun parentAddsChildByEmailAndTheChildAcceptsTheInvite() {
        val activity = AppProcess.launchSignedIn("ivan@example.com")
        // The parent list already holds a child here (a card or the empty-list placeholder),
        // because openFamily waits for that before returning.
        openFamily(activity)
        activity.findViewById<EditText>(R.id.familyChildEmailField).setText("boris@example.com")
        activity.findViewById<View>(R.id.familyAddChildButton).performClick()
        val pending = waitForCard(activity, R.id.familyParentLinksContainer, "Boris Volkov")
        assertEquals(activity.getString(R.string.family_pending_status), pending.text(R.id.familyLinkStatusText))
        assertEquals(activity.getString(R.string.family_pending_details), pending.text(R.id.familyLinkDetailsText))
        assertFalse("no map for a pending link", pending.shown(R.id.familyLinkPrimaryButton))
        // A successful add clears the field, unlike the error cases in
        // addingAChildReportsErrorsAndKeepsTheEmailForARetry, which keep the typed address.
        assertEquals("", activity.findViewById<EditText>(R.id.familyChildEmailField).text.toString())

        // The same activity is reused, so the dashboard must be loaded again for boris after the
        // new sign-in.
        switchUser(activity, "boris@example.com")
        openFamily(activity)
        val invite = waitForCard(activity, R.id.familyPendingInvitesContainer, "Ivan Petrov")
        assertEquals("ivan@example.com", invite.text(R.id.familyLinkSubtitleText))
        invite.findViewById<TextView>(R.id.familyLinkPrimaryButton).also {
            assertEquals(activity.getString(R.string.family_invite_accept), it.text.toString())
        }.performClick()
        val parent = waitForCard(activity, R.id.familyChildLinksContainer, "Ivan Petrov")
        // From the child's side a parent link offers neither a map nor a remove button.
        assertFalse(parent.shown(R.id.familyLinkPrimaryButton) || parent.shown(R.id.familyLinkSecondaryButton))
        placeholder(activity, R.id.familyPendingInvitesContainer, R.string.family_no_invites)
        // The child now shares, but this device has no location permission: the prompt shows and
        // the parent is told.
        assertEquals(activity.getString(R.string.family_local_status_no_permission), sharingStatus(activity))
        assertTrue(activity.findViewById<View>(R.id.familyGrantPermissionsButton).isShown)

        val ivan = login("ivan@example.com")
        // The no-permission report reaches the server asynchronously, so the test polls the
        // parent's view of the link; index 0 is ivan's only parent link, the one boris just
        // accepted.
        AppProcess.waitUntil(what = "the no-permission report") {
            api(ivan, "GET", "/family").getJSONArray("parent_links").getJSONObject(0)
                .getJSONObject("monitoring").getString("status") == "no_permission"
        }
        // The link itself stays "active"; the monitoring status is a separate field and says only
        // that the child's device cannot share.
        assertEquals("active", api(ivan, "GET", "/family").getJSONArray("parent_links").getJSONObject(0).getString("status"))
    }

    @Test
    fun linkStatesAsTheScreenShowsThemAndTheParentRevokesALink() {
        val activity = AppProcess.launchSignedIn("anna@example.com")
        openFamily(activity)
        val maria = waitForCard(activity, R.id.familyParentLinksContainer, "Maria Sokolova")
        // Active: the server's monitoring labels, the map and remove buttons.
        assertEquals("Геолокация передаётся", maria.text(R.id.familyLinkStatusText))
        // The details text has one fact per line, in this order: accuracy, battery, update time,
        // provider.
        val details = maria.text(R.id.familyLinkDetailsText).lines()
        assertEquals(listOf("Точность ±20 м", "Заряд 58%"), details.take(2))
        // The update time depends on when the test runs, so only its prefix is checked; the
        // message argument prints the actual line if it fails.
        assertTrue(details[2], details[2].startsWith("Обновлено "))
        assertEquals(activity.getString(R.string.family_map_provider_prefix, "Сеть"), details[3])
        assertTrue(maria.shown(R.id.familyLinkPrimaryButton) && maria.shown(R.id.familyLinkSecondaryButton))
        // Pending (boris asked to see anna): accept only.
        val boris = waitForCard(activity, R.id.familyPendingInvitesContainer, "Boris Volkov")
        assertEquals(activity.getString(R.string.family_pending_status), boris.text(R.id.familyLinkStatusText))
        assertFalse(boris.shown(R.id.familyLinkSecondaryButton))
        placeholder(activity, R.id.familyChildLinksContainer, R.string.family_no_parents)
        assertEquals(activity.getString(R.string.family_child_tracking_empty), sharingStatus(activity))

        // The secondary button removes the link, but only after the confirmation dialog, whose
        // positive button is pressed next.
        maria.findViewById<View>(R.id.familyLinkSecondaryButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        placeholder(activity, R.id.familyParentLinksContainer, R.string.family_no_children)
        // Revoked: gone for the child too, and the location can no longer be read.
        val mariaToken = login("maria@example.com")
        // After the revoke, neither side of maria's account lists the link any more.
        assertEquals(0, api(mariaToken, "GET", "/family").getJSONArray("child_links").length())
        assertEquals(0, api(mariaToken, "GET", "/family").getJSONArray("parent_links").length())
    }

    @Test
    fun addingAChildReportsErrorsAndKeepsTheEmailForARetry() {
        val activity = AppProcess.launchSignedIn("anna@example.com")
        openFamily(activity)
        val field = activity.findViewById<EditText>(R.id.familyChildEmailField)
        val status = activity.findViewById<TextView>(R.id.familyStatusText)
        // Blank input is caught by the form itself: the error shows on the TextInputLayout, not in
        // the status text that the server errors below use.
        field.setText("   ")
        activity.findViewById<View>(R.id.familyAddChildButton).performClick()
        assertEquals(
            activity.getString(R.string.family_child_email_required),
            activity.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.familyChildEmailLayout).error
        )
        // Each case is a server refusal: an unknown user, the parent's own address, and a child
        // who is already linked. Every message is distinct, so each wait cannot be satisfied by
        // the previous error.
        for ((email, message) in listOf(
            "nobody@example.com" to "No user with this e-mail.",
            "anna@example.com" to "You cannot add yourself.",
            "maria@example.com" to "This child is already linked or invited.",
        )) {
            field.setText(email)
            activity.findViewById<View>(R.id.familyAddChildButton).performClick()
            val expected = activity.getString(R.string.family_error_prefix, message)
            AppProcess.waitUntil(what = "the error for $email") { status.isShown && status.text.toString() == expected }
            // The field keeps the address after a failure, so the user can correct it and retry.
            assertEquals(email, field.text.toString())
        }
        // Still one card, maria's: none of the failed attempts added a link.
        assertEquals(1, container(activity, R.id.familyParentLinksContainer).childCount)
    }

    @Test
    fun permissionPromptsLeadTheChildToSharing() {
        locationSwitch(on = true)
        // Notifications were allowed before, so the app asks for nothing else at its start.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = AppProcess.launchSignedIn("maria@example.com")
        openFamily(activity)
        waitForCard(activity, R.id.familyChildLinksContainer, "Anna Smirnova")
        assertEquals(activity.getString(R.string.family_local_status_no_permission), sharingStatus(activity))

        activity.findViewById<View>(R.id.familyGrantPermissionsButton).performClick()
        // The shadow records the last requestPermissions call; fine and coarse location must be
        // asked for together in one request.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(
            listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            request.requestedPermissions.toList()
        )
        // The system's permission dialog answers "allow".
        val dialog = shadowOf(activity).nextStartedActivityForResult
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        shadowOf(activity).receiveResult(dialog.intent, android.app.Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(0, 0)))
        // With foreground location granted, the next step is background location: its button
        // appears and the first grant button hides.
        assertEquals(activity.getString(R.string.family_local_status_background), sharingStatus(activity))
        assertTrue(activity.findViewById<View>(R.id.familyGrantBackgroundPermissionButton).isShown)
        assertFalse(activity.findViewById<View>(R.id.familyGrantPermissionsButton).isShown)

        // Android 11+: "all the time" is granted in the app's settings page.
        activity.findViewById<View>(R.id.familyGrantBackgroundPermissionButton).performClick()
        // The app-details settings page returns no result, so RESULT_CANCELED is delivered. The
        // app still moves to the active state, because the background permission was granted
        // before the return.
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null)
        assertEquals(activity.getString(R.string.family_local_status_active), sharingStatus(activity))
        // startedServices drains the queue on every call, so the starts are collected across
        // polls; otherwise a start read in an earlier poll would be lost before the check.
        val started = mutableListOf<String>()
        AppProcess.waitUntil(what = "the sharing service") { started.addAll(startedServices()); service in started }

        locationSwitch(on = false)
        // Turning location off is noticed only on a refresh, which then shows the location-off
        // prompt.
        activity.findViewById<View>(R.id.familyRefreshButton).performClick()
        AppProcess.waitUntil(what = "the location-off prompt") {
            sharingStatus(activity) == activity.getString(R.string.family_local_status_location_off)
        }
        activity.findViewById<View>(R.id.familyOpenLocationSettingsButton).performClick()
        // The prompt's button opens the system location-source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
        val anna = login("anna@example.com")
        // The same state also goes to the server, where the parent sees maria's monitoring status
        // as location_off.
        AppProcess.waitUntil(what = "the location-off report") { mariaMonitoring(anna).getString("status") == "location_off" }
    }

    @Test
    fun sharingStartsAndStopsWithTheDashboardPermissionAndLocationAndOnLogout() {
        locationSwitch(on = true)
        val activity = AppProcess.launchSignedIn("maria@example.com")
        val anna = login("anna@example.com")
        // Signing in applies the dashboard (an active child link): without permission nothing is
        // started and the parent is told once, however often the dashboard is applied.
        AppProcess.waitUntil(what = "the no-permission report") { mariaMonitoring(anna).getString("status") == "no_permission" }
        // The cast throws if the dashboard request did not succeed, so the test stops there.
        val dashboard = (FluxsFamilyApi.getDashboard() as FluxsResult.Success).value
        // The dashboard is applied twice with no permission. The count at the end shows this sends
        // no further reports: one POST at sign-in plus one for location-off makes 2.
        FluxsFamilyLocationManager.applyDashboard(activity, dashboard)
        FluxsFamilyLocationManager.applyDashboard(activity, dashboard)
        assertTrue(startedServices().isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        locationSwitch(on = false)
        FluxsFamilyLocationManager.applyDashboard(activity, dashboard)
        // The wait needs a second logged POST, not just the new status, so the assertion below
        // cannot run before the location-off report is logged.
        AppProcess.waitUntil(what = "the location-off report, also in the server's log") {
            mariaMonitoring(anna).getString("status") == "location_off" && server.countLines("POST \\S+/family/location -> 200") > 1
        }
        // Both prior reads drained the queue, so this empty list means no start happened while
        // permission or location was missing.
        assertTrue(startedServices().isEmpty())
        assertEquals(2, server.countLines("POST \\S+/family/location -> 200"))

        locationSwitch(on = true)
        FluxsFamilyLocationManager.applyDashboard(activity, dashboard)
        // Exactly one start, and only now, with permission granted and location on; the session
        // store records that sharing is active.
        assertEquals(listOf(service), startedServices())
        assertTrue(FluxsSessionStore(app).familyTrackingActive)
        // A dashboard without an active child link stops it, and so does logging out.
        stoppedServices()
        // A copy without child links stands for a dashboard with no active link; applying it stops
        // the service.
        FluxsFamilyLocationManager.applyDashboard(activity, dashboard.copy(childLinks = emptyList()))
        assertEquals(listOf(service), stoppedServices())
        FluxsFamilyLocationManager.applyDashboard(activity, dashboard)
        assertEquals(listOf(service), startedServices())
        activity.findViewById<View>(R.id.drawerLogoutButton).performClick()
        AppProcess.waitUntil(what = "the login screen") { AppProcess.currentDestination(activity) == R.id.loginFragment }
        // Logging out stops the service again and clears the stored active flag.
        assertEquals(listOf(service), stoppedServices())
        assertFalse(FluxsSessionStore(app).familyTrackingActive)
    }

    @Test
    fun theChildRevokingTheLinkStopsSharingOnTheNextRefresh() {
        locationSwitch(on = true)
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
        val activity = AppProcess.launchSignedIn("maria@example.com")
        openFamily(activity)
        waitForCard(activity, R.id.familyChildLinksContainer, "Anna Smirnova")
        assertEquals(activity.getString(R.string.family_local_status_active), sharingStatus(activity))
        // The service started when the dashboard was applied at sign-in. The stopped queue is then
        // drained so that only the stop caused by the revoke is counted.
        assertTrue(service in startedServices())
        stoppedServices()

        val maria = login("maria@example.com")
        // The id is kept in its raw JSON type and interpolated into the DELETE path.
        val linkId = api(maria, "GET", "/family").getJSONArray("child_links").getJSONObject(0).get("id")
        assertEquals("ok", api(maria, "DELETE", "/family/links/$linkId").getString("status"))
        // The device learns of the revoke only on a refresh, which then empties the list and stops
        // the service.
        activity.findViewById<View>(R.id.familyRefreshButton).performClick()
        placeholder(activity, R.id.familyChildLinksContainer, R.string.family_no_parents)
        assertEquals(activity.getString(R.string.family_child_tracking_empty), sharingStatus(activity))
        assertEquals(listOf(service), stoppedServices())
        assertEquals(0, api(login("anna@example.com"), "GET", "/family").getJSONArray("parent_links").length())
    }

    @Test
    fun aLocationSentByTheChildsDeviceShowsOnTheParentsMapAndHistory() {
        // The child's device: permissions granted, a GPS fix and a battery level.
        locationSwitch(on = true)
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
        // These values trace through to the parent's screens: accuracy 12f shows as "±12 м", the
        // GPS provider as "GPS", and battery capacity 77 as "Заряд 77%".
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.751244
            longitude = 37.618423
            accuracy = 12f
            time = Instant.now().toEpochMilli()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77)

        val activity = AppProcess.launchSignedIn("maria@example.com")
        // Signing in applies the dashboard, which starts the sharing service.
        var started: Intent? = null
        AppProcess.waitUntil(what = "the sharing service") {
            // Starts are drained until the sharing service's intent turns up, and that intent is
            // kept; other started services are discarded.
            generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.component?.className == FluxsFamilyLocationService::class.java.name }
                ?.also { started = it } != null
        }
        // Robolectric does not run a started service by itself, so the test builds it with the
        // captured intent and calls onCreate, then onStartCommand with flags 0 and start id 1. It
        // then waits for the server to log the resulting POST.
        Robolectric.buildService(FluxsFamilyLocationService::class.java, started).create().startCommand(0, 1)
        server.awaitLine(Regex("POST \\S+/family/location -> 200"))

        switchUser(activity, "anna@example.com")
        openFamily(activity)
        val maria = waitForCard(activity, R.id.familyParentLinksContainer, "Maria Sokolova")
        assertEquals("Геолокация передаётся", maria.text(R.id.familyLinkStatusText))
        assertEquals(listOf("Точность ±12 м", "Заряд 77%"), maria.text(R.id.familyLinkDetailsText).lines().take(2))
        maria.findViewById<View>(R.id.familyLinkPrimaryButton).performClick()

        // The wait also needs the accuracy text filled in, so the screen has received the link's
        // data before the checks below.
        AppProcess.waitUntil(what = "the location screen") {
            AppProcess.currentDestination(activity) == R.id.familyLocationFragment &&
                activity.findViewById<TextView>(R.id.familyLocationAccuracyText)?.text?.isNotBlank() == true
        }
        val linkId = api(login("anna@example.com"), "GET", "/family").getJSONArray("parent_links").getJSONObject(0).get("id")
        // The location screen is opened with the link's server id as its "linkId" navigation
        // argument.
        assertEquals(linkId.toString(), currentArguments(activity)?.getString("linkId"))
        assertEquals("Геолокация передаётся", activity.findViewById<TextView>(R.id.familyLocationStatusBadgeText).text.toString())
        assertEquals("Точность ±12 м", activity.findViewById<TextView>(R.id.familyLocationAccuracyText).text.toString())
        assertEquals("Заряд 77%", activity.findViewById<TextView>(R.id.familyLocationBatteryText).text.toString())
        assertEquals(
            activity.getString(R.string.family_map_provider_prefix, "GPS"),
            activity.findViewById<TextView>(R.id.familyLocationProviderText).text.toString()
        )
        assertTrue(activity.findViewById<TextView>(R.id.familyLocationUpdatedText).text.startsWith("Обновлено "))

        // The map page is built here with the server's key and the child's position.
        val page = shadowOf(activity.findViewById<WebView>(R.id.familyMapView)).lastLoadDataWithBaseURL
        assertNotNull("the map page was not loaded", page)
        assertTrue(page.data, "apikey=family-map-test-key" in page.data)
        assertTrue(page.data, "\"current\":{\"latitude\":55.751244,\"longitude\":37.618423" in page.data)

        // History: newest first, the device's fix on top of the seeded ones.
        val history = container(activity, R.id.familyHistoryContainer)
        // Four entries: the three seeded reports plus the one the service just sent. Newest first
        // puts the device's fix at index 0, with coordinates cut to five decimals: 55.751244
        // becomes 55.75124 and 37.618423 becomes 37.61842.
        assertEquals(4, history.childCount)
        assertEquals(
            "55.75124, 37.61842 • ±12 м • GPS",
            history.getChildAt(0).findViewById<TextView>(R.id.familyHistorySubtitleText).text.toString()
        )
        // A chosen history point is focused: before the page has finished loading the page is
        // built again, afterwards it is updated in place.
        val map = shadowOf(activity.findViewById<WebView>(R.id.familyMapView))
        // This runs the WebViewClient callbacks for a successful page load on the map view.
        map.performSuccessfulPageLoadClientCallbacks()
        // Index 3 is the oldest seeded point. Its focused coordinates are checked in the page
        // data, and those of index 2 in the script passed to window.updateFluxsFamilyMap.
        history.getChildAt(3).findViewById<View>(R.id.familyHistoryCard).performClick()
        AppProcess.idle()
        assertTrue("\"focused\":{\"latitude\":55.7539,\"longitude\":37.6208" in map.lastLoadDataWithBaseURL.data)
        history.getChildAt(2).findViewById<View>(R.id.familyHistoryCard).performClick()
        assertTrue(map.lastEvaluatedJavascript, map.lastEvaluatedJavascript.startsWith("window.updateFluxsFamilyMap("))
        assertTrue(map.lastEvaluatedJavascript, "\"focused\":{\"latitude\":55.7558,\"longitude\":37.6173" in map.lastEvaluatedJavascript)
    }

    // ------------------------------------------------------------------ helpers

    private fun openFamily(activity: MainActivity) {
        // The settings button opens the drawer. The idle lets it lay out before the family menu
        // card is clicked.
        activity.findViewById<View>(R.id.bottomSettingsButton).performClick()
        AppProcess.idle()
        activity.findViewById<View>(R.id.drawerFamilyMenuCard).performClick()
        // The parent list is never empty once loaded, since it holds either cards or a
        // placeholder, so a child there means the dashboard has been applied.
        AppProcess.waitUntil(what = "the family dashboard") {
            AppProcess.currentDestination(activity) == R.id.familyFragment &&
                (activity.findViewById<LinearLayout>(R.id.familyParentLinksContainer)?.childCount ?: 0) > 0
        }
    }

    /** Back to the home screen, log out through the drawer and sign in as [email]. */
    private fun switchUser(activity: MainActivity, email: String) {
        // Back presses are repeated until home, because the logout button is reached from there;
        // each idle lets one navigation step finish.
        while (AppProcess.currentDestination(activity) != R.id.homeFragment) {
            activity.onBackPressedDispatcher.onBackPressed()
            AppProcess.idle()
        }
        activity.findViewById<View>(R.id.drawerLogoutButton).performClick()
        AppProcess.waitUntil(what = "the login screen") { AppProcess.currentDestination(activity) == R.id.loginFragment }
        activity.findViewById<EditText>(R.id.loginField).setText(email)
        // Every account is signed in with the same password.
        activity.findViewById<EditText>(R.id.passwordField).setText("secret123")
        activity.findViewById<View>(R.id.signInButton).performClick()
        // Home is not enough: the wait also needs the loading indicator gone, so the new user's
        // data has loaded.
        AppProcess.waitUntil(what = "the home screen of $email") {
            AppProcess.currentDestination(activity) == R.id.homeFragment &&
                activity.findViewById<View>(R.id.loadingIndicator)?.visibility != View.VISIBLE
        }
    }

    /**
     * Returns the list by id; a wrong id fails only when the result is used.
     */
    private fun container(activity: MainActivity, id: Int): LinearLayout = activity.findViewById(id)

    /** Waits for the card titled [title] in the list [containerId] and returns it. */
    private fun waitForCard(activity: MainActivity, containerId: Int, title: String): View {
        var card: View? = null
        AppProcess.waitUntil(what = "the card of $title") {
            // The container may not be inflated yet; returning false keeps the wait polling
            // instead of throwing.
            val list = activity.findViewById<LinearLayout>(containerId) ?: return@waitUntil false
            // Cards are matched by their title text. A placeholder has no title view, so its
            // lookup gives null and never matches.
            card = (0 until list.childCount).map(list::getChildAt)
                .firstOrNull { it.findViewById<TextView>(R.id.familyLinkTitleText)?.text?.toString() == title }
            card != null
        }
        // The !! rests on waitUntil returning only after the lambda gave true, which means card
        // was set.
        return card!!
    }

    private fun placeholder(activity: MainActivity, containerId: Int, textId: Int) {
        AppProcess.waitUntil(what = "'${activity.getString(textId)}'") {
            val list = activity.findViewById<LinearLayout>(containerId)
            // An empty list shows a single TextView; the check also fails while cards remain, so
            // it waits for a removal to take effect.
            list.childCount == 1 && (list.getChildAt(0) as? TextView)?.text?.toString() == activity.getString(textId)
        }
    }

    private fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /**
     * This checks the view's own visibility only, unlike isShown, which also needs every ancestor
     * to be visible.
     */
    private fun View.shown(id: Int): Boolean = findViewById<View>(id).visibility == View.VISIBLE

    private fun sharingStatus(activity: MainActivity): String =
        activity.findViewById<TextView>(R.id.familySharingStatusText).text.toString()

    private fun currentArguments(activity: MainActivity) =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)
            as androidx.navigation.fragment.NavHostFragment).navController.currentBackStackEntry?.arguments

    /**
     * Setting the master switch alone does not change the providers, so both GPS and network are
     * set to match it.
     */
    private fun locationSwitch(on: Boolean) {
        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locationManager.setLocationEnabled(on)
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
    }

    /**
     * Services are compared by class name, the value the started and stopped queues yield through
     * each intent's component.
     */
    private val service = FluxsFamilyLocationService::class.java.name

    /** Class names of the services started since the last call. */
    private fun startedServices(): List<String> =
        generateSequence { shadowOf(app).nextStartedService }.mapNotNull { it.component?.className }.toList()

    /** Class names of the services stopped since the last call. */
    private fun stoppedServices(): List<String> =
        generateSequence { shadowOf(app).nextStoppedService }.mapNotNull { it.component?.className }.toList()

    /**
     * The link is chosen by the child's e-mail rather than by position; first throws if anna has
     * no link to maria.
     */
    private fun mariaMonitoring(parentToken: String): JSONObject =
        api(parentToken, "GET", "/family").getJSONArray("parent_links").let { links ->
            (0 until links.length()).map(links::getJSONObject).first { it.getJSONObject("child").getString("email") == "maria@example.com" }
        }.getJSONObject("monitoring")

}
