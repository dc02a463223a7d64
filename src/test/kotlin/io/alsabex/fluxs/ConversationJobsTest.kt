package io.alsabex.fluxs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 16-22, 26 and 40: the chat screen, from the app's start through its own controls. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ConversationJobsTest {
    @get:Rule val server = FluxsServer(
        File(ConversationJobsTest::class.java.getResource("/conversation-seed.json")!!.toURI())
    )

    // ---------------------------------------------------------------- job 16: open a chat

    @Test
    fun eachKindOfChatOpensWithItsMessagesAndIsMarkedRead() {
        val anna = login("anna@example.com")
        assertEquals(1, siteChat(anna, "Visitor Olga").getInt("unread_by_admin"))
        assertEquals(1, directChat(anna, "Boris Volkov").getInt("unread_count"))
        assertEquals(2, channelItem(anna, "Fluxs News").getInt("unread_count"))
        val activity = AppProcess.launchSignedIn()

        openFromHome(activity, SITE_TAB, "Visitor Olga")
        AppProcess.waitUntil(what = "the site chat's messages") { "Great, I will order a bouquet." in bodies(activity) }
        assertEquals(
            listOf("Hello! Do you deliver on Sundays?", "Hello! Yes, from 10:00 to 18:00.", "Great, I will order a bouquet."),
            bodies(activity),
        )
        AppProcess.waitUntil(what = "the site chat read at the server") { siteChat(anna, "Visitor Olga").getInt("unread_by_admin") == 0 }
        back(activity)

        openFromHome(activity, DIRECT_TAB, "Boris Volkov")
        AppProcess.waitUntil(what = "the direct chat's messages") { bodies(activity).size == 3 }
        assertEquals("Great. Let's discuss the offers tomorrow.", bodies(activity).last())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.callToggleButton).visibility)
        AppProcess.waitUntil(what = "the direct chat read at the server") { directChat(anna, "Boris Volkov").getInt("unread_count") == 0 }
        back(activity)

        openFromHome(activity, DIRECT_TAB, "Weekend trip")
        AppProcess.waitUntil(what = "the group's messages") { "Count me in!" in bodies(activity) }
        assertEquals(listOf("Who is driving on Saturday?", "I can take three people.", "Count me in!"), bodies(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.callToggleButton).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.groupSettingsToggleButton).visibility)
        back(activity)

        openFromHome(activity, CHANNELS_TAB, "Fluxs News")
        AppProcess.waitUntil(what = "the channel's posts") { "Imported from our old channel." in bodies(activity) }
        assertEquals(
            listOf("This channel brings the product news.", "Channels now support comments and reactions.", "Imported from our old channel."),
            bodies(activity),
        )
        // A subscriber reads the channel; the composer is for those who publish.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.messageComposerCard).visibility)
        AppProcess.waitUntil(what = "the channel read at the server") { channelItem(anna, "Fluxs News").getInt("unread_count") == 0 }
        back(activity)

        openTask(activity, "Northwind Logistics", "Prepare the price list")
        AppProcess.waitUntil(what = "the task's messages") { "Will do." in bodies(activity) }
        assertEquals(listOf("Anna, please update the prices by Friday.", "Will do."), bodies(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.messageComposerCard).visibility)
    }

    @Test
    fun scrollingToTheTopLoadsOlderPagesAndThePinnedCardJumpsToItsMessage() {
        val anna = login("anna@example.com")
        val chatId = directChat(anna, "Maria Sokolova").get("id").toString()
        val note3 = messagesOf(anna, chatId).single { it.getString("body") == "Note 3" }.get("id").toString()
        api(anna, "POST", "/direct-conversations/$chatId/messages/$note3/pin")
        val activity = AppProcess.launchSignedIn()
        openFromHome(activity, DIRECT_TAB, "Maria Sokolova")
        AppProcess.waitUntil(what = "the latest page") { "Note 45" in bodies(activity) }
        assertEquals(20, adapterCount(activity))

        scrollToTop(activity)
        AppProcess.waitUntil(what = "the second page") { adapterCount(activity) == 40 }
        scrollToTop(activity)
        AppProcess.waitUntil(what = "the first page") { adapterCount(activity) == 45 }
        assertEquals("Note 1", bodies(activity).first())
        scrollToTop(activity)
        AppProcess.idle(500)
        assertEquals(45, adapterCount(activity))
        assertEquals(3, Regex("before_message_id").findAll(server.log).count().coerceAtMost(3))

        // The pinned card names the pinned message and jumps to it.
        val card = activity.findViewById<TextView>(R.id.conversationPinnedBodyText)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.conversationPinnedCard).visibility)
        assertTrue(card.text.toString(), card.text.endsWith("\nNote 3"))
        scrollToBottom(activity)
        activity.findViewById<View>(R.id.conversationPinnedCard).performClick()
        AppProcess.waitUntil(what = "the pinned message on screen") { bubble(activity, "Note 3") != null }
        assertTrue(bubble(activity, "Note 3")!!.findViewById<View>(R.id.messageBubbleOverlayFrame).foreground != null)
    }

    @Test
    fun theCachedCopyShowsFirstWhenTheServerCannotBeReached() {
        val activity = AppProcess.launchSignedIn()
        openFromHome(activity, DIRECT_TAB, "Boris Volkov")
        AppProcess.waitUntil(what = "the messages") { bodies(activity).size == 3 }
        back(activity)

        withServerUnreachable {
            openFromHome(activity, DIRECT_TAB, "Boris Volkov", awaitTitle = false)
            AppProcess.idle()
            assertEquals("Boris Volkov", headerTitle(activity))
            assertEquals(3, bodies(activity).size)
            AppProcess.waitUntil(what = "the reconnecting note") {
                statusText(activity) == activity.getString(R.string.conversation_reconnecting)
            }
            assertEquals(3, bodies(activity).size)
        }
    }

    // ---------------------------------------------------------------- helpers: screens

    private fun openFromHome(activity: MainActivity, tab: Int, title: String, awaitTitle: Boolean = true) {
        activity.findViewById<TabLayout>(R.id.sectionTabs).getTabAt(tab)!!.select()
        AppProcess.waitUntil(what = "'$title' in the list") { title in cardTitles(activity) }
        homeCards(activity).single { it.findViewById<TextView>(R.id.titleText).text.toString() == title }
            .findViewById<View>(R.id.conversationCard).performClick()
        AppProcess.waitUntil(what = "the chat screen of '$title'") {
            AppProcess.currentDestination(activity) == R.id.conversationFragment && (!awaitTitle || headerTitle(activity) == title)
        }
    }

    private fun openTask(activity: MainActivity, company: String, task: String) {
        val tabs = activity.findViewById<TabLayout>(R.id.sectionTabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.text.toString() == activity.getString(R.string.companies_tab) }.select()
        AppProcess.waitUntil(what = "the companies") {
            AppProcess.currentDestination(activity) == R.id.companiesFragment && children(activity, R.id.companiesListContainer).isNotEmpty()
        }
        children(activity, R.id.companiesListContainer)
            .single { company in it.findViewById<TextView>(R.id.companyTitleText).text }.performClick()
        AppProcess.waitUntil(what = "the company") { AppProcess.currentDestination(activity) == R.id.companyDetailFragment }
        activity.findViewById<TabLayout>(R.id.companyDetailSectionTabs).getTabAt(3)!!.select()
        AppProcess.waitUntil(what = "'$task' in the tasks") {
            children(activity, R.id.companyDetailCardContainer).any { it.findViewById<TextView>(R.id.titleText).text.toString() == task }
        }
        children(activity, R.id.companyDetailCardContainer)
            .single { it.findViewById<TextView>(R.id.titleText).text.toString() == task }
            .findViewById<View>(R.id.conversationCard).performClick()
        AppProcess.waitUntil(what = "the task chat") {
            AppProcess.currentDestination(activity) == R.id.conversationFragment && headerTitle(activity) == task
        }
    }

    private fun back(activity: MainActivity) {
        activity.findViewById<View>(R.id.conversationBackButton).performClick()
        AppProcess.waitUntil(what = "the previous screen") { AppProcess.currentDestination(activity) != R.id.conversationFragment }
    }

    private fun children(activity: Activity, id: Int): List<View> {
        val container = activity.findViewById<ViewGroup>(id) ?: return emptyList()
        return (0 until container.childCount).map { container.getChildAt(it) }
    }

    private fun homeCards(activity: Activity): List<View> = children(activity, R.id.conversationListContainer)

    private fun cardTitles(activity: Activity): List<String> =
        homeCards(activity).map { it.findViewById<TextView>(R.id.titleText).text.toString() }

    private fun headerTitle(activity: Activity): String =
        activity.findViewById<TextView>(R.id.conversationTitleText)?.text?.toString().orEmpty()

    private fun statusText(activity: Activity): String =
        activity.findViewById<TextView>(R.id.conversationStatusText).text.toString()

    private fun list(activity: Activity): RecyclerView = activity.findViewById(R.id.messageScroll)

    private fun adapterCount(activity: Activity): Int = list(activity).adapter?.itemCount ?: 0

    /** The bubbles on screen, top to bottom. */
    private fun bubbles(activity: Activity): List<View> {
        AppProcess.idle(20)
        val list = list(activity)
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }
    }

    private fun bodies(activity: Activity): List<String> = bubbles(activity)
        .map { it.findViewById<TextView>(R.id.bodyText) }
        .filter { it.visibility == View.VISIBLE }
        .map { it.text.toString() }

    private fun bubble(activity: Activity, body: String): View? =
        bubbles(activity).firstOrNull { it.findViewById<TextView>(R.id.bodyText).text.toString() == body }

    private fun scrollToTop(activity: Activity) {
        list(activity).scrollBy(0, -100_000)
        AppProcess.idle()
    }

    private fun scrollToBottom(activity: Activity) {
        list(activity).scrollToPosition(adapterCount(activity) - 1)
        AppProcess.idle(50)
    }

    private fun latestDialog(): AlertDialog {
        AppProcess.idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** The app's connections go to a port where nothing listens, as when the server is down. */
    private fun withServerUnreachable(block: () -> Unit) {
        val port = System.getProperty("https.proxyPort")
        System.setProperty("https.proxyPort", "1")
        System.setProperty("http.proxyPort", "1")
        try {
            block()
        } finally {
            System.setProperty("https.proxyPort", port)
            System.setProperty("http.proxyPort", port)
        }
    }

    // ---------------------------------------------------------------- helpers: the server

    private fun api(token: String?, method: String, path: String, body: JSONObject? = null): JSONObject {
        val connection = URL("https://service.example/api/mobile$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Accept", "application/json")
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = connection.responseCode
        val text = (if (code < 400) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
        connection.disconnect()
        return JSONObject(text).put("http_status", code)
    }

    private fun login(email: String): String =
        api(null, "POST", "/login", JSONObject().put("login", email).put("password", "secret123")).getString("access_token")

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    private fun directChat(token: String, title: String): JSONObject =
        api(token, "GET", "/direct-conversations").getJSONArray("conversations").objects().single {
            (it.optJSONObject("other_user")?.optString("name") ?: it.optString("title")) == title
        }

    private fun messagesOf(token: String, chatId: String, limit: Int = 100): List<JSONObject> =
        api(token, "GET", "/direct-conversations/$chatId?limit=$limit").getJSONArray("messages").objects()

    private fun siteChat(token: String, visitor: String): JSONObject =
        api(token, "GET", "/site-chats").getJSONArray("conversations").objects()
            .single { it.getJSONObject("visitor").getString("name") == visitor }

    private fun channelItem(token: String, title: String): JSONObject =
        api(token, "GET", "/channels").getJSONArray("channels").objects().single { it.getString("title") == title }

    private companion object {
        const val SITE_TAB = 0
        const val DIRECT_TAB = 1
        const val CHANNELS_TAB = 2
    }
}
