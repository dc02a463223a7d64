/*
 * Robolectric tests that drive the chat screen end to end against a FluxsServer rule seeded from
 * conversation-seed.json, using the helpers inherited from ChatScreenTest. Each test launches the
 * app signed in and opens a chat from the home lists. It then acts on views and dialogs and checks
 * both what is shown and what the server stored or logged. Screen work runs asynchronously, so
 * each check that depends on a response or a refresh first polls with AppProcess.waitUntil or
 * advances time with AppProcess.idle. The private helpers at the end read status views, open
 * message menus and answer system activities that the app starts for a result.
 */
package io.alsabex.fluxs

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The rules the chat screen's jobs rest on: paging with the cache, search, reactions and pins, attachment limits, errors. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ConversationRulesTest : ChatScreenTest() {
    @get:Rule override val server = FluxsServer(
        File(ConversationRulesTest::class.java.getResource("/conversation-seed.json")!!.toURI())
    )

    /**
     * PlayedSounds replaces the media player shadow for this test only, so every sound the screen
     * starts is recorded in PlayedSounds.started.
     */
    @Test
    @Config(shadows = [PlayedSounds::class])
    fun aRefreshKeepsTheOlderMessagesShownAndTheCacheAnswersOlderPagesBeforeTheNetwork() {
        // PlayedSounds.started is reached statically, so it can still hold entries from earlier
        // tests in the same run. Emptying it first makes the equality check below count only this
        // test's sounds.
        PlayedSounds.started.clear()
        // Every data source gets media info with a duration of 300 and no preparation delay, so
        // the shadow player can prepare and start the message sound.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        val activity = AppProcess.launchSignedIn()
        val maria = login("maria@example.com")
        openFromHome(activity, DIRECT_TAB, "Maria Sokolova")
        val chatId = chatId(activity)
        // The first load of this chat shows the latest page, which holds 20 messages in this seed.
        AppProcess.waitUntil(what = "the latest page") { adapterCount(activity) == 20 }
        // readMarks counts the server's logged read calls for this chat; opening it must send
        // exactly one.
        AppProcess.waitUntil(what = "the read mark") { readMarks(chatId) == 1 }
        // Reaching the top asks for one older page, which takes the list from 20 to 40. This is
        // the single older-page request counted further down.
        scrollToTop(activity)
        AppProcess.waitUntil(what = "an older page") { adapterCount(activity) == 40 }

        // The refresh every 5 s brings the new message and keeps the older page above it.
        api(maria, "POST", "/direct-conversations/$chatId/messages", JSONObject().put("body", "Note 46"))
        // 40 shown plus the new note makes 41. The refresh therefore added the message without
        // dropping the 20 older ones loaded by the scroll.
        AppProcess.waitUntil(what = "the refreshed page") { adapterCount(activity) == 41 }
        // Maria's message in the open chat plays the message sound, once.
        val messageSound = DataSource.toDataSource(activity, FluxsSoundSettings.resolveSoundUri(activity)!!)
        assertEquals(listOf(messageSound), PlayedSounds.started)
        // Jumps to the first adapter position so that the first bound bubble is the oldest loaded
        // message.
        list(activity).scrollToPosition(0)
        // 41 messages that end at Note 46 start at Note 46 − 41 + 1, which is Note 6.
        assertEquals("Note 6", bodies(activity).first())
        scrollToBottom(activity)
        assertEquals("Note 46", bodies(activity).last())
        // Read again only because the last message changed; later refreshes leave it.
        AppProcess.waitUntil(what = "the second read mark") { readMarks(chatId) == 2 }
        // Six seconds is longer than the five-second refresh, so at least one more refresh runs.
        // The count must stay at 2 because the last message did not change.
        AppProcess.idle(6_000)
        assertEquals(2, readMarks(chatId))

        // The cache holds what was shown; older pages come from it while it has them.
        val ids = messagesOf(maria, chatId).associate { it.getString("body") to it.get("id").toString() }
        // The cached copy holds the same 41 messages as the screen, including the older page and
        // the refreshed message.
        assertEquals(41, FluxsRepository.getCachedConversation(ConversationChannel.DIRECT, chatId)!!.messages.size)
        // ids maps each body to its server id as text, and getValue throws if a body is missing.
        // The call asks the cache for 5 messages older than Note 16.
        val cached = FluxsRepository.getCachedOlderConversationPage(ConversationChannel.DIRECT, chatId, ids.getValue("Note 16"), 5)!!
        // The page comes back oldest first: Notes 11 to 15.
        assertEquals((11..15).map { "Note $it" }, cached.detail.messages.map { it.body })
        // Notes 6 to 10 still lie before this page in the cache, so the page reports older
        // messages and does not report the local history as used up.
        assertTrue(cached.detail.hasOlderMessages)
        assertFalse(cached.exhaustedLocalHistory)
        // Nothing older than Note 6 was ever loaded, so the cache has nothing to answer with and
        // returns null.
        assertNull(FluxsRepository.getCachedOlderConversationPage(ConversationChannel.DIRECT, chatId, ids.getValue("Note 6"), 5))
        // Only the scroll above reached the network for an older page; the two cache lookups added
        // no request.
        assertEquals(1, olderPageRequests())

        // With the open-chat sound switched off, the next message plays nothing.
        FluxsSoundSettings.setForegroundChatSoundEnabled(activity, false)
        // The setting was switched off just before this post, so only the silent path is
        // exercised.
        api(maria, "POST", "/direct-conversations/$chatId/messages", JSONObject().put("body", "Note 47"))
        // 41 shown plus Note 47 makes 42.
        AppProcess.waitUntil(what = "the next refresh") { adapterCount(activity) == 42 }
        // The one recorded start is still the sound from Note 46.
        assertEquals(1, PlayedSounds.started.size)
    }

    @Test
    fun theStoredCopyOfAChatOutlivesARestartOfTheApp() {
        // Declared `var` because the reference is replaced by the activity of the restarted app
        // below.
        var activity = AppProcess.launchSignedIn()
        openFromHome(activity, DIRECT_TAB, "Ivan Petrov")
        val photo = "Sure, here is the first one."
        // This seeded chat holds three messages, one of them with an image attachment.
        AppProcess.waitUntil(what = "the messages") { adapterCount(activity) == 3 }
        // Brings the photo message into view so its bubble is bound before the texts are captured.
        scrollTo(activity, photo)
        // Captures the shown texts of each bound bubble, for comparison with the restarted app.
        val shown = bubbles(activity).map { AppProcess.shownTexts(it) }

        // A new process, and the server out of reach: the chat comes from the app's database.
        AppProcess.finishAll()
        AppProcess.reset()
        withServerUnreachable {
            // get() yields the freshly launched activity, which replaces the one held above.
            activity = AppProcess.launch().get()
            openFromHome(activity, DIRECT_TAB, "Ivan Petrov")
            // All three messages are listed without any answer from the server.
            assertEquals(3, adapterCount(activity))
            scrollTo(activity, photo)
            // Bubble by bubble, the texts must equal those captured before the restart.
            assertEquals(shown, bubbles(activity).map { AppProcess.shownTexts(it) })
            // The first child of the attachment container stands for the image. Its tag holds the
            // attachment's location, which must still end with the seeded file name.
            val image = bubble(activity, photo)!!.findViewById<android.view.ViewGroup>(R.id.attachmentListContainer).getChildAt(0)
            assertTrue(image.tag.toString().endsWith("/sunset.png"))
        }
    }

    @Test
    fun searchAsksForTextSaysWhenNothingMatchesAndOffersTheLargerPage() {
        val activity = AppProcess.launchSignedIn()
        openFromHome(activity, DIRECT_TAB, "Maria Sokolova")
        // The same toggle opens the search panel here and closes it at the end of the test.
        activity.findViewById<View>(R.id.conversationSearchToggleButton).performClick()
        val query = activity.findViewById<EditText>(R.id.conversationSearchInput)
        // Three spaces must count as an empty query.
        query.setText("   ")
        // IME_ACTION_SEARCH stands in for the keyboard's search key.
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        assertEquals(activity.getString(R.string.conversation_search_empty_query), searchStatus(activity))
        // The blank query is refused on the device: no search request appears in the server log.
        assertFalse("/search" in server.log)

        // A word that matches nothing in this chat.
        query.setText("holiday")
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        // Polls, because the no-results status appears only after the server answers.
        AppProcess.waitUntil(what = "no results") { searchStatus(activity) == activity.getString(R.string.conversation_search_no_results) }

        // 45 notes match: a first page of 10, then the larger page of 20 and no further offer.
        query.setText("note")
        // "note" matches all 45 seeded notes.
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        // The first page shows 10 results.
        AppProcess.waitUntil(what = "the first results") { searchResults(activity).size == 10 }
        // The newest match comes first. Each result's text ends with a newline followed by the
        // body, and Note 45 is the latest note.
        assertTrue(searchResults(activity).first().text.endsWith("\nNote 45"))
        // The more-results entry is looked up by its label inside the results container; `!!`
        // fails if it is not offered.
        val more = AppProcess.findText(activity.findViewById(R.id.conversationSearchResultsContainer), activity.getString(R.string.conversation_search_more_results))!!
        more.performClick()
        // The list then holds 20 results in all, and the log check below shows that the request
        // asked for limit=20.
        AppProcess.waitUntil(what = "the larger page") { searchResults(activity).size == 20 }
        // Although 45 notes match, no further offer appears after the larger page.
        assertNull(AppProcess.findText(activity.findViewById(R.id.conversationSearchResultsContainer), activity.getString(R.string.conversation_search_more_results)))
        // Waits for the server's log line of a successful search with limit 20.
        server.awaitLine(Regex("/search\\?q=note&limit=20 -> 200"))

        // Closing the panel hides it, empties the results and clears the query.
        activity.findViewById<View>(R.id.conversationSearchToggleButton).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.conversationSearchPanel).visibility)
        assertEquals(0, searchResults(activity).size)
        assertEquals("", query.text.toString())
    }

    @Test
    fun reactionsPinsAndDeletesFollowWhatEachKindOfChatAllows() {
        val activity = AppProcess.launchSignedIn()
        val boris = login("boris@example.com")
        // Labels are read from resources once and compared against menu texts below.
        val react = activity.getString(R.string.message_reaction_set_emoji)
        val delete = activity.getString(R.string.message_actions_delete)

        // A subscriber reacts to posts but neither pins, edits nor deletes them.
        openFromHome(activity, CHANNELS_TAB, "Fluxs News")
        // Posts arrive asynchronously; the wait ends once the named post's bubble is bound.
        AppProcess.waitUntil(what = "the posts") { bubble(activity, "Imported from our old channel.") != null }
        // actionsOf opens the long-press menu and closes it again, so the next step starts with no
        // menu open.
        val postActions = actionsOf(activity, "Imported from our old channel.")
        assertTrue(react in postActions)
        // The message argument prints the actual labels if a forbidden action shows up.
        assertTrue(
            postActions.toString(),
            listOf(R.string.message_actions_pin_channel_post, R.string.message_actions_edit_channel_post, R.string.message_actions_delete)
                .map { activity.getString(it) }.none { it in postActions },
        )
        // Returns to the home lists so that the next chat can be opened from them.
        back(activity)

        // One message is pinned at a time; a reaction keeps the pin; deleting the pinned message clears the card.
        openFromHome(activity, DIRECT_TAB, "Boris Volkov")
        // The chat id lets the test read the pin straight from the server.
        val chatId = chatId(activity)
        val hi = "Hi Anna! Did you see the new delivery schedule?"
        val mine = "Yes, looks good. I will share it with the team."
        AppProcess.waitUntil(what = "the messages") { bubble(activity, mine) != null }
        // Unlike `mine`, this message is not the user's own, and its menu has no delete.
        assertFalse(delete in actionsOf(activity, hi))
        // messageActions opens the named message's menu and picks the given action.
        messageActions(activity, hi, activity.getString(R.string.message_actions_pin_chat_message))
        // pinnedText is empty while the card is hidden, so this poll waits until the card is shown
        // and ends with the pinned text.
        AppProcess.waitUntil(what = "the first pin") { pinnedText(activity).endsWith(hi) }
        messageActions(activity, mine, activity.getString(R.string.message_actions_pin_chat_message))
        // Pinning a second message replaces the first one on the card.
        AppProcess.waitUntil(what = "the second pin") { pinnedText(activity).endsWith(mine) }
        // The server, read with Boris's token, reports the second message as the pin.
        assertEquals(mine, pinnedAt(boris, chatId)?.getString("body"))
        // The first message offers pin again, so it no longer holds the pin.
        assertTrue(activity.getString(R.string.message_actions_pin_chat_message) in actionsOf(activity, hi))
        messageActions(activity, mine, react)
        // Picks THUMBS_UP from the reaction dialog.
        clickItem(latestDialog(), THUMBS_UP)
        // The bubble shows the emoji with a count of 1.
        AppProcess.waitUntil(what = "the reaction") { AppProcess.findText(bubble(activity, mine)!!, "$THUMBS_UP 1") != null }
        assertTrue(pinnedText(activity).endsWith(mine))
        // The pinned message's menu offers unpin instead of pin.
        assertTrue(activity.getString(R.string.message_actions_unpin_chat_message) in actionsOf(activity, mine))
        messageActions(activity, mine, delete)
        // Delete asks for confirmation, and the positive button confirms it.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The card hides once the pinned message is gone.
        AppProcess.waitUntil(what = "the card gone") { activity.findViewById<View>(R.id.conversationPinnedCard).visibility == View.GONE }
        // The server no longer reports a pinned_message for the chat.
        assertNull(pinnedAt(boris, chatId))
        back(activity)

        // Task messages take no reactions, pins or deletes, whatever the server says of them.
        openTask(activity, "Northwind Logistics", "Prepare the price list")
        AppProcess.waitUntil(what = "the task's messages") { bubble(activity, "Will do.") != null }
        // The delete hint stays hidden in a task chat.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.messageDeleteHintText).visibility)
        val actions = actionsOf(activity, "Will do.")
        // All four labels for pinning and unpinning, both for chat messages and for channel posts,
        // are checked at once.
        val pins = listOf(
            R.string.message_actions_pin_chat_message, R.string.message_actions_unpin_chat_message,
            R.string.message_actions_pin_channel_post, R.string.message_actions_unpin_channel_post,
        ).map { activity.getString(it) }
        // None of react, delete or any pin label may appear in the menu of a task message.
        assertTrue(actions.toString(), (listOf(react, delete) + pins).none { it in actions })
    }

    @Test
    fun attachmentsStopAtTenFilesAnd25MegabytesEachAndChannelPostsTakeImagesOnly() {
        val activity = AppProcess.launchSignedIn()
        openFromHome(activity, DIRECT_TAB, "Boris Volkov")
        // The attach menu's attach entry starts the system picker, which pickMany answers.
        activity.findViewById<View>(R.id.attachButton).performClick()
        clickItem(latestDialog(), activity.getString(R.string.conversation_attach))
        // Twelve files are created. file-2 weighs 25 × 1024 × 1024 + 1 = 26,214,401 bytes, one
        // byte over the limit, and every other file weighs 10 bytes.
        val uris = (1..12).map { n ->
            val size = if (n == 2) 25 * 1024 * 1024 + 1 else 10
            PickedFiles.add("file-$n.txt", "text/plain", ByteArray(size))
        }
        // All twelve Uris arrive in one picker result.
        pickMany(activity, uris)
        // Ten chips remain: file-1 and file-3 to file-11. file-2 is refused for its size, and
        // file-12 is refused because ten files are already held. The text before " ·" is the file
        // name.
        assertEquals(((1..11) - 2).map { "file-$it.txt" }, chips(activity).map { it.text.toString().substringBefore(" ·") })
        // showedToast searches every toast shown, so the size error counts even though a later
        // toast followed it.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.conversation_attachment_limit_error)))
        // The count error is the last toast shown.
        assertEquals(activity.getString(R.string.conversation_attachment_count_error), ShadowToast.getTextOfLatestToast())
        // A chip's close icon takes its file out again.
        chips(activity).first().performCloseIconClick()
        // Ten chips less the closed one leave 9.
        assertEquals(9, chips(activity).size)
        back(activity)

        // A channel post: only "attach" is offered, the picker asks for images, and other files are refused.
        openFromHome(activity, CHANNELS_TAB, "Team updates")
        // In a channel the attach menu holds a single entry.
        activity.findViewById<View>(R.id.attachButton).performClick()
        val menu = latestDialog()
        assertEquals(listOf(activity.getString(R.string.conversation_attach)), listItems(menu))
        clickItem(menu, activity.getString(R.string.conversation_attach))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("image/*", request.intent.type)
        // The picker answers with a PDF anyway.
        shadowOf(activity).receiveResult(
            request.intent,
            Activity.RESULT_OK,
            Intent().setData(PickedFiles.add("notes.pdf", "application/pdf", "%PDF".toByteArray())),
        )
        // Lets the app handle the result before the checks.
        AppProcess.idle()
        // The non-image is refused with the image-only message, and no chip is added.
        assertEquals(activity.getString(R.string.conversation_channel_publish_image_only), ShadowToast.getTextOfLatestToast())
        assertEquals(0, chips(activity).size)
    }

    @Test
    fun aVoiceNoteNeedsThePermissionAndARecordingWithoutSoundIsNotKept() {
        val activity = AppProcess.launchSignedIn()
        openFromHome(activity, DIRECT_TAB, "Boris Volkov")
        // The send button reads stop while recording and send otherwise.
        val send = activity.findViewById<TextView>(R.id.sendButton)

        // The system prompt of the start (notifications) is answered first, as the user does.
        answerPermissionPrompt(activity, granted = false)
        // Without the permission the system is asked; a refusal is said, a grant readies the voice mode.
        for (granted in listOf(false, true)) {
            // Each round starts voice mode from the attach menu.
            activity.findViewById<View>(R.id.attachButton).performClick()
            clickItem(latestDialog(), activity.getString(R.string.conversation_voice_start))
            // In the grant round, the permission is granted in the shadow application before the
            // prompt is answered, so the app's check after the answer finds it.
            if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            // The prompt asks for RECORD_AUDIO alone.
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), answerPermissionPrompt(activity, granted))
            AppProcess.idle()
            // A refusal shows the record error; a grant shows the ready message.
            val said = if (granted) R.string.conversation_voice_mode_ready else R.string.conversation_voice_record_error
            assertEquals(activity.getString(said), ShadowToast.getTextOfLatestToast())
            // In both rounds the button still reads send, because no recording has started yet.
            assertEquals(activity.getString(R.string.conversation_send), send.text.toString())
        }

        // Robolectric's recorder writes nothing: an empty recording is dropped, not attached.
        activity.findViewById<View>(R.id.attachButton).performClick()
        // With the permission held, voice start begins recording at once, and the button turns
        // into stop.
        clickItem(latestDialog(), activity.getString(R.string.conversation_voice_start))
        assertEquals(activity.getString(R.string.conversation_voice_stop), send.text.toString())
        // The emoji picker stays disabled while recording.
        assertFalse(activity.findViewById<View>(R.id.emojiPickerButton).isEnabled)
        // Pressing stop ends the recording.
        send.performClick()
        // The empty recording is reported with the same record error as a refused permission.
        assertEquals(activity.getString(R.string.conversation_voice_record_error), ShadowToast.getTextOfLatestToast())
        assertEquals(0, chips(activity).size)
        assertEquals(activity.getString(R.string.conversation_send), send.text.toString())
        // No voice- file is left in the cache dir. listFiles can return null, hence orEmpty.
        assertTrue(activity.cacheDir.listFiles().orEmpty().none { it.name.startsWith("voice-") })
    }

    @Test
    fun aFailedSendKeepsTheTextAndAForwardToSomeoneWithoutAChatOpensOne() {
        val activity = AppProcess.launchSignedIn()
        val olga = login("olga@example.com")
        openFromHome(activity, DIRECT_TAB, "Boris Volkov")
        val great = "Great. Let's discuss the offers tomorrow."
        // Waits for the chat's messages, including the one forwarded later.
        AppProcess.waitUntil(what = "the messages") { bubble(activity, great) != null }

        // This text is typed before the failed send.
        input(activity).setText("Sent when the line is back")
        withServerUnreachable {
            activity.findViewById<View>(R.id.sendButton).performClick()
            AppProcess.waitUntil(what = "the send error") {
                // getString with an empty argument gives the bare prefix, so startsWith matches
                // whatever detail follows it.
                statusText(activity).startsWith(activity.getString(R.string.conversation_send_error_prefix, ""))
            }
        }
        // After the failure the input keeps the typed text.
        assertEquals("Sent when the line is back", input(activity).text.toString())
        // Both the input and the send button are enabled again, ready for a retry.
        assertTrue(input(activity).isEnabled && activity.findViewById<View>(R.id.sendButton).isEnabled)
        // The same text is sent once the server can be reached.
        activity.findViewById<View>(R.id.sendButton).performClick()
        AppProcess.waitUntil(what = "the message sent") { bubble(activity, "Sent when the line is back") != null }

        // Olga has no chat with Anna yet: the forward opens one and sends the copy there.
        bubble(activity, great)!!.findViewById<View>(R.id.messageForwardButton).performClick()
        // A `var` because the poll below assigns it from inside its lambda.
        var targets: AlertDialog? = null
        AppProcess.waitUntil(what = "the forward targets") {
            // Only a shown list dialog with more than one entry counts, so the wait passes an
            // empty or earlier dialog and ends on the loaded targets.
            targets = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.listView != null && listItems(it).size > 1 }
            targets != null
        }
        // A person without a chat appears as the name, then the new-chat note on a second line.
        val newChat = "Olga Orlova\n" + activity.getString(R.string.message_forward_new_chat)
        assertTrue(listItems(targets!!).toString(), newChat in listItems(targets!!))
        // Without a choice nothing is sent.
        targets!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Pressing OK with nothing chosen sends nothing and shows only the target-required toast.
        AppProcess.idle()
        assertEquals(activity.getString(R.string.message_forward_target_required), ShadowToast.getTextOfLatestToast())
        // The forward button is pressed again. This time the wait looks for the new-chat entry
        // itself.
        bubble(activity, great)!!.findViewById<View>(R.id.messageForwardButton).performClick()
        AppProcess.waitUntil(what = "the forward targets again") {
            targets = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.listView != null && newChat in listItems(it) }
            targets != null
        }
        // Chooses Olga's entry, then confirms.
        clickItem(targets!!, newChat)
        targets!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The success toast marks the end of the forward.
        AppProcess.waitUntil(what = "the forward") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.message_forward_success) }
        // From Olga's side, a direct chat with Anna now exists and holds exactly one message, the
        // forwarded text.
        val chat = directChat(olga, "Anna Smirnova")
        assertEquals(great, messagesOf(olga, chat.get("id").toString()).single().getString("body"))
    }

    // ---------------------------------------------------------------- helpers

    private fun readMarks(chatId: String): Int = server.countLines("POST service.example/api/mobile/direct-conversations/$chatId/read -> 200")

    /**
     * Reads the search status line as a plain string.
     */
    private fun searchStatus(activity: Activity): String =
        activity.findViewById<TextView>(R.id.conversationSearchStatusText).text.toString()

    /**
     * Returns the empty string while the pinned card is hidden, so callers can use endsWith
     * without a null check.
     */
    private fun pinnedText(activity: Activity): String =
        activity.findViewById<View>(R.id.conversationPinnedCard).takeIf { it.visibility == View.VISIBLE }
            ?.let { activity.findViewById<TextView>(R.id.conversationPinnedBodyText).text.toString() }.orEmpty()

    /**
     * Reads the pin with the given token. optJSONObject yields null unless pinned_message holds an
     * object.
     */
    private fun pinnedAt(token: String, chatId: String): JSONObject? =
        api(token, "GET", "/direct-conversations/$chatId").getJSONObject("conversation").optJSONObject("pinned_message")

    /** The labels of a message's actions; the dialog is closed again. */
    private fun actionsOf(activity: Activity, body: String): List<String> {
        // Scrolls only when the bubble is not bound yet.
        if (bubble(activity, body) == null) scrollTo(activity, body)
        // The long press goes to the bubble card, which opens the actions dialog.
        bubble(activity, body)!!.findViewById<View>(R.id.bubbleCard).performLongClick()
        val dialog = latestDialog()
        // The labels are read before dismiss. Idling afterwards lets the dialog close before the
        // caller's next step.
        return listItems(dialog).also {
            dialog.dismiss()
            AppProcess.idle()
        }
    }

    /** Answers the system's permission prompt that the app started last; returns the permissions it asked for. */
    private fun answerPermissionPrompt(activity: Activity, granted: Boolean): List<String> {
        // Takes started activities one by one and skips any that are not the permission request.
        // `first` throws if no request is found.
        val prompt = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }
        // The requested names come from the request's extras; `!!` fails if they are absent.
        val names = prompt.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // One result per name, all granted or all denied.
        val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // The answer carries the same names and the results under the extras used for permission
        // results.
        shadowOf(activity).receiveResult(
            prompt.intent,
            Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results),
        )
        // Lets the app act on the answer before the caller checks toasts or buttons.
        AppProcess.idle()
        // Returns the names so callers can assert which permissions were asked for.
        return names.toList()
    }

    /** The system picker answers with several content Uris at once. */
    private fun pickMany(activity: Activity, uris: List<android.net.Uri>) {
        // The next started activity must be the picker, and it must allow several choices.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // The first Uri starts the ClipData and the rest are added as items, so all of them arrive
        // in order.
        val clip = ClipData.newRawUri("files", uris.first())
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        // The picked files travel in clipData, not in the intent's data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        AppProcess.idle()
    }
}
