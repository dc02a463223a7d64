/*
 * Robolectric tests that drive the app against a local FluxsServer rule and check the rules behind
 * account handling. Some tests launch the app through AppProcess and click real views. Others call
 * FluxsRepository, FluxsSessionStore and the settings objects directly and check what they return.
 * Several tests write to the "fluxs_session" or "fluxs_endpoint" preferences behind the app's
 * back, to imitate a revoked token, an older stored form or a forgotten endpoint.
 * RulesEndpointFailoverTest turns the server log into an ordered list of attempts, so it can check
 * which URL was tried in which order. The private helpers at the end of the file are shared by
 * both classes.
 */
package io.alsabex.fluxs

import android.content.Context
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules the account jobs rest on: the repository's replies and errors, multipart uploads, the
 * stored accounts, phone numbers, appearance and sound settings, and the section badges.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * JUnit builds a new test instance for each method, so each test gets a fresh server and its
     * log holds only that test's requests.
     */
    @get:Rule val server = FluxsServer()

    @Test
    fun serverMessagesAreShownAndA401DropsOnlyTheActiveAccount() {
        val activity = AppProcess.launchSignedIn("anna@example.com")
        openProfile(activity)
        // The form is edited only after the server's profile has filled it. Otherwise a late load
        // could overwrite the typed username.
        waitForText(activity, R.id.profileNameField, "Anna Smirnova")
        // A 422 reply: the server's "message" is what the user reads.
        activity.findViewById<EditText>(R.id.profileUsernameField).setText("boris")
        activity.findViewById<View>(R.id.profileSaveButton).performClick()
        waitForText(activity, R.id.profileStatusText,
            activity.getString(R.string.profile_error_prefix, "This username is taken or invalid."))

        // Adding an account leads back to the login form and leaves Anna's account stored. Because
        // of that, dropping Boris later can fall back to her.
        activity.findViewById<View>(R.id.profileAddAccountButton).performClick()
        AppProcess.idle()
        activity.findViewById<EditText>(R.id.loginField).setText("boris@example.com")
        activity.findViewById<EditText>(R.id.passwordField).setText("secret123")
        activity.findViewById<View>(R.id.signInButton).performClick()
        // Sign-in finishes asynchronously, so the test polls the repository's current session
        // rather than reading a view.
        AppProcess.waitUntil(what = "Boris signed in") { FluxsRepository.getCurrentSession()?.userEmail == "boris@example.com" }
        // Both conditions must hold: home is the destination and no loading indicator is visible.
        // This lets the home screen's first load settle before the token is changed.
        AppProcess.waitUntil(what = "the home screen") {
            AppProcess.currentDestination(activity) == R.id.homeFragment &&
                activity.findViewById<View>(R.id.loadingIndicator)?.visibility != View.VISIBLE
        }

        // The server no longer knows Boris's token: the 401 drops his account and Anna's becomes active.
        activity.getSharedPreferences("fluxs_session", Context.MODE_PRIVATE).edit()
            .putString("access_token", "revoked-token").commit()
        // (The profile screen's request or a background one of the home screen meets the 401 first.)
        openProfile(activity)
        // The switch is polled first because whichever request meets the 401 triggers it. The log
        // line then shows that an API path really answered 401.
        AppProcess.waitUntil(what = "Boris's account dropped") { FluxsRepository.getCurrentSession()?.userEmail == "anna@example.com" }
        server.awaitLine(Regex("service\\.example/api/mobile/\\S+ -> 401"))
        assertEquals("anna@example.com", FluxsRepository.getCurrentSession()?.userEmail)
        // Boris is removed from the stored list, not only made inactive. Only Anna's account is
        // left.
        assertEquals(listOf("anna@example.com"), FluxsRepository.getStoredAccounts().map { it.userEmail })
        // Anna's own token still works after the switch, so a fresh profile request succeeds.
        assertTrue(FluxsRepository.getProfile() is FluxsResult.Success)
    }

    @Test
    fun multipartUploadCarriesUtf8FieldsAndASafeFileNameAndReportsServerErrors() {
        AppProcess.launchSignedIn("anna@example.com")
        val png = png()

        // The Cyrillic name checks UTF-8 text fields. The attachment name carries a Windows path,
        // spaces and double quotes.
        val saved = FluxsRepository.updateProfile("Анна Смирнова", "anna", "+7 900 111-22-33",
            OutgoingAttachment("C:\\photos\\my \"best\" photo.png", "image/png", png.size.toLong(), png))
        val user = (saved as FluxsResult.Success).value
        assertEquals("Анна Смирнова", user.name)
        // Only the last path segment is expected to survive, with each space and each quote turned
        // into an underscore. For example, 'my "best" photo.png' becomes "my__best__photo.png",
        // because a space followed by a quote gives two underscores.
        assertTrue(user.avatarUrl, user.avatarUrl.endsWith("/my__best__photo.png"))
        // Downloading the avatar gives back exactly the uploaded bytes, so the multipart body
        // carried the file unchanged.
        assertArrayEquals(png, download(user.avatarUrl))
        // The cached session takes the new avatar URL without a separate profile reload.
        assertEquals(user.avatarUrl, FluxsRepository.getCurrentSession()?.userAvatarUrl)

        // The server refuses "boris" as a username. The Error carries the server's own text, the
        // same text the profile screen showed.
        val refused = FluxsRepository.updateProfile("Anna", "boris", "", OutgoingAttachment("a.png", "image/png", 1, png))
        assertEquals("This username is taken or invalid.", (refused as FluxsResult.Error).message)
    }

    @Test
    fun sessionStoreMergesAccountsByIdMostRecentFirstAndRemovesThem() {
        // The store is built straight on the application context, without launching the app.
        val store = FluxsSessionStore(RuntimeEnvironment.getApplication())
        store.save("7", "Anna", "anna@example.com", "token-a1")
        store.save("8", "Boris", "boris@example.com", "token-b1")
        // Saving id 7 again replaces Anna's first entry instead of adding a second one. It also
        // moves her to the front with the new token.
        store.save("7", "Anna S.", "anna@example.com", "token-a2")
        // Without a user id the account is known by its lowercased e-mail.
        store.save("", "Olga", "Olga@Example.com", "token-o1")
        // Olga was saved last and comes first. Anna was saved again and comes second. Boris comes
        // last.
        assertEquals(listOf("olga@example.com", "7", "8"), store.storedAccounts.map { it.accountId })
        assertEquals(listOf("token-o1", "token-a2", "token-b1"), store.storedAccounts.map { it.accessToken })

        // switchAccount returns false for an id that no stored account has.
        assertFalse(store.switchAccount("unknown"))
        // Switching counts as the account's latest use, so Boris also moves to the front of the
        // list.
        assertTrue(store.switchAccount("8"))
        assertEquals("token-b1", store.accessToken)
        assertEquals(listOf("8", "olga@example.com", "7"), store.storedAccounts.map { it.accountId })

        // Logging out removes the active account; the most recent of the rest takes over.
        store.clearSession()
        assertEquals("olga@example.com", store.activeAccountId)
        assertEquals("token-o1", store.accessToken)
        // The second clear removes Anna. The third finds no session and must not fail.
        store.clearSession()
        store.clearSession()
        assertFalse(store.hasSession())
        assertTrue(store.storedAccounts.isEmpty())
        // lastLoginEmail keeps a value even after every stored account has been removed.
        assertEquals("anna@example.com", store.lastLoginEmail)

        // A session that only the plain keys hold, as kept before the list of accounts, stays when
        // another account signs in.
        RuntimeEnvironment.getApplication().getSharedPreferences("fluxs_session", Context.MODE_PRIVATE).edit()
            .putString("access_token", "token-c1").putString("user_id", "9").commit()
        // The list was emptied above, so after this save it holds exactly Boris and the account
        // kept under the plain keys.
        store.save("8", "Boris", "boris@example.com", "token-b2")
        assertEquals(listOf("8", "9"), store.storedAccounts.map { it.accountId })
    }

    @Test
    fun phoneNumbersAreBroughtToOneForm() {
        // Every form ends up as "+" followed by digits. A leading 8 and a bare ten-digit number
        // both become country code 7. Leading spaces and the punctuation inside are dropped.
        assertEquals("+79123456789", FluxsPhoneNormalizer.canonical("8 (912) 345-67-89"))
        assertEquals("+79123456789", FluxsPhoneNormalizer.canonical("912 345 67 89"))
        assertEquals("+79123456789", FluxsPhoneNormalizer.canonical(" +7 912 345-67-89 "))
        assertEquals("+14155550100", FluxsPhoneNormalizer.canonical("+1 (415) 555-0100"))
        // "00" is taken as an international prefix and replaced by "+".
        assertEquals("+49301234567", FluxsPhoneNormalizer.canonical("0049 30 1234567"))
        // Short numbers are not rejected. Five digits with no prefix keep their digits behind "+".
        assertEquals("+12345", FluxsPhoneNormalizer.canonical("12345"))
        assertNull(FluxsPhoneNormalizer.canonical("no digits"))
        // "00" alone leaves no digits after the prefix, so the result is null, just as for text
        // with no digits.
        assertNull(FluxsPhoneNormalizer.canonical("00"))
    }

    @Test
    fun appearanceAndSoundChoicesAreStoredAndUnknownValuesFallBack() {
        val context = RuntimeEnvironment.getApplication()
        // Night mode is process-wide in AppCompat. The finally restores the system default even
        // when an appearance assertion fails.
        try {
            appearanceChoices(context)
        } finally {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
        soundChoices(context)
    }

    private fun appearanceChoices(context: Context) {
        // These are the defaults before anything is stored: the SYSTEM theme and the DEFAULT
        // background.
        assertEquals(FluxsThemeMode.SYSTEM, FluxsAppearance.getThemeMode(context))
        assertEquals(FluxsBackgroundStyle.DEFAULT, FluxsAppearance.getBackgroundStyle(context))
        FluxsAppearance.setThemeMode(context, FluxsThemeMode.DARK)
        FluxsAppearance.setBackgroundStyle(context, FluxsBackgroundStyle.OCEAN)
        FluxsAppearance.setAccentPalette(context, FluxsAccentPalette.FOREST)
        assertEquals(FluxsBackgroundStyle.OCEAN, FluxsAppearance.getBackgroundStyle(context))
        assertEquals(FluxsAccentPalette.FOREST, FluxsAppearance.getAccentPalette(context))
        // The next start applies the stored theme.
        AppProcess.launch()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // Names that no enum value has are written straight into the preferences. Reading them
        // must fall back to the defaults instead of throwing.
        context.getSharedPreferences("fluxs_appearance", Context.MODE_PRIVATE).edit()
            .putString("theme_mode", "sepia").putString("background_style", "marble").commit()
        assertEquals(FluxsThemeMode.SYSTEM, FluxsAppearance.getThemeMode(context))
        assertEquals(FluxsBackgroundStyle.DEFAULT, FluxsAppearance.getBackgroundStyle(context))
    }

    private fun soundChoices(context: Context) {
        // The defaults are the notification profile with the open-chat sound switched on.
        assertEquals(FluxsSystemSoundProfile.NOTIFICATION, FluxsSoundSettings.getSoundProfile(context))
        assertTrue(FluxsSoundSettings.isForegroundChatSoundEnabled(context))
        FluxsSoundSettings.setForegroundChatSoundEnabled(context, false)
        assertFalse(FluxsSoundSettings.isForegroundChatSoundEnabled(context))
        FluxsSoundSettings.setSoundProfile(context, FluxsSystemSoundProfile.SILENT)
        // The silent profile resolves to no sound URI.
        assertNull(FluxsSoundSettings.resolveSoundUri(context))
        // A ringtone is refused as a message sound; a picked notification sound is kept and un-silences.
        assertFalse(FluxsSoundSettings.applyNotificationSoundUri(context, Settings.System.DEFAULT_RINGTONE_URI))
        assertEquals(FluxsSystemSoundProfile.SILENT, FluxsSoundSettings.getSoundProfile(context))
        val picked = Uri.parse("content://media/internal/audio/media/42")
        assertTrue(FluxsSoundSettings.applyNotificationSoundUri(context, picked))
        assertEquals(FluxsSystemSoundProfile.NOTIFICATION, FluxsSoundSettings.getSoundProfile(context))
        // From now on the picked URI is what resolveSoundUri returns.
        assertEquals(picked, FluxsSoundSettings.resolveSoundUri(context))
        // A stored alarm profile is moved to the notification sound once.
        FluxsSoundSettings.setSoundProfile(context, FluxsSystemSoundProfile.ALARM)
        // The first call reports a migration. The second finds nothing left to move and returns
        // false.
        assertTrue(FluxsSoundSettings.migrateUnsafeSoundProfile(context))
        assertFalse(FluxsSoundSettings.migrateUnsafeSoundProfile(context))
        assertEquals(FluxsSystemSoundProfile.NOTIFICATION, FluxsSoundSettings.getSoundProfile(context))
    }

    @Test
    fun sectionBadgesKeepCompanyCountsApartAndNotifyOnlyOnChange() {
        val context = RuntimeEnvironment.getApplication()
        val heard = mutableListOf<FluxsSectionBadgeCounts>()
        // Each notification the store sends is recorded in order, so the test can check both the
        // values and which calls produced one.
        val listener = FluxsSectionBadgeStore.BadgeListener { heard += it }
        FluxsSectionBadgeStore.addListener(listener)
        try {
            // The negative direct count is stored as 0, as the first heard value (3, 0, 5, 0)
            // shows.
            FluxsSectionBadgeStore.replaceConversationCounts(context, siteChat = 3, direct = -2, channels = 5)
            // These counts equal the stored ones, so nothing is sent.
            FluxsSectionBadgeStore.replaceConversationCounts(context, siteChat = 3, direct = 0, channels = 5)
            // Each company notification adds one and notifies: 1, then 2.
            FluxsSectionBadgeStore.addCompanyNotification(context)
            FluxsSectionBadgeStore.addCompanyNotification(context)
            // Replacing the conversation counts leaves the company count at 2. The two kinds of
            // count are kept apart.
            FluxsSectionBadgeStore.replaceConversationCounts(context, siteChat = 1, direct = 4, channels = 0)
            assertEquals(FluxsSectionBadgeCounts(1, 4, 0, 2), FluxsSectionBadgeStore.snapshot(context))
            // The first clear sets the company count to 0 and notifies. The second changes nothing
            // and sends nothing.
            FluxsSectionBadgeStore.clearCompanyNotifications(context)
            FluxsSectionBadgeStore.clearCompanyNotifications(context)
            // Seven calls changed the counts five times, so five values were heard.
            assertEquals(listOf(
                FluxsSectionBadgeCounts(3, 0, 5, 0), FluxsSectionBadgeCounts(3, 0, 5, 1), FluxsSectionBadgeCounts(3, 0, 5, 2),
                FluxsSectionBadgeCounts(1, 4, 0, 2), FluxsSectionBadgeCounts(1, 4, 0, 0),
            ), heard)
        } finally {
            // The listener is removed in the finally so that it stops collecting updates after
            // this test.
            FluxsSectionBadgeStore.removeListener(listener)
        }
    }

    /**
     * saveSession takes the token, id, name and e-mail in its own order. This wrapper passes fixed
     * values for every argument these tests don't check.
     */
    private fun FluxsSessionStore.save(userId: String, name: String, email: String, token: String) {
        saveSession(token, userId, name, email, "", "", email, siteChatEnabled = false,
            directMessagesEnabled = true, familyLocationEnabled = true)
        Thread.sleep(5) // each save is a later moment (lastActiveAt is in milliseconds)
    }
}

/**
 * FluxsApiEndpoint's failover, against a server whose hosts fail one way each (the seed's
 * failing_hosts): service.example drops the tunnel (an I/O error), mirror answers 502, mirror2 an
 * HTML blocking page with 200, tr-proxy 504; only the fixed mirror IP answers.
 */
@RunWith(RobolectricTestRunner::class)
class RulesEndpointFailoverTest {
    /**
     * The failing-hosts seed is loaded from the test resources. The !! fails at once if the seed
     * is not on the classpath.
     */
    @get:Rule val server = FluxsServer(File(RulesEndpointFailoverTest::class.java.getResource("/failing-mirrors-seed.json")!!.toURI()))

    @Test
    fun failingUrlsAreSkippedInOrderAndTheOneThatWorkedGoesFirstNextTime() {
        val activity = AppProcess.launchSignedIn("anna@example.com")
        // Sign-in is complete once the login POST to the fixed IP has succeeded. Only then does
        // the log hold the whole failover.
        server.awaitLine(Regex("POST 203\\.0\\.113\\.1/api/mobile/login -> 200"))
        // Mirror2's 200 still counts as a failure, because its body is an HTML page.
        val order = listOf("service.example dropped", "POST mirror.service.example/login 502",
            "POST mirror2.service.example/login 200", "POST tr.service.example/login 504", "POST 203.0.113.1/login 200")
        // Only dropped tunnels and login attempts are compared. Any other log line is ignored.
        assertEquals(order, attempts(server.log.toString()).filter { "dropped" in it || "/login" in it })
        assertEquals("mirror-ip", FluxsApiEndpoint.activeEndpointLabel())
        // Every later request goes to the fixed IP first.
        AppProcess.waitUntil(what = "the device token") { "device token for anna@example.com" in server.log }
        // The first five attempts are the login failover above. Every attempt after them must go
        // to the fixed IP.
        assertTrue(attempts(server.log.toString()).drop(5).all { it.startsWith("POST 203.0.113.1/") || it.startsWith("GET 203.0.113.1/") })

        // A new process starts with the remembered URL, and media follows its mirror host.
        AppProcess.reset()
        // This marks where the second process's requests begin in the shared log.
        val mark = server.log.length
        val second = AppProcess.launch().get()
        AppProcess.waitUntil(what = "the new process's home screen") {
            AppProcess.currentDestination(second) == R.id.homeFragment &&
                second.findViewById<View>(R.id.loadingIndicator)?.visibility != View.VISIBLE
        }
        // The new process's first API attempt goes straight to the fixed IP, with no failover.
        assertTrue(attempts(server.log.substring(mark)).first().contains(" 203.0.113.1/"))
        // The media URL keeps its path. Its host becomes mirror.service.example, not the IP that
        // serves the API.
        assertEquals("https://mirror.service.example/media/3/a.png",
            FluxsApiEndpoint.preferredMediaUrl("https://service.example/media/3/a.png"))

        // Without a remembered URL, a multipart upload fails over the same way. The screens end
        // first, so no request of theirs still in flight remembers a URL again.
        AppProcess.finishAll()
        Thread.sleep(500)
        // With the endpoint preferences cleared and the process reset, the upload starts from the
        // first URL again.
        activity.getSharedPreferences("fluxs_endpoint", Context.MODE_PRIVATE).edit().clear().commit()
        AppProcess.reset()
        // No activity is running, so the repository is initialized by hand.
        FluxsRepository.initialize(activity)
        val uploadMark = server.log.length
        val png = png()
        val saved = FluxsRepository.updateProfile("Anna Smirnova", "anna", "", OutgoingAttachment("a.png", "image/png", png.size.toLong(), png))
        // updateProfile has already returned, but the log line is awaited before the log is read.
        server.awaitLine(Regex("POST 203\\.0\\.113\\.1/api/mobile/profile -> 200"))
        val upload = attempts(server.log.substring(uploadMark))
        assertTrue(upload.toString(), "service.example dropped" in upload)
        // The upload's POSTs follow the login order with the dropped tunnel taken out, because
        // that entry has no path: mirror 502, mirror2 200 (an HTML page), tr 504, then the IP 200.
        assertEquals(order.drop(1).map { it.replace("/login", "/profile") }, upload.filter { "/profile" in it })
        assertEquals("mirror-ip", FluxsApiEndpoint.activeEndpointLabel())
        // The returned avatar URL names the main host, which drops every tunnel here, so the
        // download goes to the IP instead.
        assertArrayEquals(png, download((saved as FluxsResult.Success).value.avatarUrl.replace("service.example", "203.0.113.1")))

        // Only gateway errors are retried, and only a non-JSON page with 200/403 counts as blocked.
        assertTrue(listOf(502, 503, 504).all(FluxsApiEndpoint::isRetryableStatus))
        assertFalse(listOf(500, 404, 401).any(FluxsApiEndpoint::isRetryableStatus))
        // Leading spaces and upper case do not hide an HTML page, and a missing content type still
        // counts as a block.
        assertTrue(FluxsApiEndpoint.looksLikeNetworkBlock(403, null, "  <HTML><body>blocked</body></html>"))
        // A JSON body is not a block, even when it is labelled text/html.
        assertFalse(FluxsApiEndpoint.looksLikeNetworkBlock(403, "text/html", """{"message":"Forbidden"}"""))
        // A 200 with a JSON content type is not a block, even when the body looks like HTML.
        assertFalse(FluxsApiEndpoint.looksLikeNetworkBlock(200, "application/json", "<html>"))
        // A 502 page is not counted as a block. The status alone decides a retry.
        assertFalse(FluxsApiEndpoint.looksLikeNetworkBlock(502, "text/html", "<html>"))
    }

    /** Each API attempt in [log] as "METHOD host/path status", or "host dropped" for a refused tunnel. */
    private fun attempts(log: String): List<String> =
        Regex("""CONNECT (\S+):443 dropped|(GET|POST|DELETE) (\S+?)(?:/api/mobile|/mobile-proxy\.php)(\S*) -> (\d+)""")
            .findAll(log)
            .map { m ->
                val g = m.groupValues
                // If group 1 is set, the CONNECT alternative matched. Otherwise the API prefix is
                // cut out and the query dropped. For example, "POST
                // mirror.service.example/api/mobile/login?x=1 -> 502" gives "POST
                // mirror.service.example/login 502".
                if (g[1].isNotEmpty()) "${g[1]} dropped" else "${g[2]} ${g[3]}${g[4].substringBefore('?')} ${g[5]}"
            }
            .toList()
}

private fun openProfile(activity: MainActivity) {
    activity.findViewById<View>(R.id.bottomProfileButton).performClick()
    AppProcess.idle()
    // After idling, the click must have moved navigation to the profile.
    assertEquals(R.id.profileFragment, AppProcess.currentDestination(activity))
}

private fun waitForText(activity: MainActivity, id: Int, expected: String) {
    val view = activity.findViewById<TextView>(id)
    // The message's "shown" text is read once, when waitUntil is called, not when the wait runs
    // out.
    AppProcess.waitUntil(what = "'$expected' (shown: '${view.text}')") { view.text.toString() == expected }
}

private fun download(url: String): ByteArray {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        // The whole body is read in one GET, and disconnect runs even if reading throws.
        return connection.inputStream.use { it.readBytes() }
    } finally {
        connection.disconnect()
    }
}
