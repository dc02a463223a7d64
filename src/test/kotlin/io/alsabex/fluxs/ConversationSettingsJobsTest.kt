/*
 * Robolectric tests of the group and channel settings dialog opened from the chat header, run as
 * an admin, an owner, a group member or a channel subscriber. A test signs in, opens a chat from a
 * home tab, and changes fields, switches and members through the dialog. It then reads the result
 * back from the server through api calls, often made with another user's token. The helpers find
 * dialogs through ShadowDialog.getLatestDialog and views by their shown text, so openSettings must
 * come before any clickIn on the dialog, and a member action always runs as row, then menu, then
 * confirmation. Waits poll because both the dialog and the chat screen update only after the
 * server answers.
 */
package io.alsabex.fluxs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.tabs.TabLayout
import androidx.navigation.fragment.NavHostFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Group and channel settings from the chat header, and who may change them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class ConversationSettingsJobsTest {
    /**
     * Each test gets a fresh server, built without a seed file argument.
     */
    @get:Rule val server = FluxsServer()

    // ---------------------------------------------------------------- group settings

    @Test
    fun theGroupAdminRenamesChangesTheAvatarAndManagesMembers() {
        // Signs in with the default account, the one the comments call Anna; the final member list
        // below includes her.
        val activity = AppProcess.launchSignedIn()
        val boris = login("boris@example.com")
        openChat(activity, DIRECT_TAB, "Weekend trip")
        // The group id comes from the navigation arguments, not from the UI.
        val groupId = chatId(activity)
        // The header button's label tells whether the settings can be changed, and this admin sees
        // the editable label.
        assertEquals(activity.getString(R.string.group_settings_open), settingsButton(activity).text.toString())

        // Rename and a new avatar, saved together.
        var dialog = openSettings(activity)
        // dialogInputs lists EditTexts in layout order, so index 0 is the title field.
        dialogInputs(dialog)[0].setText("Weekend in Kazan")
        // The change-avatar button starts the system picker, and pickImage answers it right after.
        clickIn(dialog, activity.getString(R.string.group_settings_change_avatar))
        pickImage(activity, "trip.png")
        // The chosen file name appears in the dialog before anything is saved.
        assertTrue(AppProcess.findText(dialog.window!!.decorView, "trip.png") != null)
        // One save sends both the title and the avatar.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The header changes only after the save has completed.
        AppProcess.waitUntil(what = "the renamed header") { headerTitle(activity) == "Weekend in Kazan" }
        assertEquals(activity.getString(R.string.group_settings_saved), ShadowToast.getTextOfLatestToast())
        // Read back with Boris's token, as another member of the group.
        var group = groupAt(boris, groupId)
        assertEquals("Weekend in Kazan", group.getString("title"))
        assertTrue(group.getString("avatar_url").endsWith("/trip.png"))

        // Remove the avatar.
        dialog = openSettings(activity)
        // Removing the avatar also takes effect only through the save button.
        clickIn(dialog, activity.getString(R.string.group_settings_remove_avatar))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Polls until the server reports an empty avatar_url.
        AppProcess.waitUntil(what = "the avatar gone at the server") { groupAt(boris, groupId).optString("avatar_url").isEmpty() }

        // Add Ivan from the contacts not yet in the group.
        AppProcess.waitUntil(what = "the settings dialog closed") { !dialog.isShowing }
        dialog = openSettings(activity)
        // Add members opens a second dialog whose positive button reads the confirm label, which
        // awaitDialog waits for.
        clickIn(dialog, activity.getString(R.string.group_settings_add_members))
        val picker = awaitDialog(activity.getString(R.string.group_settings_add_members_confirm))
        // partial matches the picker entry that starts with the name.
        clickItem(picker, "Ivan Petrov", partial = true)
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Polls the server's member list until Ivan appears.
        AppProcess.waitUntil(what = "Ivan in the group") { "Ivan Petrov" in memberNames(groupAt(boris, groupId)) }

        // Remove Maria.
        awaitInSettings(activity, "Ivan Petrov")
        // The wait above reopens the settings until Ivan is listed, so the member rows are current
        // before Maria's row is used.
        memberAction(activity, "Maria Sokolova", activity.getString(R.string.group_settings_member_remove))
        AppProcess.waitUntil(what = "Maria removed") { "Maria Sokolova" !in memberNames(groupAt(boris, groupId)) }

        // Boris becomes the admin: Anna's settings turn read-only.
        memberAction(activity, "Boris Volkov", activity.getString(R.string.group_settings_member_set_admin))
        // Once Boris is admin, the button label switches to the read-only one for the signed-in
        // user.
        AppProcess.waitUntil(what = "the read-only settings") {
            settingsButton(activity).text.toString() == activity.getString(R.string.group_settings_open_readonly)
        }
        group = groupAt(boris, groupId)
        // admin_user_id is compared as text with Boris's profile id.
        assertEquals(group.getJSONObject("group").get("admin_user_id").toString(), userId(boris))
        // Expected order: Anna, Boris, Ivan, with Maria gone.
        assertEquals(listOf("Anna Smirnova", "Boris Volkov", "Ivan Petrov"), memberNames(group))
    }

    @Test
    fun theGroupAdminDeletesTheGroup() {
        val activity = AppProcess.launchSignedIn()
        openChat(activity, DIRECT_TAB, "Weekend trip")
        val groupId = chatId(activity)

        // Delete is offered inside the settings dialog.
        val dialog = openSettings(activity)
        clickIn(dialog, activity.getString(R.string.group_settings_delete_button))
        // The confirmation's positive button reads the same delete label, which is what
        // awaitDialog matches on.
        awaitDialog(activity.getString(R.string.group_settings_delete_button)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After deletion the app returns to the home screen.
        AppProcess.waitUntil(what = "the home screen") { AppProcess.currentDestination(activity) == R.id.homeFragment }
        // api reports the HTTP status inside the returned object. The deleted group answers 404
        // even for Boris, its other member.
        assertEquals(404, api(login("boris@example.com"), "GET", "/direct-conversations/$groupId").getInt("http_status"))
        // The group title must vanish while the chat with Ivan stays, so the list was reloaded
        // rather than just emptied.
        AppProcess.waitUntil(what = "the group gone from the list") { "Weekend trip" !in cardTitles(activity) && "Ivan Petrov" in cardTitles(activity) }
    }

    // ---------------------------------------------------------------- channel settings

    @Test
    fun theChannelOwnerChangesSettingsMembersRolesAndTheInviteLink() {
        val activity = AppProcess.launchSignedIn()
        val boris = login("boris@example.com")
        openChat(activity, CHANNELS_TAB, "Team updates")
        val channelId = chatId(activity)
        // The owner sees the editable channel label.
        assertEquals(activity.getString(R.string.channel_settings_open), settingsButton(activity).text.toString())

        // Title, description, avatar and the three switches, saved together.
        var dialog = openSettings(activity)
        // Destructuring takes the first two inputs, title then description; it throws if fewer
        // than two EditTexts are found.
        val (title, description) = dialogInputs(dialog)
        title.setText("Team notes")
        description.setText("Notes for the whole team.")
        clickIn(dialog, activity.getString(R.string.channel_settings_change_avatar))
        pickImage(activity, "team.png")
        // Each switch is clicked once, which flips its starting value.
        switchIn(dialog, R.string.channel_settings_reactions_label).performClick()
        switchIn(dialog, R.string.channel_settings_comments_label).performClick()
        switchIn(dialog, R.string.channel_settings_public_label).performClick()
        // Fields, avatar and switches are all sent in one save.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppProcess.waitUntil(what = "the renamed header") { headerTitle(activity) == "Team notes" }
        var channel = channelAt(boris, channelId)
        assertEquals("Notes for the whole team.", channel.getString("description"))
        assertTrue(channel.getString("avatar_url").endsWith("/team.png"))
        // They are read back as false, false, true. Reactions and comments therefore started on,
        // and public started off.
        assertEquals(listOf(false, false, true), listOf("allow_reactions", "allow_comments", "is_public").map(channel::getBoolean))

        // The avatar goes again.
        dialog = openSettings(activity)
        // The avatar is removed with a separate save.
        clickIn(dialog, activity.getString(R.string.channel_settings_remove_avatar))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppProcess.waitUntil(what = "the avatar gone at the server") { channelAt(boris, channelId).optString("avatar_url").isEmpty() }
        // The dialog must close before the next openSettings, which requires a new dialog.
        AppProcess.waitUntil(what = "the settings dialog closed") { !dialog.isShowing }

        // Mute applies at once, and so does unmute.
        dialog = openSettings(activity)
        // Mute takes effect without the save button: the status text and the server change right
        // after each press.
        val mute = switchIn(dialog, R.string.channel_settings_mute_label)
        press(mute)
        // Waits for the muted text inside the dialog itself.
        AppProcess.waitUntil(what = "muted") { AppProcess.findText(dialog.window!!.decorView, activity.getString(R.string.channel_settings_muted)) != null }
        // The server marks Anna's own membership as muted.
        assertTrue(member(channelAt(boris, channelId), "Anna Smirnova").getBoolean("is_muted"))
        // A second press unmutes the same way.
        press(mute)
        AppProcess.waitUntil(what = "unmuted") { AppProcess.findText(dialog.window!!.decorView, activity.getString(R.string.channel_settings_unmuted)) != null }
        assertTrue(!member(channelAt(boris, channelId), "Anna Smirnova").getBoolean("is_muted"))

        // The invite link: none yet, then made, copied, refreshed (the old one stops working), revoked for good.
        val noLink = activity.getString(R.string.channel_settings_invite_empty)
        // With no link yet, the dialog shows the empty-link text.
        AppProcess.waitUntil(what = "no invite link yet") { AppProcess.findText(dialog.window!!.decorView, noLink) != null }
        // Refreshing with no link creates the first one.
        clickIn(dialog, activity.getString(R.string.channel_settings_invite_refresh))
        var first = ""
        // also stores each polled value in first, so the loop ends holding the link that was
        // found.
        AppProcess.waitUntil(what = "the invite link") { inviteUrl(dialog).also { first = it }.isNotEmpty() }
        // Copy puts exactly that link on the clipboard and confirms it with a toast.
        clickIn(dialog, activity.getString(R.string.channel_settings_invite_copy))
        val clipboard = activity.getSystemService(android.content.ClipboardManager::class.java)
        assertEquals(first, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(activity.getString(R.string.channel_settings_invite_copied), ShadowToast.getTextOfLatestToast())
        // A second refresh must produce a different link.
        clickIn(dialog, activity.getString(R.string.channel_settings_invite_refresh))
        var second = ""
        AppProcess.waitUntil(what = "a new invite link") { inviteUrl(dialog).also { second = it }.let { it.isNotEmpty() && it != first } }
        val ivan = login("ivan@example.com")
        // Ivan, not yet a member, cannot join with the replaced link: 404.
        assertEquals(404, joinByInvite(ivan, first).getInt("http_status"))
        clickIn(dialog, activity.getString(R.string.channel_settings_invite_revoke))
        // Revoking asks for confirmation with a positive button labelled revoke.
        awaitDialog(activity.getString(R.string.channel_settings_invite_revoke)).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the revoke, the dialog shows the empty-link text again.
        AppProcess.waitUntil(what = "the revoked link") { AppProcess.findText(dialog.window!!.decorView, noLink) != null }
        // The revoked link also answers 404.
        assertEquals(404, joinByInvite(ivan, second).getInt("http_status"))
        // Closed by hand, because the link actions need no save.
        dialog.dismiss()

        // Ivan is added; Maria is removed; Boris goes from admin to subscriber and Ivan becomes an admin.
        dialog = openSettings(activity)
        // The reopened dialog still shows no link, so the revoke holds across reloads.
        AppProcess.waitUntil(what = "still no invite link") { AppProcess.findText(dialog.window!!.decorView, noLink) != null }
        clickIn(dialog, activity.getString(R.string.channel_settings_add_members))
        val picker = awaitDialog(activity.getString(R.string.channel_settings_add_members_confirm))
        // Ivan is picked by name prefix from the contacts not yet subscribed.
        clickItem(picker, "Ivan Petrov", partial = true)
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Polls the server until Ivan is among the channel members.
        AppProcess.waitUntil(what = "Ivan subscribed") { memberOrNull(channelAt(boris, channelId), "Ivan Petrov") != null }
        // Waits until the reloaded settings list Ivan before the next member action.
        awaitInSettings(activity, "Ivan Petrov")
        memberAction(activity, "Maria Sokolova", activity.getString(R.string.channel_settings_member_remove))
        // memberOrNull returns null once Maria is no longer listed.
        AppProcess.waitUntil(what = "Maria removed") { memberOrNull(channelAt(boris, channelId), "Maria Sokolova") == null }
        // With shown = false, the wait ends when her row is gone from the reopened dialog.
        awaitInSettings(activity, "Maria Sokolova", shown = false)
        memberAction(activity, "Boris Volkov", activity.getString(R.string.channel_settings_member_set_subscriber))
        // Read with Ivan's token.
        AppProcess.waitUntil(what = "Boris a subscriber") { member(channelAt(ivan, channelId), "Boris Volkov").getString("role") == "subscriber" }
        // The row label reads the name, a middle dot and the subscriber role. This proves the
        // dialog reloaded before Ivan's row is used.
        awaitInSettings(activity, "Boris Volkov · " + activity.getString(R.string.channel_settings_member_subscriber))
        memberAction(activity, "Ivan Petrov", activity.getString(R.string.channel_settings_member_set_admin))
        // Ivan's role becomes admin.
        AppProcess.waitUntil(what = "Ivan an admin") { member(channelAt(ivan, channelId), "Ivan Petrov").getString("role") == "admin" }
        channel = channelAt(boris, channelId)
        // Seen with Boris's own token: his role is subscriber and can_manage is false.
        assertEquals(listOf("subscriber", false), listOf(channel.getString("my_role"), channel.getBoolean("can_manage")))
    }

    // ---------------------------------------------------------------- who may manage

    @Test
    fun aGroupMemberAndAChannelSubscriberSeeTheSettingsReadOnly() {
        // Signs in as Maria instead of the default account.
        val activity = AppProcess.launchSignedIn("maria@example.com")
        // Maria runs no site: direct, channels, companies.
        openChat(activity, 0, "Weekend trip")
        // Maria sees the read-only group label.
        assertEquals(activity.getString(R.string.group_settings_open_readonly), settingsButton(activity).text.toString())
        var dialog = openSettings(activity)
        // Anna's row must open no actions, and change avatar, add members and delete must be
        // absent.
        assertReadOnly(dialog, "Anna Smirnova", R.string.group_settings_change_avatar, R.string.group_settings_add_members,
            R.string.group_settings_delete_button)
        // Closed before leaving the chat.
        dialog.dismiss()

        // Leaves through the header's back button.
        activity.findViewById<View>(R.id.conversationBackButton).performClick()
        AppProcess.waitUntil(what = "the home screen") { AppProcess.currentDestination(activity) == R.id.homeFragment }
        // For Maria, tab 1 is the channel list.
        openChat(activity, 1, "Team updates")
        assertEquals(activity.getString(R.string.channel_settings_open_readonly), settingsButton(activity).text.toString())
        dialog = openSettings(activity)
        // For a channel, avatar change, add members and invite copy must be absent, and Boris's
        // row must open nothing.
        assertReadOnly(dialog, "Boris Volkov", R.string.channel_settings_change_avatar, R.string.channel_settings_add_members,
            R.string.channel_settings_invite_copy)
        // All three switches are shown but disabled.
        assertEquals(listOf(false, false, false), listOf(
            R.string.channel_settings_reactions_label, R.string.channel_settings_comments_label, R.string.channel_settings_public_label,
        ).map { switchIn(dialog, it).isEnabled })
        // Muting stays each subscriber's own choice.
        press(switchIn(dialog, R.string.channel_settings_mute_label))
        // Mute still works for her and shows the muted text.
        AppProcess.waitUntil(what = "muted") { AppProcess.findText(dialog.window!!.decorView, activity.getString(R.string.channel_settings_muted)) != null }
        // Read with Anna's token.
        val channel = channelAt(login("anna@example.com"), chatId(activity))
        assertTrue(member(channel, "Maria Sokolova").getBoolean("is_muted"))
        // The server holds the same line: a subscriber's change is refused.
        val refused = api(login("maria@example.com"), "POST", "/channels/${chatId(activity)}", JSONObject().put("title", "Mine"))
        // A direct API change of the title as Maria is refused with 403.
        assertEquals(403, refused.getInt("http_status"))
    }

    @Test
    fun aChannelAdminManagesSubscribersButNotTheOwnerAndAvatarsMustBeImages() {
        // Signs in as Boris, an admin of this channel.
        val activity = AppProcess.launchSignedIn("boris@example.com")
        openChat(activity, 1, "Team updates")
        assertEquals(activity.getString(R.string.channel_settings_open), settingsButton(activity).text.toString())
        val dialog = openSettings(activity)
        // The shown save button and the enabled public switch confirm that an admin can change
        // settings.
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isShown)
        assertTrue(switchIn(dialog, R.string.channel_settings_public_label).isEnabled)
        // The owner's row and his own take no actions; a subscriber's does.
        for (name in listOf("Anna Smirnova", "Boris Volkov")) {
            // Remembers the latest dialog, so any newly opened menu can be detected.
            val before = ShadowDialog.getLatestDialog()
            // mustBeClickable = false lets the step pass when the row has no clickable view.
            clickIn(dialog, name, partial = true, mustBeClickable = false)
            // The same dialog is still the latest one, so no action menu opened.
            assertTrue("$name opened actions", ShadowDialog.getLatestDialog() === before)
        }
        // Maria, a subscriber, gets a menu with exactly two entries: set admin and remove.
        clickIn(dialog, "Maria Sokolova", partial = true)
        assertEquals(
            listOf(R.string.channel_settings_member_set_admin, R.string.channel_settings_member_remove).map(activity::getString),
            listItems(ShadowDialog.getLatestDialog() as AlertDialog),
        )
        (ShadowDialog.getLatestDialog() as AlertDialog).dismiss()

        // A picked file that is no image is refused and leaves the avatar alone.
        clickIn(dialog, activity.getString(R.string.channel_settings_change_avatar))
        // The same png() bytes as in the other picks; only the name and the text/plain type
        // differ.
        pickImage(activity, "notes.txt", type = "text/plain")
        // The pick is refused with the invalid-avatar toast.
        assertEquals(activity.getString(R.string.channel_settings_avatar_invalid), ShadowToast.getTextOfLatestToast())
        // The file name never shows in the dialog.
        assertTrue(AppProcess.findText(dialog.window!!.decorView, "notes.txt") == null)
    }

    /**
     * Checks a read-only dialog: no shown save button, no enabled inputs, none of the given
     * labels, and a member row that opens nothing.
     */
    private fun assertReadOnly(dialog: AlertDialog, otherMember: String, vararg absentButtons: Int) {
        val root = dialog.window!!.decorView
        // `!= true` also passes when the dialog has no positive button at all.
        assertTrue("a save button is shown", dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isShown != true)
        // `none` also holds when the dialog has no inputs.
        assertTrue(dialogInputs(dialog).none { it.isEnabled })
        // Each label doubles as the assertion message, so a failure names the button that was
        // found.
        for (res in absentButtons) assertTrue(dialog.context.getString(res), AppProcess.findText(root, dialog.context.getString(res)) == null)
        // The row is clicked without requiring a clickable view, and the latest dialog must stay
        // the same one.
        val before = ShadowDialog.getLatestDialog()
        clickIn(dialog, otherMember, partial = true, mustBeClickable = false)
        assertTrue("member actions opened", ShadowDialog.getLatestDialog() === before)
    }

    // ---------------------------------------------------------------- helpers

    private fun openChat(activity: MainActivity, tab: Int, title: String) {
        // Selects the tab by index, then waits until the list shows the title.
        activity.findViewById<TabLayout>(R.id.sectionTabs).getTabAt(tab)!!.select()
        AppProcess.waitUntil(what = "'$title' in the list") { title in cardTitles(activity) }
        // single throws if no card or more than one card carries this title.
        homeCards(activity).single { it.findViewById<TextView>(R.id.titleText).text.toString() == title }.performClick()
        // Waits for both the destination and the header title, so the right chat is loaded.
        AppProcess.waitUntil(what = "the chat screen of '$title'") {
            AppProcess.currentDestination(activity) == R.id.conversationFragment &&
                activity.findViewById<TextView>(R.id.conversationTitleText)?.text?.toString() == title
        }
    }

    /**
     * The id is the conversationId argument of the current back stack entry; each `!!` fails fast
     * if it is absent.
     */
    private fun chatId(activity: MainActivity): String =
        navHost(activity).navController.currentBackStackEntry!!.arguments!!.getString("conversationId")!!

    /**
     * The cast fails if the container holds no NavHostFragment.
     */
    private fun navHost(activity: MainActivity): NavHostFragment =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment

    /**
     * The same header view serves groups and channels; only its label tells editable from
     * read-only.
     */
    private fun settingsButton(activity: Activity): TextView = activity.findViewById(R.id.groupSettingsToggleButton)

    private fun headerTitle(activity: Activity): String =
        activity.findViewById<TextView>(R.id.conversationTitleText).text.toString()

    /** Opens the settings from the header button; the dialog is the one shown last. */
    private fun openSettings(activity: Activity): AlertDialog {
        // Remembering the previous dialog lets the assertion below reject a stale one.
        val before = ShadowDialog.getLatestDialog()
        settingsButton(activity).performClick()
        AppProcess.idle()
        // The cast fails if the latest dialog is not an AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue("no settings dialog", dialog !== before && dialog.isShowing)
        return dialog
    }

    /** Waits until the chat screen has reloaded the members: its settings show [text] (or no longer do). */
    private fun awaitInSettings(activity: Activity, text: String, shown: Boolean = true) {
        // Each poll opens the settings, looks for the text and closes the dialog again, so every
        // try sees a freshly built dialog.
        AppProcess.waitUntil(what = "'$text' ${if (shown) "in" else "gone from"} the settings") {
            val dialog = openSettings(activity)
            val found = AppProcess.findText(dialog.window!!.decorView, text, partial = true) != null
            // Dismissed and idled, so that the next openSettings finds a new dialog.
            dialog.dismiss()
            AppProcess.idle()
            found == shown
        }
    }

    /** Waits for a new dialog whose positive button reads [positive]. */
    private fun awaitDialog(positive: String): AlertDialog {
        var found: AlertDialog? = null
        AppProcess.waitUntil(what = "a dialog with '$positive'") {
            // Only a showing AlertDialog with the expected positive text counts; older dialogs are
            // passed over.
            found = (ShadowDialog.getLatestDialog() as? AlertDialog)
                ?.takeIf { it.isShowing && it.getButton(AlertDialog.BUTTON_POSITIVE)?.text?.toString() == positive }
            found != null
        }
        // found is set whenever the wait returns, so `!!` holds here.
        return found!!
    }

    private fun dialogInputs(dialog: AlertDialog): List<EditText> {
        val found = mutableListOf<EditText>()
        // Walks depth-first in child order, so inputs come out in layout order; callers rely on
        // index 0 being the title.
        fun walk(view: View) {
            if (view is EditText) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(dialog.window!!.decorView)
        return found
    }

    /** Clicks the shown view reading [text] in [dialog] (or its clickable parent). */
    private fun clickIn(dialog: AlertDialog, text: String, partial: Boolean = false, mustBeClickable: Boolean = true) {
        // On failure, the message lists every text shown in the dialog.
        val view = AppProcess.findText(dialog.window!!.decorView, text, partial) ?: throw AssertionError(
            "'$text' not in ${AppProcess.shownTexts(dialog.window!!.decorView)}"
        )
        // Walks from the found view up its parents, itself included, to the first clickable one.
        val target = generateSequence<View>(view) { it.parent as? View }.firstOrNull { it.isClickable }
        // With mustBeClickable false, a text with no clickable view is a silent no-op. Callers use
        // this to show that a row takes no actions.
        if (target == null && !mustBeClickable) return
        target!!.performClick()
        AppProcess.idle()
    }

    /**
     * The toString of each item in the dialog list's adapter, in list order.
     */
    private fun listItems(dialog: AlertDialog): List<String> =
        (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }

    private fun clickItem(dialog: AlertDialog, label: String, partial: Boolean = false) {
        val list = dialog.listView
        // partial matches by prefix and otherwise by exact text; the first match wins.
        val position = listItems(dialog).indexOfFirst { if (partial) it.startsWith(label) else it == label }
        assertTrue("'$label' not in ${listItems(dialog)}", position >= 0)
        // performItemClick needs a view, so a new one is taken from the adapter for the listener.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
        AppProcess.idle()
    }

    /** Member row in the settings, then the action in its menu, then the confirmation. */
    private fun memberAction(activity: Activity, name: String, action: String) {
        // The settings are reopened for every action, so the member rows are fresh.
        val settings = openSettings(activity)
        clickIn(settings, name, partial = true)
        // After the click, the member's menu is the latest dialog.
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        clickItem(menu, action)
        // The confirmation's positive button carries the same label as the chosen action.
        awaitDialog(action).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppProcess.idle()
    }

    /** The system picker answers with a content Uri of an image called [name]. */
    private fun pickImage(activity: Activity, name: String, type: String = "image/png") {
        val request = shadowOf(activity).nextStartedActivityForResult
        // The picker request must be an ACTION_GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The answered Uri is registered under the given name and type with png() bytes.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(PickedFiles.add(name, type, png())))
        AppProcess.idle()
    }

    /**
     * The label found is the switch's own text; the cast fails if the text sits on another view.
     */
    private fun switchIn(dialog: AlertDialog, labelRes: Int): MaterialSwitch =
        AppProcess.findText(dialog.window!!.decorView, dialog.context.getString(labelRes)) as MaterialSwitch

    /** A tap on the switch as the user makes it (the mute switch only answers pressed changes). */
    private fun press(switch: MaterialSwitch) {
        // The pressed state is set only for the click and cleared right after it.
        switch.isPressed = true
        switch.performClick()
        switch.isPressed = false
        AppProcess.idle()
    }

    private fun inviteUrl(dialog: AlertDialog): String =
        AppProcess.shownTexts(dialog.window!!.decorView).firstOrNull { it.startsWith("https://") }.orEmpty()

    /**
     * Joins through the API with the given link and returns the answer, including its http_status.
     */
    private fun joinByInvite(token: String, url: String): JSONObject =
        api(token, "POST", "/channels/join-by-invite", JSONObject().put("invite_link", url))

    /**
     * Returns the channel object from the server's answer.
     */
    private fun channelAt(token: String, id: String): JSONObject = api(token, "GET", "/channels/$id").getJSONObject("channel")

    /**
     * The first member whose name matches exactly, or null.
     */
    private fun memberOrNull(channel: JSONObject, name: String): JSONObject? =
        channel.getJSONArray("members").objects().firstOrNull { it.getString("name") == name }

    /**
     * Throws with the whole channel JSON, so a failure shows who is listed.
     */
    private fun member(channel: JSONObject, name: String): JSONObject =
        memberOrNull(channel, name) ?: throw AssertionError("$name not in $channel")

    /**
     * Returns the conversation object, which for a group carries a group part with its members.
     */
    private fun groupAt(token: String, id: String): JSONObject =
        api(token, "GET", "/direct-conversations/$id").getJSONObject("conversation")

    /**
     * Names in the server's order, as the exact list comparison expects.
     */
    private fun memberNames(conversation: JSONObject): List<String> =
        conversation.getJSONObject("group").getJSONArray("members").objects().map { it.getString("name") }

    /**
     * The id as text, matching how admin_user_id is compared.
     */
    private fun userId(token: String): String = api(token, "GET", "/profile").getJSONObject("user").get("id").toString()

    /**
     * Tab indices for the default account; Maria's test uses 0 and 1 for the same lists.
     */
    private companion object {
        // Anna runs a site: site chats, direct, channels, companies.
        const val DIRECT_TAB = 1
        const val CHANNELS_TAB = 2
    }
}
