/*
 * Exercises the bots screen, opened from settings, against a FluxsServer loaded with a seed file,
 * once for a paid account and once for an unpaid one. Tests move through the UI with AppProcess,
 * edit bots in AlertDialogs taken from ShadowDialog, and read the results from the cards inside
 * botsListContainer. Each outcome is then checked a second time on the server, by logging in over
 * HTTP and reading the bot list or the chat, so the screen and the stored data have to agree.
 */
package io.alsabex.fluxs

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Bots, from the settings screen. The seed file makes Anna paid (Business, two bots) and
 * gives her the bot "Shop Bot"; everyone else is unpaid, as the server answers.
 */
@RunWith(RobolectricTestRunner::class)
class BotsJobsTest {
    /**
     * The seed file is loaded from the test resources, and the !! throws at once if it is not on
     * the classpath.
     */
    @get:Rule val server = FluxsServer(File(BotsJobsTest::class.java.getResource("/bots-plan-seed.json")!!.toURI()))

    @Test
    fun aPaidUserCreatesAndEditsABotUpToThePlansLimit() {
        val activity = openBots("anna@example.com")
        // At the start, only the bot given by the seed file is listed.
        assertEquals(listOf("Shop Bot"), botNames(activity))
        assertEquals(activity.getString(R.string.bots_module_plan_format, "Business"), text(activity, R.id.botsPlanText))
        assertEquals(activity.getString(R.string.bots_module_usage_format, 1, 2, 1), text(activity, R.id.botsUsageText))
        assertEquals(activity.getString(R.string.bots_module_available), text(activity, R.id.botsAvailabilityText))

        activity.findViewById<View>(R.id.botsCreateButton).performClick()
        var dialog = latestDialog()
        dialog.findViewById<EditText>(R.id.dialogBotNameInput)!!.setText("News bot")
        // The space makes this username invalid.
        dialog.findViewById<EditText>(R.id.dialogBotUsernameInput)!!.setText("news bot")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // An invalid username keeps the editor open with the reason; dot and - pass here and at the server.
        assertTrue(dialog.isShowing)
        assertEquals(
            activity.getString(R.string.bot_editor_username_invalid),
            dialog.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.dialogBotUsernameLayout)!!.error.toString(),
        )
        // Mixed case is accepted here, and the edit dialog later shows the username in lower case.
        dialog.findViewById<EditText>(R.id.dialogBotUsernameInput)!!.setText("News.Bot-1")
        dialog.findViewById<EditText>(R.id.dialogBotWelcomeInput)!!.setText("Fresh news every morning.")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Creating a bot is asynchronous, so the test waits until its card shows up in the list.
        AppProcess.waitUntil(what = "the new bot") { "News bot" in botNames(activity) }
        assertFalse(dialog.isShowing)
        // The plan's two bots are used up.
        assertEquals(activity.getString(R.string.bots_module_limit_reached), text(activity, R.id.botsAvailabilityText))
        // Once the limit is reached, the create button is disabled as well as the text being
        // changed.
        assertFalse(activity.findViewById<View>(R.id.botsCreateButton).isEnabled)

        botCard(activity, "News bot").findViewById<View>(R.id.botEditButton).performClick()
        dialog = latestDialog()
        // The username comes back lowercased, as stored on the server.
        assertEquals("news.bot-1", dialog.findViewById<EditText>(R.id.dialogBotUsernameInput)!!.text.toString())
        dialog.findViewById<EditText>(R.id.dialogBotNameInput)!!.setText("Morning news")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppProcess.waitUntil(what = "the edited bot") { "Morning news" in botNames(activity) }

        // The server keeps the edited name and the welcome message, and limit_access is true even
        // though the test never set it.
        val bots = objects(api(login("anna@example.com"), "GET", "/bots").getJSONArray("bots"))
        val saved = bots.single { it.getString("username") == "news.bot-1" }
        assertEquals("Morning news", saved.getString("name"))
        assertEquals("Fresh news every morning.", saved.getString("welcome_message"))
        assertTrue(saved.getBoolean("limit_access"))
    }

    @Test
    fun theBotsTokenIsRenewedAndCopiedItsMethodsShownAndItsChatOpened() {
        val activity = openBots("anna@example.com")
        val card = botCard(activity, "Shop Bot")
        // The current token is read from the server before renewal, so the comparison after
        // renewal is against the stored value.
        val oldToken = botToken("shop_bot")
        assertEquals(activity.getString(R.string.bot_card_token_label, oldToken), card.findViewById<TextView>(R.id.botTokenText).text.toString())

        card.findViewById<View>(R.id.botRegenerateTokenButton).performClick()
        // The status is compared with a literal English sentence rather than a string resource.
        AppProcess.waitUntil(what = "the new token") { text(activity, R.id.botsStatusText) == "A new token was issued." }
        val newToken = botToken("shop_bot")
        assertNotEquals(oldToken, newToken)
        // The card is looked up again after renewal, and its token label must show the new token.
        val renewed = botCard(activity, "Shop Bot")
        assertEquals(activity.getString(R.string.bot_card_token_label, newToken), renewed.findViewById<TextView>(R.id.botTokenText).text.toString())

        renewed.findViewById<View>(R.id.botCopyTokenButton).performClick()
        // The copied token is read from the first item of the clipboard's primary clip.
        assertEquals(newToken, clipboard(activity))
        assertEquals(activity.getString(R.string.bots_status_token_copied), text(activity, R.id.botsStatusText))

        renewed.findViewById<View>(R.id.botMethodsButton).performClick()
        val methods = latestDialog()
        val message = methods.findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The message starts with the base URL and a blank line. After that, each method has its
        // name and then its verb and full URL with the token.
        assertTrue(message, message.startsWith("https://service.example/api/bot\n\ngetMe\nGET https://service.example/api/bot/$newToken/getMe"))
        assertTrue(message, "sendMessage\nPOST https://service.example/api/bot/$newToken/sendMessage" in message)
        // The positive button of the methods dialog copies the base URL, not a token.
        methods.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppProcess.idle()
        assertEquals("https://service.example/api/bot", clipboard(activity))
        assertEquals(activity.getString(R.string.bots_status_base_url_copied), text(activity, R.id.botsStatusText))

        renewed.findViewById<View>(R.id.botOpenChatButton).performClick()
        AppProcess.waitUntil(what = "the bot chat") {
            // Both conditions are needed: the chat destination, and a header title that has been
            // loaded.
            AppProcess.currentDestination(activity) == R.id.conversationFragment && chatTitle(activity) == "Shop Bot"
        }
        val args = destinationArguments(activity)
        // The bot chat opens as a direct conversation.
        assertEquals(ConversationChannel.DIRECT.storageKey, args.getString("channel"))
        // The conversationId from the navigation arguments is used to read the same chat from the
        // server.
        val chat = api(login("anna@example.com"), "GET", "/direct-conversations/${args.getString("conversationId")}")
        assertEquals("Shop Bot", chat.getJSONObject("conversation").getJSONObject("other_user").getString("name"))
        // The chat's first message is the bot's welcome text.
        assertEquals("Welcome to the shop!", objects(chat.getJSONArray("messages")).first().getString("body"))
    }

    @Test
    fun anUnpaidUserSeesTheBotsLocked() {
        val activity = openBots("boris@example.com")
        // The lock reason is the server's text, wrapped in bots_module_locked.
        assertEquals(
            activity.getString(R.string.bots_module_locked, "Bots need an active company tariff."),
            text(activity, R.id.botsAvailabilityText),
        )
        assertFalse(activity.findViewById<View>(R.id.botsCreateButton).isEnabled)
        assertEquals(activity.getString(R.string.bots_empty), text(activity, R.id.botsEmptyStateText))
        // The server also refuses a direct create call with the same message, so the lock does not
        // depend only on the disabled button.
        val refused = api(login("boris@example.com"), "POST", "/bots", JSONObject().put("name", "Boris bot").put("username", "boris_bot"))
        assertEquals("Bots need an active company tariff.", refused.getString("message"))
    }

    // ---------------------------------------------------------------- helpers

    /** Home -> settings (the home screen's action) -> the settings screen's bots card. */
    private fun openBots(email: String): MainActivity {
        // Signs in through the login screen first, so the bots screen loads for that account.
        val activity = AppProcess.launchSignedIn(email)
        openSettingsFromHome(activity)
        activity.findViewById<View>(R.id.settingsBotsCard).performClick()
        AppProcess.waitUntil(what = "the bots") {
            // Waits until the list has finished loading before returning, so callers can read the
            // cards at once.
            AppProcess.currentDestination(activity) == R.id.botsFragment &&
                activity.findViewById<View>(R.id.botsLoadingIndicator).visibility != View.VISIBLE
        }
        return activity
    }

    /**
     * Every child of the list container is treated as one bot card.
     */
    private fun botCards(activity: MainActivity): List<View> {
        val container = activity.findViewById<ViewGroup>(R.id.botsListContainer)
        return (0 until container.childCount).map { container.getChildAt(it) }
    }

    /**
     * Names come back in the container's child order.
     */
    private fun botNames(activity: MainActivity) = botCards(activity).map { it.findViewById<TextView>(R.id.botNameText).text.toString() }

    /**
     * single fails unless exactly one card shows that name.
     */
    private fun botCard(activity: MainActivity, name: String): View =
        botCards(activity).single { it.findViewById<TextView>(R.id.botNameText).text.toString() == name }

    /**
     * Always reads the token through the seeded paid account, which owns the bots in these tests.
     */
    private fun botToken(username: String): String =
        objects(api(login("anna@example.com"), "GET", "/bots").getJSONArray("bots"))
            .single { it.getString("username") == username }.getString("api_token")

    private fun text(activity: MainActivity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /**
     * Reads the text of the first item of the primary clip.
     */
    private fun clipboard(activity: MainActivity): String =
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    private fun latestDialog(): AlertDialog {
        // Runs the main looper first, so a dialog opened by the previous click has been shown.
        AppProcess.idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun navHost(activity: MainActivity): NavHostFragment =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment

    /**
     * Arguments of the current back-stack entry, where the chat screen gets its channel and
     * conversationId.
     */
    private fun destinationArguments(activity: MainActivity) =
        navHost(activity).navController.currentBackStackEntry!!.arguments!!

    /** The title in the chat screen's header. */
    private fun chatTitle(activity: MainActivity): String? =
        activity.findViewById<TextView>(R.id.conversationTitleText)?.text?.toString()

    // ---------------------------------------------------------------- the server, as another client

    private fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).map { array.getJSONObject(it) }
}
