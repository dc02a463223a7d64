/*
 * Robolectric tests that drive the signed-in home screen of MainActivity through its views, and
 * compare what it shows with what the stub server holds. Each test gets a fresh server from the
 * FluxsServer rule, seeded by homeSeed. The test launches the app through AppProcess, waits with
 * AppProcess.waitUntil for views or navigation destinations, and checks the result in two places.
 * It reads the views directly. It also calls login and api as a second client and asserts the
 * server-side state. Helpers at the bottom find cards, popup items, dialogs and drawer controls,
 * and the PhoneBook provider stands in for the device contacts.
 */
package io.alsabex.fluxs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog

/** The home screen, its card menu, the drawer's contacts and actions, channels. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class HomeJobsTest {
    @get:Rule val server = FluxsServer(homeSeed())

    /**
     * home-seed.json, and Maria's chats with Ivan (written on the 1st of this month) and Boris (four
     * days before), whose "dd MMM" labels sort the other way round as text.
     */
    private fun homeSeed(): File {
        // The resource must exist on the test classpath, otherwise the !! throws before any test
        // runs.
        val seed = JSONObject(HomeJobsTest::class.java.getResource("/home-seed.json")!!.readText())
        // Both dates are computed in UTC and the message age is measured from this same instant,
        // so the seed and the labels agree on the day.
        val now = OffsetDateTime.now(ZoneOffset.UTC)
        // Midnight of the first day of the current month plus five minutes. For example, at 12:00
        // on the 10th this gives 00:05 on the 1st, and Boris's chat falls at 00:05 four days
        // earlier, in the previous month.
        val firstOfMonth = now.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1).plusMinutes(5)
        // Builds one direct chat between Maria and email, holding a single message from the other
        // person whose third field is the whole number of minutes from at to now. In the
        // 10th-at-12:00 example, Ivan's message is 9 days 11 h 55 min old, which is 13675 minutes.
        fun chat(email: String, at: OffsetDateTime) = JSONObject().put("members", JSONArray(listOf("maria@example.com", email)))
            .put("messages", JSONArray().put(JSONArray(listOf(email, "Hello, Maria!", Duration.between(at, now).toMinutes()))))
        // Replaces the seed's direct array outright, so only these two chats exist as direct chats
        // in this seed. Ivan's "01" label sorts before Boris's late-month day as text, although
        // Ivan wrote later.
        seed.put("direct", JSONArray().put(chat("ivan@example.com", firstOfMonth)).put(chat("boris@example.com", firstOfMonth.minusDays(4))))
        // Each run writes a new temporary file, which is removed when the JVM exits.
        return File.createTempFile("home-seed", ".json").apply { deleteOnExit(); writeText(seed.toString()) }
    }

    // ---------------------------------------------------------------- home sections

    @Test
    fun homeShowsEachSectionWithTabBadgesSiteFiltersAndTheCompaniesTab() {
        // launchSignedIn with no argument signs in the default user, the one whose chats are
        // listed below, and returns the activity.
        val activity = AppProcess.launchSignedIn()
        // The tab order checked below reflects which sections this user has: a site tab first,
        // then direct messages, channels and companies.
        val tabs = activity.findViewById<TabLayout>(R.id.sectionTabs)
        assertEquals(
            listOf(R.string.site_chat_tab, R.string.direct_messages_tab, R.string.channels_tab, R.string.companies_tab)
                .map { activity.getString(it) },
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        )
        // Direct first: Boris, Ivan and the bot wrote last (one unread chat each), the group did not.
        assertEquals(1, tabs.selectedTabPosition)
        // The group card is awaited because it marks that the server's direct list has been bound,
        // not just part of it.
        AppProcess.waitUntil(what = "direct chats") { "Weekend trip" in cardTitles(activity) }
        // Compared as sets because the order of these cards is covered by the pinning and
        // month-ordering tests.
        assertEquals(setOf("Boris Volkov", "Ivan Petrov", "Helper Bot", "Weekend trip"), cardTitles(activity).toSet())
        // Three unread direct chats, one each from Boris, Ivan and the bot, per the comment above.
        assertEquals(3, tabs.getTabAt(1)!!.badge?.number)

        // Switching tabs starts that section's load, so each section is waited for after selecting
        // it.
        tabs.getTabAt(0)!!.select()
        AppProcess.waitUntil(what = "site chats") { "Visitor Pavel" in cardTitles(activity) }
        // Each visitor is one site chat, which is also where the badge of 3 comes from.
        assertEquals(setOf("Visitor Olga", "Visitor #2051", "Visitor Pavel"), cardTitles(activity).toSet())
        assertEquals(3, tabs.getTabAt(0)!!.badge?.number)
        // Filter labels carry the number of chats per site, so 1 + 2 equals the three chats under
        // the "all" filter.
        val filters = activity.findViewById<LinearLayout>(R.id.siteFilterListContainer)
        assertEquals(
            listOf(activity.getString(R.string.home_site_filters_all), "bakery.example (1)", "flowers.example (2)"),
            AppProcess.shownTexts(filters)
        )
        // Filtering happens on the loaded list: the next assertions run without waiting.
        AppProcess.findText(filters, "bakery.example (1)")!!.performClick()
        assertEquals(listOf("Visitor Pavel"), cardTitles(activity))
        // The metric follows the filter, showing 1 for the one Bakery chat left.
        assertEquals("1", activity.findViewById<TextView>(R.id.primaryMetricValue).text.toString())
        // Going back to "all" must restore every site chat, which checks that filtering did not
        // drop cards.
        AppProcess.findText(filters, activity.getString(R.string.home_site_filters_all))!!.performClick()
        assertEquals(3, cardTitles(activity).size)

        // Index 2 is channels only when the site tab exists, as it does for this user.
        tabs.getTabAt(2)!!.select()
        AppProcess.waitUntil(what = "channels") { "Fluxs News" in cardTitles(activity) }
        assertEquals(setOf("Fluxs News", "Team updates"), cardTitles(activity).toSet())
        // The channels badge is the server's count of unread channels, which counts Anna's
        // company channel (not listed here) besides Fluxs News.
        assertEquals(2, tabs.getTabAt(2)!!.badge?.number)
        // The stored badge counts must agree with the tab badges read above, with companies still
        // at 0 before any push.
        assertEquals(FluxsSectionBadgeCounts(3, 3, 2, 0), FluxsSectionBadgeStore.snapshot(activity))

        // A company push counts on the companies tab; opening the companies screen clears it.
        FluxsSectionBadgeStore.addCompanyNotification(activity)
        // Lets the badge change reach the tab before it is read.
        AppProcess.idle()
        // Tab 3 is companies in the four-tab layout.
        assertEquals(1, tabs.getTabAt(3)!!.badge?.number)
        // Unlike the other tabs, companies navigates away from home to its own screen.
        tabs.getTabAt(3)!!.select()
        // Waits for navigation because the tab selection only triggers it.
        AppProcess.waitUntil(what = "the companies screen") { AppProcess.currentDestination(activity) == R.id.companiesFragment }
        // Reading the store after navigation shows that opening the screen, not selecting the tab,
        // is what cleared the count.
        assertEquals(0, FluxsSectionBadgeStore.snapshot(activity).companies)
    }

    /**
     * Relies on homeSeed's two chats whose day labels would order wrongly if compared as text.
     */
    @Test
    fun directChatsWrittenInDifferentMonthsComeNewestFirst() {
        // Maria is the member of both seeded chats, so only she sees them.
        val activity = AppProcess.launchSignedIn("maria@example.com")
        // Waiting for the group card means the whole server list has been bound before order is
        // checked.
        AppProcess.waitUntil(what = "direct chats") { "Weekend trip" in cardTitles(activity) }
        // The group has two unread messages, so it comes first; then the later of the two chats.
        assertEquals(listOf("Weekend trip", "Ivan Petrov", "Boris Volkov"), cardTitles(activity))
    }

    /**
     * Olga has neither sites nor channels in the seed, which is what drops the site tab and
     * empties the channel list.
     */
    @Test
    fun withoutSitesOrChannelsTheTabsShiftAndTheChannelSectionShowsItsButtons() {
        // With no site tab every index shifts down by one: direct 0, channels 1, companies 2.
        val activity = AppProcess.launchSignedIn("olga@example.com")
        val tabs = activity.findViewById<TabLayout>(R.id.sectionTabs)
        assertEquals(
            listOf(R.string.direct_messages_tab, R.string.channels_tab, R.string.companies_tab).map { activity.getString(it) },
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        )
        // Direct is the first tab here, so it is the default selection.
        assertEquals(0, tabs.selectedTabPosition)
        // The empty-state text shows that the load finished with no chats, which differs from a
        // list still loading.
        AppProcess.waitUntil(what = "the empty direct list") { statusText(activity) == activity.getString(R.string.home_empty_direct) }

        // Index 1 is channels in this three-tab layout.
        tabs.getTabAt(1)!!.select()
        AppProcess.waitUntil(what = "the empty channel list") { statusText(activity) == activity.getString(R.string.home_empty_channels) }
        // With no channels the header menu is hidden and its join and catalog actions appear as
        // buttons instead.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.sectionHeaderMenuButton).visibility)
        // Only checked for visibility here; the invite flow itself is covered by the invite tests.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.joinChannelByInviteButton).visibility)
        // The catalog button navigates away from home.
        activity.findViewById<View>(R.id.openPublicChannelsCatalogButton).performClick()
        AppProcess.waitUntil(what = "the catalog") { AppProcess.currentDestination(activity) == R.id.publicChannelCatalogFragment }

        // Back returns from the catalog to home, recreating the home screen.
        activity.onBackPressedDispatcher.onBackPressed()
        // Waits for the destination, since the back press only starts the navigation.
        AppProcess.waitUntil(what = "the home screen") { AppProcess.currentDestination(activity) == R.id.homeFragment }
        // Without the site tab the home screen always comes back on the direct section.
        val homeTabs = activity.findViewById<TabLayout>(R.id.sectionTabs)
        // Position 0 is direct in this layout, which is the selection the home screen must return
        // on.
        assertEquals(0, homeTabs.selectedTabPosition)
        // Index 2 is companies when there are three tabs, which should navigate away like the
        // companies tab with four.
        homeTabs.getTabAt(2)!!.select()
        AppProcess.waitUntil(what = "the companies screen") { AppProcess.currentDestination(activity) == R.id.companiesFragment }
    }

    @Test
    fun aRestartShowsTheCachedListBeforeTheServerAnswersAndRefreshLoadsNewMessages() {
        // Signs in through the login form rather than launchSignedIn, so the app goes through its
        // normal sign-in and fills its list cache.
        val first = signIn(AppProcess.launch())
        // The first list must be loaded, and so cached, before the new message below is sent.
        AppProcess.waitUntil(what = "direct chats") { "Weekend trip" in cardTitles(first.get()) }
        // The token lets the test write to the server as Boris.
        val boris = login("boris@example.com")
        // Sent after the first list was bound, so the cache does not hold it and only the server
        // does.
        sendDirect(boris, "anna@example.com", "The truck leaves at nine.")
        // Takes the first activity through its full teardown before the simulated new process
        // starts.
        first.pause().stop().destroy()

        // A new process: the list bound in HomeFragment.onViewCreated comes from the disk cache.
        AppProcess.reset()
        // Holds only the first binding; later bindings from the server's answer must not overwrite
        // it.
        var firstBound: List<String>? = null
        // Lifecycle callbacks are registered on the Application because the activity does not
        // exist yet.
        val app = RuntimeEnvironment.getApplication()
        // Reads the texts of the list container at the moment HomeFragment's view is created,
        // before any network answer.
        val capture = onHomeViewCreated { view ->
            if (firstBound == null) firstBound = AppProcess.shownTexts(view.findViewById(R.id.conversationListContainer))
        }
        // Must be registered before launch so onActivityCreated of the new activity is seen.
        app.registerActivityLifecycleCallbacks(capture)
        // Launched without signIn: the session saved by the first activity is expected to lead
        // straight to home.
        val activity = AppProcess.launch().get()
        // Unregistered at once so the callback does not stay on the shared Application for later
        // steps.
        app.unregisterActivityLifecycleCallbacks(capture)
        // A seeded message that was in the first list, so it can only have come from the cache.
        // The message includes the captured texts if it fails.
        assertTrue(firstBound.toString(), "Great. Let's discuss the offers tomorrow." in firstBound!!)
        // The message sent after caching must be absent from the first binding, proving the
        // binding did not come from the server.
        assertFalse("The truck leaves at nine." in firstBound!!)
        // The server's answer then replaces the cached list.
        AppProcess.waitUntil(what = "the server's list") { "The truck leaves at nine." in listTexts(activity) }

        // A second new message, sent while this screen is up, is picked up only by the explicit
        // refresh below.
        sendDirect(boris, "anna@example.com", "And returns at six.")
        // The refresh button lives in the drawer, so the drawer must be opened and laid out first.
        openDrawer(activity)
        // The refresh button starts a reload of the home list, not only the contacts.
        activity.findViewById<View>(R.id.drawerRefreshButton).performClick()
        // Seeing the new message confirms that the refresh reached the server.
        AppProcess.waitUntil(what = "the refreshed list") { "And returns at six." in listTexts(activity) }
    }

    // ---------------------------------------------------------------- card menu

    @Test
    fun pinningAChatFromItsCardMenuMovesItFirstAndKeepsItPinnedAfterRefresh() {
        // The default user's direct list contains the group "Weekend trip".
        val activity = AppProcess.launchSignedIn()
        // The card menu acts on a bound card, so the list must be loaded first.
        AppProcess.waitUntil(what = "direct chats") { "Weekend trip" in cardTitles(activity) }
        // Pinning is proven only if the group did not already sort first.
        assertTrue(cardTitles(activity).first() != "Weekend trip")

        // Each card has its own menu button; card fails unless exactly one card has this title.
        card(activity, "Weekend trip").findViewById<View>(R.id.cardMenuButton).performClick()
        // The pin item is looked up by its localized title in the popup menu.
        clickPopupItem(activity.getString(R.string.home_conversation_action_pin))
        // The card moves at once, before any reload.
        assertEquals("Weekend trip", cardTitles(activity).first())
        // The status line confirms the server accepted the pin.
        assertEquals(activity.getString(R.string.home_pin_chat_success), statusText(activity))

        // Counts completed list loads so far; the refresh below is detected by this count growing.
        val loads = server.countLines("GET \\S+/direct-conversations -> 200")
        // The refresh button is in the drawer.
        openDrawer(activity)
        activity.findViewById<View>(R.id.drawerRefreshButton).performClick()
        // The pattern matches any path ending in /direct-conversations with status 200, so any
        // successful list load counts.
        AppProcess.waitUntil(what = "the refresh") { server.countLines("GET \\S+/direct-conversations -> 200") > loads }
        // Gives the app time to bind the response after the server logged it.
        AppProcess.idle(200)
        // The server's answer keeps the group first, so the pin is stored there and not only in
        // the view.
        assertEquals("Weekend trip", cardTitles(activity).first())
        // The pinned button's content description now names the opposite action.
        assertEquals(
            activity.getString(R.string.home_conversation_action_unpin),
            card(activity, "Weekend trip").findViewById<View>(R.id.pinnedChatButton).contentDescription
        )

        // Unpinning from the same menu: the card stays in place until the next load brings the
        // server's order back.
        card(activity, "Weekend trip").findViewById<View>(R.id.cardMenuButton).performClick()
        // Clicks unpin in the menu of the same card.
        clickPopupItem(activity.getString(R.string.home_conversation_action_unpin))
        // Unpinning reports its own success text.
        assertEquals(activity.getString(R.string.home_unpin_chat_success), statusText(activity))
        // The button flips back to offering pin.
        assertEquals(
            activity.getString(R.string.home_conversation_action_pin),
            card(activity, "Weekend trip").findViewById<View>(R.id.pinnedChatButton).contentDescription
        )
        // A new baseline, so only a load after the unpin satisfies the wait below.
        val reloads = server.countLines("GET \\S+/direct-conversations -> 200")
        // The drawer is still open from the first refresh, so the button can be clicked directly.
        activity.findViewById<View>(R.id.drawerRefreshButton).performClick()
        // Both a new load and a changed first card are needed; checking order alone could pass on
        // the old layout.
        AppProcess.waitUntil(what = "the server's order") {
            // Both conditions are required because the card stays in place until the new load is
            // bound.
            server.countLines("GET \\S+/direct-conversations -> 200") > reloads && cardTitles(activity).first() != "Weekend trip"
        }
    }

    /**
     * Deletion asks for confirmation in a dialog before anything is sent to the server.
     */
    @Test
    fun deletingAChatFromItsCardMenuRemovesItFromTheListAndFromTheServer() {
        // Ivan's chat is part of the default user's direct list.
        val activity = AppProcess.launchSignedIn()
        // The card must be bound before its menu can be used.
        AppProcess.waitUntil(what = "direct chats") { "Ivan Petrov" in cardTitles(activity) }

        // Opens the menu of Ivan's card.
        card(activity, "Ivan Petrov").findViewById<View>(R.id.cardMenuButton).performClick()
        // Delete is one of the menu items for direct chats.
        clickPopupItem(activity.getString(R.string.home_conversation_action_delete))
        // The confirmation is the dialog shown last; the cast fails if another dialog type came
        // up.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirms that this is the delete dialog, not some other one.
        assertTrue(dialogShows(dialog, activity.getString(R.string.home_delete_chat_confirm_title)))
        // Clicking the positive button confirms the delete.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Boris must still be listed, so the wait cannot end on an empty or reloading list.
        AppProcess.waitUntil(what = "the chat gone") { "Ivan Petrov" !in cardTitles(activity) && "Boris Volkov" in cardTitles(activity) }

        // Reads the list again as Anna, through the API, to check the server side.
        val titles = api(login("anna@example.com"), "GET", "/direct-conversations").getJSONArray("conversations")
            .objects().map { it.optJSONObject("other_user")?.optString("name") ?: it.optString("title") }
        // The names found are included in the failure message.
        assertTrue(titles.toString(), "Boris Volkov" in titles && "Ivan Petrov" !in titles)
    }

    /**
     * Channel cards show a smaller menu than direct chats.
     */
    @Test
    fun aChannelCardsMenuOffersPinningButNoDelete() {
        // The default user has channels, so the four-tab layout applies.
        val activity = AppProcess.launchSignedIn()
        // Index 2 is channels in the four-tab layout.
        activity.findViewById<TabLayout>(R.id.sectionTabs).getTabAt(2)!!.select()
        // Team updates is one of the default user's channels.
        AppProcess.waitUntil(what = "channels") { "Team updates" in cardTitles(activity) }

        // Opens the menu on a channel card.
        card(activity, "Team updates").findViewById<View>(R.id.cardMenuButton).performClick()
        // The menu holds exactly one item, pin, so delete is absent.
        assertEquals(listOf(activity.getString(R.string.home_conversation_action_pin)), popupItems())
    }

    // ---------------------------------------------------------------- drawer contacts

    @Test
    fun tappingAContactInTheDrawerCreatesTheDirectChatAndOpensIt() {
        // The drawer lists contacts that can be messaged.
        val activity = AppProcess.launchSignedIn()
        // The contact row is only clickable once the drawer is open.
        openDrawer(activity)
        // Maria has no chat with the default user in this seed, so tapping her must create one.
        AppProcess.clickText(activity, "Maria Sokolova")
        // The chat screen opens after the chat is created.
        AppProcess.waitUntil(what = "the chat screen") { AppProcess.currentDestination(activity) == R.id.conversationFragment }
        // The navigation arguments identify which chat was opened.
        val args = destinationArguments(activity)
        // The chat is opened in the direct channel kind.
        assertEquals(ConversationChannel.DIRECT.storageKey, args.getString("channel"))

        // Maria now has the chat with Anna under the same id.
        val chats = api(login("maria@example.com"), "GET", "/direct-conversations").getJSONArray("conversations").objects()
        // single also fails if two chats with Anna exist, so a duplicate would be caught.
        val chat = chats.single { it.optJSONObject("other_user")?.optString("email") == "anna@example.com" }
        // Compared as strings because the JSON id and the navigation argument may differ in type.
        assertEquals(chat.get("id").toString(), args.getString("conversationId"))
    }

    /**
     * Covers a contacts answer that arrives after the home view is gone.
     */
    @Test
    fun aContactsLoadThatEndsWhileHomeIsAwayLetsTheDrawerLoadAgain() {
        // The drawer's contacts load starts with the home screen.
        val activity = AppProcess.launchSignedIn()
        // The first load must end so that the refresh below starts a new one.
        AppProcess.waitUntil(what = "contacts") { contactsLoaded(activity) }
        // Switches to channels (index 2 with four tabs) before the refresh.
        activity.findViewById<TabLayout>(R.id.sectionTabs).getTabAt(2)!!.select()
        // Lets the tab switch settle before the refresh.
        AppProcess.idle()
        // Starts another contacts load from the drawer.
        activity.findViewById<View>(R.id.drawerRefreshButton).performClick()
        // Settings opens before the contacts answer, which then finds no home view.
        navHost(activity).navController.navigate(R.id.settingsFragment)
        // Applies the fragment change at once, so home's view is gone before the load ends.
        navHost(activity).childFragmentManager.executePendingTransactions()
        // A background thread is expected to carry the load.
        AppProcess.waitUntil(what = "the contacts load to end") {
            // Waits until no live thread with this name remains, meaning the load has finished
            // with no home view to receive it.
            Thread.getAllStackTraces().keys.none { it.name == "fluxs-direct-users" }
        }
        // Returns from settings to home.
        navHost(activity).navController.popBackStack()
        // Waits until home is the current destination again.
        AppProcess.waitUntil(what = "home") { AppProcess.currentDestination(activity) == R.id.homeFragment }
        // The loading indicator is not showing, so the load that ended while home was away did not
        // leave the drawer stuck.
        assertTrue(contactsLoaded(activity))
    }

    // ---------------------------------------------------------------- address book

    @Test
    fun theAddressBookIsSyncedWithContactsPermissionAndItsPhoneMatchesAUser() {
        // Registers PhoneBook as the contacts provider, with one contact: a name and a phone
        // number.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, PhoneBook("Masha", "8 (900) 444-55-66"))
        // Grants READ_CONTACTS before launch, so the first sync can read the address book.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Signing in triggers the sync, which is awaited next.
        AppProcess.launchSignedIn()
        // awaitLine also matches a line already in the log, so a sync that finished before this
        // call still counts.
        server.awaitLine(Regex("POST \\S+/address-book/sync -> 200"))

        // The users list is read as the default user, through the API.
        val users = api(login("anna@example.com"), "GET", "/users").getJSONArray("users").objects()
        // Only Maria is flagged as matched by the phone number, so the number without an e-mail
        // address still found her.
        assertEquals(listOf("maria@example.com"), users.filter { it.getBoolean("is_phonebook_match") }.map { it.getString("email") })
    }

    /**
     * Covers the permission check, the cooldown and the refresh path of the address book sync.
     */
    @Test
    fun addressBookSyncNeedsThePermissionWaitsForItsCooldownAndRunsOnRefresh() {
        // The same phone book, but this time the permission is not granted yet.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, PhoneBook("Masha", "8 (900) 444-55-66"))
        // The normal sign-in flow, keeping the controller for the pause and resume calls below.
        val controller = signIn(AppProcess.launch())
        // The activity is needed for the view checks.
        val activity = controller.get()
        // The sync would have started before the contacts load; once that load is done, none came.
        AppProcess.waitUntil(what = "contacts") { server.countLines("GET \\S+/users -> 200") > 0 && contactsLoaded(activity) }
        // Matches any log line on the sync path, so no attempt of any kind was made.
        assertEquals(0, server.countLines("/address-book/sync"))

        // Grants the permission while the app runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // A pause and resume lets the app notice the new permission.
        controller.pause().resume()
        // No sync line existed before this, so the match must come from the resume.
        server.awaitLine(Regex("POST \\S+/address-book/sync -> 200"))
        // Within five minutes a new resume does not sync again; the refresh in the drawer does.
        val users = server.countLines("GET \\S+/users -> 200")
        // A second resume inside the cooldown.
        controller.pause().resume()
        // The users reload shows that this resume was handled, so the sync check that follows is
        // not early.
        AppProcess.waitUntil(what = "the contacts reload") { server.countLines("GET \\S+/users -> 200") > users && contactsLoaded(activity) }
        // Still exactly one sync line: the resume within the cooldown did not sync.
        assertEquals(1, server.countLines("/address-book/sync"))
        // The refresh button is in the drawer.
        openDrawer(activity)
        // The drawer refresh syncs whatever the cooldown.
        activity.findViewById<View>(R.id.drawerRefreshButton).performClick()
        // The count must reach exactly 2, the sync before plus this one.
        AppProcess.waitUntil(what = "the second sync") { server.countLines("POST \\S+/address-book/sync -> 200") == 2 }
    }

    // ---------------------------------------------------------------- create a group

    @Test
    fun creatingAGroupFromTheDrawerOpensItsChat() {
        // Creates a group through the drawer button.
        val activity = AppProcess.launchSignedIn()
        // The create group button is in the drawer.
        openDrawer(activity)
        // Opens the group creation screen.
        activity.findViewById<View>(R.id.drawerCreateGroupButton).performClick()
        // The member list is on that screen.
        AppProcess.waitUntil(what = "the group screen") { AppProcess.currentDestination(activity) == R.id.createGroupFragment }
        // Tapping a name toggles its selection.
        AppProcess.clickText(activity, "Boris Volkov")
        // A second member, for a count of 2.
        AppProcess.clickText(activity, "Ivan Petrov")
        // The count label is formatted with the number of members selected.
        assertEquals(
            activity.getString(R.string.group_create_selected_count, 2),
            activity.findViewById<TextView>(R.id.groupSelectedCountText).text.toString()
        )
        // The group name is typed directly into the field.
        activity.findViewById<EditText>(R.id.groupNameInput).setText("Book club")
        // Submits with a name and two members.
        activity.findViewById<View>(R.id.groupCreateButton).performClick()
        // Success navigates straight to the new chat.
        AppProcess.waitUntil(what = "the chat screen") { AppProcess.currentDestination(activity) == R.id.conversationFragment }
        // The navigation arguments identify the new chat.
        val args = destinationArguments(activity)
        // Groups open in the direct channel kind.
        assertEquals(ConversationChannel.DIRECT.storageKey, args.getString("channel"))

        // Checks as Ivan, a member, that the server holds exactly one group titled "Book club".
        val group = api(login("ivan@example.com"), "GET", "/direct-conversations").getJSONArray("conversations").objects()
            .single { it.optString("title") == "Book club" }
        // The opened chat is that group.
        assertEquals(args.getString("conversationId"), group.get("id").toString())
        // The subtitle names all three members, the creator included.
        assertEquals("Anna Smirnova, Boris Volkov, Ivan Petrov", group.getString("subtitle"))
    }

    /**
     * Covers the two checks that block group creation, in the order they apply.
     */
    @Test
    fun aGroupNeedsANameAndAtLeastOneMember() {
        // The default user has contacts to choose from.
        val activity = AppProcess.launchSignedIn()
        // The create group button is in the drawer.
        openDrawer(activity)
        // Opens the group creation screen.
        activity.findViewById<View>(R.id.drawerCreateGroupButton).performClick()
        // Waits for the member list, since the checks below assume it has loaded.
        AppProcess.waitUntil(what = "the members") { AppProcess.findText(activity.window.decorView, "Boris Volkov") != null }

        // With no name and no members, the name check is reported first, on the input layout.
        activity.findViewById<View>(R.id.groupCreateButton).performClick()
        assertEquals(
            activity.getString(R.string.group_create_name_required),
            activity.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.groupNameInputLayout).error
        )
        // A name is now given, but no members yet.
        activity.findViewById<EditText>(R.id.groupNameInput).setText("Book club")
        // Submitting again reports the missing members.
        activity.findViewById<View>(R.id.groupCreateButton).performClick()
        // This error appears in the status line, not on a field.
        assertEquals(
            activity.getString(R.string.group_create_members_required),
            activity.findViewById<TextView>(R.id.groupStatusText).text.toString()
        )
        // The search narrows the list; a selection hidden by it still counts.
        AppProcess.clickText(activity, "Boris Volkov")
        // A search that matches Ivan only, hiding Boris, who is selected.
        activity.findViewById<EditText>(R.id.groupSearchInput).setText("ivan")
        // Lets the filter update the list.
        AppProcess.idle()
        // Boris is no longer shown anywhere on the screen.
        assertEquals(null, AppProcess.findText(activity.window.decorView, "Boris Volkov"))
        // His selection is still counted.
        assertEquals(
            activity.getString(R.string.group_create_selected_count, 1),
            activity.findViewById<TextView>(R.id.groupSelectedCountText).text.toString()
        )
        // Neither rejected submit reached the server.
        assertEquals(0, server.countLines("/direct-groups"))
        // The screen stayed on group creation.
        assertEquals(R.id.createGroupFragment, AppProcess.currentDestination(activity))
    }

    // ---------------------------------------------------------------- create a channel

    @Test
    fun creatingAChannelFromTheDrawerOpensIt() {
        // The default user can create channels.
        val activity = AppProcess.launchSignedIn()
        // The create channel button is in the drawer.
        openDrawer(activity)
        // Opens a dialog for the new channel.
        activity.findViewById<View>(R.id.drawerCreateChannelButton).performClick()
        // Gives the dialog time to appear before it is read.
        AppProcess.idle(300)
        // The dialog shown last is the channel dialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirms it is the create channel dialog.
        assertTrue(dialogShows(dialog, activity.getString(R.string.home_channel_create_title)))
        // First EditText is the title, last is the description, in view-tree order.
        val (title, description) = editTexts(dialog.window!!.decorView)
        // Submitting with a blank title is refused.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The error is set on the title field.
        assertEquals(activity.getString(R.string.home_channel_create_required), title.error)
        // The dialog stays open after the refusal.
        assertTrue(dialog.isShowing)

        // Fills in a title.
        title.setText("Garden club")
        // Fills in a description.
        description.setText("Seeds and tips")
        // Submits again, now with a title.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Success navigates to the new channel.
        AppProcess.waitUntil(what = "the channel screen") { AppProcess.currentDestination(activity) == R.id.conversationFragment }
        // The navigation arguments identify the new channel.
        val args = destinationArguments(activity)
        // The channel opens in the channel kind.
        assertEquals(ConversationChannel.CHANNEL.storageKey, args.getString("channel"))
        // The dialog is closed after success.
        assertFalse(dialog.isShowing)

        // Reads the new channel back from the server by the id passed to the screen.
        val channel = api(login("anna@example.com"), "GET", "/channels/${args.getString("conversationId")}").getJSONObject("channel")
        // The title was stored as typed.
        assertEquals("Garden club", channel.getString("title"))
        // The description was stored as typed.
        assertEquals("Seeds and tips", channel.getString("description"))
        // The creator is the channel's owner.
        assertEquals("owner", channel.getString("my_role"))
    }

    // ---------------------------------------------------------------- public channel catalog

    @Test
    fun theCatalogJoinsLeavesAndOpensPublicChannels() {
        // The catalog is reached from the channels section menu.
        val activity = AppProcess.launchSignedIn()
        // Index 2 is channels in the four-tab layout.
        activity.findViewById<TabLayout>(R.id.sectionTabs).getTabAt(2)!!.select()
        // Waits for the channel list before using its menu.
        AppProcess.waitUntil(what = "channels") { "Fluxs News" in cardTitles(activity) }
        // Opens the section header menu.
        activity.findViewById<View>(R.id.sectionHeaderMenuButton).performClick()
        // Opens the public channel catalog.
        clickPopupItem(activity.getString(R.string.home_public_channel_catalog_open_button))
        // Waits for both the destination and a loaded catalog entry.
        AppProcess.waitUntil(what = "the catalog") {
            AppProcess.currentDestination(activity) == R.id.publicChannelCatalogFragment &&
                AppProcess.findText(activity.window.decorView, "Travel Notes") != null
        }

        // The same card View is reused below, so it must stay bound while the membership changes.
        val travel = catalogCard(activity, "Travel Notes")
        // The membership button's label shows the current state.
        val travelButton = travel.findViewById<TextView>(R.id.membershipButton)
        // The default user is not subscribed to Travel Notes yet, so the button offers to join.
        assertEquals(activity.getString(R.string.home_public_channel_catalog_join), travelButton.text.toString())
        // Joins Travel Notes.
        travelButton.performClick()
        // The label changes only after the server answers.
        AppProcess.waitUntil(what = "the subscription") {
            travelButton.text.toString() == activity.getString(R.string.home_public_channel_catalog_leave)
        }
        // The default user already follows Fluxs News, so its button offers to leave.
        val news = catalogCard(activity, "Fluxs News").findViewById<TextView>(R.id.membershipButton)
        // Confirms the leave label before clicking.
        assertEquals(activity.getString(R.string.home_public_channel_catalog_leave), news.text.toString())
        // Leaves Fluxs News.
        news.performClick()
        // Waits until the label offers to join again.
        AppProcess.waitUntil(what = "the unsubscription") {
            news.text.toString() == activity.getString(R.string.home_public_channel_catalog_join)
        }
        // Both changes are checked against the server's list of the default user's channels.
        val mine = api(login("anna@example.com"), "GET", "/channels").getJSONArray("channels").objects()
        // Travel Notes is now among them.
        assertTrue("Travel Notes" in mine.map { it.getString("title") })
        // Fluxs News no longer is.
        assertFalse("Fluxs News" in mine.map { it.getString("title") })

        // Once subscribed, the card offers to open the channel.
        assertEquals(activity.getString(R.string.home_public_channel_catalog_open), travel.findViewById<TextView>(R.id.openButton).text.toString())
        // Opens Travel Notes from the catalog.
        travel.findViewById<View>(R.id.openButton).performClick()
        // Waits for the channel screen.
        AppProcess.waitUntil(what = "the channel screen") { AppProcess.currentDestination(activity) == R.id.conversationFragment }
        // The navigation arguments identify the opened channel.
        val args = destinationArguments(activity)
        // The channel opens in the channel kind.
        assertEquals(ConversationChannel.CHANNEL.storageKey, args.getString("channel"))
        // The opened id is the one the server listed for Travel Notes.
        assertEquals(mine.single { it.getString("title") == "Travel Notes" }.get("id").toString(), args.getString("conversationId"))
    }

    // ---------------------------------------------------------------- join by invite link

    @Test
    fun joiningByAnInviteLinkFromTheChannelMenuOpensTheChannel() {
        // Anna owns the link and is later used to read its join count.
        val anna = login("anna@example.com")
        // Finds Team updates' id in Anna's channel list.
        val teamId = api(anna, "GET", "/channels").getJSONArray("channels").objects()
            .single { it.getString("title") == "Team updates" }.get("id").toString()
        // Asks the server for an invite link to Team updates.
        val link = api(anna, "POST", "/channels/$teamId/invite-link").getJSONObject("invite").getString("url")

        // Ivan, who is not a member, uses the link.
        val activity = AppProcess.launchSignedIn("ivan@example.com")
        // The invite dialog is reached through the channels section menu.
        val dialog = openInviteDialog(activity)
        // The link goes into the dialog's only field.
        editTexts(dialog.window!!.decorView).first.setText(link)
        // Submits the link.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Joining opens the channel.
        AppProcess.waitUntil(what = "the channel screen") { AppProcess.currentDestination(activity) == R.id.conversationFragment }
        // The navigation arguments identify the opened channel.
        val args = destinationArguments(activity)
        // The channel opens in the channel kind.
        assertEquals(ConversationChannel.CHANNEL.storageKey, args.getString("channel"))
        // The opened channel is the one the link was made for.
        assertEquals(teamId, args.getString("conversationId"))

        // The link's join count is now 1.
        assertEquals(1, api(anna, "GET", "/channels/$teamId/invite-link").getJSONObject("invite").getInt("joined_count"))
        // Team updates now appears in Ivan's own channel list.
        val ivans = api(login("ivan@example.com"), "GET", "/channels").getJSONArray("channels").objects()
        assertTrue("Team updates" in ivans.map { it.getString("title") })
    }

    /**
     * Blank and unknown links are both refused while the dialog stays open.
     */
    @Test
    fun aBlankOrUnknownInviteKeepsTheDialogOpenWithTheReason() {
        // Ivan is used here, as in the previous test.
        val activity = AppProcess.launchSignedIn("ivan@example.com")
        // The invite dialog is reached through the channels section menu.
        val dialog = openInviteDialog(activity)
        // The dialog's only field holds the link.
        val input = editTexts(dialog.window!!.decorView).first
        // Submits with the field blank.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A blank field is refused on the field itself.
        assertEquals(activity.getString(R.string.home_channel_join_invite_required), input.error)
        // Without sending any request: no log line names the join path.
        assertEquals(0, server.countLines("join-by-invite"))

        // A well-formed link whose token the server does not know.
        input.setText("https://service.example/join/channel/no-such-token")
        // Submits the unknown link.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Waits for both a status message and the positive button enabled again, so the checks
        // below see the finished request.
        AppProcess.waitUntil(what = "the refusal") { statusText(activity).isNotBlank() && dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled }
        // The status is the localized prefix around the server's own reason text.
        assertEquals(
            activity.getString(R.string.home_channel_join_invite_error_prefix, "The invite link is invalid or was revoked."),
            statusText(activity)
        )
        // The dialog stays open after the refusal.
        assertTrue(dialog.isShowing)
        // The app did not navigate anywhere.
        assertEquals(R.id.homeFragment, AppProcess.currentDestination(activity))
    }

    // ---------------------------------------------------------------- helpers

    private fun signIn(controller: ActivityController<MainActivity>): ActivityController<MainActivity> {
        // Sign-in always uses the default account.
        val activity = controller.get()
        // The login field takes the e-mail address.
        activity.findViewById<EditText>(R.id.loginField).setText("anna@example.com")
        // The password for that account.
        activity.findViewById<EditText>(R.id.passwordField).setText("secret123")
        // Submits the sign-in form.
        activity.findViewById<View>(R.id.signInButton).performClick()
        // The timeout handling below adds context to a failed wait.
        try {
            // Sign-in gets a longer wait than the other steps.
            AppProcess.waitUntil(30_000, "the home screen") { AppProcess.currentDestination(activity) == R.id.homeFragment }
        } catch (timeout: AssertionError) {
            // Adds the texts on screen and the full server log, so a failed sign-in shows why.
            throw AssertionError("${timeout.message}; shown: ${AppProcess.shownTexts(activity.window.decorView)}; server log:\n${server.log}")
        }
        // Returns the same controller so callers can drive the lifecycle.
        return controller
    }

    /**
     * single fails when no card, or more than one card, has this exact title.
     */
    private fun card(activity: Activity, title: String): View =
        homeCards(activity).single { it.findViewById<TextView>(R.id.titleText).text.toString() == title }

    /**
     * Every text shown in the conversation list, message previews included, not only the titles.
     */
    private fun listTexts(activity: Activity): List<String> =
        AppProcess.shownTexts(activity.findViewById(R.id.conversationListContainer))

    /**
     * Only says the indicator is not visible, which is also true before a load has begun.
     */
    private fun contactsLoaded(activity: Activity): Boolean =
        activity.findViewById<View>(R.id.drawerLoadingIndicator).visibility != View.VISIBLE

    /**
     * The shared status line used for success and error messages.
     */
    private fun statusText(activity: Activity): String =
        activity.findViewById<TextView>(R.id.statusText).text.toString()

    /**
     * Catalog cards are the direct children of the container.
     */
    private fun catalogCard(activity: Activity, title: String): View {
        // The container holding the catalog cards.
        val container = activity.findViewById<ViewGroup>(R.id.catalogListContainer)
        // single fails unless exactly one card has this title.
        return (0 until container.childCount).map { container.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.titleText).text.toString() == title }
    }

    /**
     * Lists the titles in the popup menu shown last.
     */
    private fun popupItems(): List<String> {
        // Lets the popup finish showing before it is read.
        AppProcess.idle()
        // The popup's content holds a ListView somewhere below its root.
        val list = findView(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView) { it is ListView } as ListView
        // The adapter items are MenuItems, read by their titles.
        return (0 until list.adapter.count).map { (list.adapter.getItem(it) as android.view.MenuItem).title.toString() }
    }

    /**
     * Searches the whole dialog window for text matching the given string.
     */
    private fun dialogShows(dialog: AlertDialog, text: String): Boolean =
        AppProcess.findText(dialog.window!!.decorView, text) != null

    /** Clicks the item titled [title] in the popup menu shown last. */
    private fun clickPopupItem(title: String) {
        // Lets the popup finish showing before it is read.
        AppProcess.idle()
        // The popup shown last.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        // Fails with a clear message when no popup was shown.
        assertNotNull("no popup menu shown", popup)
        // The menu items are in a ListView inside the popup.
        val list = findView(popup.contentView) { it is ListView } as ListView
        // Menu positions are found through the adapter.
        val adapter = list.adapter
        // single fails when the title is missing or appears twice.
        val position = (0 until adapter.count).single { (adapter.getItem(it) as android.view.MenuItem).title.toString() == title }
        // Clicks through the ListView with a freshly made item view, which triggers the menu's
        // item listener as a real tap would.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position))
        // Lets the action that the click starts run.
        AppProcess.idle()
    }

    /**
     * Opens the drawer the way a user would, through the toolbar's navigation button.
     */
    private fun openDrawer(activity: MainActivity) {
        // The navigation button is a child of the toolbar.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // Lists the toolbar's direct children to find it.
        val navigation = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
            .first { it is ImageButton && it.drawable === toolbar.navigationIcon }
        // Taps the navigation button.
        navigation.performClick()
        // The drawer slides in as it is drawn; drawing the window runs the slide.
        val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888))
        // Draws the window on each check until the drawer reports open.
        AppProcess.waitUntil(what = "the open drawer") {
            // Drawing advances the slide animation.
            activity.window.decorView.draw(canvas)
            // Open means the start-side drawer.
            activity.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.START)
        }
    }

    /**
     * Opens the join-by-invite dialog from the channels section menu.
     */
    private fun openInviteDialog(activity: MainActivity): AlertDialog {
        // Four tabs means a site tab exists and channels is at 2; otherwise it is at 1.
        activity.findViewById<TabLayout>(R.id.sectionTabs).getTabAt(
            if (activity.findViewById<TabLayout>(R.id.sectionTabs).tabCount == 4) 2 else 1
        )!!.select()
        // Waits until Fluxs News is listed, so any user this helper is used with must see that
        // channel.
        AppProcess.waitUntil(what = "channels") { "Fluxs News" in cardTitles(activity) }
        // Opens the section header menu.
        activity.findViewById<View>(R.id.sectionHeaderMenuButton).performClick()
        // Picks the join-by-invite item.
        clickPopupItem(activity.getString(R.string.home_channel_join_invite_button))
        // The dialog shown last is the invite dialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirms it is the invite dialog before returning it.
        assertTrue(dialogShows(dialog, activity.getString(R.string.home_channel_join_invite_title)))
        return dialog
    }

    /**
     * Collects every EditText under root, in depth-first view order.
     */
    private fun editTexts(root: View): Pair<EditText, EditText> {
        // The EditTexts found, in the order met.
        val found = mutableListOf<EditText>()
        // Visits a view, then each of its children in turn.
        fun walk(view: View) {
            // Records each EditText.
            if (view is EditText) found += view
            // Descends into every ViewGroup.
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        // Starts at the root.
        walk(root)
        // With a single field both parts are the same view; with none, first() throws.
        return found.first() to found.last()
    }

    /**
     * Depth-first search that returns the first view, in pre-order, for which match is true.
     */
    private fun findView(root: View, match: (View) -> Boolean): View? {
        // Checks the view itself before its children.
        if (match(root)) return root
        // Stops at the first child subtree that has a match.
        if (root is ViewGroup) for (i in 0 until root.childCount) findView(root.getChildAt(i), match)?.let { return it }
        // Null when nothing under root matches.
        return null
    }

    /**
     * The cast fails if that container holds some other fragment.
     */
    private fun navHost(activity: MainActivity): NavHostFragment =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment

    /**
     * Both !! throw if nothing is on the back stack or the destination has no arguments.
     */
    private fun destinationArguments(activity: MainActivity): Bundle =
        navHost(activity).navController.currentBackStackEntry!!.arguments!!

    /** Calls [block] with HomeFragment's view right after its onViewCreated, in any MainActivity created meanwhile. */
    private fun onHomeViewCreated(block: (View) -> Unit) = object : Application.ActivityLifecycleCallbacks {
        // Registers fragment callbacks on each FragmentActivity as it is created, before its
        // fragments are attached.
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            (activity as? FragmentActivity)?.supportFragmentManager?.registerFragmentLifecycleCallbacks(
                object : FragmentManager.FragmentLifecycleCallbacks() {
                    // Called once a fragment's view exists, before the fragment starts using it.
                    override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: Bundle?) {
                        // Only HomeFragment's view reaches block.
                        if (f is HomeFragment) block(v)
                    }
                },
                true
            )
        }
        // The remaining lifecycle callbacks are not needed here and do nothing.
        override fun onActivityStarted(activity: Activity) = Unit
        // Not needed here.
        override fun onActivityResumed(activity: Activity) = Unit
        // Not needed here.
        override fun onActivityPaused(activity: Activity) = Unit
        // Not needed here.
        override fun onActivityStopped(activity: Activity) = Unit
        // Not needed here.
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        // Not needed here.
        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    // ---------------------------------------------------------------- the server, as another client

    private fun sendDirect(token: String, toEmail: String, body: String) {
        // Finds the sender's one chat whose other_user e-mail is toEmail; group chats with no
        // other_user object never match.
        val chat = api(token, "GET", "/direct-conversations").getJSONArray("conversations").objects()
            .single { it.optJSONObject("other_user")?.optString("email") == toEmail }
        // Posts the message into that chat as the sender.
        api(token, "POST", "/direct-conversations/${chat.get("id")}/messages", JSONObject().put("body", body))
    }

    /** The phone book: one contact with a phone number and no e-mail. */
    private class PhoneBook(private val name: String, private val phone: String) : ContentProvider() {
        /**
         * Nothing to set up: the rows are built in query.
         */
        override fun onCreate() = true

        /**
         * Answers only the phone data URI; every other URI gets an empty cursor.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            // With no projection the cursor has no columns.
            val columns = projection ?: emptyArray()
            // The cursor uses the columns that were asked for.
            val cursor = MatrixCursor(columns)
            // Only the phone data URI gets a row.
            if (uri == ContactsContract.CommonDataKinds.Phone.CONTENT_URI) {
                // Fills the requested columns in the order requested.
                cursor.addRow(columns.map {
                    // Each column gets its own value.
                    when (it) {
                        // The one contact has id 1.
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID -> 1L
                        // The contact's name.
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME -> name
                        // The contact's number.
                        ContactsContract.CommonDataKinds.Phone.NUMBER -> phone
                        else -> null
                    }
                })
            }
            // An empty cursor for the other URIs.
            return cursor
        }

        /**
         * These methods do nothing, since the tests only read contacts.
         */
        override fun getType(uri: Uri): String? = null
        /**
         * Nothing is inserted.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        /**
         * Nothing is deleted.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        /**
         * Nothing is updated.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
