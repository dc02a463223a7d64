/*
 * Exercises the chat screen under Robolectric against a FluxsServer loaded from the
 * conversation-seed.json resource. Each test opens a chat the way a user would, acts on its views,
 * then reads the outcome back from the server's API as one of the seeded users. ChatScreenTest
 * holds the shared steps: reaching a chat from the home tabs or a company's task list, reading
 * bubbles from the message RecyclerView in on-screen order, and driving AlertDialogs and the
 * composer picker sheet. It also answers system pickers and choosers through activity shadows and
 * calls the HTTP API directly. Many helpers idle or wait on AppProcess before reading views, so
 * the results of the app's asynchronous work are on screen when read.
 */
package io.alsabex.fluxs

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToast

/** The chat screen, from the app's start through its own controls. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ConversationJobsTest : ChatScreenTest() {
    /**
     * Overrides the base class's abstract server, so the shared helpers read this seeded instance.
     * The !! fails at once if the seed resource is missing.
     */
    @get:Rule override val server = FluxsServer(
        File(ConversationJobsTest::class.java.getResource("/conversation-seed.json")!!.toURI())
    )

    // ---------------------------------------------------------------- open a chat

    @Test
    fun eachKindOfChatOpensWithItsMessagesAndIsMarkedRead() {
        // Unread counts are read before the app opens anything. The later waits for zero then show
        // that opening each chat marks it read at the server.
        val anna = login("anna@example.com")
        assertEquals(1, siteChat(anna, "Visitor Olga").getInt("unread_by_admin"))
        assertEquals(1, directChat(anna, "Boris Volkov").getInt("unread_count"))
        assertEquals(2, channelItem(anna, "Fluxs News").getInt("unread_count"))
        val activity = AppProcess.launchSignedIn()

        // The tab positions come from the companion constants.
        openFromHome(activity, SITE_TAB, "Visitor Olga")
        AppProcess.waitUntil(what = "the site chat's messages") { "Great, I will order a bouquet." in bodies(activity) }
        assertEquals(
            listOf("Hello! Do you deliver on Sundays?", "Hello! Yes, from 10:00 to 18:00.", "Great, I will order a bouquet."),
            bodies(activity),
        )
        // This waits on the server, not on the screen, because marking read is a separate request.
        AppProcess.waitUntil(what = "the site chat read at the server") { siteChat(anna, "Visitor Olga").getInt("unread_by_admin") == 0 }
        back(activity)

        openFromHome(activity, DIRECT_TAB, "Boris Volkov")
        AppProcess.waitUntil(what = "the direct chat's messages") { bodies(activity).size == 3 }
        assertEquals("Great. Let's discuss the offers tomorrow.", bodies(activity).last())
        // A one-to-one chat shows the call button. The group below hides it and shows group
        // settings instead.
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
        // The adapter holds all three posts even though not all are laid out. The first post is
        // therefore read only after scrolling to the top.
        assertEquals(3, adapterCount(activity))
        scrollToTop(activity)
        assertEquals("This channel brings the product news.", bodies(activity).first())
        // A subscriber reads the channel; the composer is for those who publish.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.messageComposerCard).visibility)
        AppProcess.waitUntil(what = "the channel read at the server") { channelItem(anna, "Fluxs News").getInt("unread_count") == 0 }
        back(activity)

        // Task chats are reached through the companies tab, not from the home section tabs.
        openTask(activity, "Northwind Logistics", "Prepare the price list")
        AppProcess.waitUntil(what = "the task's messages") { "Will do." in bodies(activity) }
        assertEquals(listOf("Anna, please update the prices by Friday.", "Will do."), bodies(activity))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.messageComposerCard).visibility)
    }

    @Test
    fun scrollingToTheTopLoadsOlderPagesAndThePinnedCardJumpsToItsMessage() {
        val anna = login("anna@example.com")
        val chatId = directChat(anna, "Maria Sokolova").get("id").toString()
        // The pin is set through the API before launch, so the pinned card must appear on the
        // first opening.
        val note3 = messagesOf(anna, chatId).single { it.getString("body") == "Note 3" }.get("id").toString()
        api(anna, "POST", "/direct-conversations/$chatId/messages/$note3/pin")
        val activity = AppProcess.launchSignedIn()
        openFromHome(activity, DIRECT_TAB, "Maria Sokolova")
        AppProcess.waitUntil(what = "the latest page") { "Note 45" in bodies(activity) }
        // Pages are 20 messages, and the seed holds 45 notes. The counts go 20, then 40, then 45,
        // when the last older page brings the remaining 5.
        assertEquals(20, adapterCount(activity))

        scrollToTop(activity)
        AppProcess.waitUntil(what = "the second page") { adapterCount(activity) == 40 }
        scrollToTop(activity)
        AppProcess.waitUntil(what = "the first page") { adapterCount(activity) == 45 }
        // olderPageRequests counts successful requests with before_message_id in the server log,
        // here one per older page.
        AppProcess.waitUntil(what = "the two older pages at the server") { olderPageRequests() == 2 }
        // At the top nothing older is asked for.
        scrollToTop(activity)
        // A longer idle gives any third older-page request time to appear before the count is
        // checked.
        AppProcess.idle(500)
        assertEquals("Note 1", bodies(activity).first())
        assertEquals(listOf(45, 2), listOf(adapterCount(activity), olderPageRequests()))

        // The pinned card names the pinned message and jumps to it.
        val card = activity.findViewById<TextView>(R.id.conversationPinnedBodyText)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.conversationPinnedCard).visibility)
        // Only the text after the final newline is checked; the line above it is left unchecked.
        assertTrue(card.text.toString(), card.text.endsWith("\nNote 3"))
        // Scrolling to the bottom puts Note 3 off screen, so the card's click has to bring it
        // back.
        scrollToBottom(activity)
        activity.findViewById<View>(R.id.conversationPinnedCard).performClick()
        AppProcess.waitUntil(what = "the pinned message on screen") { bubble(activity, "Note 3") != null }
        // A foreground on the overlay frame is how the jumped-to message is shown as highlighted.
        assertTrue(bubble(activity, "Note 3")!!.findViewById<View>(R.id.messageBubbleOverlayFrame).foreground != null)
    }

    @Test
    fun theCachedCopyShowsFirstWhenTheServerCannotBeReached() {
        // The first, online visit fills whatever the screen keeps, so the second visit has
        // something to show offline.
        val activity = AppProcess.launchSignedIn()
        openFromHome(activity, DIRECT_TAB, "Boris Volkov")
        AppProcess.waitUntil(what = "the messages") { bodies(activity).size == 3 }
        back(activity)

        withServerUnreachable {
            // The title is not awaited here. The header must be filled from what was kept, and it
            // is checked after a single idle.
            openFromHome(activity, DIRECT_TAB, "Boris Volkov", awaitTitle = false)
            AppProcess.idle()
            assertEquals("Boris Volkov", headerTitle(activity))
            assertEquals(3, bodies(activity).size)
            AppProcess.waitUntil(what = "the reconnecting note") {
                statusText(activity) == activity.getString(R.string.conversation_reconnecting)
            }
            // The kept messages stay on screen while the connection keeps failing.
            assertEquals(3, bodies(activity).size)
        }
    }


    // ---------------------------------------------------------------- send

    @Test
    fun textWithAnEmojiAndAStickerFromThePickerArriveAtTheServer() {
        val activity = AppProcess.launchSignedIn()
        val boris = login("boris@example.com")
        openFromHome(activity, DIRECT_TAB, "Boris Volkov")
        val chatId = chatId(activity)
        // The cursor goes to the end, so the picked emoji is inserted after the existing text.
        input(activity).setText("Party on Friday ")
        input(activity).setSelection(input(activity).length())

        // The emoji tab: a new emoji is added to the set, then picked into the text.
        activity.findViewById<View>(R.id.emojiPickerButton).performClick()
        var sheet = pickerSheet(activity)
        // In the emoji tab, the action button opens a dialog for adding a new emoji to the set.
        sheet.requireView().findViewById<View>(R.id.composerPickerActionButton).performClick()
        val addEmoji = latestDialog()
        // The add dialog has exactly one input, which single() enforces.
        dialogInputs(addEmoji).single().setText("\uD83C\uDF89")
        addEmoji.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppProcess.idle()
        pickerCells(sheet, R.id.composerEmojiRecycler)
            .single { it.findViewById<TextView>(R.id.composerEmojiText).text.toString() == "\uD83C\uDF89" }.performClick()
        AppProcess.idle()
        assertEquals("Party on Friday \uD83C\uDF89", input(activity).text.toString())

        // The sticker tab: a picked clip becomes a sticker of one's own set, then goes with the message.
        activity.findViewById<View>(R.id.emojiPickerButton).performClick()
        sheet = pickerSheet(activity)
        // Tab index 1 of the picker sheet is the sticker tab. Its action button starts a system
        // file pick.
        sheet.requireView().findViewById<TabLayout>(R.id.composerPickerTabs).getTabAt(1)!!.select()
        sheet.requireView().findViewById<View>(R.id.composerPickerActionButton).performClick()
        AppProcess.idle()
        // Answers the pending GET_CONTENT request with the clip, which the app imports as a
        // sticker.
        pick(activity, "party.mp4", "video/mp4", STICKER_CLIP)
        assertEquals(activity.getString(R.string.conversation_picker_sticker_import_success), ShadowToast.getTextOfLatestToast())
        sheet = pickerSheet(activity)
        // The sticker grid has exactly one cell, the imported clip. Picking it attaches it as a
        // chip rather than sending it.
        pickerCells(sheet, R.id.composerStickerRecycler).single().performClick()
        AppProcess.idle()
        assertEquals(activity.getString(R.string.conversation_picker_sticker_added), ShadowToast.getTextOfLatestToast())
        assertEquals(1, chips(activity).size)

        activity.findViewById<View>(R.id.sendButton).performClick()
        AppProcess.waitUntil(what = "the sent message") { "Party on Friday \uD83C\uDF89" in bodies(activity) }
        // After a send the composer is cleared of both text and attachment chips.
        assertEquals("", input(activity).text.toString())
        assertEquals(0, chips(activity).size)
        val sent = messagesOf(boris, chatId).last()
        assertEquals("Party on Friday \uD83C\uDF89", sent.getString("body"))
        val sticker = sent.getJSONArray("attachments").getJSONObject(0)
        assertEquals("video/mp4", sticker.getString("mime"))
        // The sticker's file name is chosen by the app, not taken from "party.mp4"; only its
        // pattern is checked.
        assertTrue(sticker.getString("name"), Regex("fluxs_sticker_.*\\.mp4").matches(sticker.getString("name")))
        // The clip survives the import and upload byte for byte.
        assertTrue(download(sticker.getString("url")).contentEquals(STICKER_CLIP))
    }

    /**
     * The downloaded voice note is later compared with RecordingMediaRecorder.RECORDED. Under this
     * shadow the recording is therefore expected to produce exactly those bytes.
     */
    @Test
    @Config(shadows = [RecordingMediaRecorder::class])
    fun aPickedFileAndAVoiceNoteArriveAtTheServer() {
        val activity = AppProcess.launchSignedIn()
        val boris = login("boris@example.com")
        openFromHome(activity, DIRECT_TAB, "Boris Volkov")
        val chatId = chatId(activity)

        activity.findViewById<View>(R.id.attachButton).performClick()
        // The attach menu's file item starts a GET_CONTENT request, which pick answers on the next
        // line.
        clickItem(latestDialog(), activity.getString(R.string.conversation_attach))
        pick(activity, "report.pdf", "application/pdf", "%PDF-1.4 report".toByteArray())
        // Chip labels carry more text after " ·", so only the part before it, the file name, is
        // compared.
        assertEquals(listOf("report.pdf"), chips(activity).map { it.text.toString().substringBefore(" ·") })
        activity.findViewById<View>(R.id.sendButton).performClick()
        // The file has arrived once the last message at the server has one attachment.
        AppProcess.waitUntil(what = "the file at the server") {
            messagesOf(boris, chatId).last().getJSONArray("attachments").length() == 1
        }
        val file = messagesOf(boris, chatId).last().getJSONArray("attachments").getJSONObject(0)
        assertEquals(listOf("report.pdf", "application/pdf"), listOf(file.getString("name"), file.getString("mime")))
        AppProcess.waitUntil(what = "the file's bubble") { AppProcess.findText(list(activity), "report.pdf") != null }

        // A voice note: recorded from the attach menu, stopped with the send button, then sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.findViewById<View>(R.id.attachButton).performClick()
        clickItem(latestDialog(), activity.getString(R.string.conversation_voice_start))
        // While recording, the send button's label becomes stop. After stopping it becomes send,
        // with the recording attached as a chip.
        val send = activity.findViewById<TextView>(R.id.sendButton)
        assertEquals(activity.getString(R.string.conversation_voice_stop), send.text.toString())
        send.performClick()
        assertEquals(activity.getString(R.string.conversation_voice_send), send.text.toString())
        assertTrue(chips(activity).single().text.startsWith("voice-"))
        send.performClick()
        AppProcess.waitUntil(what = "the voice note at the server") {
            // optJSONObject gives null until the last message has an attachment, so the condition
            // stays false until the voice note lands.
            messagesOf(boris, chatId).last().getJSONArray("attachments").optJSONObject(0)?.optString("mime") == "audio/mp4"
        }
        val voice = messagesOf(boris, chatId).last().getJSONArray("attachments").getJSONObject(0)
        // The uploaded name has the form voice-<digits>.m4a, sent as audio/mp4.
        assertTrue(voice.getString("name"), Regex("voice-\\d+\\.m4a").matches(voice.getString("name")))
        assertTrue(download(voice.getString("url")).contentEquals(RecordingMediaRecorder.RECORDED))
        AppProcess.waitUntil(what = "the voice note's card") {
            AppProcess.findText(list(activity), activity.getString(R.string.conversation_attachment_audio_voice_label)) != null
        }
    }

    @Test
    fun aChannelPostWithItsNewsTitleAndATaskMessageArriveAtTheServer() {
        val activity = AppProcess.launchSignedIn()
        val boris = login("boris@example.com")
        openFromHome(activity, CHANNELS_TAB, "Team updates")
        val channelId = chatId(activity)
        // The news title field shows only in a channel's composer.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.channelNewsTitleInputLayout).visibility)
        // The title and the body travel together in one publish.
        activity.findViewById<TextView>(R.id.channelNewsTitleInput).text = "Office hours"
        input(activity).setText("We open at nine from Monday.")
        activity.findViewById<View>(R.id.sendButton).performClick()
        AppProcess.waitUntil(what = "the new post") { "We open at nine from Monday." in bodies(activity) }
        assertEquals(activity.getString(R.string.conversation_channel_publish_success), ShadowToast.getTextOfLatestToast())
        assertEquals(
            "Office hours",
            bubble(activity, "We open at nine from Monday.")!!.findViewById<TextView>(R.id.channelPostTitleText).text.toString(),
        )
        val post = api(boris, "GET", "/channels/$channelId").getJSONArray("posts").objects().last()
        assertEquals(listOf("Office hours", "We open at nine from Monday."), listOf(post.getString("news_title"), post.getString("body")))
        back(activity)

        openTask(activity, "Northwind Logistics", "Prepare the price list")
        // A task chat's conversationId holds the company id and the task id, joined by a colon.
        val (companyId, taskId) = chatId(activity).split(":")
        input(activity).setText("The new prices are in the shared folder.")
        activity.findViewById<View>(R.id.sendButton).performClick()
        AppProcess.waitUntil(what = "the task message") { "The new prices are in the shared folder." in bodies(activity) }
        val task = api(boris, "GET", "/companies/$companyId/tasks/$taskId").getJSONArray("messages").objects().last()
        assertEquals("The new prices are in the shared folder.", task.getString("body"))
        // The server records Anna, the app's signed-in user, as the sender.
        assertEquals("Anna Smirnova", task.getJSONObject("sender").getString("name"))
    }


    // ---------------------------------------------------------------- react

    @Test
    fun aReactionChosenInTheMessageActionsCountsAtTheServerAndItsChipAddsAnother() {
        val activity = AppProcess.launchSignedIn()
        val boris = login("boris@example.com")
        openFromHome(activity, DIRECT_TAB, "Boris Volkov")
        val chatId = chatId(activity)
        val great = "Great. Let's discuss the offers tomorrow."
        AppProcess.waitUntil(what = "the message") { bubble(activity, great) != null }
        // The reaction is set through the long-press actions, then chosen from the emoji list
        // dialog.
        messageActions(activity, great, activity.getString(R.string.message_reaction_set_emoji))
        clickItem(latestDialog(), THUMBS_UP)
        // After one reaction the tray holds two chips: the reaction with its count, then a "+"
        // chip.
        AppProcess.waitUntil(what = "the reaction chip") { reactionChips(activity, great).map { it.text.toString() } == listOf("$THUMBS_UP 1", "+") }
        // The chip is checked because the signed-in user reacted.
        assertTrue(reactionChips(activity, great).first().isChecked)
        var reaction = messagesOf(boris, chatId).single { it.getString("body") == great }.getJSONArray("reactions").getJSONObject(0)
        // Read as Boris, the reaction is not his own, so reacted_by_me is false while the count is
        // 1.
        assertEquals(listOf(THUMBS_UP, 1, false), listOf(reaction.getString("emoji"), reaction.getInt("count"), reaction.getBoolean("reacted_by_me")))

        // Clicking the existing chip adds another of the same reaction rather than removing
        // Anna's, so the count goes from 1 to 2.
        reactionChips(activity, great).first().performClick()
        AppProcess.waitUntil(what = "the second reaction") { reactionChips(activity, great).first().text.toString() == "$THUMBS_UP 2" }
        reaction = messagesOf(boris, chatId).single { it.getString("body") == great }.getJSONArray("reactions").getJSONObject(0)
        assertEquals(2, reaction.getInt("count"))
    }

    // ---------------------------------------------------------------- pin

    @Test
    fun aPinnedMessageShowsOnThePinnedCardUntilItIsUnpinnedFromThere() {
        val activity = AppProcess.launchSignedIn()
        val boris = login("boris@example.com")
        openFromHome(activity, DIRECT_TAB, "Boris Volkov")
        val chatId = chatId(activity)
        val hi = "Hi Anna! Did you see the new delivery schedule?"
        AppProcess.waitUntil(what = "the message") { bubble(activity, hi) != null }
        val pinnedCard = activity.findViewById<View>(R.id.conversationPinnedCard)
        // A chat with nothing pinned keeps the card hidden.
        assertEquals(View.GONE, pinnedCard.visibility)
        messageActions(activity, hi, activity.getString(R.string.message_actions_pin_chat_message))
        AppProcess.waitUntil(what = "the pinned card") { pinnedCard.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.conversation_channel_pin_success), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.findViewById<TextView>(R.id.conversationPinnedBodyText).text.endsWith("\n$hi"))
        val pinned = api(boris, "GET", "/direct-conversations/$chatId").getJSONObject("conversation").getJSONObject("pinned_message")
        assertEquals(hi, pinned.getString("body"))

        // A long press on the pinned card offers unpinning.
        pinnedCard.performLongClick()
        clickItem(latestDialog(), activity.getString(R.string.message_actions_unpin_chat_message))
        AppProcess.waitUntil(what = "the card gone") { pinnedCard.visibility == View.GONE }
        assertEquals(activity.getString(R.string.conversation_channel_unpin_success), ShadowToast.getTextOfLatestToast())
        // After unpinning, the server returns pinned_message as JSON null.
        assertTrue(api(boris, "GET", "/direct-conversations/$chatId").getJSONObject("conversation").isNull("pinned_message"))
    }

    // ---------------------------------------------------------------- search

    @Test
    fun aSearchResultOpensItsMessageOnAPageAroundItAndTheBottomBringsTheLatestBack() {
        val activity = AppProcess.launchSignedIn()
        openFromHome(activity, DIRECT_TAB, "Maria Sokolova")
        AppProcess.waitUntil(what = "the latest page") { "Note 45" in bodies(activity) }
        activity.findViewById<View>(R.id.conversationSearchToggleButton).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.conversationSearchPanel).visibility)
        val query = activity.findViewById<EditText>(R.id.conversationSearchInput)
        // "note 7" differs in case from "Note 7", and no other note from 1 to 45 contains it, so
        // the result list has a single entry.
        query.setText("note 7")
        // The search runs from the keyboard's search action, not from a button.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        AppProcess.waitUntil(what = "the results") { searchResults(activity).isNotEmpty() }
        val result = searchResults(activity).single()
        // A result reads as the chat title, " · " and further text, then a newline and the message
        // body.
        assertTrue(result.text.toString(), result.text.startsWith("Maria Sokolova · ") && result.text.endsWith("\nNote 7"))

        result.performClick()
        AppProcess.waitUntil(what = "the found message") { bubble(activity, "Note 7") != null }
        assertTrue(bubble(activity, "Note 7")!!.findViewById<View>(R.id.messageBubbleOverlayFrame).foreground != null)
        // Opening a result loads a page of 20 around the found message instead of the latest page.
        server.awaitLine(Regex("GET service.example/api/mobile/direct-conversations/\\d+\\?limit=20&around_message_id=\\d+ -> 200"))
        // The around page replaces the latest page rather than adding to it, so Note 45 is gone.
        assertTrue("Note 45" !in bodies(activity))

        // Scrolling far past the end of the around page brings the latest page back.
        list(activity).scrollBy(0, 100_000)
        AppProcess.waitUntil(what = "the latest page again") { "Note 45" in bodies(activity) }
    }

    // ---------------------------------------------------------------- delete, edit, refresh media

    @Test
    fun theOwnerDeletesAMessageEditsAndDeletesPostsAndRefreshesImportedMedia() {
        // Signed in as Boris, who owns the message to delete and can edit and delete the channel's
        // posts.
        val activity = AppProcess.launchSignedIn("boris@example.com")
        val anna = login("anna@example.com")
        // Literal tab indexes are used here instead of the constants: for this user the direct
        // chat sits at 0 and the channel at 1.
        openFromHome(activity, 0, "Anna Smirnova")
        val chatId = chatId(activity)
        val hi = "Hi Anna! Did you see the new delivery schedule?"
        AppProcess.waitUntil(what = "the message") { bubble(activity, hi) != null }
        // The hint above the composer says how: hold a message.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.messageDeleteHintText).visibility)
        assertEquals("Hold a message to delete it", activity.findViewById<TextView>(R.id.messageDeleteHintText).text.toString())
        messageActions(activity, hi, activity.getString(R.string.message_actions_delete))
        // Deleting asks for confirmation, and the positive button confirms it.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppProcess.waitUntil(what = "the message gone") { bubble(activity, hi) == null }
        assertTrue(messagesOf(anna, chatId).none { it.getString("body") == hi })
        back(activity)

        openFromHome(activity, 1, "Fluxs News")
        val channelId = chatId(activity)
        scrollToTop(activity)
        val welcome = "This channel brings the product news."
        AppProcess.waitUntil(what = "the first post") { bubble(activity, welcome) != null }
        messageActions(activity, welcome, activity.getString(R.string.message_actions_edit_channel_post))
        val editor = latestDialog()
        // The editor has two inputs, taken as title then body in their layout order.
        val (title, body) = dialogInputs(editor)
        assertEquals(listOf("Welcome", welcome), listOf(title.text.toString(), body.text.toString()))
        title.setText("Welcome aboard")
        body.setText("This channel brings the product news every week.")
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppProcess.waitUntil(what = "the edited post") { bubble(activity, "This channel brings the product news every week.") != null }
        assertEquals(activity.getString(R.string.conversation_channel_edit_post_success), ShadowToast.getTextOfLatestToast())
        var posts = api(anna, "GET", "/channels/$channelId").getJSONArray("posts").objects()
        assertEquals("Welcome aboard", posts.first().getString("news_title"))

        messageActions(activity, "This channel brings the product news every week.", activity.getString(R.string.message_actions_delete))
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The channel drops from three posts to two.
        AppProcess.waitUntil(what = "the post gone") { adapterCount(activity) == 2 }
        posts = api(anna, "GET", "/channels/$channelId").getJSONArray("posts").objects()
        assertEquals(listOf("Channels now support comments and reactions.", "Imported from our old channel."), posts.map { it.getString("body") })

        // The imported post's media is asked for again; its address changes.
        scrollToBottom(activity)
        val imported = "Imported from our old channel."
        val before = posts.last().getJSONArray("attachments").getJSONObject(0).getString("url")
        messageActions(activity, imported, activity.getString(R.string.conversation_attachment_refresh_media))
        AppProcess.waitUntil(what = "the refreshed media") {
            ShadowToast.getTextOfLatestToast() == activity.getString(R.string.conversation_attachment_refresh_media_success)
        }
        val after = api(anna, "GET", "/channels/$channelId").getJSONArray("posts").objects().last()
            .getJSONArray("attachments").getJSONObject(0).getString("url")
        // Refreshing appends ?v=1 to the stored media address.
        assertEquals("$before?v=1", after)
        val image = bubble(activity, imported)!!.findViewById<ViewGroup>(R.id.attachmentListContainer).getChildAt(0)
        // The image view's tag holds the address it shows, so the bubble has picked up the new
        // address.
        assertEquals(after, image.tag)
    }


    // ---------------------------------------------------------------- reply, forward, copy, share, previews, media

    @Test
    fun aReplyQuotesItsMessageAForwardReachesAnotherChatAndTheTextIsCopied() {
        val activity = AppProcess.launchSignedIn()
        val anna = login("anna@example.com")
        val boris = login("boris@example.com")
        openFromHome(activity, DIRECT_TAB, "Boris Volkov")
        val chatId = chatId(activity)
        val great = "Great. Let's discuss the offers tomorrow."
        AppProcess.waitUntil(what = "the message") { bubble(activity, great) != null }

        // Replying starts from the bubble's own reply button, which fills the reply card above the
        // composer.
        bubble(activity, great)!!.findViewById<View>(R.id.messageReplyButton).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.replyComposerCard).visibility)
        assertEquals(
            listOf("Boris Volkov", great),
            listOf(R.id.replyComposerAuthorText, R.id.replyComposerBodyText).map { activity.findViewById<TextView>(it).text.toString() },
        )
        input(activity).setText("Tomorrow at ten works.")
        activity.findViewById<View>(R.id.sendButton).performClick()
        AppProcess.waitUntil(what = "the reply") { bubble(activity, "Tomorrow at ten works.") != null }
        assertEquals(activity.getString(R.string.conversation_reply_success), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.replyComposerCard).visibility)
        val reply = bubble(activity, "Tomorrow at ten works.")!!
        assertEquals(View.VISIBLE, reply.findViewById<View>(R.id.replyPreviewContainer).visibility)
        assertEquals(
            listOf("Boris Volkov", great),
            listOf(R.id.replyPreviewAuthorText, R.id.replyPreviewBodyText).map { reply.findViewById<TextView>(it).text.toString() },
        )
        // The server stores the reply with the quote written into its body: two "> " lines, a
        // blank line, then the text.
        assertEquals("> Boris Volkov\n> $great\n\nTomorrow at ten works.", messagesOf(boris, chatId).last().getString("body"))

        bubble(activity, great)!!.findViewById<View>(R.id.messageForwardButton).performClick()
        var targets: AlertDialog? = null
        AppProcess.waitUntil(what = "the forward targets") {
            // Polls until the latest dialog is a showing list dialog that includes Ivan Petrov.
            // Any earlier dialog, or one still without that target, is not used.
            targets = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.listView != null && "Ivan Petrov" in listItems(it) }
            targets != null
        }
        clickItem(targets!!, "Ivan Petrov")
        // Choosing a target only selects it; the positive button sends the forward.
        targets!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppProcess.waitUntil(what = "the forwarded message") {
            ShadowToast.getTextOfLatestToast() == activity.getString(R.string.message_forward_success)
        }
        val ivanChat = directChat(anna, "Ivan Petrov").get("id").toString()
        // The forwarded message is found as the last message of Anna's chat with Ivan.
        assertEquals(great, messagesOf(anna, ivanChat).last().getString("body"))

        messageActions(activity, great, activity.getString(R.string.message_actions_copy_text))
        assertEquals(activity.getString(R.string.message_actions_text_copied), ShadowToast.getTextOfLatestToast())
        assertEquals(great, clipboardText(activity))
    }

    @Test
    fun aMessageSharesOutWithItsFileItsImageOpensFullScreenAndALinkShowsAPreview() {
        val activity = AppProcess.launchSignedIn()
        openFromHome(activity, DIRECT_TAB, "Ivan Petrov")
        val photo = "Sure, here is the first one."
        AppProcess.waitUntil(what = "the photo message") { bubble(activity, photo) != null }

        messageActions(activity, photo, activity.getString(R.string.message_actions_share_external))
        // Sharing goes through the system chooser, and chosen returns the intent wrapped inside
        // it.
        val share = chosen(activity)
        assertEquals(listOf(Intent.ACTION_SEND, "image/png", photo), listOf(share.action, share.type, share.getStringExtra(Intent.EXTRA_TEXT)))
        val stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://io.alsabex.fluxs.fileprovider/shared/sunset.png", stream.toString())
        // The receiving app can read the file only through this Uri grant.
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val sharedFile = File(activity.cacheDir, "shared/sunset.png")
        val image = bubble(activity, photo)!!.findViewById<ViewGroup>(R.id.attachmentListContainer).getChildAt(0) as ImageView
        // The file copied for sharing matches the image's bytes on the server.
        assertTrue(sharedFile.readBytes().contentEquals(download(image.tag as String)))

        // The image opens full screen, zoomable.
        image.performClick()
        AppProcess.idle()
        val viewer = ShadowDialog.getLatestDialog()
        assertTrue(viewer.isShowing)
        // The viewer dialog is searched for the zoomable image view, which gets its drawable once
        // the full image loads.
        val zoomable = findView(viewer.window!!.decorView, FluxsZoomableImageView::class.java)!!
        AppProcess.waitUntil(what = "the full image") { zoomable.drawable != null }
        assertTrue(AppProcess.findText(viewer.window!!.decorView, activity.getString(R.string.conversation_attachment_gallery_caption)) != null)
        viewer.dismiss()

        // A link gets a preview that opens it, and its address can be copied.
        val link = "https://service.example/albums/summer-trip"
        // The link is sent as part of a message, and the preview is built for it after sending.
        input(activity).setText("Our photos: $link")
        activity.findViewById<View>(R.id.sendButton).performClick()
        AppProcess.waitUntil(what = "the link preview") {
            bubble(activity, "Our photos: $link")?.let { AppProcess.findText(it, "Summer trip") } != null
        }
        val preview = bubble(activity, "Our photos: $link")!!.findViewById<ViewGroup>(R.id.linkPreviewContainer)
        // The preview shows, in order, a badge, the page title, the host and an open action.
        assertEquals(
            listOf(activity.getString(R.string.link_preview_link_badge), "Summer trip", "service.example", activity.getString(R.string.link_preview_open)),
            AppProcess.shownTexts(preview),
        )
        AppProcess.findText(preview, activity.getString(R.string.link_preview_open))!!.performClick()
        val open = chosen(activity)
        // Opening the preview hands a VIEW intent for the exact link to the chooser.
        assertEquals(listOf(Intent.ACTION_VIEW, link), listOf(open.action, open.dataString))
        messageActions(activity, "Our photos: $link", activity.getString(R.string.message_actions_copy_link))
        assertEquals(link, clipboardText(activity))
    }

    @Test
    fun audioPlaysInItsCardAndVideosPlayFromTheirAttachmentOrLinkPreview() {
        val boris = login("boris@example.com")
        val anna = login("anna@example.com")
        val chatId = directChat(anna, "Boris Volkov").get("id").toString()
        // Both messages are posted as Boris before launch, so the chat opens with them already
        // present.
        postFile(boris, "/direct-conversations/$chatId/messages", "Listen to this", "jingle.wav", "audio/wav", wav())
        val clip = postFile(boris, "/direct-conversations/$chatId/messages", "Our new clip", "clip.mp4", "video/mp4", STICKER_CLIP)
            .getJSONObject("message").getJSONArray("attachments").getJSONObject(0).getString("url")
        val activity = AppProcess.launchSignedIn()
        openFromHome(activity, DIRECT_TAB, "Boris Volkov")

        // The video attachment plays full screen.
        AppProcess.waitUntil(what = "the video message") { bubble(activity, "Our new clip") != null }
        val attachment = bubble(activity, "Our new clip")!!.findViewById<ViewGroup>(R.id.attachmentListContainer)
        assertTrue(AppProcess.findText(attachment, "clip.mp4") != null)
        AppProcess.findText(attachment, activity.getString(R.string.conversation_attachment_video_open))!!.performClick()
        // The attachment's open action must play the uploaded clip's own address.
        assertVideoPlays(activity, clip)

        // A link straight to the clip previews as a video and plays the same way.
        input(activity).setText("Watch $clip")
        activity.findViewById<View>(R.id.sendButton).performClick()
        AppProcess.waitUntil(what = "the video preview") {
            bubble(activity, "Watch $clip")?.let { AppProcess.findText(it, activity.getString(R.string.link_preview_video_badge)) } != null
        }
        val preview = bubble(activity, "Watch $clip")!!.findViewById<ViewGroup>(R.id.linkPreviewContainer)
        AppProcess.findText(preview, activity.getString(R.string.link_preview_open))!!.performClick()
        assertVideoPlays(activity, clip)

        // The audio card plays in place.
        scrollTo(activity, "Listen to this")
        val card = bubble(activity, "Listen to this")!!.findViewById<ViewGroup>(R.id.attachmentListContainer)
        assertTrue(AppProcess.findText(card, "jingle.wav") != null)
        val play = card.findViewWithTag<View>(FluxsChatMedia.AUDIO_PLAY_BUTTON_TAG)
        assertEquals(activity.getString(R.string.conversation_attachment_audio_play), play.contentDescription)
        // Robolectric's audio output takes the samples at once, so the clip plays through to its end.
        play.performClick()
        val seekBar = findView(card, SeekBar::class.java)!!
        AppProcess.waitUntil(what = "the clip played to its end") {
            // wav() writes 240000 samples at 8000 a second, that is 30 s, so both the position and
            // the length read 0:30. The play button's description returns to play once playback
            // ends.
            AppProcess.shownTexts(card) == listOf("jingle.wav", "0:30", "0:30") &&
                play.contentDescription == activity.getString(R.string.conversation_attachment_audio_play)
        }
        // The seek bar counts milliseconds: 30 s is 30000 for both maximum and progress.
        assertEquals(listOf(30_000, 30_000), listOf(seekBar.max, seekBar.progress))
        // The card fetched the audio file from the server's media path.
        server.awaitLine(Regex("GET service.example/media/\\d+/jingle.wav -> 200"))
    }


    // ---------------------------------------------------------------- bot commands

    @Test
    fun theBotsCommandsGoFromItsMenuOrTheComposerAndTheBotAnswersEach() {
        val activity = AppProcess.launchSignedIn()
        val anna = login("anna@example.com")
        openFromHome(activity, DIRECT_TAB, "Helper Bot")
        val chatId = chatId(activity)
        // A bot chat shows the commands menu and hides the call button.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.botCommandsMenuButton).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.callToggleButton).visibility)

        // The menu sends the chosen command at once.
        for (command in listOf("start", "help")) {
            activity.findViewById<View>(R.id.botCommandsMenuButton).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            val items = (0 until popup.menu.size()).map { popup.menu.getItem(it) }
            // Menu titles read "/command — description", so only the part before the dash is
            // compared.
            assertEquals(listOf("/start", "/help", "/time"), items.map { it.title.toString().substringBefore(" — ") })
            // The trailing space in the prefix keeps one command from matching another that starts
            // with the same letters.
            shadowOf(popup).onMenuItemClickListener.onMenuItemClick(items.single { it.title.startsWith("/$command ") })
            // The command is second to last and the bot's answer last, so the command's place
            // proves the answer arrived.
            AppProcess.waitUntil(what = "the answer to /$command") { bodies(activity).takeLast(2).first() == "/$command" }
        }
        assertEquals("Commands: /start, /help, /time", bodies(activity).last())

        // The dialog puts the command into the composer, to be sent from there.
        activity.findViewById<View>(R.id.botCommandsButton).performClick()
        val dialog = latestDialog()
        // Commands from this dialog are matched by partial text, because each line also carries a
        // description.
        AppProcess.findText(dialog.window!!.decorView, "/time — ", partial = true)!!.performClick()
        // The dialog only fills the composer, with a trailing space, and sends nothing by itself.
        assertEquals("/time ", input(activity).text.toString())
        activity.findViewById<View>(R.id.sendButton).performClick()
        AppProcess.waitUntil(what = "the answer to /time") { bodies(activity).lastOrNull() == "It is always a good time to chat." }
        // The last six messages at the server alternate command and answer, in the order sent.
        assertEquals(
            listOf("/start", "Hello! Send /help for the list of commands.", "/help", "Commands: /start, /help, /time", "/time", "It is always a good time to chat."),
            messagesOf(anna, chatId).takeLast(6).map { it.getString("body") },
        )
    }

    // ---------------------------------------------------------------- content shared into the app

    @Test
    fun textAndAFileSharedIntoTheAppLandInTheComposerOfTheChosenChat() {
        // A signed-in session is set up first, so the shared content reaches a signed-in app.
        AppProcess.launchSignedIn()
        val boris = login("boris@example.com")
        val shared = Intent(Intent.ACTION_SEND)
            .setClassName("io.alsabex.fluxs", SplashActivity::class.java.name)
            .setType("image/*")
            .putExtra(Intent.EXTRA_TEXT, "The plan for Friday")
            .putExtra(Intent.EXTRA_STREAM, PickedFiles.add("plan.png", "image/png", png()))
        val activity = AppProcess.launch(shared).get()
        // A share opens the home screen, and a toast says the content waits for a chat to be
        // chosen.
        assertEquals(R.id.homeFragment, AppProcess.currentDestination(activity))
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.share_pending_toast)))

        openFromHome(activity, DIRECT_TAB, "Boris Volkov")
        val chatId = chatId(activity)
        assertEquals("The plan for Friday", input(activity).text.toString())
        assertEquals(listOf("plan.png"), chips(activity).map { it.text.toString().substringBefore(" ·") })
        // Both toasts are checked as shown at some point, not as the latest.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.conversation_share_added_text)))
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.conversation_share_added_attachments)))
        activity.findViewById<View>(R.id.sendButton).performClick()
        AppProcess.waitUntil(what = "the shared message") { "The plan for Friday" in bodies(activity) }
        val sent = messagesOf(boris, chatId).last()
        assertEquals("The plan for Friday", sent.getString("body"))
        val file = sent.getJSONArray("attachments").getJSONObject(0)
        assertEquals(listOf("plan.png", "image/png"), listOf(file.getString("name"), file.getString("mime")))
        assertTrue(download(file.getString("url")).contentEquals(png()))

        // The share is used once: another chat opens with an empty composer.
        back(activity)
        openFromHome(activity, DIRECT_TAB, "Ivan Petrov")
        assertEquals("", input(activity).text.toString())
        assertEquals(0, chips(activity).size)
    }
}

/**
 * What the chat screen's tests share: the ways into a chat, reading its bubbles and dialogs, the
 * system's pickers and choosers, and the server read back as another client.
 */
abstract class ChatScreenTest {
    /**
     * Each subclass supplies its own seeded server for the shared helpers.
     */
    abstract val server: FluxsServer

    // ---------------------------------------------------------------- helpers: screens

    protected fun openFromHome(activity: MainActivity, tab: Int, title: String, awaitTitle: Boolean = true) {
        activity.findViewById<TabLayout>(R.id.sectionTabs).getTabAt(tab)!!.select()
        AppProcess.waitUntil(what = "'$title' in the list") { title in cardTitles(activity) }
        homeCards(activity).single { it.findViewById<TextView>(R.id.titleText).text.toString() == title }
            .findViewById<View>(R.id.conversationCard).performClick()
        AppProcess.waitUntil(what = "the chat screen of '$title'") {
            AppProcess.currentDestination(activity) == R.id.conversationFragment && (!awaitTitle || headerTitle(activity) == title)
        }
    }

    /**
     * Finds the companies tab by its label, not by position. It opens the company whose title
     * contains the given name, then switches to tab index 3 of the company screen, where the task
     * cards are listed.
     */
    protected fun openTask(activity: MainActivity, company: String, task: String) {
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

    /**
     * Leaves the chat with the screen's own back button and waits until navigation is elsewhere.
     */
    protected fun back(activity: MainActivity) {
        activity.findViewById<View>(R.id.conversationBackButton).performClick()
        AppProcess.waitUntil(what = "the previous screen") { AppProcess.currentDestination(activity) != R.id.conversationFragment }
    }

    /**
     * Gives an empty list when the container is not in the current layout.
     */
    protected fun children(activity: Activity, id: Int): List<View> {
        val container = activity.findViewById<ViewGroup>(id) ?: return emptyList()
        return (0 until container.childCount).map { container.getChildAt(it) }
    }

    /**
     * Gives an empty string, not null, while no chat header is shown.
     */
    protected fun headerTitle(activity: Activity): String =
        activity.findViewById<TextView>(R.id.conversationTitleText)?.text?.toString().orEmpty()

    protected fun statusText(activity: Activity): String =
        activity.findViewById<TextView>(R.id.conversationStatusText).text.toString()

    protected fun list(activity: Activity): RecyclerView = activity.findViewById(R.id.messageScroll)

    protected fun adapterCount(activity: Activity): Int = list(activity).adapter?.itemCount ?: 0

    /** The bubbles on screen, top to bottom. */
    protected fun bubbles(activity: Activity): List<View> {
        AppProcess.idle(20)
        val list = list(activity)
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }
    }

    /**
     * Bubbles whose body text is hidden drop out, so the list holds only visible bodies.
     */
    protected fun bodies(activity: Activity): List<String> = bubbles(activity)
        .map { it.findViewById<TextView>(R.id.bodyText) }
        .filter { it.visibility == View.VISIBLE }
        .map { it.text.toString() }

    /**
     * Matches the full body exactly and ignores visibility, and gives null when the bubble is not
     * laid out.
     */
    protected fun bubble(activity: Activity, body: String): View? =
        bubbles(activity).firstOrNull { it.findViewById<TextView>(R.id.bodyText).text.toString() == body }

    /**
     * A scroll of 100000 pixels up goes past any list here. At the top it can set off the load of
     * an older page.
     */
    protected fun scrollToTop(activity: Activity) {
        list(activity).scrollBy(0, -100_000)
        AppProcess.idle()
    }

    /** Scrolls down from the top until the bubble of [body] is on screen. */
    protected fun scrollTo(activity: Activity, body: String) {
        scrollToTop(activity)
        while (bubble(activity, body) == null && list(activity).canScrollVertically(1)) {
            list(activity).scrollBy(0, 150)
            AppProcess.idle()
        }
        assertTrue("no bubble '$body'", bubble(activity, body) != null)
    }

    protected fun scrollToBottom(activity: Activity) {
        // Jumps straight to the last adapter position rather than scrolling through the list.
        list(activity).scrollToPosition(adapterCount(activity) - 1)
        AppProcess.idle(50)
    }

    /** Long-presses the bubble of [body] and picks [action] in its actions. */
    protected fun messageActions(activity: Activity, body: String, action: String) {
        val bubble = bubble(activity, body) ?: run {
            scrollTo(activity, body)
            bubble(activity, body)!!
        }
        bubble.findViewById<View>(R.id.bubbleCard).performLongClick()
        clickItem(latestDialog(), action)
    }

    /**
     * Every child of the tray is cast to Chip. Gives an empty list when the bubble is not on
     * screen.
     */
    protected fun reactionChips(activity: Activity, body: String): List<Chip> {
        val tray = bubble(activity, body)?.findViewById<ViewGroup>(R.id.messageReactionTray) ?: return emptyList()
        return (0 until tray.childCount).map { tray.getChildAt(it) as Chip }
    }

    /**
     * Button extends TextView, so buttons in the results panel are excluded explicitly.
     */
    protected fun searchResults(activity: Activity): List<TextView> =
        children(activity, R.id.conversationSearchResultsContainer).filter { it is TextView && it !is Button }.map { it as TextView }

    /** The intent the app handed to the system chooser (other started activities, e.g. permission requests, are passed over). */
    protected fun chosen(activity: Activity): Intent {
        var chooser: Intent? = null
        AppProcess.waitUntil(what = "the chooser") {
            generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
                ?.also { chooser = it } != null
        }
        return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    protected fun clipboardText(activity: Activity): String =
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /**
     * Searches depth first in child order and returns the first view of the type, the root
     * included.
     */
    protected fun <T : View> findView(root: View, type: Class<T>): T? {
        if (type.isInstance(root)) return type.cast(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) findView(root.getChildAt(i), type)?.let { return it }
        return null
    }

    /** The full-screen player got the clip; once the platform has it ready, it plays. */
    protected fun assertVideoPlays(activity: Activity, url: String) {
        AppProcess.idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val video = findView(dialog.window!!.decorView, VideoView::class.java)!!
        assertEquals(url, shadowOf(video).videoURIString)
        val loading = AppProcess.findText(dialog.window!!.decorView, activity.getString(R.string.link_preview_video_viewer_loading))!!
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(2_000, 0))
        val player = MediaPlayer().apply {
            setDataSource(url)
            prepare()
        }
        shadowOf(video).onPreparedListener.onPrepared(player)
        assertEquals(View.GONE, loading.visibility)
        assertTrue(player.isPlaying)
        dialog.dismiss()
        AppProcess.idle()
    }

    /**
     * The idle comes first, so a dialog shown by posted work exists. The cast fails if the latest
     * dialog is not an AlertDialog.
     */
    protected fun latestDialog(): AlertDialog {
        AppProcess.idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Reads the chat's id from the current navigation arguments. For task chats it has the form
     * company:task.
     */
    protected fun chatId(activity: MainActivity): String =
        (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment)
            .navController.currentBackStackEntry!!.arguments!!.getString("conversationId")!!

    protected fun input(activity: Activity): EditText = activity.findViewById(R.id.messageInput)

    protected fun chips(activity: Activity): List<Chip> =
        children(activity, R.id.selectedAttachmentsGroup).map { it as Chip }

    /**
     * The sheet is a child fragment of the current screen, found by its TAG. The wait holds until
     * both its view exists and its dialog is showing.
     */
    protected fun pickerSheet(activity: MainActivity): ConversationComposerPickerBottomSheet {
        var sheet: ConversationComposerPickerBottomSheet? = null
        AppProcess.waitUntil(what = "the picker sheet") {
            sheet = AppProcess.currentFragment(activity)!!.childFragmentManager
                .findFragmentByTag(ConversationComposerPickerBottomSheet.TAG) as? ConversationComposerPickerBottomSheet
            sheet?.view != null && sheet!!.dialog?.isShowing == true
        }
        return sheet!!
    }

    /** The cells of one of the sheet's grids, laid out as the sheet shows them. */
    protected fun pickerCells(sheet: ConversationComposerPickerBottomSheet, recyclerId: Int): List<View> {
        val grid = sheet.requireView().findViewById<RecyclerView>(recyclerId)
        grid.measure(
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
        )
        grid.layout(0, 0, 400, 2000)
        return (0 until grid.childCount).map { grid.getChildAt(it) }
    }

    /**
     * Collects every EditText in the dialog depth first, so the order follows the layout.
     */
    protected fun dialogInputs(dialog: AlertDialog): List<EditText> {
        val found = mutableListOf<EditText>()
        fun walk(view: View) {
            if (view is EditText) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(dialog.window!!.decorView)
        return found
    }

    /**
     * Uses each adapter item's toString, which is the label a plain list dialog shows.
     */
    protected fun listItems(dialog: AlertDialog): List<String> =
        (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }

    /**
     * Matches the label exactly, or by prefix when partial is set, and fails listing all items if
     * none fits. The item view is created fresh from the adapter for the click.
     */
    protected fun clickItem(dialog: AlertDialog, label: String, partial: Boolean = false) {
        val list = dialog.listView
        val position = listItems(dialog).indexOfFirst { if (partial) it.startsWith(label) else it == label }
        assertTrue("'$label' not in ${listItems(dialog)}", position >= 0)
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        AppProcess.idle()
    }

    /** The system picker answers the app's request with a content Uri of a file called [name]. */
    protected fun pick(activity: Activity, name: String, type: String, bytes: ByteArray) {
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(PickedFiles.add(name, type, bytes)))
        AppProcess.idle()
    }

    /** The app's connections go to a port where nothing listens, as when the server is down. */
    protected fun withServerUnreachable(block: () -> Unit) {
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

    /** Media is served without auth. */
    protected fun download(url: String): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        return connection.inputStream.use { it.readBytes() }.also { connection.disconnect() }
    }

    /** Sends a message with one file, as another client of the API does. */
    protected fun postFile(token: String, path: String, body: String, name: String, mime: String, bytes: ByteArray): JSONObject {
        val boundary = "----T5" + System.nanoTime()
        val connection = URL("https://service.example/api/mobile$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        connection.outputStream.use { out ->
            out.write("--$boundary\r\nContent-Disposition: form-data; name=\"body\"\r\n\r\n$body\r\n".toByteArray())
            out.write("--$boundary\r\nContent-Disposition: form-data; name=\"attachments[]\"; filename=\"$name\"\r\n".toByteArray())
            out.write("Content-Type: $mime\r\n\r\n".toByteArray())
            out.write(bytes)
            out.write("\r\n--$boundary--\r\n".toByteArray())
        }
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).also { connection.disconnect() }
    }

    /** Thirty seconds of a 440 Hz tone, 8 kHz mono 16-bit PCM in a WAV file. */
    protected fun wav(): ByteArray {
        val samples = 240_000
        val data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until samples) data.putShort((Math.sin(2 * Math.PI * 440 * i / 8000) * 8000).toInt().toShort())
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(samples * 2)
        return header.array() + data.array()
    }

    /**
     * Counts only successful older-page requests in the server's log.
     */
    protected fun olderPageRequests(): Int = server.countLines("before_message_id=\\d+ -> 200")

    /**
     * Matches a one-to-one chat by the other user's name, and a group chat, which has no
     * other_user, by its title. single() fails on none or on duplicates.
     */
    protected fun directChat(token: String, title: String): JSONObject =
        api(token, "GET", "/direct-conversations").getJSONArray("conversations").objects().single {
            (it.optJSONObject("other_user")?.optString("name") ?: it.optString("title")) == title
        }

    /**
     * A limit of 100 covers every seeded chat here, including the 45 notes.
     */
    protected fun messagesOf(token: String, chatId: String, limit: Int = 100): List<JSONObject> =
        api(token, "GET", "/direct-conversations/$chatId?limit=$limit").getJSONArray("messages").objects()

    protected fun siteChat(token: String, visitor: String): JSONObject =
        api(token, "GET", "/site-chats").getJSONArray("conversations").objects()
            .single { it.getJSONObject("visitor").getString("name") == visitor }

    protected fun channelItem(token: String, title: String): JSONObject =
        api(token, "GET", "/channels").getJSONArray("channels").objects().single { it.getString("title") == title }

    /**
     * The three tab constants are positions in the home screen's sectionTabs, passed to
     * openFromHome.
     */
    companion object {
        const val SITE_TAB = 0
        const val DIRECT_TAB = 1
        const val CHANNELS_TAB = 2
        const val THUMBS_UP = "\uD83D\uDC4D"
        /**
         * The same small byte sequence serves as the sticker and as the video clip. Downloads are
         * compared to it byte for byte.
         */
        val STICKER_CLIP = byteArrayOf(0, 0, 0, 0x18) + "ftypmp42 sticker".toByteArray()
    }
}
