/*
 * Drives the contacts tab of the bottom dock end to end under Robolectric. Each test installs a
 * fake contacts provider with phoneBook, opens the tab through openContacts, and grants or refuses
 * READ_CONTACTS. It then checks what the screen did in three places: the rendered RecyclerView
 * rows, the status and permission views, and the FluxsServer rule's state. The provider answers
 * the phone and e-mail queries from a fixed list of Entry values, so which rows appear and which
 * action each shows follow from those entries alone. The row helpers force a measure and layout
 * pass before reading children, so the adapter's rows exist as child views when they are read.
 */
package io.alsabex.fluxs

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** The contacts screen of the bottom dock. */
@RunWith(RobolectricTestRunner::class)
class ContactsJobsTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own FluxsServer. Its
     * request log is read with countLines.
     */
    @get:Rule val server = FluxsServer()

    @Test
    fun contactsShowTheAppUsersAmongThePhoneContactsSearchInviteAndOpenAChat() {
        // Old Friend has no phone, so it shows up only in the provider's e-mail query. The other
        // three show up only in the phone query.
        phoneBook(
            Entry(1, "Masha", phone = "8 (900) 444-55-66"),
            Entry(2, "Grandma", phone = "+7 912 000-11-22"),
            Entry(3, "Old Friend", email = "friend@mail.example"),
            // The international call prefix 00: the app reads it as +7 900 333-44-55, Ivan's phone.
            Entry(4, "Vanya", phone = "0079003334455"),
        )
        // At this point READ_CONTACTS has not been granted in any way.
        val activity = openContacts()
        // Without the permission only the card asking for it shows.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.contactsPermissionCard).visibility)
        // The list has no rows at all until the book may be read.
        assertEquals(emptyList<String>(), rowNames(activity))

        // The grant is made on the application shadow before the click, so the screen's permission
        // check passes and no request is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        activity.findViewById<View>(R.id.contactsPermissionButton).performClick()
        // This waits on Masha's app badge, not just on her row. That covers matching the book
        // against app users as well as reading it.
        AppProcess.waitUntil(what = "the app users among the contacts") {
            row(activity, "Masha")?.findViewById<View>(R.id.phoneContactAppBadgeText)?.visibility == View.VISIBLE
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.contactsPermissionCard).visibility)
        // This differs from the provider's by-name order (Grandma, Masha, Old Friend, Vanya): the
        // contact known only by e-mail is listed last.
        assertEquals(listOf("Grandma", "Masha", "Vanya", "Old Friend"), rowNames(activity))
        // shownButtons lists only the visible buttons, so each one-element list also proves the
        // other two are hidden. A matched user gets the app's chat, an unmatched phone gets SMS,
        // and an e-mail-only contact gets e-mail.
        assertEquals(listOf(R.id.phoneContactFluxsButton), shownButtons(row(activity, "Masha")!!))
        assertEquals(listOf(R.id.phoneContactFluxsButton), shownButtons(row(activity, "Vanya")!!))
        assertEquals(listOf(R.id.phoneContactSmsButton), shownButtons(row(activity, "Grandma")!!))
        assertEquals(listOf(R.id.phoneContactEmailButton), shownButtons(row(activity, "Old Friend")!!))
        // The screen's sync linked Maria and Ivan to Anna on the server, each phone read as the app reads it.
        val users = api(login("anna@example.com"), "GET", "/users").getJSONArray("users")
        // Keeps only the users the server flagged as found in Anna's phone book.
        val linked = (0 until users.length()).map { users.getJSONObject(it) }.filter { it.getBoolean("is_phonebook_match") }
        // Grandma's number links nobody. Masha's 8-prefixed number and Vanya's 00-prefixed number
        // both link.
        assertEquals(setOf("ivan@example.com", "maria@example.com"), linked.map { it.getString("email") }.toSet())

        // The invite is built once, so the SMS and the e-mail intents are both compared to the
        // same text.
        val invite = FluxsDistribution.buildInviteMessage(activity)
        // Lower-case "gran" finds "Grandma", so the filter ignores case.
        activity.findViewById<EditText>(R.id.contactsSearchInput).setText("gran")
        // Lets the filtering settle before the rows are read.
        AppProcess.idle()
        assertEquals(listOf("Grandma"), rowNames(activity))
        row(activity, "Grandma")!!.findViewById<View>(R.id.phoneContactSmsButton).performClick()
        val sms = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        // Uri.decode undoes the escaping of the space and plus sign in the smsto data. The number
        // goes out as stored, not normalised.
        assertEquals("smsto:+7 912 000-11-22", Uri.decode(sms.dataString))
        assertEquals(invite, sms.getStringExtra("sms_body"))

        // "mail.example" appears only in Old Friend's address, so the search covers e-mail
        // addresses as well as names.
        activity.findViewById<EditText>(R.id.contactsSearchInput).setText("mail.example")
        AppProcess.idle()
        row(activity, "Old Friend")!!.findViewById<View>(R.id.phoneContactEmailButton).performClick()
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:friend@mail.example", Uri.decode(mail.dataString))
        assertEquals(invite, mail.getStringExtra(Intent.EXTRA_TEXT))

        // Because of the closing bracket, "900 444" is not a plain substring of "8 (900)
        // 444-55-66". The search therefore matches numbers past their punctuation.
        activity.findViewById<EditText>(R.id.contactsSearchInput).setText("900 444")
        AppProcess.idle()
        row(activity, "Masha")!!.findViewById<View>(R.id.phoneContactFluxsButton).performClick()
        AppProcess.waitUntil(what = "the chat screen") {
            // The title is the server's name for the user, not the phone book's "Masha".
            AppProcess.currentDestination(activity) == R.id.conversationFragment && chatTitle(activity) == "Maria Sokolova"
        }
        // The chat's identity is read from the navigation arguments of the current back stack
        // entry.
        val args = navHost(activity).navController.currentBackStackEntry!!.arguments!!
        assertEquals(ConversationChannel.DIRECT.storageKey, args.getString("channel"))
        val chats = api(login("maria@example.com"), "GET", "/direct-conversations").getJSONArray("conversations")
        val chat = (0 until chats.length()).map { chats.getJSONObject(it) }
            .single { it.optJSONObject("other_user")?.optString("email") == "anna@example.com" }
        assertEquals(chat.get("id").toString(), args.getString("conversationId"))
    }

    @Test
    fun aRefusedPermissionKeepsTheCardAndAnEmptyBookOrSearchSaysSo() {
        phoneBook()
        val activity = openContacts()
        // The permission is not yet granted, so the click asks the system. The activity shadow
        // records the request instead of showing a dialog.
        activity.findViewById<View>(R.id.contactsPermissionButton).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
        // The refusal is delivered by hand, with the recorded request code, as the system would
        // after the user declines.
        activity.onRequestPermissionsResult(
            request.requestCode,
            arrayOf(Manifest.permission.READ_CONTACTS),
            intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        AppProcess.idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.contactsPermissionCard).visibility)
        assertEquals(activity.getString(R.string.contacts_permission_denied), statusText(activity))
        // While reading is refused, no sync request reaches the server.
        assertEquals(0, server.countLines("/address-book/sync"))

        // Granted, an empty address book is said to be empty and is not sent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The same button is pressed again now that the grant exists.
        activity.findViewById<View>(R.id.contactsPermissionButton).performClick()
        AppProcess.waitUntil(what = "the empty book") { statusText(activity) == activity.getString(R.string.contacts_empty) }
        assertEquals(0, server.countLines("/address-book/sync"))

        // With nothing in the book, a search has nothing to match. The status then tells an empty
        // search apart from an empty book.
        activity.findViewById<EditText>(R.id.contactsSearchInput).setText("nobody")
        AppProcess.idle()
        assertEquals(activity.getString(R.string.contacts_search_empty), statusText(activity))
    }

    @Test
    fun anOpenedScreenReadsTheBookAtOnceWhenThePermissionIsAlreadyGranted() {
        // "9002223344" has neither a trunk nor a country prefix. "+1 555 0100" is outside the
        // numbering the app matches.
        phoneBook(Entry(1, "Boris office", phone = "9002223344"), Entry(2, "Nobody", phone = "+1 555 0100"))
        // Granting before the screen opens means no button press is needed for the book to be
        // read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val activity = openContacts()
        AppProcess.waitUntil(what = "the matched contacts") {
            row(activity, "Boris office")?.findViewById<View>(R.id.phoneContactAppBadgeText)?.visibility == View.VISIBLE
        }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.contactsPermissionCard).visibility)
        // A national number without the trunk prefix still matches; a foreign number matches nobody.
        assertEquals(View.GONE, row(activity, "Nobody")!!.findViewById<View>(R.id.phoneContactAppBadgeText).visibility)
        // An unmatched number is still shown, exactly as stored.
        assertEquals(
            "+1 555 0100",
            row(activity, "Nobody")!!.findViewById<TextView>(R.id.phoneContactSubtitleText).text.toString(),
        )
    }

    @Test
    fun aBookOfEmailsAloneIsReadAndMatchedByEmail() {
        // Only an e-mail row exists, so the phone query returns nothing and the match can only
        // come by e-mail.
        phoneBook(Entry(1, "Boris mail", email = "boris@example.com"))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        val activity = openContacts()
        AppProcess.waitUntil(what = "the contact matched by email") {
            row(activity, "Boris mail")?.findViewById<View>(R.id.phoneContactAppBadgeText)?.visibility == View.VISIBLE
        }
    }

    // ---------------------------------------------------------------- helpers

    private fun openContacts(): MainActivity {
        val activity = AppProcess.launchSignedIn()
        activity.findViewById<View>(R.id.bottomContactsButton).performClick()
        AppProcess.waitUntil(what = "the contacts screen") { AppProcess.currentDestination(activity) == R.id.contactsFragment }
        AppProcess.idle()
        return activity
    }

    /**
     * A RecyclerView creates child views only during layout, so the list is measured and laid out
     * at a fixed 1080 by 4000 pixels. Rows beyond that height would not be returned.
     */
    private fun rows(activity: MainActivity): List<View> {
        val list = activity.findViewById<RecyclerView>(R.id.contactsRecyclerView)
        list.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
        )
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun rowNames(activity: MainActivity): List<String> =
        rows(activity).map { it.findViewById<TextView>(R.id.phoneContactNameText).text.toString() }

    /**
     * Returns null when no row has exactly that name, which lets waitUntil conditions use a safe
     * call.
     */
    private fun row(activity: MainActivity, name: String): View? =
        rows(activity).firstOrNull { it.findViewById<TextView>(R.id.phoneContactNameText).text.toString() == name }

    /**
     * Checks the three action buttons in a fixed order, so the result can be compared to a list.
     */
    private fun shownButtons(row: View): List<Int> =
        listOf(R.id.phoneContactFluxsButton, R.id.phoneContactSmsButton, R.id.phoneContactEmailButton)
            .filter { row.findViewById<View>(it).visibility == View.VISIBLE }

    private fun statusText(activity: MainActivity): String =
        activity.findViewById<TextView>(R.id.contactsStatusText).text.toString()

    private fun navHost(activity: MainActivity): NavHostFragment =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment

    /** The title in the chat screen's header. */
    private fun chatTitle(activity: MainActivity): String? =
        activity.findViewById<TextView>(R.id.conversationTitleText)?.text?.toString()

    /**
     * A blank phone or email means the entry has no row of that kind in the fake provider.
     */
    private class Entry(val id: Long, val name: String, val phone: String = "", val email: String = "")

    /** The phone's address book: its phone rows and e-mail rows, as the contacts provider answers them. */
    private fun phoneBook(vararg entries: Entry) {
        // Registered under ContactsContract.AUTHORITY, this fake answers the app's contacts
        // queries. It has to be installed before the screen reads the book.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, PhoneBook(entries.toList()))
    }

    /**
     * Answers only query. Insert, update and delete change nothing.
     */
    private class PhoneBook(private val entries: List<Entry>) : ContentProvider() {
        override fun onCreate() = true

        /**
         * Ignores selection, args and sort order: rows come back sorted by lower-cased name and
         * are filtered only by the Uri. Any Uri other than the phone or e-mail content Uri gets an
         * empty cursor.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            // A null projection yields a cursor with no columns, whose rows carry no values.
            val columns = projection ?: emptyArray()
            val cursor = MatrixCursor(columns)
            val isPhone = uri == ContactsContract.CommonDataKinds.Phone.CONTENT_URI
            val isEmail = uri == ContactsContract.CommonDataKinds.Email.CONTENT_URI
            entries.sortedBy { it.name.lowercase() }
                .filter { (isPhone && it.phone.isNotBlank()) || (isEmail && it.email.isNotBlank()) }
                .forEach { entry ->
                    cursor.addRow(columns.map {
                        // Any column outside contact id, display name and data1 is returned as
                        // null.
                        when (it) {
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID -> entry.id
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME -> entry.name
                            // Phone.NUMBER and Email.ADDRESS are the same column, data1.
                            ContactsContract.CommonDataKinds.Phone.NUMBER -> if (isPhone) entry.phone else entry.email
                            else -> null
                        }
                    })
                }
            return cursor
        }

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
