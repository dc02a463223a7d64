/*
 * Robolectric tests that drive the main activity through the companies list, a company's screen,
 * an offer's screen and the company tariffs, against a test server seeded from a JSON resource.
 * Each test signs in a seed account with a helper that chains from the companies list to the
 * deeper screen it needs, then presses views, fills dialogs and waits for navigation or text
 * changes. Many tests then ask the server directly, through login and api calls as a second
 * client, to confirm what was stored or refused. The server rule is the only state the tests
 * share, and JUnit sets it up for each test. The helpers at the end find views by resource id,
 * dialog fields by hint and buttons by label, and simulate a request that finishes while its
 * screen is gone.
 */
package io.alsabex.fluxs

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/**
 * Companies, a company's screen, an offer, the company tariffs. The seed file makes
 * Anna paid (the Start plan: one company); everyone else is unpaid, as the server answers.
 */
@RunWith(RobolectricTestRunner::class)
class CompanyJobsTest {
    @get:Rule val server = FluxsServer(
        File(CompanyJobsTest::class.java.getResource("/company-tariff-seed.json")!!.toURI())
    )

    // ---------------------------------------------------------------- companies list, create

    @Test
    fun anUnpaidUserSeesTheCompaniesAndTheCreatePathLeadsToTheTariffs() {
        // The unpaid account owns one seeded company, so the list shows exactly one card.
        val activity = openCompanies("boris@example.com")
        // Titles carry a prefix before the company name, so tests compare whole titles here and
        // only look for the name inside them in openCompany.
        assertEquals(listOf("\uD83D\uDE9A Northwind Logistics"), companyTitles(activity))
        assertEquals(
            activity.getString(R.string.companies_owned_badge),
            companyCards(activity).single().findViewById<TextView>(R.id.companyOwnershipBadgeText).text.toString(),
        )
        // Without a company tariff the add button keeps its plain label, and pressing it sends the
        // user to the tariffs instead of opening a dialog.
        val add = activity.findViewById<Button>(R.id.companiesAddButton)
        assertEquals(activity.getString(R.string.companies_add_button), add.text.toString())
        add.performClick()
        // Navigation happens asynchronously, so the test polls the current destination instead of
        // checking it right after the click.
        AppProcess.waitUntil(what = "the tariffs") { AppProcess.currentDestination(activity) == R.id.companyTariffsFragment }

        // The server refuses the company to an unpaid user as well.
        val token = login("boris@example.com")
        // The same request the app would send goes straight to the server, to show the refusal
        // does not depend on the client hiding the button.
        val refused = api(token, "POST", "/companies", JSONObject().put("name", "Boris Two").put("inn", "7707083893"))
        assertEquals("Creating a company needs an active company tariff.", refused.getString("message"))
        // The company count is still one, so the refused request created nothing.
        assertEquals(1, api(token, "GET", "/companies").getJSONArray("companies").length())
    }

    /**
     * The paid account is a member of the seeded company but owns none, so its Start plan still
     * has room for one company.
     */
    @Test
    fun aPaidUserCreatesACompanyThroughTheDialogAndThenGoesToIt() {
        val activity = openCompanies("anna@example.com")
        assertEquals(listOf("\uD83D\uDE9A Northwind Logistics"), companyTitles(activity))
        activity.findViewById<View>(R.id.companiesAddButton).performClick()
        // latestDialog idles the main looper first, so the dialog that the click posts has been
        // shown before it is read.
        val dialog = latestDialog()
        field(dialog, R.string.companies_create_dialog_name_hint).editText!!.setText("Anna Flowers")
        // A five-digit INN is entered first, to check the validation path before a good value.
        field(dialog, R.string.companies_create_dialog_inn_hint).editText!!.setText("12345")
        field(dialog, R.string.companies_create_dialog_description_hint).editText!!.setText("Bouquets to order.")
        button(dialog, activity.getString(R.string.companies_create_dialog_action)).performClick()
        // A wrong INN keeps the form open with the reason.
        assertTrue(dialog.isShowing)
        // The error appears on the INN field's TextInputLayout, not in a toast, and the dialog
        // stays open.
        assertEquals(
            activity.getString(R.string.companies_create_dialog_inn_required),
            field(dialog, R.string.companies_create_dialog_inn_hint).error.toString(),
        )
        field(dialog, R.string.companies_create_dialog_inn_hint).editText!!.setText("770-708-3893")
        button(dialog, activity.getString(R.string.companies_create_dialog_action)).performClick()
        // A valid form closes the dialog on submit, before the server has answered.
        assertFalse(dialog.isShowing)
        // Creation is asynchronous, so the test waits until the list reloads with the new title.
        AppProcess.waitUntil(what = "the new company") { "Anna Flowers" in companyTitles(activity) }
        assertEquals(activity.getString(R.string.companies_create_success), text(activity, R.id.companiesStatusText))

        // `single` fails if no company or more than one company has this name, which also proves
        // the create was not sent twice.
        val created = objects(api(login("anna@example.com"), "GET", "/companies").getJSONArray("companies"))
            .single { it.getString("name") == "Anna Flowers" }
        assertEquals("7707083893", created.getString("inn"))
        assertEquals("Bouquets to order.", created.getString("description"))
        // The Start plan holds one company: the button now leads to it.
        val add = activity.findViewById<Button>(R.id.companiesAddButton)
        // With the plan's single slot now used, the same button is relabelled and takes the user
        // to the company they own.
        assertEquals(activity.getString(R.string.companies_go_to_company_button), add.text.toString())
        add.performClick()
        AppProcess.waitUntil(what = "the company") { AppProcess.currentDestination(activity) == R.id.companyDetailFragment }
        // `get("id").toString()` turns the JSON id into a string whatever its JSON type, so it can
        // be compared with the string navigation argument.
        assertEquals(created.get("id").toString(), destinationArguments(activity).getString("companyId"))
    }

    /**
     * The create request here finishes while the companies screen's view is destroyed; the checks
     * confirm that returning to the screen shows the result and leaves the add button enabled.
     */
    @Test
    fun aCreateThatEndsWhileTheListIsAwayLeavesTheAddButtonWorking() {
        val activity = openCompanies("anna@example.com")
        activity.findViewById<View>(R.id.companiesAddButton).performClick()
        val dialog = latestDialog()
        field(dialog, R.string.companies_create_dialog_name_hint).editText!!.setText("Anna Flowers")
        field(dialog, R.string.companies_create_dialog_inn_hint).editText!!.setText("7707083893")
        button(dialog, activity.getString(R.string.companies_create_dialog_action)).performClick()
        // The "loaded" check for the companies screen is the loading indicator being hidden,
        // because the list can be non-empty before and after.
        awayUntilDone(activity, R.string.companies_create_loading) { activity.findViewById<View>(R.id.companiesLoadingIndicator).visibility != View.VISIBLE }
        assertTrue("Anna Flowers" in companyTitles(activity))
        assertTrue(activity.findViewById<View>(R.id.companiesAddButton).isEnabled)
    }

    // ---------------------------------------------------------------- company detail

    @Test
    fun theCompanyScreenShowsItsSectionsAndMapAndOpensAMemberChat() {
        // The owner account opens its seeded company; openCompany has already waited for the first
        // section's cards.
        val activity = openCompany("boris@example.com", "Northwind Logistics")
        assertEquals("\uD83D\uDE9A Northwind Logistics", text(activity, R.id.companyDetailTitleText))
        val tabs = activity.findViewById<TabLayout>(R.id.companyDetailSectionTabs)
        // The tab order, chats, groups, channels, tasks and offers, fixes the indexes 0 to 4 that
        // the rest of the test selects.
        assertEquals(
            listOf(
                R.string.companies_contour_chats, R.string.companies_contour_groups, R.string.companies_contour_channels,
                R.string.companies_contour_tasks, R.string.companies_contour_offers,
            ).map { activity.getString(it) },
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() },
        )
        // The chats section lists members, including the signed-in owner's own card first.
        assertEquals(listOf("Boris Volkov", "Anna Smirnova"), cardTitles(activity))
        // Selecting a tab rebuilds the card container at once, so each section is checked without
        // waiting.
        tabs.getTabAt(1)!!.select()
        assertEquals(listOf("Northwind team"), cardTitles(activity))
        tabs.getTabAt(2)!!.select()
        assertEquals(listOf("Northwind news"), cardTitles(activity))
        tabs.getTabAt(3)!!.select()
        assertEquals(listOf("Prepare the price list", "Call the new client"), cardTitles(activity))
        tabs.getTabAt(4)!!.select()
        assertEquals(listOf("Express delivery", "Warehouse storage"), cardTitles(activity))

        // The map preview opens the place on the map.
        activity.findViewById<View>(R.id.companyDetailExpandButton).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.companyDetailExpandableContent).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.companyDetailMapCard).visibility)
        // The subtitle joins the address and the company name with a newline.
        assertEquals("Moscow, Tverskaya st. 1\nNorthwind Logistics", text(activity, R.id.companyDetailMapSubtitleText))
        activity.findViewById<View>(R.id.companyDetailMapOpenButton).performClick()
        // Robolectric records started activities rather than launching them, so the maps intent is
        // read back from the shadow and checked as a plain VIEW intent with a URL.
        val map = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        assertEquals("https://yandex.ru/maps/?pt=37.6136,55.7577&z=16&l=map", map.dataString)

        // A member's card opens the company chat with them; the own card does nothing.
        tabs.getTabAt(0)!!.select()
        // Clicking the signed-in user's own card must not navigate; after idling, the destination
        // is still the company screen.
        card(activity, "Boris Volkov").performClick()
        AppProcess.idle()
        assertEquals(R.id.companyDetailFragment, AppProcess.currentDestination(activity))
        card(activity, "Anna Smirnova").performClick()
        // The wait checks both the destination and the header title, because the chat fragment can
        // be current before its title is filled.
        AppProcess.waitUntil(what = "the chat screen") {
            AppProcess.currentDestination(activity) == R.id.conversationFragment && chatTitle(activity) == "Anna Smirnova"
        }
        val args = destinationArguments(activity)
        // The chat opens on the direct channel, and its conversation id argument is a real direct
        // conversation on the server.
        assertEquals(ConversationChannel.DIRECT.storageKey, args.getString("channel"))
        val chat = api(login("anna@example.com"), "GET", "/direct-conversations/${args.getString("conversationId")}")
        // Read as the other member, the same conversation names the owner as the other user, so it
        // is the chat between those two accounts.
        assertEquals("Boris Volkov", chat.getJSONObject("conversation").getJSONObject("other_user").getString("name"))
    }

    @Test
    fun theOwnerInvitesAMemberByQueryAndRemovesOne() {
        // The owner sees the invite and settings buttons and a menu on each member card, which
        // later steps depend on.
        val activity = openCompany("boris@example.com", "Northwind Logistics")
        activity.findViewById<View>(R.id.companyDetailInviteButton).performClick()
        var dialog = latestDialog()
        // A blank query keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(dialog.isShowing)
        // An @-handle is one form of query the invite accepts; it resolves to an existing account.
        field(dialog, R.string.companies_invite_dialog_hint).editText!!.setText("@ivan")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppProcess.waitUntil(what = "the new member") { "Ivan Petrov" in cardTitles(activity) }
        // Seen from the invited account, the company now appears in its own companies list on the
        // server.
        assertEquals(
            listOf("Northwind Logistics"),
            objects(api(login("ivan@example.com"), "GET", "/companies").getJSONArray("companies")).map { it.getString("name") },
        )

        // Somebody who is not on the app gets the install link instead.
        activity.findViewById<View>(R.id.companyDetailInviteButton).performClick()
        dialog = latestDialog()
        field(dialog, R.string.companies_invite_dialog_hint).editText!!.setText("stranger@example.com")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // `!==` compares identity, so the wait ends once any dialog other than the invite dialog
        // has become the latest.
        AppProcess.waitUntil(what = "the install dialog") { latestDialog() !== dialog }
        val install = latestDialog()
        assertTrue(AppProcess.findText(install.window!!.decorView, activity.getString(R.string.companies_invite_install_title)) != null)
        // `partial = true` lets the install link be found inside a longer message.
        assertTrue(AppProcess.findText(install.window!!.decorView, "https://service.example/app", partial = true) != null)
        latestDialog().dismiss()

        // Member actions sit behind each card's menu button, which opens a popup menu instead of a
        // dialog.
        card(activity, "Anna Smirnova").findViewById<View>(R.id.cardMenuButton).performClick()
        clickPopupItem(activity.getString(R.string.companies_member_remove_action))
        // Removal asks for a confirmation dialog; its positive button sends the request.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppProcess.waitUntil(what = "the removal") { "Anna Smirnova" !in cardTitles(activity) }
        // After removal the member account belongs to no company at all.
        assertEquals(0, api(login("anna@example.com"), "GET", "/companies").getJSONArray("companies").length())
    }

    /**
     * Each of four owner actions (invite, member removal, company edit, new offer) has its request
     * end while the company screen's view is gone. After coming back, each result must show and
     * the related button must be enabled again.
     */
    @Test
    fun requestsThatEndWhileTheCompanyIsAwayLeaveItsButtonsWorking() {
        val activity = openCompany("boris@example.com", "Northwind Logistics")
        // Cards present in the container mean the company screen has finished loading its data
        // after returning.
        val loaded = { cardTitles(activity).isNotEmpty() }
        activity.findViewById<View>(R.id.companyDetailInviteButton).performClick()
        var dialog = latestDialog()
        field(dialog, R.string.companies_invite_dialog_hint).editText!!.setText("@ivan")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awayUntilDone(activity, R.string.companies_invite_loading, loaded)
        assertTrue("Ivan Petrov" in cardTitles(activity))
        assertTrue(activity.findViewById<View>(R.id.companyDetailInviteButton).isEnabled)

        card(activity, "Ivan Petrov").findViewById<View>(R.id.cardMenuButton).performClick()
        clickPopupItem(activity.getString(R.string.companies_member_remove_action))
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awayUntilDone(activity, R.string.companies_member_remove_loading, loaded)
        assertFalse("Ivan Petrov" in cardTitles(activity))
        // The remaining member's menu button being enabled shows the removal did not leave the
        // card menus disabled.
        assertTrue(card(activity, "Anna Smirnova").findViewById<View>(R.id.cardMenuButton).isEnabled)

        activity.findViewById<View>(R.id.companyDetailSettingsButton).performClick()
        clickPopupItem(activity.getString(R.string.companies_detail_settings_edit_company))
        dialog = latestDialog()
        field(dialog, R.string.companies_create_dialog_description_hint).editText!!.setText("Delivery in one hour.")
        button(dialog, activity.getString(R.string.companies_edit_dialog_action)).performClick()
        // Only the description is changed; the other fields keep the values the edit dialog was
        // filled with.
        awayUntilDone(activity, R.string.companies_edit_loading, loaded)
        assertTrue(activity.findViewById<View>(R.id.companyDetailSettingsButton).isEnabled)

        activity.findViewById<View>(R.id.companyDetailSettingsButton).performClick()
        clickPopupItem(activity.getString(R.string.companies_detail_settings_add_offer))
        dialog = latestDialog()
        field(dialog, R.string.companies_offer_create_title_hint).editText!!.setText("Night delivery")
        field(dialog, R.string.companies_offer_create_price_hint).editText!!.setText("1990")
        button(dialog, activity.getString(R.string.companies_offer_create_dialog_action)).performClick()
        awayUntilDone(activity, R.string.companies_offer_create_loading, loaded)
        assertTrue(activity.findViewById<View>(R.id.companyDetailSettingsButton).isEnabled)
    }

    @Test
    fun theOwnerEditsTheCompanyAndAddsAndEditsOffers() {
        val activity = openCompany("boris@example.com", "Northwind Logistics")
        activity.findViewById<View>(R.id.companyDetailSettingsButton).performClick()
        clickPopupItem(activity.getString(R.string.companies_detail_settings_edit_company))
        var dialog = latestDialog()
        // The edit dialog opens filled with the stored company, shown by its INN.
        assertEquals("7701234567", field(dialog, R.string.companies_create_dialog_inn_hint).editText!!.text.toString())
        field(dialog, R.string.companies_create_dialog_description_hint).editText!!.setText("Delivery in one hour.")
        button(dialog, activity.getString(R.string.companies_edit_dialog_action)).performClick()
        // The header description updates after the save, which shows the screen reloaded the
        // company.
        AppProcess.waitUntil(what = "the saved company") { text(activity, R.id.companyDetailDescriptionText) == "Delivery in one hour." }

        activity.findViewById<View>(R.id.companyDetailSettingsButton).performClick()
        clickPopupItem(activity.getString(R.string.companies_detail_settings_add_offer))
        dialog = latestDialog()
        field(dialog, R.string.companies_offer_create_title_hint).editText!!.setText("Night delivery")
        field(dialog, R.string.companies_offer_create_price_hint).editText!!.setText("1990")
        button(dialog, activity.getString(R.string.companies_offer_create_dialog_action)).performClick()
        // After a save the offers section shows, with the new offer.
        AppProcess.waitUntil(what = "the new offer") { "Night delivery" in cardTitles(activity) }
        // Index 4 is the offers tab, so after a new offer is saved the screen switches to that
        // section by itself.
        assertEquals(4, activity.findViewById<TabLayout>(R.id.companyDetailSectionTabs).selectedTabPosition)

        card(activity, "Warehouse storage").findViewById<View>(R.id.cardMenuButton).performClick()
        clickPopupItem(activity.getString(R.string.companies_offer_settings_edit))
        dialog = latestDialog()
        // The offer edit dialog is filled with the stored price, so only the title changes below.
        assertEquals("1500", field(dialog, R.string.companies_offer_create_price_hint).editText!!.text.toString())
        field(dialog, R.string.companies_offer_create_title_hint).editText!!.setText("Pallet storage")
        button(dialog, activity.getString(R.string.companies_offer_edit_dialog_action)).performClick()
        AppProcess.waitUntil(what = "the edited offer") { "Pallet storage" in cardTitles(activity) }

        // Read as the member account, whose only company is the seeded one, so `single` also
        // checks that membership.
        val company = objects(api(login("anna@example.com"), "GET", "/companies").getJSONArray("companies")).single()
        assertEquals("Delivery in one hour.", company.getString("description"))
        // Offers keep their order, with the new one last; the renamed offer keeps its stored price
        // of 1500.
        assertEquals(
            listOf("Express delivery" to "990", "Pallet storage" to "1500", "Night delivery" to "1990"),
            objects(company.getJSONArray("offers")).map { it.getString("title") to it.getString("price_amount") },
        )
    }

    @Test
    fun aMemberSeesTheCompanyButCannotManageIt() {
        val activity = openCompany("anna@example.com", "Northwind Logistics")
        // The member sees a badge naming their role, and none of the owner's controls.
        assertEquals(activity.getString(R.string.companies_member_badge), text(activity, R.id.companyDetailBadgeText))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.companyDetailSettingsButton).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.companyDetailInviteButton).visibility)
        // `all` on an empty list is true, but openCompany has already waited for cards, so the
        // check covers real cards.
        assertTrue(cards(activity).all { it.findViewById<View>(R.id.cardMenuButton).visibility == View.GONE })
        // The server refuses a member's edit too.
        val token = login("anna@example.com")
        val id = objects(api(token, "GET", "/companies").getJSONArray("companies")).single().get("id")
        // Hiding controls is backed by the server: a direct edit by the member is rejected with
        // the owner-or-admin message.
        assertEquals(
            "Only the company owner or an admin can do this.",
            api(token, "POST", "/companies/$id", JSONObject().put("name", "Mine now")).getString("message"),
        )
    }

    // ---------------------------------------------------------------- offer detail

    @Test
    fun theOfferScreenShowsTheOfferOpensItsLinkAndTheOwnerEditsIt() {
        // The owner opens the offers tab and then an offer that has a link, an image and a
        // description.
        val activity = openCompany("boris@example.com", "Northwind Logistics")
        activity.findViewById<TabLayout>(R.id.companyDetailSectionTabs).getTabAt(4)!!.select()
        card(activity, "Express delivery").performClick()
        AppProcess.waitUntil(what = "the offer") {
            AppProcess.currentDestination(activity) == R.id.companyOfferDetailFragment &&
                text(activity, R.id.companyOfferDetailTitleText) == "Express delivery"
        }
        assertEquals("Northwind Logistics", text(activity, R.id.companyOfferDetailCompanyText))
        // The offer screen formats the price as the amount followed by a currency code, unlike the
        // tariff cards.
        assertEquals("990 RUB", text(activity, R.id.companyOfferDetailPriceText))
        assertEquals("Two hours within the city.", text(activity, R.id.companyOfferDetailDescriptionText))
        // The image card is visible as soon as the offer has an image, while the image view itself
        // only shows after the picture loads, hence the wait.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.companyOfferDetailImageCard).visibility)
        AppProcess.waitUntil(what = "the offer image") {
            activity.findViewById<View>(R.id.companyOfferDetailImage).visibility == View.VISIBLE
        }
        val cta = activity.findViewById<Button>(R.id.companyOfferDetailCtaButton)
        // The call-to-action button uses the offer's own label, and pressing it starts a VIEW
        // intent for the offer's link.
        assertEquals("Order", cta.text.toString())
        cta.performClick()
        val link = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://service.example/order", link.dataString)

        // On this screen the settings button opens the edit dialog straight away, with no popup
        // menu.
        activity.findViewById<View>(R.id.companyOfferDetailSettingsButton).performClick()
        val dialog = latestDialog()
        assertEquals("Order", field(dialog, R.string.companies_offer_create_cta_label_hint).editText!!.text.toString())
        field(dialog, R.string.companies_offer_create_price_hint).editText!!.setText("1200")
        button(dialog, activity.getString(R.string.companies_offer_edit_dialog_action)).performClick()
        // The wait compares the full formatted price, so it cannot pass on the old "990 RUB".
        AppProcess.waitUntil(what = "the saved offer") { text(activity, R.id.companyOfferDetailPriceText) == "1200 RUB" }
        assertEquals(activity.getString(R.string.companies_offer_edit_success), text(activity, R.id.companyOfferDetailStatusText))
        val offers = objects(objects(api(login("anna@example.com"), "GET", "/companies").getJSONArray("companies"))
            .single().getJSONArray("offers"))
        // The stored price is the bare amount string, with no currency suffix.
        assertEquals("1200", offers.single { it.getString("title") == "Express delivery" }.getString("price_amount"))
    }

    @Test
    fun aMemberSeesAnOfferWithoutLinkOrImageAndCannotEditIt() {
        val activity = openCompany("anna@example.com", "Northwind Logistics")
        activity.findViewById<TabLayout>(R.id.companyDetailSectionTabs).getTabAt(4)!!.select()
        // This offer has no link and no image, so both the call-to-action and the image card stay
        // hidden.
        card(activity, "Warehouse storage").performClick()
        AppProcess.waitUntil(what = "the offer") { text(activity, R.id.companyOfferDetailTitleText) == "Warehouse storage" }
        assertEquals("1500 RUB", text(activity, R.id.companyOfferDetailPriceText))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.companyOfferDetailCtaButton).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.companyOfferDetailImageCard).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.companyOfferDetailSettingsButton).visibility)
        // Having no link or image does not count as empty: the empty-state text is hidden too.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.companyOfferDetailEmptyText).visibility)
    }

    // ---------------------------------------------------------------- company tariffs

    @Test
    fun tariffsShowPlansAndPeriodsCheckoutOpensTheLinkAndThePromoIsRefused() {
        // The unpaid account has no tariff, so the summary reports it missing and the add-company
        // button is hidden.
        val activity = openTariffs("boris@example.com")
        assertEquals(activity.getString(R.string.companies_tariffs_summary_missing), text(activity, R.id.companyTariffsSummaryText))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.companyTariffsAddCompanyButton).visibility)
        assertEquals(listOf("Start", "Business"), tariffCards(activity).map { it.findViewById<TextView>(R.id.companyTariffTitleText).text.toString() })

        val start = tariffCards(activity).first()
        // Each plan card offers its periods as chips, and the first chip is selected at first.
        assertEquals(listOf("1 month", "12 months", "Trial"), chips(start).map { it.text.toString() })
        assertEquals("990 \u20bd / 1 month", start.findViewById<TextView>(R.id.companyTariffPriceText).text.toString())
        // Choosing the 12-month chip reprices the card: 990 for one month becomes 9900 for twelve.
        chips(start)[1].performClick()
        assertEquals("9900 \u20bd / 12 months", start.findViewById<TextView>(R.id.companyTariffPriceText).text.toString())
        val action = start.findViewById<Button>(R.id.companyTariffActionButton)
        assertEquals(activity.getString(R.string.companies_tariffs_action_checkout), action.text.toString())
        action.performClick()
        val checkout = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        // Checkout opens a link that carries the chosen plan and the period of the selected chip
        // (the 12-month chip gives `period=yearly`).
        assertEquals("https://service.example/company-tariffs/checkout?plan=start&period=yearly", checkout.dataString)

        // The trial chip changes the action from checkout to promo activation, which calls the
        // server instead of opening a link.
        chips(start)[2].performClick()
        assertEquals(activity.getString(R.string.companies_tariffs_action_activate_promo), action.text.toString())
        action.performClick()
        // The wait skips the blank and the in-progress status, so it ends on the final answer.
        AppProcess.waitUntil(what = "the refusal") { text(activity, R.id.companyTariffsStatusText).isNotBlank() &&
            text(activity, R.id.companyTariffsStatusText) != activity.getString(R.string.companies_tariffs_promo_activating) }
        // The server's refusal message is inserted into a formatted error string in the status
        // text.
        assertEquals(
            activity.getString(R.string.companies_tariffs_promo_error_prefix, "Promo activation is not available on this server."),
            text(activity, R.id.companyTariffsStatusText),
        )
        // The refusal is shown inline only; no dialog of any kind was opened during this test.
        assertTrue(ShadowDialog.getLatestDialog() == null)
        // The server still reports no active company tariff, so the refused promo changed nothing.
        assertFalse(api(login("boris@example.com"), "GET", "/company-tariffs").getJSONObject("access").getBoolean("has_active_company_tariff"))
    }

    @Test
    fun thePaidPlanOffersToAddACompanyAndThenToGoToIt() {
        // The paid account has the Start plan with its one slot unused.
        val activity = openTariffs("anna@example.com")
        // The summary is formatted with 0 and 1: no company owned out of the plan's one.
        assertEquals(
            activity.getString(R.string.companies_tariffs_summary_slots_format, 0, 1),
            text(activity, R.id.companyTariffsSummaryText),
        )
        val start = tariffCards(activity).first()
        // The current plan's card carries a badge, and its action offers to add a company instead
        // of checkout.
        assertEquals(activity.getString(R.string.companies_tariffs_current_plan_badge), start.findViewById<TextView>(R.id.companyTariffBadgeText).text.toString())
        val action = start.findViewById<Button>(R.id.companyTariffActionButton)
        assertEquals(activity.getString(R.string.companies_tariffs_action_add_company), action.text.toString())
        action.performClick()
        val dialog = latestDialog()
        field(dialog, R.string.companies_create_dialog_name_hint).editText!!.setText("Anna Flowers")
        field(dialog, R.string.companies_create_dialog_inn_hint).editText!!.setText("7707083893")
        button(dialog, activity.getString(R.string.companies_create_dialog_action)).performClick()
        // Once the only slot is used, the summary switches from the slot count to the plain active
        // text.
        AppProcess.waitUntil(what = "the used slot") {
            text(activity, R.id.companyTariffsSummaryText) == activity.getString(R.string.companies_tariffs_summary_active)
        }
        // The action button is looked up again from the current card list, so the check reads
        // whatever the card shows after the reload.
        val goTo = tariffCards(activity).first().findViewById<Button>(R.id.companyTariffActionButton)
        assertEquals(activity.getString(R.string.companies_go_to_company_button), goTo.text.toString())
        goTo.performClick()
        AppProcess.waitUntil(what = "the company") { text(activity, R.id.companyDetailTitleText) == "Anna Flowers" }
    }

    // ---------------------------------------------------------------- helpers

    private fun openCompanies(email: String): MainActivity {
        // launchSignedIn returns the main activity already signed in as the given account.
        val activity = AppProcess.launchSignedIn(email)
        val tabs = activity.findViewById<TabLayout>(R.id.sectionTabs)
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }
            .single { it.text.toString() == activity.getString(R.string.companies_tab) }
            .select()
        // Both conditions are needed: the destination changes before the list has loaded, and the
        // loading indicator alone could match another screen.
        AppProcess.waitUntil(what = "the companies") {
            AppProcess.currentDestination(activity) == R.id.companiesFragment &&
                activity.findViewById<View>(R.id.companiesLoadingIndicator).visibility != View.VISIBLE
        }
        return activity
    }

    /**
     * Chains onto openCompanies, so the list is loaded before a card is picked.
     */
    private fun openCompany(email: String, name: String): MainActivity {
        val activity = openCompanies(email)
        // The name is matched by containment inside the title text, because displayed titles carry
        // a prefix before the name.
        companyCards(activity).single { name in it.findViewById<TextView>(R.id.companyTitleText).text }.performClick()
        // The wait needs cards in the first section as well as the destination, so callers can
        // read the cards at once.
        AppProcess.waitUntil(what = "the company") {
            AppProcess.currentDestination(activity) == R.id.companyDetailFragment && cardTitles(activity).isNotEmpty()
        }
        return activity
    }

    /**
     * The tariffs button is on the companies screen, so this also goes through openCompanies
     * first.
     */
    private fun openTariffs(email: String): MainActivity {
        val activity = openCompanies(email)
        activity.findViewById<View>(R.id.companiesTariffsButton).performClick()
        // Tariff cards are built after the plans arrive, so an empty container means they are
        // still loading.
        AppProcess.waitUntil(what = "the tariffs") {
            AppProcess.currentDestination(activity) == R.id.companyTariffsFragment && tariffCards(activity).isNotEmpty()
        }
        return activity
    }

    /**
     * Runs the main thread's tasks one by one until the request that shows [sending] is sent, then
     * leaves for the tariffs before it can end, and comes back once it has ended while the
     * screen's view was gone.
     */
    private fun awayUntilDone(activity: MainActivity, sending: Int, loaded: () -> Boolean) {
        // The loading text that the screen shows for this request marks the moment the request is
        // in flight.
        val status = activity.getString(sending)
        // Main-looper tasks are run one at a time, so the loop stops right after the loading text
        // appears and before any later task can handle the response.
        while (status !in AppProcess.shownTexts(activity.window.decorView)) shadowOf(Looper.getMainLooper()).runOneTask()
        // The current destination is saved so the wait after popping can check the screen is back.
        val back = AppProcess.currentDestination(activity)
        navHost(activity).navController.navigate(R.id.companyTariffsFragment)
        // Running pending fragment transactions at once replaces the screen, which destroys its
        // view before the request can end.
        navHost(activity).childFragmentManager.executePendingTransactions()
        // Threads whose names begin with this prefix do the company requests; when none is alive,
        // the request has ended while the view was gone.
        AppProcess.waitUntil(what = "the request to end") {
            Thread.getAllStackTraces().keys.none { it.name.startsWith("fluxs-compan") }
        }
        // Popping the tariffs off the back stack recreates the earlier screen's view, which must
        // then show the result.
        navHost(activity).navController.popBackStack()
        AppProcess.waitUntil(what = "the screen again") { AppProcess.currentDestination(activity) == back && loaded() }
    }

    private fun children(activity: MainActivity, id: Int): List<View> {
        // A missing container gives an empty list instead of a crash, so callers can poll while
        // another screen is shown.
        val container = activity.findViewById<ViewGroup>(id) ?: return emptyList()
        return (0 until container.childCount).map { container.getChildAt(it) }
    }

    private fun companyCards(activity: MainActivity) = children(activity, R.id.companiesListContainer)

    private fun companyTitles(activity: MainActivity) =
        companyCards(activity).map { it.findViewById<TextView>(R.id.companyTitleText).text.toString() }

    /**
     * Cards of whichever section tab is selected on the company screen.
     */
    private fun cards(activity: MainActivity) = children(activity, R.id.companyDetailCardContainer)

    private fun cardTitles(activity: MainActivity) =
        cards(activity).map { it.findViewById<TextView>(R.id.titleText).text.toString() }

    /**
     * `single` requires exactly one card with this title, and the inner card view is returned
     * because it takes the clicks and holds the menu button.
     */
    private fun card(activity: MainActivity, title: String): View =
        cards(activity).single { it.findViewById<TextView>(R.id.titleText).text.toString() == title }
            .findViewById(R.id.conversationCard)

    private fun tariffCards(activity: MainActivity) = children(activity, R.id.companyTariffsCardsContainer)

    /**
     * Every child of the periods group is cast to Chip, so any other child view would fail the
     * cast.
     */
    private fun chips(card: View): List<Chip> {
        val group = card.findViewById<ChipGroup>(R.id.companyTariffPeriodsGroup)
        return (0 until group.childCount).map { group.getChildAt(it) as Chip }
    }

    private fun text(activity: MainActivity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /**
     * Idling first lets a dialog posted by the last click be created; the cast fails if the latest
     * dialog is not an AlertDialog.
     */
    private fun latestDialog(): AlertDialog {
        AppProcess.idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** The dialog's text field whose hint is [hintRes]. */
    private fun field(dialog: AlertDialog, hintRes: Int): TextInputLayout {
        // The hint is read through the dialog's context, matching the text the layout shows.
        val hint = dialog.context.getString(hintRes)
        // A missing field makes `find` return null and the cast throws, so the test fails there.
        return find(dialog.window!!.decorView) { it is TextInputLayout && it.hint?.toString() == hint } as TextInputLayout
    }

    /**
     * Matches a dialog button by its label, which also finds buttons inside the dialog's own
     * layout and not only the standard ones.
     */
    private fun button(dialog: AlertDialog, label: String): Button =
        find(dialog.window!!.decorView) { it is Button && it.text.toString() == label } as Button

    /**
     * Depth-first search that checks the root before its children and returns the first match in
     * child order, or null when nothing matches.
     */
    private fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    /** Clicks the item titled [title] in the popup menu shown last. */
    private fun clickPopupItem(title: String) {
        // This is the popup menu shown most recently, so it must be read right after the click
        // that opened it.
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        val menu = popup.menu
        // `single` fails if no item or more than one item has the title.
        val item = (0 until menu.size()).map { menu.getItem(it) }.single { it.title.toString() == title }
        // The item is delivered straight to the popup's click listener, as if the user had tapped
        // it, and idling afterwards runs whatever the listener posted.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        AppProcess.idle()
    }

    /**
     * Navigation here goes through the nav host in the main content area, the same controller the
     * app uses.
     */
    private fun navHost(activity: MainActivity): NavHostFragment =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment

    /**
     * Arguments of the current back stack entry; the `!!` fails the test if there is no entry or
     * it has no arguments.
     */
    private fun destinationArguments(activity: MainActivity) =
        navHost(activity).navController.currentBackStackEntry!!.arguments!!

    /** The title in the chat screen's header. */
    private fun chatTitle(activity: MainActivity): String? =
        activity.findViewById<TextView>(R.id.conversationTitleText)?.text?.toString()

    // ---------------------------------------------------------------- the server, as another client

    private fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).map { array.getJSONObject(it) }
}
