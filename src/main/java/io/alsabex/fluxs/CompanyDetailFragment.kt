/*
 * Shows one company's detail screen: a header with the company's profile facts and a tabbed list
 * of cards for members, groups, channels, tasks and offers. Owners and admins can also invite or
 * remove members, and owners can edit the company and its offers. loadDashboard fetches the whole
 * dashboard on a worker thread, picks the company matching the id from the arguments, stores it in
 * currentCompany, and renderCompany rebuilds the header and cards from it. Each action sets its
 * own busy flag, runs its API call on a new thread and returns to the main thread through
 * runOnUiThread. There it clears the flag, checks that the view still exists, and on success
 * reloads the dashboard. The image pickers are registered when the fragment is built, and the
 * dialogs pass in name-updater callbacks that the picker result calls.
 */
package io.alsabex.fluxs

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.alsabex.fluxs.CompanyCreationDialogs.CompanyForm
import io.alsabex.fluxs.CompanyCreationDialogs.OfferForm
import io.alsabex.fluxs.databinding.FragmentCompanyDetailBinding
import io.alsabex.fluxs.databinding.ItemConversationCardBinding
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Fragment for a single company, identified by the "companyId" argument. All view access goes
 * through binding, which exists only between onCreateView and onDestroyView, so every asynchronous
 * callback checks isAdded and _binding before touching views.
 */
class CompanyDetailFragment : Fragment() {

    /**
     * Holds the inflated views. It is null before onCreateView and after onDestroyView.
     */
    private var _binding: FragmentCompanyDetailBinding? = null

    /**
     * Non-null accessor that throws when the view is gone, which is why the thread callbacks test
     * _binding rather than binding.
     */
    private val binding
        get() = _binding!!

    /**
     * Read once, on first use. A missing argument becomes an empty string, and loadDashboard then
     * returns without fetching anything.
     */
    private val companyId: String by lazy {
        arguments?.getString("companyId").orEmpty()
    }

    /**
     * True while a dashboard fetch runs. A second load requested meanwhile is dropped, not queued,
     * and the invite and settings buttons stay disabled.
     */
    private var loadingDashboard = false
    /**
     * True while an invite request runs. It blocks a second invite and disables the invite button.
     */
    private var invitingMember = false
    /**
     * True while a company edit is being saved. It blocks a second submit and disables the
     * settings button.
     */
    private var savingCompany = false
    /**
     * True while an offer create or update runs. It blocks a second submit and disables the
     * settings button.
     */
    private var savingOffer = false
    /**
     * The profile last rendered. It is null until a load finds the company and again after a load
     * error. Click handlers read this field at click time, so they act on the latest data.
     */
    private var currentCompany: FluxsCompaniesApi.CompanyProfile? = null
    /**
     * Empty when no removal is running, otherwise the id being removed. While it is non-empty,
     * card menu buttons and the invite button are disabled, and removeMember refuses to start
     * another removal.
     */
    private var removingMemberUserId = ""
    /**
     * The tab whose cards are shown. Its ordinal doubles as the TabLayout index, and it survives
     * re-renders, so a reload keeps the user on the same tab.
     */
    private var selectedCompanyContour = CompanyContour.CHATS
    /**
     * Logo picked for the company edit dialog. It is reset to null each time the dialog opens and
     * read by the worker thread when the edit is submitted.
     */
    private var selectedCompanyLogo: OutgoingAttachment? = null
    /**
     * Image picked for the offer dialog. It is reset to null each time a create or edit dialog
     * opens and sent with the offer save.
     */
    private var selectedOfferImage: OutgoingAttachment? = null
    /**
     * Callback supplied by the company dialog through onPickLogo, used to show the picked file's
     * name inside the still-open dialog.
     */
    private var pendingCompanyLogoNameUpdater: ((String) -> Unit)? = null
    /**
     * Callback supplied by the offer dialog through onPickImage, used to show the picked image
     * name in that dialog.
     */
    private var pendingOfferImageNameUpdater: ((String) -> Unit)? = null

    /**
     * Registered as a property initializer because activity-result launchers must be registered
     * before the fragment is created. The callback may run after the view is gone, so it first
     * checks that the fragment is added and the binding exists.
     */
    private val companyLogoPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (!isAdded || _binding == null) {
            return@registerForActivityResult
        }
        // The system picker returns null when the user backs out without choosing; that is ignored
        // silently.
        if (uri == null) {
            return@registerForActivityResult
        }
        // The fallback name is used only if the content provider reports no display name.
        val attachment = readImageAttachment(uri, "company-logo.jpg")
        if (attachment == null) {
            // A stream that cannot be opened leaves the earlier selection unchanged and shows an
            // error status.
            showStatus(getString(R.string.companies_create_dialog_logo_read_error), true)
            return@registerForActivityResult
        }
        selectedCompanyLogo = attachment
        // Updates the dialog label only if a dialog registered an updater.
        pendingCompanyLogoNameUpdater?.invoke(attachment.fileName)
    }

    private val offerImagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (!isAdded || _binding == null) {
            return@registerForActivityResult
        }
        if (uri == null) {
            return@registerForActivityResult
        }
        // Same flow as the logo picker, with its own fallback file name and error text.
        val attachment = readImageAttachment(uri, "company-offer.jpg")
        if (attachment == null) {
            showStatus(getString(R.string.companies_offer_create_image_read_error), true)
            return@registerForActivityResult
        }
        selectedOfferImage = attachment
        // Shows the picked name in the offer dialog that launched the picker.
        pendingOfferImageNameUpdater?.invoke(attachment.fileName)
    }

    /**
     * User's expand toggle. It only takes effect when the company has something to expand, and
     * renderHeader forces it back to false otherwise.
     */
    private var companyDetailsExpanded = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        _binding = FragmentCompanyDetailBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clears company notification badges each time the view is created.
        FluxsSectionBadgeStore.clearCompanyNotifications(requireContext())
        // Buttons are wired before any data arrives; their handlers return early while
        // currentCompany is null.
        setupExpandableHeader()
        setupContourTabs()
        // showLoading true puts the loading text in the status line. Reloads after an action pass
        // false so their result message stays visible while the fetch runs.
        loadDashboard(showLoading = true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references. Later thread callbacks see null and return early.
        _binding = null
    }

    /**
     * Wires the header buttons. The header card's own click listener is removed so that only the
     * expand button toggles the details.
     */
    private fun setupExpandableHeader() {
        binding.companyDetailHeaderCard.setOnClickListener(null)
        binding.companyDetailExpandButton.setOnClickListener {
            toggleCompanyDetails()
        }
        binding.companyDetailMapOpenButton.setOnClickListener {
            // Does nothing until a company is loaded. openCompanyLocation also returns when either
            // coordinate is missing.
            currentCompany?.let(::openCompanyLocation)
        }
        binding.companyDetailInviteButton.setOnClickListener {
            showInviteDialog()
        }
        binding.companyDetailSettingsButton.setOnClickListener {
            showCompanySettingsMenu()
        }
        // With no company loaded yet, this hides the expand button and the expandable area.
        updateHeaderExpansionUi()
    }

    private fun toggleCompanyDetails() {
        // Ignored until a company with expandable content is loaded, so the flag cannot flip while
        // nothing can be shown.
        if (currentCompany?.let(::hasExpandableContent) != true) {
            return
        }
        companyDetailsExpanded = !companyDetailsExpanded
        updateHeaderExpansionUi()
    }

    private fun updateHeaderExpansionUi() {
        // Both conditions must hold: a stale true flag left over from a richer company shows
        // nothing when the current one has no details.
        val hasExpandableContent = currentCompany?.let(::hasExpandableContent) == true
        val expanded = hasExpandableContent && companyDetailsExpanded
        // Kept non-clickable on every refresh, so the card itself never reacts to taps.
        binding.companyDetailHeaderCard.isClickable = false
        binding.companyDetailExpandButton.visibility = if (hasExpandableContent) View.VISIBLE else View.GONE
        binding.companyDetailExpandButton.setText(if (expanded) R.string.companies_detail_collapse else R.string.companies_detail_expand)
        binding.companyDetailExpandableContent.visibility = if (expanded) View.VISIBLE else View.GONE
    }

    /**
     * Rebuilds the tabs from scratch. Removing the old tabs and listeners first keeps a repeated
     * call from duplicating either.
     */
    private fun setupContourTabs() {
        val accentColor = FluxsAppearance.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimary)
        val mutedColor = ContextCompat.getColor(requireContext(), R.color.fluxs_muted)
        binding.companyDetailSectionTabs.removeAllTabs()
        binding.companyDetailSectionTabs.clearOnTabSelectedListeners()
        binding.companyDetailSectionTabs.setSelectedTabIndicatorColor(accentColor)
        binding.companyDetailSectionTabs.setTabTextColors(mutedColor, accentColor)
        // One tab per enum entry, in declaration order, so tab position equals CompanyContour
        // ordinal.
        CompanyContour.entries.forEach { contour ->
            binding.companyDetailSectionTabs.addTab(
                binding.companyDetailSectionTabs.newTab().setText(contour.labelResId),
            )
        }
        // Restores the saved tab before the listener is attached, so this selection does not
        // trigger a render; cards are drawn once the load finishes.
        binding.companyDetailSectionTabs.getTabAt(selectedCompanyContour.ordinal)?.select()
        // currentCompany is usually null here, which removes every badge.
        updateContourTabBadges(currentCompany)
        binding.companyDetailSectionTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Maps the tab position back to the enum through entries[position]. A loaded
                // company is re-rendered immediately, while a null one waits for the load.
                selectedCompanyContour = CompanyContour.entries[tab.position]
                currentCompany?.let(::renderContourCards)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) = Unit

            // Tapping the current tab again re-renders its cards from the company already loaded,
            // without fetching.
            override fun onTabReselected(tab: TabLayout.Tab) {
                selectedCompanyContour = CompanyContour.entries[tab.position]
                currentCompany?.let(::renderContourCards)
            }
        })
    }

    /**
     * Returns without doing anything when the id is blank or a load is already running, so
     * overlapping requests (for example, two actions finishing together) cause only one fetch.
     */
    private fun loadDashboard(showLoading: Boolean) {
        if (companyId.isBlank() || loadingDashboard) {
            return
        }
        loadingDashboard = true
        // The flag is set before this call so that updateInviteButton and updateSettingsButton see
        // the load as running and disable their buttons.
        setLoadingState(true)
        if (showLoading) {
            showStatus(getString(R.string.companies_loading), isError = false)
        }
        // Network work runs on a plain thread named after the company id. The result is handed
        // back to the main thread through the hosting activity.
        thread(name = "fluxs-company-detail-$companyId") {
            // Fetches the whole dashboard; this screen then keeps only the company whose id
            // matches.
            val result = FluxsCompaniesApi.getDashboard()
            activity?.runOnUiThread {
                // Released even when the view is gone so a later load is not blocked.
                loadingDashboard = false
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                // Hides the spinner and re-evaluates both buttons now that loadingDashboard is
                // false.
                setLoadingState(false)
                when (result) {
                    is FluxsResult.Success -> renderCompany(result.value.companies.firstOrNull { it.id == companyId })
                    is FluxsResult.Error -> {
                        // An error discards the previous profile, so the header falls back to
                        // placeholders and the owner-only buttons are hidden.
                        currentCompany = null
                        renderHeader(null)
                        binding.companyDetailCardContainer.removeAllViews()
                        binding.companyDetailEmptyStateText.visibility = View.VISIBLE
                        binding.companyDetailEmptyStateText.text = getString(R.string.companies_empty)
                        // The server's message is shown as is, styled as an error.
                        showStatus(result.message, isError = true)
                    }
                }
            }
        }
    }

    /**
     * Stores the profile, redraws the header, and either shows the empty state or the cards for
     * the selected tab.
     */
    private fun renderCompany(company: FluxsCompaniesApi.CompanyProfile?) {
        currentCompany = company
        renderHeader(company)
        // Cards are cleared before the null check so a missing company never leaves the previous
        // list on screen.
        binding.companyDetailCardContainer.removeAllViews()
        if (company == null) {
            binding.companyDetailEmptyStateText.visibility = View.VISIBLE
            binding.companyDetailEmptyStateText.text = getString(R.string.companies_empty)
            // A missing company is reported twice: as the empty-state text and as an error status
            // line.
            showStatus(getString(R.string.companies_empty), isError = true)
            return
        }
        // Also clears any success message from an earlier action once the reload completes.
        hideStatus()
        renderContourCards(company)
    }

    /**
     * Fills the header from a profile. Null resets every field to a placeholder or hides it.
     * Otherwise each optional section (description, meta, address, hours, requisites, map) is
     * shown only when its value is non-blank.
     */
    private fun renderHeader(company: FluxsCompaniesApi.CompanyProfile?) {
        if (company == null) {
            // Resets the toggle so the next company shown starts collapsed.
            companyDetailsExpanded = false
            FluxsAvatarLoader.bind(
                imageView = binding.companyDetailAvatarImage,
                initialsView = binding.companyDetailAvatarInitialsText,
                title = getString(R.string.companies_company_fallback_name),
                avatarUrl = null,
            )
            binding.companyDetailBadgeText.text = getString(R.string.companies_badge_label)
            binding.companyDetailTitleText.text = getString(R.string.companies_company_fallback_name)
            binding.companyDetailSummaryPreviewText.text = getString(R.string.companies_summary_empty)
            binding.companyDetailRoleText.text = ""
            binding.companyDetailRoleText.visibility = View.GONE
            binding.companyDetailDescriptionTitleText.visibility = View.GONE
            binding.companyDetailDescriptionText.text = ""
            binding.companyDetailDescriptionText.visibility = View.GONE
            binding.companyDetailMetaTitleText.visibility = View.GONE
            binding.companyDetailMetaText.text = ""
            binding.companyDetailMetaText.visibility = View.GONE
            binding.companyDetailAddressTitleText.visibility = View.GONE
            binding.companyDetailAddressText.text = ""
            binding.companyDetailAddressText.visibility = View.GONE
            binding.companyDetailHoursTitleText.visibility = View.GONE
            binding.companyDetailHoursText.text = ""
            binding.companyDetailHoursText.visibility = View.GONE
            binding.companyDetailRequisitesTitleText.visibility = View.GONE
            binding.companyDetailRequisitesText.text = ""
            binding.companyDetailRequisitesText.visibility = View.GONE
            binding.companyDetailMapCard.visibility = View.GONE
            // With a null company both checks fail, so the invite and settings buttons are hidden.
            updateInviteButton(null)
            updateSettingsButton(null)
            updateHeaderExpansionUi()
            return
        }
        // A blank company name falls back to a generic label, used for both the avatar initials
        // and the title.
        val displayName = company.name.ifBlank { getString(R.string.companies_company_fallback_name) }
        FluxsAvatarLoader.bind(
            imageView = binding.companyDetailAvatarImage,
            initialsView = binding.companyDetailAvatarInitialsText,
            title = displayName,
            avatarUrl = company.logoUrl,
        )
        // The badge depends only on isOwner; admins get the member badge too.
        binding.companyDetailBadgeText.text = if (company.isOwner) {
            getString(R.string.companies_owned_badge)
        } else {
            getString(R.string.companies_member_badge)
        }
        // Prefixes the accent emoji and a space when one is set. For example, accent "*" and name
        // "Acme" give "* Acme"; a blank accent gives just "Acme".
        binding.companyDetailTitleText.text = buildString {
            if (!company.accentEmoji.isNullOrBlank()) {
                append(company.accentEmoji)
                append(' ')
            }
            append(displayName)
        }
        // The format receives five counts in this fixed order: members, groups, channels, tasks,
        // offers.
        binding.companyDetailSummaryPreviewText.text = getString(
            R.string.companies_card_counts_format,
            company.counts.members,
            company.counts.groups,
            company.counts.channels,
            company.counts.tasks,
            company.counts.offers,
        )
        val roleLine = buildRoleLine(company)
        binding.companyDetailRoleText.text = roleLine
        // The role view is hidden when buildRoleLine returns blank text.
        binding.companyDetailRoleText.visibility = if (roleLine.isBlank()) View.GONE else View.VISIBLE
        updateInviteButton(company)
        updateSettingsButton(company)
        // The title and the text share one blank check, so a heading never appears without its
        // body.
        binding.companyDetailDescriptionTitleText.visibility = if (company.description.isNullOrBlank()) View.GONE else View.VISIBLE
        binding.companyDetailDescriptionText.text = company.description
        binding.companyDetailDescriptionText.visibility = if (company.description.isNullOrBlank()) View.GONE else View.VISIBLE
        val metaLines = buildList {
            company.owner?.let { owner ->
                add(
                    getString(
                        R.string.companies_card_owner_format,
                        owner.name.ifBlank { owner.email.ifBlank { displayName } },
                    ),
                )
            }
            company.legalName?.takeIf { it.isNotBlank() }?.let(::add)
            company.inn?.takeIf { it.isNotBlank() }?.let { add(getString(R.string.companies_card_inn_format, it)) }
        }
        binding.companyDetailMetaTitleText.visibility = if (metaLines.isEmpty()) View.GONE else View.VISIBLE
        // Lines are joined with newlines. An empty list leaves empty text and hides both the title
        // and the text.
        binding.companyDetailMetaText.text = metaLines.joinToString(separator = "\n")
        binding.companyDetailMetaText.visibility = if (metaLines.isEmpty()) View.GONE else View.VISIBLE
        binding.companyDetailAddressTitleText.visibility = if (company.addressLine.isNullOrBlank()) View.GONE else View.VISIBLE
        binding.companyDetailAddressText.text = company.addressLine
        binding.companyDetailAddressText.visibility = if (company.addressLine.isNullOrBlank()) View.GONE else View.VISIBLE
        binding.companyDetailHoursTitleText.visibility = if (company.workingHours.isNullOrBlank()) View.GONE else View.VISIBLE
        binding.companyDetailHoursText.text = company.workingHours
        binding.companyDetailHoursText.visibility = if (company.workingHours.isNullOrBlank()) View.GONE else View.VISIBLE
        binding.companyDetailRequisitesTitleText.visibility = if (company.requisites.isNullOrBlank()) View.GONE else View.VISIBLE
        binding.companyDetailRequisitesText.text = company.requisites
        binding.companyDetailRequisitesText.visibility = if (company.requisites.isNullOrBlank()) View.GONE else View.VISIBLE
        // The map card is handled separately because it needs both coordinates.
        bindCompanyMap(company, displayName)
        // A company with nothing to expand forces the toggle off, so it cannot stay set for a
        // later company.
        if (!hasExpandableContent(company)) {
            companyDetailsExpanded = false
        }
        updateHeaderExpansionUi()
    }

    /**
     * Shows a static map preview when the profile has both latitude and longitude, otherwise hides
     * the map card.
     */
    private fun bindCompanyMap(
        company: FluxsCompaniesApi.CompanyProfile,
        displayName: String,
    ) {
        val latitude = company.addressLatitude
        val longitude = company.addressLongitude
        val hasMap = latitude != null && longitude != null
        binding.companyDetailMapCard.visibility = if (hasMap) View.VISIBLE else View.GONE
        // Re-checks the locals because the hasMap boolean does not smart-cast them to non-null.
        if (latitude == null || longitude == null) {
            // Clears the old map image so a reload without coordinates cannot leave a previous
            // location behind.
            binding.companyDetailMapImage.setImageDrawable(null)
            binding.companyDetailMapImage.visibility = View.GONE
            return
        }

        val addressLine = company.addressLine?.takeIf { it.isNotBlank() }
        binding.companyDetailMapTitleText.text = getString(R.string.companies_detail_map_title)
        // Subtitle is the address then the company name, one per line. A blank address becomes
        // null and is dropped by listOfNotNull.
        binding.companyDetailMapSubtitleText.text = listOfNotNull(addressLine, displayName).joinToString(separator = "\n")
        binding.companyDetailMapOpenButton.visibility = View.VISIBLE
        // The preview image is loaded from a URL built from the coordinates.
        FluxsMediaPreviewLoader.bind(
            imageView = binding.companyDetailMapImage,
            mediaUrl = buildCompanyMapStaticPreviewUrl(latitude, longitude),
        )
    }

    /**
     * Only the TASKS tab ever carries a badge: the sum of unread counts over all tasks. For
     * example, tasks with 2, 0 and 3 unread show 5. A null company or a zero sum removes all
     * badges.
     */
    private fun updateContourTabBadges(company: FluxsCompaniesApi.CompanyProfile?) {
        val tasksUnreadCount = company?.tasks?.sumOf { it.unreadCount } ?: 0

        CompanyContour.entries.forEach { contour ->
            val tab = binding.companyDetailSectionTabs.getTabAt(contour.ordinal) ?: return@forEach
            if (contour == CompanyContour.TASKS && tasksUnreadCount > 0) {
                tab.getOrCreateBadge().apply {
                    number = tasksUnreadCount
                    isVisible = true
                }
            } else {
                tab.removeBadge()
            }
        }
    }

    /**
     * Rebuilds the card list for the selected tab. It also refreshes the settings button and tab
     * badges because it runs after loads, tab changes and removals.
     */
    private fun renderContourCards(company: FluxsCompaniesApi.CompanyProfile) {
        binding.companyDetailCardContainer.removeAllViews()
        updateSettingsButton(company)
        updateContourTabBadges(company)
        // Each tab maps one list of the profile to cards; the when is exhaustive over the enum, so
        // a new entry must add a branch here.
        val cards = when (selectedCompanyContour) {
            CompanyContour.CHATS -> company.members.map { member -> createMemberChatCard(company, member) }
            CompanyContour.GROUPS -> company.groups.map(::createGroupCard)
            CompanyContour.CHANNELS -> company.channels.map(::createChannelCard)
            CompanyContour.TASKS -> company.tasks.map { task -> createTaskCard(company, task) }
            CompanyContour.OFFERS -> company.offers.map { offer -> createOfferCard(company, offer) }
        }
        // An empty list shows a message specific to the tab instead of cards.
        if (cards.isEmpty()) {
            binding.companyDetailEmptyStateText.visibility = View.VISIBLE
            binding.companyDetailEmptyStateText.text = getEmptyMessage(selectedCompanyContour)
            return
        }
        binding.companyDetailEmptyStateText.visibility = View.GONE
        // Cards are added in the order the lists arrive from the server.
        cards.forEach(binding.companyDetailCardContainer::addView)
    }

    /**
     * Builds the card for one company member. Tapping it asks the server for a direct conversation
     * before navigating.
     */
    private fun createMemberChatCard(
        company: FluxsCompaniesApi.CompanyProfile,
        member: FluxsCompaniesApi.CompanyMember,
    ): View {
        // With no session the id is empty, so no member with a non-empty userId counts as the
        // current user.
        val currentUserId = FluxsRepository.currentSession?.userId.orEmpty()
        val jobTitle = member.jobTitle?.takeIf(String::isNotBlank)
        val departmentName = member.departmentName?.takeIf(String::isNotBlank)
        // Preview is job title and department joined by " • ", skipping blank parts; for example
        // "Lead • Sales", or just "Sales". Both blank gives the fallback string.
        val preview = listOfNotNull(jobTitle, departmentName).joinToString(" • ").ifBlank { getString(R.string.companies_member_meta_empty) }
        return createConversationStyleCard(
            title = member.user.name.ifBlank { member.user.email },
            subtitle = preview,
            previewText = member.user.statusLabel.ifBlank {
                company.name.ifBlank { getString(R.string.companies_company_fallback_name) }
            },
            badgeText = if (member.role == "employee" && !member.isAdmin) {
                getString(R.string.companies_member_client_badge)
            } else {
                getString(R.string.contacts_open_chat)
            },
            avatarSeed = member.user.name.ifBlank { member.user.email },
            avatarUrl = member.user.avatarUrl.takeIf { it.isNotBlank() },
            statusMediaUrl = member.user.statusMediaUrl,
            unreadCount = 0,
            enabled = member.userId != currentUserId,
            onMenuClick = if (canInviteMembers(company) && member.userId != currentUserId) {
                { anchor -> showMemberCardMenu(anchor, company, member) }
            } else {
                null
            },
        ) {
            openMemberConversation(member, company)
        }
    }

    /**
     * Popup with a single remove action. Choosing it asks for confirmation before any request is
     * sent.
     */
    private fun showMemberCardMenu(
        anchor: View,
        company: FluxsCompaniesApi.CompanyProfile,
        member: FluxsCompaniesApi.CompanyMember,
    ) {
        PopupMenu(requireContext(), anchor).apply {
            menu.add(
                Menu.NONE,
                MENU_REMOVE_COMPANY_MEMBER,
                0,
                R.string.companies_member_remove_action,
            )
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    MENU_REMOVE_COMPANY_MEMBER -> {
                        showRemoveMemberConfirmDialog(company, member)
                        true
                    }
                    else -> false
                }
            }
        }.show()
    }

    private fun showRemoveMemberConfirmDialog(
        company: FluxsCompaniesApi.CompanyProfile,
        member: FluxsCompaniesApi.CompanyMember,
    ) {
        // The member's name, or the email when the name is blank, is inserted into the
        // confirmation message.
        val memberName = member.user.name.ifBlank { member.user.email }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.companies_member_remove_confirm_title)
            .setMessage(getString(R.string.companies_member_remove_confirm_message, memberName))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.companies_member_remove_action) { _, _ ->
                removeMember(company, member)
            }
            .show()
    }

    /**
     * Removes one member on the server. Only one removal runs at a time, and the cards are
     * re-rendered before and after so their menu buttons reflect the busy state.
     */
    private fun removeMember(
        company: FluxsCompaniesApi.CompanyProfile,
        member: FluxsCompaniesApi.CompanyMember,
    ) {
        // Uses the member record's id, trimmed; a blank id ends the call without any request.
        val memberUserId = member.id.trim()
        if (memberUserId.isBlank() || removingMemberUserId.isNotBlank()) {
            return
        }

        removingMemberUserId = memberUserId
        showStatus(getString(R.string.companies_member_remove_loading), isError = false)
        // Redraws cards so createConversationStyleCard sees the non-empty removingMemberUserId and
        // disables every menu button.
        renderContourCards(company)

        thread(name = "fluxs-company-member-remove-$companyId-$memberUserId") {
            val result = FluxsCompaniesApi.removeCompanyMember(
                companyId = company.id,
                memberId = memberUserId,
            )
            activity?.runOnUiThread {
                // Cleared before the view check and the outcome, so a later removal is not blocked
                // and the reload or re-render that follows shows the menu buttons enabled again.
                removingMemberUserId = ""
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }

                when (result) {
                    is FluxsResult.Success -> {
                        showStatus(getString(R.string.companies_member_remove_success), isError = false)
                        // Reloads so the removed member disappears. showLoading false keeps the
                        // success text until the reload's renderCompany hides it.
                        loadDashboard(showLoading = false)
                    }
                    is FluxsResult.Error -> {
                        showStatus(
                            getString(R.string.companies_member_remove_error_prefix, result.message),
                            isError = true,
                        )
                        // Re-renders so the menu buttons come back enabled, preferring the latest
                        // loaded profile over the one captured when the removal started.
                        renderContourCards(currentCompany ?: company)
                    }
                }
            }
        }
    }

    /**
     * Group card: subtitle shows the member count, there is no unread badge, and the card opens
     * only when canOpen is true.
     */
    private fun createGroupCard(group: FluxsCompaniesApi.CompanyGroup): View = createConversationStyleCard(
        title = group.title,
        subtitle = getString(R.string.companies_group_members_format, group.memberCount),
        previewText = group.lastMessagePreview,
        badgeText = getString(R.string.companies_contour_groups),
        avatarSeed = group.title,
        avatarUrl = group.avatarUrl,
        statusMediaUrl = "",
        unreadCount = 0,
        enabled = group.canOpen,
    ) {
        navigateToConversation(ConversationChannel.DIRECT.storageKey, group.id)
    }

    /**
     * Channel card: preview is the last post, else the description, else empty, which hides the
     * preview row.
     */
    private fun createChannelCard(channel: FluxsCompaniesApi.CompanyChannel): View = createConversationStyleCard(
        title = channel.title,
        subtitle = getString(R.string.companies_channel_members_format, channel.subscribersCount),
        previewText = channel.lastPostPreview?.takeIf { it.isNotBlank() }
            ?: channel.description?.takeIf { it.isNotBlank() }.orEmpty(),
        badgeText = getString(R.string.conversation_channel_badge),
        avatarSeed = channel.title,
        avatarUrl = channel.avatarUrl,
        statusMediaUrl = "",
        unreadCount = 0,
        enabled = channel.canOpen,
    ) {
        navigateToConversation(ConversationChannel.CHANNEL.storageKey, channel.id)
    }

    /**
     * Task card: the only card type that shows an unread count, and it opens the task's
     * conversation.
     */
    private fun createTaskCard(
        company: FluxsCompaniesApi.CompanyProfile,
        task: FluxsCompaniesApi.CompanyTask,
    ): View = createConversationStyleCard(
        title = task.title.ifBlank { getString(R.string.companies_task_badge) },
        subtitle = listOfNotNull(
            task.statusLabel?.takeIf { it.isNotBlank() },
            task.priorityLabel?.takeIf { it.isNotBlank() },
            task.assigneeName?.takeIf { it.isNotBlank() }?.let { getString(R.string.companies_task_assignee_format, it) },
        ).joinToString(" • ").ifBlank {
            company.name.ifBlank { getString(R.string.companies_company_fallback_name) }
        },
        previewText = task.lastMessagePreview?.takeIf { it.isNotBlank() }
            ?: task.description.ifBlank { getString(R.string.companies_task_chat_fallback) },
        badgeText = if (task.messagesCount > 0) {
            getString(R.string.companies_task_messages_count_format, task.messagesCount)
        } else {
            getString(R.string.companies_task_badge)
        },
        avatarSeed = task.title.ifBlank { company.name },
        avatarUrl = company.logoUrl,
        statusMediaUrl = "",
        unreadCount = task.unreadCount,
        enabled = task.canOpen && task.id.isNotBlank(),
    ) {
        // The conversation id joins company and task ids with a colon; for example company "c1"
        // and task "t9" give "c1:t9".
        navigateToConversation(ConversationChannel.TASK.storageKey, "${company.id}:${task.id}")
    }

    /**
     * Builds an offer card that opens the offer detail screen; owners also get an edit menu.
     */
    private fun createOfferCard(
        company: FluxsCompaniesApi.CompanyProfile,
        offer: FluxsCompaniesApi.CompanyOffer,
    ): View {
        // Price label is amount and currency joined by a space; for example "100" and "USD" give
        // "100 USD". Both blank falls back to the company name.
        val priceLabel = listOfNotNull(
            offer.priceAmount?.takeIf { it.isNotBlank() },
            offer.priceCurrency?.takeIf { it.isNotBlank() },
        ).joinToString(" ").ifBlank { company.name.ifBlank { getString(R.string.companies_company_fallback_name) } }
        return createConversationStyleCard(
            title = offer.title,
            subtitle = priceLabel,
            previewText = offer.description.orEmpty().ifBlank { priceLabel },
            badgeText = getString(R.string.companies_contour_offers),
            avatarSeed = offer.title,
            avatarUrl = offer.imageUrl?.takeIf { it.isNotBlank() } ?: company.logoUrl?.takeIf { it.isNotBlank() },
            statusMediaUrl = "",
            unreadCount = 0,
            enabled = offer.id.isNotBlank(),
            previewImageUrl = offer.imageUrl,
            onMenuClick = if (company.isOwner) {
                { anchor -> showOfferCardMenu(anchor, company, offer) }
            } else {
                null
            },
        ) {
            navigateToOfferDetail(company, offer)
        }
    }

    /**
     * Shared card builder for all five tabs. It inflates the card without attaching it (the caller
     * adds it), and shows or hides each part through blank checks on the arguments.
     */
    private fun createConversationStyleCard(
        title: String,
        subtitle: String,
        previewText: String,
        badgeText: String,
        avatarSeed: String,
        avatarUrl: String?,
        statusMediaUrl: String,
        unreadCount: Int,
        enabled: Boolean,
        previewImageUrl: String? = null,
        onMenuClick: ((View) -> Unit)? = null,
        onClick: () -> Unit,
    ): View {
        val cardBinding = ItemConversationCardBinding.inflate(
            layoutInflater,
            binding.companyDetailCardContainer,
            false,
        )
        // The theme accent is resolved per card and used for both the bar and the stroke.
        val accentColor = FluxsAppearance.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimary)
        cardBinding.accentBar.setBackgroundColor(accentColor)
        cardBinding.conversationCard.strokeColor = accentColor
        cardBinding.titleText.text = title
        cardBinding.subtitleText.text = subtitle
        cardBinding.subtitleText.visibility = if (subtitle.isBlank()) View.GONE else View.VISIBLE
        // The preview row is hidden only when it has neither text nor an image.
        cardBinding.previewRow.visibility = if (previewText.isBlank() && previewImageUrl.isNullOrBlank()) View.GONE else View.VISIBLE
        cardBinding.previewImageCard.visibility = if (previewImageUrl.isNullOrBlank()) View.GONE else View.VISIBLE
        cardBinding.previewImage.visibility = if (previewImageUrl.isNullOrBlank()) View.GONE else View.VISIBLE
        if (previewImageUrl.isNullOrBlank()) {
            // Clears any drawable so the image view holds nothing when there is no preview URL.
            cardBinding.previewImage.setImageDrawable(null)
        } else {
            FluxsMediaPreviewLoader.bind(cardBinding.previewImage, previewImageUrl)
        }
        cardBinding.previewText.text = previewText
        cardBinding.previewText.visibility = if (previewText.isBlank()) View.GONE else View.VISIBLE
        FluxsAvatarLoader.bind(
            imageView = cardBinding.conversationAvatarImage,
            initialsView = cardBinding.conversationAvatarInitialsText,
            title = avatarSeed,
            avatarUrl = avatarUrl,
        )
        // Status media is shown only for member cards; every other caller passes an empty string.
        if (statusMediaUrl.isNotBlank()) {
            cardBinding.conversationStatusMediaImage.visibility = View.VISIBLE
            FluxsStatusMediaLoader.bind(cardBinding.conversationStatusMediaImage, statusMediaUrl)
        } else {
            cardBinding.conversationStatusMediaImage.setImageDrawable(null)
            cardBinding.conversationStatusMediaImage.visibility = View.GONE
        }
        // This screen never shows a time on its cards.
        cardBinding.timeText.text = ""
        cardBinding.timeText.visibility = View.GONE
        cardBinding.channelBadgeText.visibility = if (badgeText.isBlank()) View.GONE else View.VISIBLE
        cardBinding.channelBadgeText.text = badgeText
        cardBinding.unreadBadgeText.visibility = if (unreadCount > 0) View.VISIBLE else View.GONE
        if (unreadCount > 0) {
            // The count is written only when positive; otherwise the badge is just hidden.
            cardBinding.unreadBadgeText.text = unreadCount.toString()
        }
        cardBinding.cardMenuButton.visibility = if (onMenuClick == null) View.GONE else View.VISIBLE
        // The enabled state is read when the card is built, so cards must be rebuilt to reflect a
        // change in removingMemberUserId.
        cardBinding.cardMenuButton.isEnabled = onMenuClick != null && removingMemberUserId.isBlank()
        cardBinding.cardMenuButton.setIconResource(R.drawable.ic_settings_24)
        // Set unconditionally; with no menu callback the click does nothing and the button is
        // hidden anyway.
        cardBinding.cardMenuButton.setOnClickListener { anchor -> onMenuClick?.invoke(anchor) }
        // Disabled cards stay clickable but are dimmed to 0.68 alpha, and their click handler
        // skips onClick.
        cardBinding.conversationCard.alpha = if (enabled) 1f else 0.68f
        cardBinding.conversationCard.setOnClickListener {
            if (enabled) {
                onClick()
            }
        }
        return cardBinding.root
    }

    /**
     * Visible to owners and admins. Enabled only when no load, invite or removal is running, and
     * dimmed when disabled.
     */
    private fun updateInviteButton(company: FluxsCompaniesApi.CompanyProfile?) {
        val visible = canInviteMembers(company)
        binding.companyDetailInviteButton.visibility = if (visible) View.VISIBLE else View.GONE
        binding.companyDetailInviteButton.isEnabled = visible && !loadingDashboard && !invitingMember && removingMemberUserId.isBlank()
        binding.companyDetailInviteButton.alpha = if (binding.companyDetailInviteButton.isEnabled) 1f else 0.68f
    }

    /**
     * Visible to owners only. Disabled while a load, offer save or company save is running.
     */
    private fun updateSettingsButton(company: FluxsCompaniesApi.CompanyProfile?) {
        val visible = canManageCompany(company)
        binding.companyDetailSettingsButton.visibility = if (visible) View.VISIBLE else View.GONE
        binding.companyDetailSettingsButton.isEnabled = visible && !loadingDashboard && !savingOffer && !savingCompany
        binding.companyDetailSettingsButton.alpha = if (binding.companyDetailSettingsButton.isEnabled) 1f else 0.68f
    }

    private fun canManageCompany(company: FluxsCompaniesApi.CompanyProfile?): Boolean {
        // Ownership is the only management right checked; admin rights do not count here.
        return company?.isOwner == true
    }

    /**
     * Menu for editing the company or adding an offer. It rechecks ownership against the current
     * profile at click time.
     */
    private fun showCompanySettingsMenu() {
        val company = currentCompany ?: return
        if (!canManageCompany(company)) {
            return
        }

        PopupMenu(requireContext(), binding.companyDetailSettingsButton).apply {
            menu.add(Menu.NONE, MENU_EDIT_COMPANY, 0, R.string.companies_detail_settings_edit_company)
            menu.add(Menu.NONE, MENU_ADD_OFFER, 1, R.string.companies_detail_settings_add_offer)
            // Returns true for every item, so clicks are always consumed.
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    MENU_EDIT_COMPANY -> showCompanyEditDialog()
                    MENU_ADD_OFFER -> showOfferCreateDialog()
                }
                true
            }
        }.show()
    }

    /**
     * Opens the company edit dialog prefilled from the current profile. Any logo picked before is
     * forgotten first, so an old pick is not sent with this edit.
     */
    private fun showCompanyEditDialog() {
        val company = currentCompany ?: return
        if (!canManageCompany(company)) {
            return
        }

        selectedCompanyLogo = null
        pendingCompanyLogoNameUpdater = null
        CompanyCreationDialogs.showCompanyDialog(
            fragment = this,
            logoName = "",
            onPickLogo = { updateSelectedLogo ->
                pendingCompanyLogoNameUpdater = updateSelectedLogo
                companyLogoPicker.launch("image/*")
            },
            initial = CompanyForm(
                name = company.name,
                legalName = company.legalName,
                inn = company.inn,
                description = company.description,
                addressLine = company.addressLine,
                workingHours = company.workingHours,
                requisites = company.requisites,
            ),
            titleRes = R.string.companies_edit_dialog_title,
            actionRes = R.string.companies_edit_dialog_action,
        ) { form ->
            submitCompanyEditForm(company, form)
        }
    }

    /**
     * Saves the edited company with the selected logo, if any. A second submit while one is
     * running is ignored.
     */
    private fun submitCompanyEditForm(
        company: FluxsCompaniesApi.CompanyProfile,
        form: CompanyForm,
    ) {
        if (savingCompany) {
            return
        }

        savingCompany = true
        // The flag is set first so the settings button is disabled during the save.
        updateSettingsButton(currentCompany)
        showStatus(getString(R.string.companies_edit_loading), isError = false)

        thread(name = "fluxs-company-edit-$companyId") {
            val result = FluxsCompaniesApi.updateCompany(
                companyId = company.id,
                form = form,
                logo = selectedCompanyLogo,
            )
            activity?.runOnUiThread {
                // Released even when the view is gone so a later edit is not blocked.
                savingCompany = false
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                // Re-enables the settings button now that savingCompany is false.
                updateSettingsButton(currentCompany)
                when (result) {
                    is FluxsResult.Success -> {
                        showStatus(getString(R.string.companies_edit_success), isError = false)
                        // Reloads so the header shows the saved values.
                        loadDashboard(showLoading = false)
                    }
                    is FluxsResult.Error -> {
                        showStatus(getString(R.string.companies_edit_error_prefix, result.message), isError = true)
                    }
                }
            }
        }
    }

    /**
     * Opens an empty offer dialog after clearing any earlier image selection.
     */
    private fun showOfferCreateDialog() {
        val company = currentCompany ?: return
        if (!canManageCompany(company)) {
            return
        }

        selectedOfferImage = null
        pendingOfferImageNameUpdater = null
        val companyName = company.name.ifBlank { getString(R.string.companies_company_fallback_name) }
        CompanyCreationDialogs.showOfferDialog(
            fragment = this,
            companyName = companyName,
            onPickImage = { updateSelectedImage ->
                pendingOfferImageNameUpdater = updateSelectedImage
                offerImagePicker.launch("image/*")
            },
        ) { form ->
            submitOfferForm(company, null, form)
        }
    }

    /**
     * Owner-only popup with one edit entry; any click on the menu opens the edit dialog for this
     * offer.
     */
    private fun showOfferCardMenu(
        anchor: View,
        company: FluxsCompaniesApi.CompanyProfile,
        offer: FluxsCompaniesApi.CompanyOffer,
    ) {
        if (!canManageCompany(company)) {
            return
        }

        PopupMenu(requireContext(), anchor).apply {
            menu.add(R.string.companies_offer_settings_edit)
            setOnMenuItemClickListener {
                showOfferEditDialog(company, offer)
                true
            }
        }.show()
    }

    /**
     * Same dialog as creation, but prefilled from the offer and with edit texts; confirming
     * updates this offer.
     */
    private fun showOfferEditDialog(
        company: FluxsCompaniesApi.CompanyProfile,
        offer: FluxsCompaniesApi.CompanyOffer,
    ) {
        if (!canManageCompany(company)) {
            return
        }

        selectedOfferImage = null
        pendingOfferImageNameUpdater = null
        val companyName = company.name.ifBlank { getString(R.string.companies_company_fallback_name) }
        CompanyCreationDialogs.showOfferDialog(
            fragment = this,
            companyName = companyName,
            onPickImage = { updateSelectedImage ->
                pendingOfferImageNameUpdater = updateSelectedImage
                offerImagePicker.launch("image/*")
            },
            initial = OfferForm(
                title = offer.title,
                description = offer.description,
                priceAmount = offer.priceAmount,
                priceCurrency = offer.priceCurrency,
                ctaLabel = offer.ctaLabel,
                ctaUrl = offer.ctaUrl,
            ),
            titleRes = R.string.companies_offer_edit_dialog_title,
            actionRes = R.string.companies_offer_edit_dialog_action,
        ) { form ->
            submitOfferForm(company, offer, form)
        }
    }

    /**
     * Creates the offer when offer is null, otherwise updates it by its id. The same null test
     * picks the loading, success and error strings. A second submit while one is running is
     * ignored.
     */
    private fun submitOfferForm(
        company: FluxsCompaniesApi.CompanyProfile,
        offer: FluxsCompaniesApi.CompanyOffer?,
        form: OfferForm,
    ) {
        if (savingOffer) {
            return
        }

        savingOffer = true
        updateSettingsButton(currentCompany)
        showStatus(
            getString(
                if (offer == null) {
                    R.string.companies_offer_create_loading
                } else {
                    R.string.companies_offer_edit_loading
                },
            ),
            isError = false,
        )

        thread(name = "fluxs-company-offer-save-$companyId") {
            // Chooses create or update on the worker thread; both send whatever image is selected
            // at that moment.
            val result = if (offer == null) {
                FluxsCompaniesApi.createCompanyOffer(
                    companyId = company.id,
                    form = form,
                    image = selectedOfferImage,
                )
            } else {
                FluxsCompaniesApi.updateCompanyOffer(
                    companyId = company.id,
                    offerId = offer.id,
                    form = form,
                    image = selectedOfferImage,
                )
            }

            activity?.runOnUiThread {
                // Released even when the view is gone so a later offer save is not blocked.
                savingOffer = false
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                updateSettingsButton(currentCompany)

                when (result) {
                    is FluxsResult.Success -> {
                        showStatus(
                            getString(
                                if (offer == null) {
                                    R.string.companies_offer_create_success
                                } else {
                                    R.string.companies_offer_edit_success
                                },
                            ),
                            isError = false,
                        )
                        // On success the screen switches to the offers tab. Selecting an already
                        // chosen tab fires onTabReselected, and either path re-renders from the
                        // old profile until the reload finishes.
                        selectedCompanyContour = CompanyContour.OFFERS
                        binding.companyDetailSectionTabs.getTabAt(CompanyContour.OFFERS.ordinal)?.select()
                        loadDashboard(showLoading = false)
                    }
                    is FluxsResult.Error -> {
                        showStatus(
                            getString(
                                if (offer == null) {
                                    R.string.companies_offer_create_error_prefix
                                } else {
                                    R.string.companies_offer_edit_error_prefix
                                },
                                result.message,
                            ),
                            isError = true,
                        )
                    }
                }
            }
        }
    }

    /**
     * Owners and admins may invite and remove members; a null company can do neither.
     */
    private fun canInviteMembers(company: FluxsCompaniesApi.CompanyProfile?): Boolean {
        if (company == null) {
            return false
        }
        return company.isOwner || company.myPosition.isAdmin
    }

    /**
     * Builds a one-line input dialog in code and starts an invite with the trimmed text.
     */
    private fun showInviteDialog() {
        val company = currentCompany ?: return
        if (!canInviteMembers(company)) {
            return
        }

        val input = TextInputEditText(requireContext()).apply {
            hint = getString(R.string.companies_invite_dialog_hint)
            maxLines = 1
        }
        val inputLayout = TextInputLayout(requireContext()).apply {
            hint = getString(R.string.companies_invite_dialog_hint)
            // Padding of 8 dp on the sides and top, and none at the bottom, converted to pixels
            // with getDp.
            setPadding(getDp(8), getDp(8), getDp(8), 0)
            addView(
                input,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
        }
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.companies_invite_dialog_title)
            .setMessage(R.string.companies_invite_dialog_message)
            .setView(inputLayout)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.companies_invite_dialog_action, null)
            .show()

        // Own click handling keeps the dialog open while the input is empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            // Null editor text becomes an empty string, and surrounding spaces are trimmed.
            val query = input.text?.toString()?.trim().orEmpty()
            if (query.isBlank()) {
                inputLayout.error = getString(R.string.companies_invite_required)
                return@setOnClickListener
            }
            // Clears an earlier error before closing, then starts the invite with the trimmed
            // query.
            inputLayout.error = null
            dialog.dismiss()
            inviteMember(company, query)
        }
    }

    /**
     * Sends an invite for the given query. Only one invite runs at a time, and the invite button
     * is disabled meanwhile.
     */
    private fun inviteMember(
        company: FluxsCompaniesApi.CompanyProfile,
        query: String,
    ) {
        if (invitingMember) {
            return
        }

        invitingMember = true
        updateInviteButton(currentCompany)
        showStatus(getString(R.string.companies_invite_loading), isError = false)

        thread(name = "fluxs-company-invite-$companyId") {
            val result = FluxsCompaniesApi.inviteCompanyMember(companyId = company.id, query = query)
            activity?.runOnUiThread {
                // Released even when the view is gone so a later invite is not blocked.
                invitingMember = false
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                updateInviteButton(currentCompany)

                when (result) {
                    is FluxsResult.Success -> {
                        val inviteResult = result.value
                        // When no user matched but the server sent an install link, the install
                        // dialog replaces the reload. A missing link falls through to the normal
                        // success path.
                        if (!inviteResult.userFound && !inviteResult.installUrl.isNullOrBlank()) {
                            showInviteInstallDialog(query = query, result = inviteResult)
                            return@runOnUiThread
                        }
                        // The server's message is preferred; a blank or missing one uses the
                        // generic success text.
                        val message = inviteResult.message?.takeIf(String::isNotBlank)
                            ?: getString(R.string.companies_invite_success)
                        showStatus(message, isError = false)
                        loadDashboard(showLoading = false)
                    }
                    is FluxsResult.Error -> {
                        showStatus(getString(R.string.companies_invite_error_prefix, result.message), isError = true)
                    }
                }
            }
        }
    }

    /**
     * Tells the user the invitee has no account and offers to open or share the install link.
     * Cancel just closes it.
     */
    private fun showInviteInstallDialog(
        query: String,
        result: FluxsCompaniesApi.CompanyInviteResult,
    ) {
        // A null link becomes an empty string; the only caller passes this dialog a non-blank
        // link.
        val installUrl = result.installUrl.orEmpty().trim()
        // The shared text is the server's install message, or a fallback that embeds the link.
        val installMessage = result.installMessage?.takeIf(String::isNotBlank)
            ?: getString(R.string.companies_invite_install_message_fallback, installUrl)
        val statusMessage = result.message?.takeIf(String::isNotBlank)
            ?: getString(R.string.companies_invite_install_status)

        // Updates the status line before the dialog appears, so it stays after the dialog is
        // closed.
        showStatus(statusMessage, isError = false)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.companies_invite_install_title)
            .setMessage(getString(R.string.companies_invite_install_dialog_message, query, installUrl))
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton(R.string.companies_invite_install_open) { _, _ ->
                openInviteInstallUrl(installUrl)
            }
            .setPositiveButton(R.string.companies_invite_install_share) { _, _ ->
                shareInviteInstallMessage(installMessage)
            }
            .show()
    }

    /**
     * Opens the link in any app that handles ACTION_VIEW. When none exists a fixed message is
     * shown; other failures show their own message, if any.
     */
    private fun openInviteInstallUrl(installUrl: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(installUrl)))
        } catch (error: Throwable) {
            val message = if (error is ActivityNotFoundException) {
                getString(R.string.companies_invite_install_open_error)
            } else {
                error.message ?: getString(R.string.companies_invite_install_open_error)
            }
            showStatus(message, isError = true)
        }
    }

    /**
     * Shares the text through the system chooser. Any failure shows one fixed error status.
     */
    private fun shareInviteInstallMessage(message: String) {
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
        }
        try {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.companies_invite_install_share)))
        } catch (_: Throwable) {
            showStatus(getString(R.string.companies_invite_install_share_error), isError = true)
        }
    }

    /**
     * Converts dp to pixels, truncating; for example 8 dp at density 2.75 gives 22 px.
     */
    private fun getDp(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    /**
     * Role label priority is owner, then admin, then member. Job title and department are joined
     * with " • " and combined with the label through a format string; with no details, the bare
     * label is returned.
     */
    private fun buildRoleLine(company: FluxsCompaniesApi.CompanyProfile): String {
        val roleLabel = when {
            company.isOwner -> getString(R.string.companies_role_owner)
            company.myPosition.isAdmin -> getString(R.string.companies_role_admin)
            else -> getString(R.string.companies_role_member)
        }
        val details = listOfNotNull(
            company.myPosition.jobTitle?.takeIf { it.isNotBlank() },
            company.myPosition.departmentName?.takeIf { it.isNotBlank() },
        ).joinToString(" • ")
        return if (details.isBlank()) {
            roleLabel
        } else {
            getString(R.string.companies_card_role_format, roleLabel, details)
        }
    }

    /**
     * True when any optional header section has content. The checks short-circuit in order, with
     * the role line, which is built, checked last.
     */
    private fun hasExpandableContent(company: FluxsCompaniesApi.CompanyProfile): Boolean =
        !company.description.isNullOrBlank() ||
            company.owner != null ||
            !company.legalName.isNullOrBlank() ||
            !company.inn.isNullOrBlank() ||
            !company.addressLine.isNullOrBlank() ||
            !company.workingHours.isNullOrBlank() ||
            !company.requisites.isNullOrBlank() ||
            (company.addressLatitude != null && company.addressLongitude != null) ||
            buildRoleLine(company).isNotBlank()

    /**
     * Formats each coordinate with six decimals in Locale.US so the decimal separator is always a
     * dot; for example 55.7558 becomes "55.755800". Longitude comes before latitude in both the
     * center and marker parameters.
     */
    private fun buildCompanyMapStaticPreviewUrl(latitude: Double, longitude: Double): String {
        val lat = String.format(Locale.US, "%.6f", latitude)
        val lon = String.format(Locale.US, "%.6f", longitude)
        return "https://static-maps.yandex.ru/1.x/?lang=ru_RU&ll=$lon,$lat&z=16&size=650,280&l=map&pt=$lon,$lat,pm2rdm"
    }

    /**
     * Opens the company location as a web map link with longitude first. Missing coordinates do
     * nothing, and a failed launch shows a toast.
     */
    private fun openCompanyLocation(company: FluxsCompaniesApi.CompanyProfile) {
        val latitude = company.addressLatitude ?: return
        val longitude = company.addressLongitude ?: return
        val uri = "https://yandex.ru/maps/?pt=$longitude,$latitude&z=16&l=map"
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (_: Throwable) {
            Toast.makeText(
                requireContext(),
                R.string.companies_offer_open_error,
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /**
     * Empty-state text for each tab, exhaustive over the enum.
     */
    private fun getEmptyMessage(section: CompanyContour): String = when (section) {
        CompanyContour.CHATS -> getString(R.string.companies_members_empty)
        CompanyContour.GROUPS -> getString(R.string.companies_groups_empty)
        CompanyContour.CHANNELS -> getString(R.string.companies_channels_empty)
        CompanyContour.TASKS -> getString(R.string.companies_tasks_empty)
        CompanyContour.OFFERS -> getString(R.string.companies_offers_empty)
    }

    /**
     * Asks the server for the direct conversation with this member inside the company, then opens
     * it. The status line shows progress and any error.
     */
    private fun openMemberConversation(
        member: FluxsCompaniesApi.CompanyMember,
        company: FluxsCompaniesApi.CompanyProfile,
    ) {
        showStatus(getString(R.string.companies_open_member_loading), isError = false)
        thread(name = "fluxs-company-direct") {
            val result = FluxsCompaniesApi.openCompanyDirectConversation(
                userId = member.userId,
                companyId = company.id,
            )
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                when (result) {
                    is FluxsResult.Success -> {
                        hideStatus()
                        // The conversation id comes from the server response, not from the member
                        // record.
                        navigateToConversation(ConversationChannel.DIRECT.storageKey, result.value)
                    }
                    is FluxsResult.Error -> {
                        showStatus(
                            getString(R.string.companies_open_member_error_prefix, result.message),
                            isError = true,
                        )
                    }
                }
            }
        }
    }

    /**
     * Opens the offer detail destination with the company and offer ids as arguments.
     */
    private fun navigateToOfferDetail(
        company: FluxsCompaniesApi.CompanyProfile,
        offer: FluxsCompaniesApi.CompanyOffer,
    ) {
        findNavController().navigate(
            R.id.companyOfferDetailFragment,
            bundleOf(
                "companyId" to company.id,
                "offerId" to offer.id,
            ),
        )
    }

    /**
     * Opens the conversation screen; channel is a ConversationChannel storage key, and the id
     * format depends on it (for tasks it is "company:task").
     */
    private fun navigateToConversation(
        channel: String,
        conversationId: String,
    ) {
        findNavController().navigate(
            R.id.conversationFragment,
            bundleOf(
                "channel" to channel,
                "conversationId" to conversationId,
            ),
        )
    }

    /**
     * Toggles the spinner and re-evaluates both header buttons, which read loadingDashboard.
     */
    private fun setLoadingState(isLoading: Boolean) {
        binding.companyDetailLoadingIndicator.visibility = if (isLoading) View.VISIBLE else View.GONE
        updateInviteButton(currentCompany)
        updateSettingsButton(currentCompany)
    }

    /**
     * A blank message hides the status line. Error messages use the danger color, others the muted
     * color.
     */
    private fun showStatus(message: String, isError: Boolean) {
        binding.companyDetailStatusText.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
        binding.companyDetailStatusText.text = message
        binding.companyDetailStatusText.setTextColor(
            ContextCompat.getColor(requireContext(), if (isError) R.color.fluxs_danger else R.color.fluxs_muted),
        )
    }

    private fun hideStatus() {
        binding.companyDetailStatusText.visibility = View.GONE
        binding.companyDetailStatusText.text = ""
    }

    /**
     * Reads a picked image fully into memory. The name comes from the provider's display name,
     * else the fallback. A stream that cannot be opened returns null, and the MIME type defaults
     * to "image/jpeg".
     */
    private fun readImageAttachment(uri: Uri, fallbackName: String): OutgoingAttachment? {
        val resolver = requireContext().contentResolver
        var resolvedName = fallbackName
        // The query may return null, leaving the fallback name; use closes the cursor either way.
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // getColumnIndex gives -1 when the column is absent, so the name lookup is skipped
            // then.
            if (cursor.moveToFirst() && index >= 0) {
                resolvedName = cursor.getString(index)?.takeIf(String::isNotBlank) ?: resolvedName
            }
        }
        // The whole file is loaded into a byte array, and its length becomes sizeBytes.
        val bytes = resolver.openInputStream(uri)?.use { input -> input.readBytes() } ?: return null
        val mimeType = resolver.getType(uri)?.takeIf(String::isNotBlank) ?: "image/jpeg"
        return OutgoingAttachment(
            fileName = resolvedName,
            mimeType = mimeType,
            sizeBytes = bytes.size.toLong(),
            bytes = bytes,
        )
    }

    /**
     * Tabs of the detail screen. Declaration order fixes tab order, and ordinals are used as tab
     * indices.
     */
    private enum class CompanyContour(
        @param:StringRes val labelResId: Int,
    ) {
        CHATS(R.string.companies_contour_chats),
        GROUPS(R.string.companies_contour_groups),
        CHANNELS(R.string.companies_contour_channels),
        TASKS(R.string.companies_contour_tasks),
        OFFERS(R.string.companies_contour_offers),
    }

    /**
     * Item ids for the popup menus built in this fragment.
     */
    private companion object {
        private const val MENU_EDIT_COMPANY = 1
        private const val MENU_ADD_OFFER = 2
        private const val MENU_REMOVE_COMPANY_MEMBER = 3
    }
}
