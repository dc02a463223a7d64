package io.alsabex.fluxs

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.navOptions
import com.google.android.material.tabs.TabLayout
import io.alsabex.fluxs.databinding.FragmentCompaniesBinding
import io.alsabex.fluxs.databinding.ItemCompanyCardBinding
import kotlin.concurrent.thread

class CompaniesFragment : Fragment() {
    private var _binding: FragmentCompaniesBinding? = null
    private val binding get() = _binding!!
    private var loadingDashboard = false
    private var creatingCompany = false
    private var currentDashboard: FluxsCompaniesApi.CompanyDashboard? = null

    private var selectedCompanyLogo: OutgoingAttachment? = null
    private var pendingLogoNameUpdater: ((String) -> Unit)? = null
    /**
     * Registered as a field initialiser because AndroidX requires result launchers to be
     * registered before the fragment is created. The result can arrive after the view is gone, so
     * it is dropped then.
     */
    private val companyLogoPicker: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (!isAdded || _binding == null) {
            return@registerForActivityResult
        }

        if (uri == null) {
            return@registerForActivityResult
        }

        val attachment = readLogoAttachment(uri)
        if (attachment == null) {
            showStatus(getString(R.string.companies_create_dialog_logo_read_error), true)
            return@registerForActivityResult
        }

        selectedCompanyLogo = attachment
        // Lets the open create dialog show the chosen file name. The updater comes from the
        // dialog's logo-pick callback.
        pendingLogoNameUpdater?.invoke(attachment.fileName)
    }

    private val sectionBadgeListener = FluxsSectionBadgeStore.BadgeListener { counts ->
        activity?.runOnUiThread {
            if (isAdded && _binding != null) {
                applyContourTabBadges(counts)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentCompaniesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupContourTabs()
        binding.companiesAddButton.setOnClickListener {
            handleAddCompanyClick()
        }
        binding.companiesTariffsButton.setOnClickListener {
            openTariffsScreen()
        }

        loadDashboard(showLoading = true)
    }

    override fun onResume() {
        super.onResume()
        // The listener is attached only between onResume and onPause, so badge updates stop
        // reaching a paused screen.
        FluxsSectionBadgeStore.addListener(sectionBadgeListener)
        FluxsSectionBadgeStore.clearCompanyNotifications(requireContext())
        refreshContourBadges()
    }

    override fun onPause() {
        FluxsSectionBadgeStore.removeListener(sectionBadgeListener)
        super.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun setupContourTabs() {
        val primaryColor = FluxsAppearance.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimary)
        val mutedColor = ContextCompat.getColor(requireContext(), R.color.fluxs_muted)
        binding.companiesSectionTabs.apply {
            removeAllTabs()
            clearOnTabSelectedListeners()
            setSelectedTabIndicatorColor(primaryColor)
            setTabTextColors(mutedColor, primaryColor)
            addTab(newTab().setText(R.string.site_chat_tab))
            addTab(newTab().setText(R.string.direct_messages_tab))
            addTab(newTab().setText(R.string.channels_tab))
            addTab(newTab().setText(R.string.companies_tab))
            // The Companies tab is selected before the listener is added, so this initial
            // selection does not trigger navigation.
            getTabAt(3)?.select()
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Position 3 is this screen, so it has no branch and selecting it never
                    // navigates.
                    when (tab.position) {
                        0 -> navigateToHomeContour(ConversationChannel.SITE_CHAT)
                        1 -> navigateToHomeContour(ConversationChannel.DIRECT)
                        2 -> navigateToHomeContour(ConversationChannel.CHANNEL)
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) = Unit

                override fun onTabReselected(tab: TabLayout.Tab) {
                    // Reselecting Site chat, Direct or Channels still navigates. Reselecting
                    // Companies does nothing.
                    if (tab.position != 3) onTabSelected(tab)
                }
            })
        }
    }

    private fun navigateToHomeContour(channel: ConversationChannel) {
        findNavController().navigate(
            R.id.homeFragment,
            bundleOf("channel" to channel.storageKey),
            navOptions {
                launchSingleTop = true
                // Home is popped inclusively and relaunched as single top, so switching contours
                // replaces the home entry instead of stacking a new one each time.
                popUpTo(R.id.homeFragment) { inclusive = true }
            }
        )
    }

    private fun refreshContourBadges() {
        if (!isAdded || _binding == null) return
        val siteChatSnapshot = FluxsRepository.getCachedHomeSnapshot(ConversationChannel.SITE_CHAT)
        val directSnapshot = FluxsRepository.getCachedHomeSnapshot(ConversationChannel.DIRECT)
        val channelsSnapshot = FluxsRepository.getCachedHomeSnapshot(ConversationChannel.CHANNEL)
        // Site chat and direct count conversations with at least one unread message, not total
        // messages. For example, previews with 3, 0 and 5 unread give 2. Channels use the
        // snapshot's own unreadCount. A missing cache counts as 0.
        FluxsSectionBadgeStore.replaceConversationCounts(
            requireContext(),
            siteChatSnapshot?.previews.orEmpty().count { it.unreadCount > 0 },
            directSnapshot?.previews.orEmpty().count { it.unreadCount > 0 },
            channelsSnapshot?.unreadCount ?: 0
        )
        applyContourTabBadges(FluxsSectionBadgeStore.snapshot(requireContext()))
    }

    private fun applyContourTabBadges(counts: FluxsSectionBadgeCounts) {
        val primaryColor = FluxsAppearance.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimary)
        bindTabBadge(0, counts.siteChat, primaryColor)
        bindTabBadge(1, counts.direct, primaryColor)
        bindTabBadge(2, counts.channels, primaryColor)
        bindTabBadge(3, counts.companies, primaryColor)
    }

    private fun bindTabBadge(position: Int, count: Int, primaryColor: Int) {
        val tab = binding.companiesSectionTabs.getTabAt(position) ?: return
        // Zero or negative counts remove the badge instead of showing 0.
        if (count <= 0) {
            tab.removeBadge()
            return
        }
        tab.getOrCreateBadge().apply {
            // Capped for display. For example, 150 unread shows as 99.
            number = count.coerceAtMost(99)
            isVisible = true
            backgroundColor = primaryColor
            badgeTextColor = android.graphics.Color.WHITE
        }
    }

    private fun loadDashboard(showLoading: Boolean) {
        // Only one dashboard load runs at a time. Calls made while one is in flight are ignored,
        // not queued.
        if (loadingDashboard) return
        loadingDashboard = true
        setLoadingState(true)
        if (showLoading) {
            showStatus(getString(R.string.companies_loading), false)
        }

        thread(name = "fluxs-companies-dashboard") {
            val result = FluxsCompaniesApi.getDashboard()
            activity?.runOnUiThread {
                // Reset before the view check, so a load that finishes after the view is destroyed
                // does not block every later load.
                loadingDashboard = false
                if (!isAdded || _binding == null) return@runOnUiThread
                setLoadingState(false)

                when (result) {
                    is FluxsResult.Success -> {
                        currentDashboard = result.value
                        renderDashboard(result.value)
                        if (showLoading) hideStatus()
                    }

                    is FluxsResult.Error -> {
                        // On error the list is cleared and the empty text is shown, so stale
                        // companies from an earlier load are not left on screen.
                        currentDashboard = null
                        renderCompanies(emptyList())
                        binding.companiesEmptyStateText.visibility = View.VISIBLE
                        binding.companiesEmptyStateText.text = getString(R.string.companies_empty)
                        showStatus(result.message, true)
                    }
                }
            }
        }
    }

    private fun renderDashboard(dashboard: FluxsCompaniesApi.CompanyDashboard) {
        renderCompanies(dashboard.companies)
        binding.companiesEmptyStateText.visibility = if (dashboard.companies.isEmpty()) View.VISIBLE else View.GONE
        binding.companiesEmptyStateText.text = getString(R.string.companies_empty)
        updateCompanyAction(dashboard)
    }

    private fun updateCompanyAction(dashboard: FluxsCompaniesApi.CompanyDashboard) {
        val access = dashboard.summary.access
        val ownedCompany = dashboard.companies.firstOrNull { it.isOwner }

        val buttonText = when {
            // This condition must stay the same as the first branch in handleAddCompanyClick, so
            // the button label matches what the click does.
            access.hasActiveCompanyTariff && !access.canCreateCompany && ownedCompany != null -> {
                getString(R.string.companies_go_to_company_button)
            }

            else -> {
                getString(R.string.companies_add_button)
            }
        }

        binding.companiesAddButton.text = buttonText
    }

    private fun renderCompanies(companies: List<FluxsCompaniesApi.CompanyProfile>) {
        binding.companiesListContainer.removeAllViews()
        companies.forEach { company ->
            val itemBinding = ItemCompanyCardBinding.inflate(layoutInflater, binding.companiesListContainer, false)
            bindCompanyCard(itemBinding, company)
            binding.companiesListContainer.addView(itemBinding.root)
        }
    }

    private fun bindCompanyCard(itemBinding: ItemCompanyCardBinding, company: FluxsCompaniesApi.CompanyProfile) {
        // The emoji prefix is added only when it is not blank. For example, "🚀" and "Acme" give "🚀
        // Acme", while a blank emoji gives "Acme".
        val displayName = listOfNotNull(
            company.accentEmoji.takeIf { it.isNotBlank() },
            company.name
        ).joinToString(" ")

        FluxsAvatarLoader.bind(
            itemBinding.companyAvatarImage,
            itemBinding.companyAvatarInitialsText,
            company.name,
            company.logoUrl
        )

        itemBinding.companyOwnershipBadgeText.text = getString(
            if (company.isOwner) R.string.companies_owned_badge else R.string.companies_member_badge
        )
        itemBinding.companyTitleText.text = displayName
        itemBinding.companyRoleText.text = buildRoleLine(company)
        itemBinding.companyCountsText.text = getString(
            R.string.companies_card_counts_format,
            company.counts.members,
            company.counts.groups,
            company.counts.channels,
            company.counts.tasks,
            company.counts.offers
        )
        // The card shows only the summary, so every detail section is hidden and its container
        // emptied.
        itemBinding.companyDescriptionText.visibility = View.GONE
        itemBinding.companyOwnerText.visibility = View.GONE
        itemBinding.companyLegalNameText.visibility = View.GONE
        itemBinding.companyAddressText.visibility = View.GONE
        itemBinding.companyHoursText.visibility = View.GONE
        itemBinding.companyRequisitesText.visibility = View.GONE
        itemBinding.companyContoursTabs.visibility = View.GONE
        itemBinding.companyMembersHeaderText.visibility = View.GONE
        itemBinding.companyMembersEmptyText.visibility = View.GONE
        itemBinding.companyGroupsHeaderText.visibility = View.GONE
        itemBinding.companyGroupsEmptyText.visibility = View.GONE
        itemBinding.companyChannelsHeaderText.visibility = View.GONE
        itemBinding.companyChannelsEmptyText.visibility = View.GONE
        itemBinding.companyOffersHeaderText.visibility = View.GONE
        itemBinding.companyOffersEmptyText.visibility = View.GONE
        itemBinding.companyMembersContainer.removeAllViews()
        itemBinding.companyGroupsContainer.removeAllViews()
        itemBinding.companyChannelsContainer.removeAllViews()
        itemBinding.companyOffersContainer.removeAllViews()
        itemBinding.root.setOnClickListener {
            findNavController().navigate(
                R.id.companyDetailFragment,
                bundleOf(
                    "companyId" to company.id
                )
            )
        }
    }

    private fun buildRoleLine(company: FluxsCompaniesApi.CompanyProfile): String {
        val roleName = when {
            company.isOwner -> getString(R.string.companies_role_owner)
            company.myPosition.isAdmin -> getString(R.string.companies_role_admin)
            else -> getString(R.string.companies_role_member)
        }
        // Blank job title or department is skipped. For example, "Designer" and "Sales" give
        // "Designer • Sales". If both are blank, the role name is shown alone.
        val details = listOfNotNull(
            company.myPosition.jobTitle.takeIf { it.isNotBlank() },
            company.myPosition.departmentName.takeIf { it.isNotBlank() }
        ).joinToString(" \u2022 ")
        return if (details.isBlank()) {
            roleName
        } else {
            getString(R.string.companies_card_role_format, roleName, details)
        }
    }

    /**
     * If no dashboard has loaded or the last load failed, access is null and the click opens
     * tariffs.
     */
    private fun handleAddCompanyClick() {
        val dashboard = currentDashboard
        val access = dashboard?.summary?.access
        val ownedCompany = dashboard?.companies?.firstOrNull { it.isOwner }

        // An active tariff, no right to create another company, and an owned company together mean
        // the button opens that company.
        if (access?.hasActiveCompanyTariff == true && !access.canCreateCompany && ownedCompany != null) {
            findNavController().navigate(
                R.id.companyDetailFragment,
                bundleOf(
                    "companyId" to ownedCompany.id
                )
            )
            return
        }

        if (access?.hasActiveCompanyTariff == true && access.canCreateCompany) {
            showCompanyCreateDialog()
            return
        }

        openTariffsScreen()
    }

    private fun showCompanyCreateDialog() {
        // Cleared before each dialog, so a logo picked for an earlier form is never sent with a
        // new one.
        selectedCompanyLogo = null
        pendingLogoNameUpdater = null

        CompanyCreationDialogs.showCompanyDialog(
            this,
            "",
            { updater ->
                pendingLogoNameUpdater = updater
                companyLogoPicker.launch("image/*")
            }
        ) { companyForm ->
            submitCompanyForm(companyForm)
        }
    }

    private fun submitCompanyForm(form: CompanyCreationDialogs.CompanyForm) {
        if (creatingCompany) return
        creatingCompany = true
        // The spinner follows only the dashboard load, while the add button stays disabled through
        // creatingCompany.
        setLoadingState(loadingDashboard)
        showStatus(getString(R.string.companies_create_loading), false)

        thread(name = "fluxs-company-create") {
            // The logo is read when the request starts. A pick made after submitting does not
            // affect this request.
            val result = FluxsCompaniesApi.createCompany(form, selectedCompanyLogo)
            activity?.runOnUiThread {
                // Reset before the view check, so a create that finishes after the view is
                // destroyed does not block every later one.
                creatingCompany = false
                if (!isAdded || _binding == null) return@runOnUiThread
                setLoadingState(loadingDashboard)
                when (result) {
                    is FluxsResult.Success -> {
                        showStatus(getString(R.string.companies_create_success), false)
                        // The list is refreshed without the loading message, so the success status
                        // stays visible.
                        loadDashboard(showLoading = false)
                    }

                    is FluxsResult.Error -> {
                        showStatus(getString(R.string.companies_create_error_prefix, result.message), true)
                    }
                }
            }
        }
    }

    private fun openTariffsScreen() {
        findNavController().navigate(R.id.companyTariffsFragment)
    }

    private fun readLogoAttachment(uri: Uri): OutgoingAttachment? {
        val contentResolver = requireContext().contentResolver
        // Falls back to a default name when the provider gives no display name or a blank one.
        val fileName = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && index >= 0) {
                cursor.getString(index)
            } else {
                null
            }
        }?.takeIf { it.isNotBlank() } ?: "company-logo.jpg"

        // The whole file is read into memory. If no stream can be opened, the result is null and
        // the caller shows the read error.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        return OutgoingAttachment(
            fileName = fileName,
            mimeType = contentResolver.getType(uri)?.takeIf { it.isNotBlank() } ?: "image/jpeg",
            sizeBytes = bytes.size.toLong(),
            bytes = bytes
        )
    }

    private fun openExternalUrl(url: String, fallbackError: String) {
        val normalized = url.trim()
        if (normalized.isBlank()) {
            showStatus(fallbackError, true)
            return
        }
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(normalized)))
        }.onFailure { error ->
            showStatus(
                when (error) {
                    is ActivityNotFoundException -> fallbackError
                    else -> error.message ?: fallbackError
                },
                true
            )
        }
    }

    private fun setLoadingState(isLoading: Boolean) {
        binding.companiesLoadingIndicator.visibility = if (isLoading) View.VISIBLE else View.GONE
        // The add button stays disabled while a company is being created, even after the dashboard
        // load ends.
        binding.companiesAddButton.isEnabled = !isLoading && !creatingCompany
        binding.companiesTariffsButton.isEnabled = !isLoading
    }

    private fun showStatus(message: String, isError: Boolean) {
        // A blank message hides the status line instead of showing an empty row.
        binding.companiesStatusText.visibility = if (message.isBlank()) View.GONE else View.VISIBLE
        binding.companiesStatusText.text = message
        binding.companiesStatusText.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (isError) R.color.fluxs_danger else R.color.fluxs_muted
            )
        )
    }

    private fun hideStatus() {
        binding.companiesStatusText.visibility = View.GONE
        binding.companiesStatusText.text = ""
    }
}
