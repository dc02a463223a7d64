/*
 * Robolectric tests of a channel post's comments screen, run against a server seeded from
 * comments-seed.json. openComments opens a channel from the home tab, scrolls its message list to
 * a post and taps the comments row. It then records the channel and post ids from the navigation
 * arguments, and commentsPath and commentsAt need that step first, since both read openedPost.
 * Checks compare the comment rows the RecyclerView has laid out, the toasts and dialogs the screen
 * shows, and what the server returns or logs.
 */
package io.alsabex.fluxs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** A channel post's comments, opened from the chat screen's comments row. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp", shadows = [RecordingMediaRecorder::class])
class CommentsJobsTest {
    /**
     * getResource(...)!! fails the whole test class at once if the seed file is not on the test
     * classpath.
     */
    @get:Rule val server = FluxsServer(File(CommentsJobsTest::class.java.getResource("/comments-seed.json")!!.toURI()))

    @Test
    fun aSubscriberReadsLoadsOlderCommentsRepliesReactsDeletesAndPlaysAVoiceComment() {
        // Notifications and audio recording are granted up front, so no permission prompt stops
        // the voice-note step.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        val activity = AppProcess.launchSignedIn()
        openComments(activity, "Book club", "Chapter one")
        val maria = login("maria@example.com")

        // The post and the newest page of comments; older ones on request.
        AppProcess.waitUntil(what = "the first page") { commentBodies(activity).size == 40 }
        assertTrue(shown(activity, R.id.channelPostPreviewBodyText).startsWith("Chapter one"))
        // The header counts all 45 comments while only 40 are loaded.
        assertEquals(activity.getString(R.string.conversation_channel_comments_count_format, 45), shown(activity, R.id.channelPostCommentsCountText))
        // The newest 40 of 45 are Comment 6 to Comment 45, so the oldest loaded one is at the top.
        assertEquals("Comment 6", commentBodies(activity).first())
        activity.findViewById<View>(R.id.channelPostCommentsLoadMoreButton).performClick()
        AppProcess.waitUntil(what = "the older comments") { commentBodies(activity).size == 45 }
        // After loading more, the five older comments are prepended, and the list reads 1 to 45 in
        // order.
        assertEquals((1..45).map { "Comment $it" }, commentBodies(activity))
        // With no older page left, the load-more button is hidden.
        assertTrue(!activity.findViewById<View>(R.id.channelPostCommentsLoadMoreButton).isShown)

        // A text comment, then an image, then a voice note.
        send(activity, "Loved the first page.")
        attachFromMenu(activity, R.string.conversation_channel_comments_add_image)
        pickImage(activity, "page.png")
        // The picked file shows as a pending attachment by its name before sending.
        assertTrue(AppProcess.findText(activity.findViewById(R.id.channelPostCommentsAttachments), "page.png") != null)
        // An empty text with an attachment is sent as an attachment-only comment.
        send(activity, "")
        attachFromMenu(activity, R.string.conversation_channel_comments_voice_start)
        // While recording, the send button becomes the stop control, and after stopping it becomes
        // send.
        assertEquals(activity.getString(R.string.conversation_channel_comments_voice_stop), shown(activity, R.id.channelPostCommentsSendButton))
        activity.findViewById<View>(R.id.channelPostCommentsSendButton).performClick()
        assertEquals(activity.getString(R.string.conversation_channel_comments_voice_send), shown(activity, R.id.channelPostCommentsSendButton))
        send(activity, "")

        // A reply to Boris's last comment and a reaction to Maria's.
        commentAction(activity, "Comment 45", R.string.conversation_channel_comments_reply)
        assertEquals("Boris Volkov", shown(activity, R.id.channelPostCommentsReplyAuthor))
        send(activity, "Agreed, Boris.")
        commentAction(activity, "Comment 44", R.string.conversation_channel_comments_reaction)
        clickItem(ShadowDialog.getLatestDialog() as AlertDialog, "\uD83D\uDC4D")
        // The reaction chip shows the emoji followed by its count of 1.
        AppProcess.waitUntil(what = "the reaction chip") { AppProcess.findText(card(activity, "Comment 44"), "\uD83D\uDC4D 1") != null }

        var atServer = commentsAt(maria)
        // 45 seeded comments plus the four sent here (text, image, voice and reply) makes 49.
        assertEquals(49, atServer.size)
        val text = atServer.single { it.getString("body") == "Loved the first page." }
        assertTrue(atServer.any { c -> c.getJSONArray("attachments").objects().any { it.getBoolean("is_image") && it.getString("name") == "page.png" } })
        val voice = atServer.single { c -> c.getJSONArray("attachments").objects().any { it.getString("mime") == "audio/mp4" } }
        // The voice attachment's size at the server equals the recorder shadow's byte count, so
        // the recording reached the server at full length.
        assertEquals(RecordingMediaRecorder.RECORDED.size, voice.getJSONArray("attachments").getJSONObject(0).getInt("size"))
        // The reply is linked to the comment it answers through reply_to.
        assertEquals("Comment 45", atServer.single { it.getString("body") == "Agreed, Boris." }.getJSONObject("reply_to").getString("body"))
        val reaction = atServer.single { it.getString("body") == "Comment 44" }.getJSONArray("reactions").getJSONObject(0)
        assertEquals(listOf("\uD83D\uDC4D", 1), listOf(reaction.getString("emoji"), reaction.getInt("count")))

        // Deleting her own text comment.
        card(activity, "Loved the first page.").findViewById<View>(R.id.commentDeleteButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppProcess.waitUntil(what = "the comment gone") { "Loved the first page." !in commentBodies(activity) }
        // 49 minus the deleted comment leaves 48 in the header.
        assertEquals(activity.getString(R.string.conversation_channel_comments_count_format, 48), shown(activity, R.id.channelPostCommentsCountText))
        atServer = commentsAt(maria)
        // Ids are compared as strings, so the check does not depend on the JSON type the server
        // uses.
        assertTrue(atServer.none { it.get("id").toString() == text.get("id").toString() })

        // The voice comment plays inline.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 100) }
        // The play button is found by its tag, since the voice card has no body text to match.
        val play = voiceCard(activity).findViewWithTag<View>(FluxsChatMedia.AUDIO_PLAY_BUTTON_TAG)
        play.performClick()
        AppProcess.waitUntil(what = "the voice comment playing") {
            play.contentDescription == activity.getString(R.string.conversation_attachment_audio_pause)
        }
        // Idling 1.2 s moves playback past one second, so the position reads 0:01 while the
        // duration stays 0:03.
        AppProcess.idle(1_200)
        assertEquals("0:03", AppProcess.shownTexts(voiceCard(activity)).last())
        assertTrue(AppProcess.shownTexts(voiceCard(activity)).contains("0:01"))
    }

    // ---------------------------------------------------------------- pagination

    @Test
    fun commentPagesFollowTheServersCursorAndTheCount() {
        val activity = AppProcess.launchSignedIn()
        val anna = login("anna@example.com")
        openComments(activity, "Book club", "Chapter one")
        // The server's pages: the newest 40, then the rest before the oldest shown.
        val first = api(anna, "GET", commentsPath() + "?limit=40")
        val page = first.getJSONObject("pagination")
        val ids = first.getJSONArray("comments").objects().map { it.get("id").toString() }
        // 45 comments in all, 40 on the page, and older ones remain.
        assertEquals(listOf(45, 40, true), listOf(first.getInt("comments_count"), ids.size, page.getBoolean("has_older_comments")))
        // The page runs oldest first: the first id is oldest_comment_id, and the last is
        // newest_comment_id.
        assertEquals(listOf(ids.first(), ids.last()), listOf(page.get("oldest_comment_id").toString(), page.get("newest_comment_id").toString()))
        // Asking for comments before the oldest shown returns the remaining five.
        val older = api(anna, "GET", commentsPath() + "?limit=40&before_comment_id=${ids.first()}")
        assertEquals((1..5).map { "Comment $it" }, older.getJSONArray("comments").objects().map { it.getString("body") })
        assertTrue(!older.getJSONObject("pagination").getBoolean("has_older_comments"))

        // The screen offers older comments while the server has some, and stops at the first.
        // The server's log comes through a pipe, so the counts wait for the lines of the requests already answered.
        val olderPage = "before_comment_id=${ids.first()}"
        AppProcess.waitUntil(what = "the first page and the server's log of the older one") { commentBodies(activity).size == 40 && server.countLines(olderPage) == 1 }
        val loadMore = activity.findViewById<TextView>(R.id.channelPostCommentsLoadMoreButton)
        assertTrue(loadMore.isShown)
        loadMore.performClick()
        // The button shows the loading text right after the click, before the server answers.
        assertEquals(activity.getString(R.string.conversation_channel_comments_loading), loadMore.text.toString())
        AppProcess.waitUntil(what = "all comments") { commentBodies(activity).size == 45 && !loadMore.isShown && server.countLines(olderPage) > 1 }
        // Exactly two lines means the screen asked for the older page once.
        assertEquals(2, server.countLines(olderPage))

        // A post with a few comments has no older page; one without any says so.
        activity.findViewById<View>(R.id.channelPostCommentsBackButton).performClick()
        AppProcess.waitUntil(what = "the channel screen") { AppProcess.currentDestination(activity) == R.id.conversationFragment }
        activity.findViewById<View>(R.id.conversationBackButton).performClick()
        AppProcess.waitUntil(what = "the home screen") { AppProcess.currentDestination(activity) == R.id.homeFragment }
        // A post in another channel with no comments at all.
        openComments(activity, "Fluxs News", "Imported from our old channel.")
        AppProcess.waitUntil(what = "the empty list") {
            shown(activity, R.id.channelPostCommentsCountText) == activity.getString(R.string.conversation_channel_comments_empty)
        }
        assertTrue(!loadMore.isShown && commentBodies(activity).isEmpty())
    }

    // ---------------------------------------------------------------- who may comment and delete

    @Test
    fun onlyOwnCommentsAreDeletableAndClosedCommentsRefuseNewOnes() {
        val activity = AppProcess.launchSignedIn()
        openComments(activity, "Fluxs News", "Spring release")
        AppProcess.waitUntil(what = "the comments") { commentBodies(activity) == listOf("Finally, comments!", "Nice update.") }
        fun deletable(body: String) = card(activity, body).findViewById<View>(R.id.commentDeleteButton).isShown
        // Only the signed-in user's own comment shows a delete button.
        assertEquals(listOf(true, false), listOf(deletable("Finally, comments!"), deletable("Nice update.")))
        // The server agrees: Anna may not delete Ivan's comment; Boris, the owner, may.
        val ivans = commentsAt(login("boris@example.com")).single { it.getString("body") == "Nice update." }
        assertTrue(ivans.getBoolean("can_delete"))
        // The server refuses the signed-in user's delete of someone else's comment with HTTP 403,
        // reported in the response's http_status.
        assertEquals(403, api(login("anna@example.com"), "DELETE", commentsPath() + "/" + ivans.get("id")).getInt("http_status"))

        // A blank comment is not sent.
        val posts = server.countLines("POST \\S+/comments ")
        activity.findViewById<View>(R.id.channelPostCommentsSendButton).performClick()
        assertEquals(activity.getString(R.string.conversation_channel_comments_required), ShadowToast.getTextOfLatestToast())

        // Boris closes comments while the screen is open: the server refuses the next one and the chat hides the row.
        val (channelId, _) = openedPost!!
        // The channel is re-saved with allow_comments false while keeping its title and
        // description.
        api(login("boris@example.com"), "POST", "/channels/$channelId", JSONObject()
            .put("title", "Fluxs News").put("description", "Product news and release notes.").put("allow_comments", false))
        activity.findViewById<EditText>(R.id.channelPostCommentsInput).setText("One more thing")
        activity.findViewById<View>(R.id.channelPostCommentsSendButton).performClick()
        // Waits for both the refusal toast and the logged POST, because the server's log arrives
        // separately from the screen's response.
        AppProcess.waitUntil(what = "the refusal") {
            ShadowToast.getTextOfLatestToast() == activity.getString(
                R.string.conversation_channel_comments_send_error_prefix, "Comments are turned off for this post.",
            ) && server.countLines("POST \\S+/comments ") > posts
        }
        // Exactly one new comment POST, the refused one, so the blank send added none.
        assertEquals(posts + 1, server.countLines("POST \\S+/comments "))
        activity.findViewById<View>(R.id.channelPostCommentsBackButton).performClick()
        // No laid-out message row in the channel screen still shows a comments row.
        AppProcess.waitUntil(what = "the comments row hidden") {
            val list = activity.findViewById<RecyclerView>(R.id.messageScroll)
            (0 until list.childCount).map(list::getChildAt).none { it.findViewById<View>(R.id.channelCommentsRow).isShown }
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Opens [channel] from home, then the comments row of the post containing [post]. */
    private fun openComments(activity: MainActivity, channel: String, post: String) {
        // Selecting the tab by index assumes this account's home tabs, where channels sit third.
        activity.findViewById<TabLayout>(R.id.sectionTabs).getTabAt(CHANNELS_TAB)!!.select()
        AppProcess.waitUntil(what = "'$channel' in the list") { channel in cardTitles(activity) }
        homeCards(activity).single { it.findViewById<TextView>(R.id.titleText).text.toString() == channel }.performClick()
        AppProcess.waitUntil(what = "the channel screen") { AppProcess.currentDestination(activity) == R.id.conversationFragment }
        val list = activity.findViewById<RecyclerView>(R.id.messageScroll)
        var item: View? = null
        // The list is scrolled one position at a time and idled so each row is laid out before its
        // children are searched. The search stops at the first child holding the post text as a
        // partial match.
        AppProcess.waitUntil(what = "the post '$post'") {
            val count = list.adapter?.itemCount ?: 0
            (0 until count).firstNotNullOfOrNull { position ->
                list.scrollToPosition(position)
                AppProcess.idle()
                (0 until list.childCount).map(list::getChildAt).firstOrNull { AppProcess.findText(it, post, partial = true) != null }
            }.also { item = it } != null
        }
        // Fails with a null pointer if the found row has no comments row.
        item!!.findViewById<View>(R.id.channelCommentsRow).performClick()
        AppProcess.waitUntil(what = "the comments screen") { AppProcess.currentDestination(activity) == R.id.channelPostCommentsFragment }
        // The ids are read from the destination's arguments, so later server calls use exactly the
        // post that was opened.
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment
        val args = host.navController.currentBackStackEntry!!.arguments!!
        openedPost = args.getString("conversationId")!! to args.getString("postId")!!
    }

    private val app get() = RuntimeEnvironment.getApplication()

    private fun shown(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    private fun commentViews(activity: Activity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.channelPostCommentsList)
        return (0 until list.childCount).map(list::getChildAt)
    }

    /**
     * Rows with an empty body, such as attachment-only comments, are left out, so the sizes count
     * text comments only.
     */
    private fun commentBodies(activity: Activity): List<String> =
        commentViews(activity).map { it.findViewById<TextView>(R.id.commentBodyText).text.toString() }.filter { it.isNotEmpty() }

    /**
     * single() fails when no row or more than one laid-out row has that exact body.
     */
    private fun card(activity: Activity, body: String): View =
        commentViews(activity).single { it.findViewById<TextView>(R.id.commentBodyText).text.toString() == body }

    /**
     * The voice comment is the only laid-out card with an audio play button.
     */
    private fun voiceCard(activity: Activity): View =
        commentViews(activity).single { it.findViewWithTag<View>(FluxsChatMedia.AUDIO_PLAY_BUTTON_TAG) != null }

    /** Types [text] (none for attachments only), sends it and waits for the server's answer. */
    private fun send(activity: Activity, text: String) {
        activity.findViewById<EditText>(R.id.channelPostCommentsInput).setText(text)
        // Counting toasts before the click keeps an earlier success toast from satisfying the
        // wait.
        val sent = ShadowToast.shownToastCount()
        activity.findViewById<View>(R.id.channelPostCommentsSendButton).performClick()
        AppProcess.waitUntil(what = "the comment sent") {
            ShadowToast.shownToastCount() > sent &&
                ShadowToast.getTextOfLatestToast() == activity.getString(R.string.conversation_channel_comments_send_success)
        }
    }

    private fun attachFromMenu(activity: Activity, labelRes: Int) {
        activity.findViewById<View>(R.id.channelPostCommentsAttachButton).performClick()
        AppProcess.idle()
        clickItem(ShadowDialog.getLatestDialog() as AlertDialog, activity.getString(labelRes))
    }

    private fun commentAction(activity: Activity, body: String, labelRes: Int) {
        card(activity, body).findViewById<View>(R.id.commentActionsButton).performClick()
        AppProcess.idle()
        clickItem(ShadowDialog.getLatestDialog() as AlertDialog, activity.getString(labelRes))
    }

    /**
     * Item labels come from the dialog's adapter, so they can be read even though the dialog's
     * list view is never laid out.
     */
    private fun listItems(dialog: AlertDialog): List<String> =
        (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }

    private fun clickItem(dialog: AlertDialog, label: String) {
        val list = dialog.listView
        // indexOf gives -1 for a missing label, and the assertion then reports the labels the
        // dialog does offer.
        val position = listItems(dialog).indexOf(label)
        assertTrue("'$label' not in ${listItems(dialog)}", position >= 0)
        // The row view is taken from the adapter, since performItemClick needs a view and the
        // dialog's list may have none laid out.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        AppProcess.idle()
    }

    /** The system picker answers with a content Uri of a file called [name] of [type]. */
    private fun pickImage(activity: Activity, name: String, type: String = "image/png") {
        // Attaching an image must have started an activity for a result, and that request is
        // answered here with ACTION_GET_CONTENT.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // PickedFiles.add supplies the Uri handed back as the picker's result.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(PickedFiles.add(name, type, png())))
        AppProcess.idle()
    }

    /**
     * Null until openComments runs, so commentsPath() throws on its !! if called earlier.
     */
    private var openedPost: Pair<String, String>? = null

    private fun commentsPath(): String = openedPost!!.let { (channelId, postId) -> "/channels/$channelId/posts/$postId/comments" }

    private fun commentsAt(token: String): List<JSONObject> =
        api(token, "GET", commentsPath() + "?limit=100").getJSONArray("comments").objects()

    companion object {
        // Anna runs a site: site chats, direct, channels, companies.
        private const val CHANNELS_TAB = 2
    }
}
