/*
 * Drives the home screen: tabs for site chats, direct messages and channels, plus a companies tab
 * that navigates away. All sections share one list container, two metric tiles and a status line.
 * Each section load binds any cached HomeSectionSnapshot first, then fetches a fresh one on a
 * worker thread and returns through runOnUiThread to bindSnapshot, which rebuilds the cards and
 * the tab badges. Per-section loading flags allow one fetch per section at a time, and callbacks
 * recheck isAdded and _binding because the view may already be gone. A main-looper handler
 * re-polls the selected section while resumed, and direct contacts plus an address-book sync feed
 * a drawer in MainActivity.
 */
package io.alsabex.fluxs

import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.MenuProvider
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.navOptions
import androidx.navigation.fragment.findNavController

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.tabs.TabLayout

import io.alsabex.fluxs.databinding.FragmentHomeBinding
import io.alsabex.fluxs.databinding.ItemConversationCardBinding

import java.util.Locale

import kotlin.concurrent.thread

/**
 * Fields here are written only on the main thread. Each worker thread started in this class hands
 * its result back through activity?.runOnUiThread before any field changes, so the flags need no
 * locking.
 */
class HomeFragment : Fragment() {
    private var _binding: FragmentHomeBinding? = null
    /**
     * Non-null view binding, valid only between onCreateView and onDestroyView. This getter throws
     * once _binding is nulled, which is why every background callback checks _binding != null
     * before touching views.
     */
    private val binding get() = _binding!!
    /**
     * Section whose content fills the shared list. renderSection updates it. Each load callback
     * drops its result when this no longer matches the section it fetched, so a slow reply cannot
     * overwrite another tab's cards.
     */
    private var selectedChannel = ConversationChannel.DIRECT
    /**
     * Site filter for the site-chat tab; null means all sites. It is cleared whenever another
     * section renders, and whenever a fresh or cached snapshot no longer lists that site id.
     */
    private var selectedSiteId: String? = null
    /**
     * Whether the site-chat tab exists. It shifts every tab index by one, so setupTabs,
     * isCompaniesTab, resolveChannelForTab and applySectionTabBadges all branch on it.
     */
    private var showSiteChatTab = true
    /**
     * Gate for the family location card: bindFamilyModuleCard hides the card and attaches no click
     * handler while this is false.
     */
    private var showFamilyModule = false
    /**
     * Shared by probeSiteChatsAvailability and loadSiteChats, so a probe and a full site-chat load
     * never run at the same time; whichever starts second returns at once.
     */
    private var siteChatsLoading = false
    /**
     * Last site snapshot bound or fetched. The site filter buttons re-bind this copy locally, so
     * switching the filter needs no new network fetch.
     */
    private var latestSiteSnapshot: HomeSectionSnapshot? = null
    /**
     * Last channel snapshot. It is consulted before the repository cache to decide whether the
     * empty-state entry buttons or the header menu are shown.
     */
    private var latestChannelSnapshot: HomeSectionSnapshot? = null
    private var channelsLoading = false
    /**
     * Together with the status message and error flag below, this is passed straight to the
     * contacts drawer. A null message means the contacts loaded; the error flag picks danger
     * styling over the neutral reconnecting text.
     */
    private var directContactsLoading = false
    private var directContactsStatusMessage: String? = null
    private var directContactsStatusIsError = false
    /**
     * True while an address-book upload runs. A contacts reload that a finished sync asks for
     * during a contacts load is parked in the pending flag below, and loadDirectContacts replays
     * it once both are idle.
     */
    private var addressBookSyncInFlight = false
    private var pendingDirectContactsReloadAfterSync = false
    /**
     * Start time of the last successful address-book sync. Zero lets the very first sync pass the
     * cooldown check, because now minus zero is far above the five-minute window.
     */
    private var lastAddressBookSyncAtMs = 0L
    private var directConversationsLoading = false
    private var publicChannelCatalogLoading = false
    /**
     * Contacts shown in the drawer, already carrying unread counts from the direct snapshot and
     * sorted. Empty means nothing has loaded yet, which makes ensureDirectContactsLoaded fetch
     * even without force.
     */
    private var latestDirectContacts: List<DirectContact> = emptyList()
    /**
     * Running the update through runOnUiThread means the tabs are touched only on the main thread,
     * whatever thread the badge store calls from. The isAdded and binding check drops updates
     * arriving after the view is destroyed.
     */
    private val sectionBadgeListener = FluxsSectionBadgeStore.BadgeListener { counts ->
        activity?.runOnUiThread {
            if (isAdded && _binding != null) {
                applySectionTabBadges(counts)
            }
        }
    }
    /**
     * Bound to the main looper, so the refresh runnable runs on the UI thread and can touch views
     * and fields directly.
     */
    private val autoRefreshHandler = Handler(Looper.getMainLooper())
    /**
     * Polling loop: each run reloads the selected section quietly, with no spinner and no error
     * text, and then posts itself again. onPause and onDestroyView break the loop by removing the
     * callback.
     */
    private val autoRefreshRunnable = object : Runnable {
        override fun run() {
            if (!isAdded || _binding == null) {
                return
            }
            when (selectedChannel) {
                ConversationChannel.SITE_CHAT -> loadSiteChats(showLoading = false, showErrors = false)
                ConversationChannel.DIRECT -> {
                    // The direct tab polls both the conversation list and the contacts drawer.
                    // force = true reloads contacts even when some are already held, so each
                    // 20-second tick refreshes them.
                    loadDirectConversations(showLoading = false, showErrors = false)
                    ensureDirectContactsLoaded(force = true)
                }
                ConversationChannel.CHANNEL -> loadChannels(showLoading = false, showErrors = false)
                ConversationChannel.TASK -> Unit
            }
            // Rescheduling happens even for TASK, whose branch loads nothing, so the loop keeps
            // running until the fragment pauses.
            scheduleAutoRefresh()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated without attaching to the container; the fragment manager adds the returned root
        // itself.
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A "channel" argument opens the screen on that section. Its storage key is mapped through
        // ConversationChannel.fromStorageKey, and a missing or blank value keeps the DIRECT
        // default.
        val requestedChannel = arguments?.getString("channel").orEmpty()
        if (requestedChannel.isNotBlank()) {
            selectedChannel = ConversationChannel.fromStorageKey(requestedChannel)
        }
        // The != false test treats a missing session or a null flag as enabled, so only an
        // explicit false hides the tab. When it is hidden, a requested site-chat section falls
        // back to direct.
        showSiteChatTab = FluxsRepository.currentSession?.siteChatEnabled != false
        if (!showSiteChatTab) {
            selectedChannel = ConversationChannel.DIRECT
        }

        // Cached content and static copy are bound before setupTabs, so the screen shows data at
        // once. The tab selected at the end of setupTabs goes through the listener it has just
        // attached, which renders the section and starts the real load.
        bindSessionSummary()
        renderInitialCachedSection()
        setupTabs()
        binding.openPublicChannelsCatalogButton.setOnClickListener { openPublicChannelsCatalog() }
        binding.joinChannelByInviteButton.setOnClickListener { openJoinByInviteDialog() }
        binding.sectionHeaderMenuButton.setOnClickListener { anchor -> showChannelSectionMenu(anchor) }
        // The way into settings stands in the activity's toolbar on every tab while this view lives.
        requireActivity().addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menu.add(0, menuHomeSettingsId, 0, R.string.home_settings_button_label)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                if (menuItem.itemId != menuHomeSettingsId) {
                    return false
                }
                findNavController().navigate(R.id.action_homeFragment_to_settingsFragment)
                return true
            }
        }, viewLifecycleOwner)
    }

    /**
     * Every resume re-renders the current section, reloads contacts if none are held, probes for
     * site chats and restarts polling. The address-book sync here still honours its five-minute
     * cooldown, whereas refreshContent bypasses it.
     */
    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so badge pushes reach this fragment only while
        // it is resumed.
        FluxsSectionBadgeStore.addListener(sectionBadgeListener)
        renderSection(selectedChannel)
        syncAddressBookIfAvailable(forceReloadContacts = true)
        ensureDirectContactsLoaded()
        probeSiteChatsAvailability()
        refreshSectionTabBadges()
        scheduleAutoRefresh()
    }

    override fun onPause() {
        FluxsSectionBadgeStore.removeListener(sectionBadgeListener)
        // Stops the polling loop. scheduleAutoRefresh also refuses to post while not resumed, so a
        // load callback that finishes after this cannot restart it.
        autoRefreshHandler.removeCallbacks(autoRefreshRunnable)
        super.onPause()
    }

    /**
     * Public full refresh. Unlike onResume, it skips the address-book cooldown and forces a
     * contacts reload. The guard makes a call after the view is destroyed a no-op.
     */
    fun refreshContent() {
        if (!isAdded || _binding == null) {
            return
        }

        renderSection(selectedChannel)
        syncAddressBookIfAvailable(forceReloadContacts = true, ignoreCooldown = true)
        ensureDirectContactsLoaded(force = true)
        probeSiteChatsAvailability()
        scheduleAutoRefresh()
    }

    /**
     * Public entry point for other screens to open the create-channel dialog. It does nothing
     * while the fragment is detached or has no view.
     */
    fun openCreateChannelDialog() {
        if (!isAdded || _binding == null) {
            return
        }

        showCreateChannelDialog()
    }

    private fun bindFamilyModuleCard() {
        // The card is hidden and left without a click handler unless the module flag is on.
        binding.familyLocationCard.visibility = if (showFamilyModule) View.VISIBLE else View.GONE
        if (!showFamilyModule) {
            return
        }

        binding.familyLocationCard.setOnClickListener {
            findNavController().navigate(R.id.action_homeFragment_to_familyFragment)
        }
    }

    private fun renderInitialCachedSection() {
        // Static copy first, because it resets panels that the cached snapshot then fills.
        bindStaticSectionCopy(selectedChannel)
        bindCachedSnapshotBeforeRefresh(selectedChannel)
    }

    /**
     * Only ever reveals the site-chat tab, never hides it. It runs just while the tab is hidden,
     * no site-chat load is in flight, and a session exists. Hiding is left to loadSiteChats.
     */
    private fun probeSiteChatsAvailability() {
        if (showSiteChatTab || siteChatsLoading || !FluxsRepository.hasActiveSession()) {
            return
        }

        siteChatsLoading = true
        thread(name = "fluxs-site-chat-probe") {
            // Fetched off the main thread; only the result crosses back to the UI thread.
            val result = FluxsRepository.getHomeSnapshot(ConversationChannel.SITE_CHAT)
            activity?.runOnUiThread {
                // The flag is cleared before the view check, so a probe dropped after the view is
                // gone does not block later site loads.
                siteChatsLoading = false
                if (!isAdded || _binding == null || result !is FluxsResult.Success) {
                    return@runOnUiThread
                }

                // The tab is shown if there is at least one site or one conversation. A snapshot
                // with neither leaves it hidden.
                if (result.value.availableSites.isNotEmpty() || result.value.previews.isNotEmpty()) {
                    latestSiteSnapshot = result.value
                    // Keeps the filter consistent with the new snapshot: a selected site that has
                    // disappeared falls back to all sites.
                    if (selectedSiteId != null && result.value.availableSites.none { it.id == selectedSiteId }) {
                        selectedSiteId = null
                    }
                    showSiteChatTab = true
                    // Rebuilds the tab strip so the new first tab appears, keeping the current
                    // section selected at its shifted index.
                    setupTabs()
                }
            }
        }
    }

    private fun setupTabs() {
        // Selected tab text and indicator use the theme's primary colour; unselected text uses the
        // muted app colour.
        val accentColor = FluxsAppearance.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimary)
        val normalTextColor = ContextCompat.getColor(requireContext(), R.color.fluxs_muted)

        // Old tabs and listeners are cleared first, so repeated calls after join, create or
        // site-tab changes never stack duplicate listeners or tabs.
        binding.sectionTabs.removeAllTabs()
        binding.sectionTabs.clearOnTabSelectedListeners()
        binding.sectionTabs.setSelectedTabIndicatorColor(accentColor)
        binding.sectionTabs.setTabTextColors(normalTextColor, accentColor)

        // Tab order is fixed: site chat (optional), direct, channels, companies.
        // resolveChannelForTab and the badge indices rely on this order.
        if (showSiteChatTab) {
            binding.sectionTabs.addTab(binding.sectionTabs.newTab().setText(R.string.site_chat_tab))
        }
        binding.sectionTabs.addTab(binding.sectionTabs.newTab().setText(R.string.direct_messages_tab))
        binding.sectionTabs.addTab(binding.sectionTabs.newTab().setText(R.string.channels_tab))
        binding.sectionTabs.addTab(binding.sectionTabs.newTab().setText(R.string.companies_tab))

        // Selected and reselected are handled alike, so tapping the current tab re-renders and
        // reloads it, and the companies tab navigates every time it is tapped.
        binding.sectionTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (isCompaniesTab(tab.position)) {
                    navigateToCompaniesContour()
                    return
                }
                renderSection(resolveChannelForTab(tab.position))
            }

            override fun onTabUnselected(tab: TabLayout.Tab) = Unit

            override fun onTabReselected(tab: TabLayout.Tab) {
                if (isCompaniesTab(tab.position)) {
                    navigateToCompaniesContour()
                    return
                }
                renderSection(resolveChannelForTab(tab.position))
            }
        })

        // Guards against a hidden tab staying selected, for example after loadSiteChats hides the
        // site tab while it was active.
        if (!showSiteChatTab && selectedChannel == ConversationChannel.SITE_CHAT) {
            selectedChannel = ConversationChannel.DIRECT
        }

        // Maps the section to its tab index. With the site tab shown, CHANNEL maps to 2; without
        // it, CHANNEL maps to 1. TASK and any other case fall to index 0.
        val selectedIndex = when {
            showSiteChatTab && selectedChannel == ConversationChannel.SITE_CHAT -> 0
            showSiteChatTab && selectedChannel == ConversationChannel.DIRECT -> 1
            showSiteChatTab && selectedChannel == ConversationChannel.CHANNEL -> 2
            !showSiteChatTab && selectedChannel == ConversationChannel.DIRECT -> 0
            !showSiteChatTab && selectedChannel == ConversationChannel.CHANNEL -> 1
            else -> 0
        }
        binding.sectionTabs.getTabAt(selectedIndex)?.select()
    }

    /**
     * Recomputes the three conversation badge counts, stores them, then applies the store's full
     * snapshot, which also carries the companies count not computed here.
     */
    private fun refreshSectionTabBadges() {
        if (!isAdded || _binding == null) {
            return
        }

        // Prefers the in-memory site snapshot and falls back to the repository cache.
        val siteSnapshot = latestSiteSnapshot ?: FluxsRepository.getCachedHomeSnapshot(ConversationChannel.SITE_CHAT)
        // Site and direct badges count conversations with unread messages, not messages. Example:
        // three previews with unread counts 5, 0 and 2 give a badge of 2.
        val siteUnread = if (!showSiteChatTab || siteSnapshot == null) {
            0
        } else {
            siteSnapshot.previews.count { it.unreadCount > 0 }
        }
        val directUnread = FluxsRepository.getCachedHomeSnapshot(ConversationChannel.DIRECT)
            ?.previews
            ?.count { it.unreadCount > 0 } ?: 0
        // Channels instead use the snapshot's aggregate unreadCount, and fall back to 0 when
        // nothing is cached.
        val channelUnread = FluxsRepository.getCachedHomeSnapshot(ConversationChannel.CHANNEL)?.unreadCount ?: 0

        // Counts are replaced rather than added, so a stale higher count cannot linger after
        // messages are read.
        FluxsSectionBadgeStore.replaceConversationCounts(
            requireContext(),
            siteUnread,
            directUnread,
            channelUnread
        )
        applySectionTabBadges(FluxsSectionBadgeStore.snapshot(requireContext()))
    }

    /**
     * Badge positions follow the tab order from setupTabs. With no site tab, direct moves to index
     * 0 and companies to index 2.
     */
    private fun applySectionTabBadges(counts: FluxsSectionBadgeCounts) {
        val accentColor = FluxsAppearance.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimary)
        if (showSiteChatTab) {
            bindTabBadge(binding.sectionTabs, 0, counts.siteChat, accentColor)
            bindTabBadge(binding.sectionTabs, 1, counts.direct, accentColor)
            bindTabBadge(binding.sectionTabs, 2, counts.channels, accentColor)
            bindTabBadge(binding.sectionTabs, 3, counts.companies, accentColor)
        } else {
            bindTabBadge(binding.sectionTabs, 0, counts.direct, accentColor)
            bindTabBadge(binding.sectionTabs, 1, counts.channels, accentColor)
            bindTabBadge(binding.sectionTabs, 2, counts.companies, accentColor)
        }
    }

    /**
     * A missing tab index is ignored, and a count of zero or less removes the badge instead of
     * showing 0.
     */
    private fun bindTabBadge(tabLayout: TabLayout, position: Int, count: Int, accentColor: Int) {
        val tab = tabLayout.getTabAt(position) ?: return
        if (count <= 0) {
            tab.removeBadge()
            return
        }

        tab.orCreateBadge.apply {
            // Large counts are capped for display: 150 unread shows as 99.
            number = count.coerceAtMost(99)
            isVisible = true
            backgroundColor = accentColor
            badgeTextColor = android.graphics.Color.WHITE
        }
    }

    /**
     * The companies tab is always last: index 3 with the site tab, 2 without.
     */
    private fun isCompaniesTab(position: Int): Boolean {
        val companiesTabIndex = if (showSiteChatTab) 3 else 2
        return position == companiesTabIndex
    }

    private fun navigateToCompaniesContour() {
        if (!isAdded || _binding == null) {
            return
        }

        // launchSingleTop keeps repeated taps on the companies tab from stacking copies of that
        // destination.
        findNavController().navigate(
            R.id.companiesFragment,
            null,
            navOptions {
                launchSingleTop = true
            }
        )
    }

    /**
     * Any index past the named ones maps to CHANNEL. The companies index never arrives here,
     * because both listener branches divert it first.
     */
    private fun resolveChannelForTab(position: Int): ConversationChannel {
        return if (showSiteChatTab) {
            when (position) {
                0 -> ConversationChannel.SITE_CHAT
                1 -> ConversationChannel.DIRECT
                else -> ConversationChannel.CHANNEL
            }
        } else {
            when (position) {
                0 -> ConversationChannel.DIRECT
                else -> ConversationChannel.CHANNEL
            }
        }
    }

    /**
     * Switching section clears the site filter, so returning to site chats starts with all sites.
     * Static copy is bound before the load so headings change immediately.
     */
    private fun renderSection(channel: ConversationChannel) {
        selectedChannel = channel
        if (channel != ConversationChannel.SITE_CHAT) {
            selectedSiteId = null
        }
        bindStaticSectionCopy(channel)

        when (channel) {
            ConversationChannel.SITE_CHAT -> loadSiteChats()
            ConversationChannel.DIRECT -> {
                loadDirectConversations()
                // The direct section also kicks off a cooldown-limited address-book sync and a
                // contacts reload for the drawer, alongside the conversation list.
                syncAddressBookIfAvailable(forceReloadContacts = false)
                loadDirectContacts()
            }
            ConversationChannel.CHANNEL -> loadChannels()
            ConversationChannel.TASK -> Unit
        }
    }

    /**
     * Without a session this goes straight to login. The shared loading flag keeps this from
     * overlapping a probe or an earlier load. The two flags let polling refresh silently.
     */
    private fun loadSiteChats(showLoading: Boolean = true, showErrors: Boolean = true) {
        if (!FluxsRepository.hasActiveSession()) {
            navigateToLogin()
            return
        }
        if (siteChatsLoading) {
            return
        }

        siteChatsLoading = true
        // The spinner and the cleared list appear only when there is no cached snapshot; otherwise
        // the cached list stays visible while the fresh one loads.
        if (showLoading && !bindCachedSnapshotBeforeRefresh(ConversationChannel.SITE_CHAT)) {
            binding.loadingIndicator.visibility = View.VISIBLE
            binding.conversationListContainer.removeAllViews()
            showStatus(getString(R.string.home_loading), isError = false)
        }

        thread(name = "fluxs-site-chat-list") {
            val result = FluxsRepository.getHomeSnapshot(ConversationChannel.SITE_CHAT)
            activity?.runOnUiThread {
                siteChatsLoading = false
                // Results are dropped if the user has switched tabs meanwhile, so they never
                // overwrite another section's list.
                if (!isAdded || _binding == null || selectedChannel != ConversationChannel.SITE_CHAT) {
                    return@runOnUiThread
                }

                if (showLoading) {
                    binding.loadingIndicator.visibility = View.GONE
                }

                when (result) {
                    is FluxsResult.Success -> {
                        // Hides the tab when the server returns no sites and no previews, and
                        // shows it again once either exists. If the tab has just been hidden,
                        // rebuilding the tabs moves selection to direct and the site result is
                        // discarded.
                        val shouldHideSiteTab = result.value.availableSites.isEmpty() && result.value.previews.isEmpty()
                        if (showSiteChatTab != !shouldHideSiteTab) {
                            showSiteChatTab = !shouldHideSiteTab
                            setupTabs()
                            if (!showSiteChatTab) {
                                return@runOnUiThread
                            }
                        }

                        latestSiteSnapshot = result.value
                        if (selectedSiteId != null && result.value.availableSites.none { it.id == selectedSiteId }) {
                            selectedSiteId = null
                        }
                        bindSnapshot(ConversationChannel.SITE_CHAT, result.value)
                    }
                    is FluxsResult.Error -> {
                        // The in-memory site snapshot is dropped on any error, so filter clicks
                        // and badges fall back to the repository cache.
                        latestSiteSnapshot = null
                        // Authorization failures are recognised by substrings in the message and
                        // send the user to login, even during silent polling.
                        if (result.message.contains("unauthorized", ignoreCase = true) || result.message.contains("token", ignoreCase = true)) {
                            navigateToLogin()
                        } else if (showErrors && isRetryableConnectionError(result.message)) {
                            showCachedSnapshotAfterLoadError(ConversationChannel.SITE_CHAT)
                            scheduleAutoRefresh()
                        } else if (showErrors) {
                            // Any other error blanks the section with an empty snapshot so stale
                            // cards are not mistaken for current ones. With showErrors false,
                            // nothing on screen changes.
                            bindSnapshot(
                                ConversationChannel.SITE_CHAT,
                                HomeSectionSnapshot(emptyList(), 0, 0, 0)
                            )
                            showStatus(getString(R.string.home_error_prefix, result.message), isError = true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Same flow as loadSiteChats, without the tab-visibility and authorization handling: an
     * in-flight guard, cached content first, a worker fetch, and results dropped when the direct
     * tab is no longer selected.
     */
    private fun loadDirectConversations(showLoading: Boolean = true, showErrors: Boolean = true) {
        if (!FluxsRepository.hasActiveSession()) {
            navigateToLogin()
            return
        }
        if (directConversationsLoading) {
            return
        }

        directConversationsLoading = true
        if (showLoading && !bindCachedSnapshotBeforeRefresh(ConversationChannel.DIRECT)) {
            binding.loadingIndicator.visibility = View.VISIBLE
            binding.conversationListContainer.removeAllViews()
            showStatus(getString(R.string.home_loading), isError = false)
        }

        thread(name = "fluxs-direct-conversation-list") {
            val result = FluxsRepository.getHomeSnapshot(ConversationChannel.DIRECT)
            activity?.runOnUiThread {
                directConversationsLoading = false
                if (!isAdded || _binding == null || selectedChannel != ConversationChannel.DIRECT) {
                    return@runOnUiThread
                }

                if (showLoading) {
                    binding.loadingIndicator.visibility = View.GONE
                }

                when (result) {
                    is FluxsResult.Success -> {
                        bindSnapshot(ConversationChannel.DIRECT, result.value)
                        // Fresh unread counts are copied onto the drawer contacts, so their
                        // ordering follows the list just fetched.
                        syncDirectContactUnreadCounts(result.value.previews)
                    }
                    is FluxsResult.Error -> {
                        if (showErrors && isRetryableConnectionError(result.message)) {
                            showCachedSnapshotAfterLoadError(ConversationChannel.DIRECT)
                            scheduleAutoRefresh()
                        } else if (showErrors) {
                            bindSnapshot(
                                ConversationChannel.DIRECT,
                                HomeSectionSnapshot(emptyList(), 0, 0, 0)
                            )
                            showStatus(getString(R.string.home_error_prefix, result.message), isError = true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Same loading pattern for channels. bindSnapshot also stores the channel snapshot, which
     * decides whether the empty-state buttons or the header menu appear.
     */
    private fun loadChannels(showLoading: Boolean = true, showErrors: Boolean = true) {
        if (!FluxsRepository.hasActiveSession()) {
            navigateToLogin()
            return
        }
        if (channelsLoading) {
            return
        }

        channelsLoading = true
        if (showLoading && !bindCachedSnapshotBeforeRefresh(ConversationChannel.CHANNEL)) {
            binding.loadingIndicator.visibility = View.VISIBLE
            binding.conversationListContainer.removeAllViews()
            showStatus(getString(R.string.home_loading), isError = false)
        }

        thread(name = "fluxs-channel-list") {
            val result = FluxsRepository.getHomeSnapshot(ConversationChannel.CHANNEL)
            activity?.runOnUiThread {
                channelsLoading = false
                if (!isAdded || _binding == null || selectedChannel != ConversationChannel.CHANNEL) {
                    return@runOnUiThread
                }

                if (showLoading) {
                    binding.loadingIndicator.visibility = View.GONE
                }

                when (result) {
                    is FluxsResult.Success -> bindSnapshot(ConversationChannel.CHANNEL, result.value)
                    is FluxsResult.Error -> {
                        if (showErrors && isRetryableConnectionError(result.message)) {
                            showCachedSnapshotAfterLoadError(ConversationChannel.CHANNEL)
                            scheduleAutoRefresh()
                        } else if (showErrors) {
                            bindSnapshot(
                                ConversationChannel.CHANNEL,
                                HomeSectionSnapshot(emptyList(), 0, 0, 0)
                            )
                            showStatus(getString(R.string.home_error_prefix, result.message), isError = true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Catalog browsing is a separate destination; without a session the user is sent to login
     * instead.
     */
    private fun openPublicChannelsCatalog() {
        if (!FluxsRepository.hasActiveSession()) {
            navigateToLogin()
            return
        }

        findNavController().navigate(R.id.action_homeFragment_to_publicChannelCatalogFragment)
    }

    private fun openJoinByInviteDialog() {
        // Returns quietly if the fragment is detached or its manager has already saved state, so
        // no dialog is built then.
        if (!isAdded || parentFragmentManager.isStateSaved) {
            return
        }

        if (!FluxsRepository.hasActiveSession()) {
            navigateToLogin()
            return
        }

        val context = requireContext()
        val inputContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dialogDp(20), dialogDp(8), dialogDp(20), dialogDp(4))
        }

        val messageText = TextView(context).apply {
            text = getString(R.string.home_channel_join_invite_message)
            setTextColor(ContextCompat.getColor(context, R.color.fluxs_muted))
            textSize = 13f
        }
        inputContainer.addView(messageText)

        // Suggestions are turned off and up to three lines are allowed, so long pasted invite
        // strings stay visible as typed.
        val inviteInput = AppCompatEditText(context).apply {
            hint = getString(R.string.home_channel_join_invite_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            maxLines = 3
        }
        inputContainer.addView(
            inviteInput,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dialogDp(10)
            }
        )

        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.home_channel_join_invite_title)
            .setView(inputContainer)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.home_channel_join_invite_action, null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                submitJoinByInvite(dialog, inviteInput)
            }
        }
        dialog.show()
    }

    /**
     * Validates the invite, locks both buttons while the join runs on a worker thread, then either
     * opens the joined channel or reports the error inside the still-open dialog.
     */
    private fun submitJoinByInvite(
        dialog: AlertDialog,
        inviteInput: AppCompatEditText
    ) {
        // Whitespace is trimmed, so an input of only spaces counts as empty and shows the required
        // error.
        val invite = inviteInput.text?.toString()?.trim().orEmpty()
        if (invite.isBlank()) {
            inviteInput.error = getString(R.string.home_channel_join_invite_required)
            inviteInput.requestFocus()
            return
        }

        val submitButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        // Both buttons are disabled so the request cannot be sent twice and the dialog cannot be
        // cancelled mid-request.
        submitButton.isEnabled = false
        cancelButton.isEnabled = false
        submitButton.text = getString(R.string.home_channel_join_invite_loading)

        thread(name = "fluxs-channel-join-invite") {
            val result = FluxsRepository.joinChannelByInvite(invite)
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }

                // Buttons are restored before the result is examined, so the error branch leaves
                // the dialog usable for a retry.
                submitButton.isEnabled = true
                cancelButton.isEnabled = true
                submitButton.text = getString(R.string.home_channel_join_invite_action)

                when (result) {
                    is FluxsResult.Success -> {
                        dialog.dismiss()
                        // The channel section is made current and the tabs rebuilt before
                        // navigating, so Back returns to the channel list. A quiet channel load
                        // refreshes it with the new membership.
                        selectedChannel = ConversationChannel.CHANNEL
                        setupTabs()
                        showStatus(
                            getString(R.string.home_channel_join_invite_success, result.value.title),
                            isError = false
                        )
                        loadChannels(showLoading = false, showErrors = false)
                        findNavController().navigate(
                            R.id.action_homeFragment_to_conversationFragment,
                            bundleOf(
                                "channel" to ConversationChannel.CHANNEL.storageKey,
                                "conversationId" to result.value.id
                            )
                        )
                    }

                    is FluxsResult.Error -> {
                        showStatus(
                            getString(R.string.home_channel_join_invite_error_prefix, result.message),
                            isError = true
                        )
                    }
                }
            }
        }
    }

    /**
     * Builds a scrollable dialog with one card per public channel. Each card can join, leave or
     * open its channel in place, without reopening the dialog.
     */
    private fun showPublicChannelCatalogDialog(
        catalog: PublicChannelCatalogSnapshot
    ) {
        if (!isAdded || parentFragmentManager.isStateSaved) {
            return
        }

        val context = requireContext()
        val scrollContainer = ScrollView(context).apply {
            isFillViewport = true
        }
        val contentContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dialogDp(20), dialogDp(8), dialogDp(20), dialogDp(4))
        }
        scrollContainer.addView(contentContainer)

        val summaryText = TextView(context).apply {
            text = getString(
                R.string.home_public_channel_catalog_summary,
                catalog.totalCount,
                catalog.joinedCount
            )
            setTextColor(ContextCompat.getColor(context, R.color.fluxs_muted))
            textSize = 13f
        }
        contentContainer.addView(summaryText)

        // Assigned only after the loop builds the dialog. The click handlers read it when clicked,
        // by which time it is set, so opening a channel can dismiss the dialog.
        var dialogRef: AlertDialog? = null
        // item is a per-card var captured by the closures below. A successful join or leave
        // replaces it, so later clicks act on the new membership state.
        catalog.channels.forEachIndexed { index, initialItem ->
            var item = initialItem
            val card = MaterialCardView(context).apply {
                radius = dialogDp(18).toFloat()
                strokeWidth = dialogDp(1)
                strokeColor = ContextCompat.getColor(context, R.color.fluxs_outline)
                setCardBackgroundColor(ContextCompat.getColor(context, R.color.fluxs_surface))
                cardElevation = 0f
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // The first card gets a little more top space to separate it from the summary
                    // line.
                    topMargin = if (index == 0) dialogDp(12) else dialogDp(10)
                }
            }

            val content = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dialogDp(12), dialogDp(10), dialogDp(12), dialogDp(10))
            }

            val header = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.TOP
            }

            val textColumn = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 lets the text column take the space the button leaves.
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                )
            }
            val titleText = TextView(context).apply {
                setTextColor(ContextCompat.getColor(context, R.color.fluxs_text))
                textSize = 16f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                maxLines = 2
            }
            val descriptionText = TextView(context).apply {
                setTextColor(ContextCompat.getColor(context, R.color.fluxs_muted))
                textSize = 13f
                maxLines = 2
            }
            val metaText = TextView(context).apply {
                setTextColor(ContextCompat.getColor(context, R.color.fluxs_muted))
                textSize = 12f
                maxLines = 2
            }
            val stateBadge = TextView(context).apply {
                setTextColor(ContextCompat.getColor(context, R.color.fluxs_text))
                textSize = 12f
            }
            textColumn.addView(titleText)
            textColumn.addView(
                descriptionText,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dialogDp(4)
                }
            )
            textColumn.addView(
                metaText,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dialogDp(4)
                }
            )
            textColumn.addView(
                stateBadge,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dialogDp(6)
                }
            )

            // The button's label and enabled state are set per item in bindCatalogItem, not here.
            val openButton = MaterialButton(
                context,
                null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle
            ).apply {
                isAllCaps = false
                insetTop = 0
                insetBottom = 0
                minWidth = dialogDp(94)
                minimumWidth = dialogDp(94)
                minimumHeight = dialogDp(36)
                minHeight = dialogDp(36)
                setPadding(dialogDp(10), dialogDp(4), dialogDp(10), dialogDp(4))
                textSize = 12f
            }

            header.addView(textColumn)
            header.addView(
                openButton,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginStart = dialogDp(10)
                }
            )
            content.addView(header)

            val lastPostText = TextView(context).apply {
                setTextColor(ContextCompat.getColor(context, R.color.fluxs_text))
                textSize = 12f
                maxLines = 2
            }
            content.addView(
                lastPostText,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dialogDp(8)
                }
            )

            // Rebinds every text and the button from one item. The same function runs after
            // success and after failure, so the card always reflects the item stored in the
            // closure.
            fun bindCatalogItem(updatedItem: PublicChannelCatalogItem) {
                titleText.text = updatedItem.title
                descriptionText.isVisible = updatedItem.description.isNotBlank()
                descriptionText.text = updatedItem.description
                metaText.text = getString(
                    R.string.home_public_channel_catalog_meta,
                    updatedItem.ownerLabel,
                    updatedItem.subscribersCount
                )
                stateBadge.text = if (updatedItem.isMember) {
                    getString(
                        R.string.home_public_channel_catalog_member_state,
                        publicChannelRoleLabel(updatedItem.myRole)
                    )
                } else {
                    getString(R.string.home_public_channel_catalog_not_member_state)
                }
                // The last post line is hidden when there is no preview text. Otherwise a time
                // label, when present, is appended after a dash, for example "Hello - 12:30".
                if (updatedItem.lastPostPreview.isBlank()) {
                    lastPostText.visibility = View.GONE
                    lastPostText.text = ""
                } else {
                    lastPostText.visibility = View.VISIBLE
                    lastPostText.text = if (updatedItem.lastPostTimeLabel.isBlank()) {
                        updatedItem.lastPostPreview
                    } else {
                        "${updatedItem.lastPostPreview} - ${updatedItem.lastPostTimeLabel}"
                    }
                }
                // Button roles: non-members see Join; members who may leave see Leave; other
                // members see Open. For non-members the button is enabled only if canJoin.
                openButton.text = when {
                    !updatedItem.isMember -> getString(R.string.home_public_channel_catalog_join)
                    updatedItem.canLeave -> getString(R.string.home_public_channel_catalog_leave)
                    else -> getString(R.string.home_public_channel_catalog_open)
                }
                openButton.isEnabled = if (updatedItem.isMember) true else updatedItem.canJoin
            }

            openButton.setOnClickListener {
                // A join applies only to joinable non-members and a leave only to members allowed
                // to leave. A member who cannot leave falls through to opening the channel, and
                // any other case does nothing.
                val shouldJoin = !item.isMember && item.canJoin
                val shouldLeave = item.isMember && item.canLeave
                if (shouldJoin || shouldLeave) {
                    // The button is locked and relabelled while the request runs, and rebinding on
                    // either outcome unlocks it.
                    openButton.isEnabled = false
                    openButton.text = getString(
                        if (shouldJoin) R.string.home_public_channel_catalog_join_loading else R.string.home_public_channel_catalog_leave_loading
                    )
                    // The thread name carries the channel id, so parallel toggles on different
                    // cards are distinguishable.
                    thread(name = "fluxs-channel-membership-toggle-${item.id}") {
                        val result = if (shouldJoin) {
                            FluxsRepository.joinPublicChannel(item.id)
                        } else {
                            FluxsRepository.leavePublicChannel(item.id)
                        }
                        activity?.runOnUiThread {
                            if (!isAdded || _binding == null) {
                                return@runOnUiThread
                            }

                            when (result) {
                                is FluxsResult.Success -> {
                                    // The server's updated item replaces the captured one, and a
                                    // quiet channel reload brings the home list in line with the
                                    // new membership.
                                    item = result.value
                                    bindCatalogItem(item)
                                    loadChannels(showLoading = false, showErrors = false)
                                }

                                is FluxsResult.Error -> {
                                    // On failure the unchanged item is rebound, which restores the
                                    // original label and enabled state.
                                    bindCatalogItem(item)
                                    showStatus(
                                        getString(
                                            R.string.home_public_channel_catalog_action_error_prefix,
                                            result.message
                                        ),
                                        isError = true
                                    )
                                }
                            }
                        }
                    }
                } else if (item.isMember) {
                    openPublicChannel(dialogRef, item)
                }
            }

            // Tapping the card body opens the channel only for members; non-members must use the
            // join button.
            card.setOnClickListener {
                if (item.isMember) {
                    openPublicChannel(dialogRef, item)
                }
            }

            bindCatalogItem(item)
            card.addView(content)
            contentContainer.addView(card)
        }

        dialogRef = AlertDialog.Builder(context)
            .setTitle(R.string.home_public_channel_catalog_title)
            .setView(scrollContainer)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialogRef.show()
    }

    /**
     * Dismisses the catalog dialog if there is one, switches home to the channel section with the
     * tabs rebuilt, then opens the channel conversation.
     */
    private fun openPublicChannel(
        dialog: AlertDialog?,
        item: PublicChannelCatalogItem
    ) {
        dialog?.dismiss()
        selectedChannel = ConversationChannel.CHANNEL
        setupTabs()
        findNavController().navigate(
            R.id.action_homeFragment_to_conversationFragment,
            bundleOf(
                "channel" to ConversationChannel.CHANNEL.storageKey,
                "conversationId" to item.id
            )
        )
    }

    /**
     * Any role other than owner or admin, including null, is labelled as subscriber.
     */
    private fun publicChannelRoleLabel(role: String?): String {
        return when (role) {
            "owner" -> getString(R.string.channel_settings_member_owner)
            "admin" -> getString(R.string.channel_settings_member_admin)
            else -> getString(R.string.channel_settings_member_subscriber)
        }
    }

    /**
     * Builds the create-channel dialog in code. As with the invite dialog, the positive button's
     * listener is attached after showing, so validation errors keep the dialog open.
     */
    private fun showCreateChannelDialog() {
        if (!isAdded || parentFragmentManager.isStateSaved) {
            return
        }

        val context = requireContext()
        val inputContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dialogDp(20), dialogDp(6), dialogDp(20), 0)
        }

        val titleInput = AppCompatEditText(context).apply {
            hint = getString(R.string.home_channel_create_name_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setSingleLine(true)
        }
        val descriptionInput = AppCompatEditText(context).apply {
            hint = getString(R.string.home_channel_create_description_hint)
            inputType =
                InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 3
            maxLines = 5
        }

        inputContainer.addView(titleInput, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        inputContainer.addView(
            descriptionInput,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dialogDp(12)
            }
        )

        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.home_channel_create_title)
            .setMessage(R.string.home_channel_create_message)
            .setView(inputContainer)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.home_channel_create_button, null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                submitCreateChannel(dialog, titleInput, descriptionInput)
            }
        }
        dialog.show()
    }

    /**
     * Requires a non-blank trimmed title. The description is passed as typed, untrimmed. Both
     * buttons stay locked until the worker's create call returns.
     */
    private fun submitCreateChannel(
        dialog: AlertDialog,
        titleInput: AppCompatEditText,
        descriptionInput: AppCompatEditText
    ) {
        val title = titleInput.text?.toString()?.trim().orEmpty()
        if (title.isBlank()) {
            titleInput.error = getString(R.string.home_channel_create_required)
            titleInput.requestFocus()
            return
        }

        // Clears an earlier required-field error once a valid title is entered.
        titleInput.error = null
        val submitButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        submitButton.isEnabled = false
        cancelButton.isEnabled = false
        submitButton.text = getString(R.string.home_channel_create_loading)

        thread(name = "fluxs-create-channel") {
            // The description field is read here on the worker thread, while the title was
            // captured on the main thread before the thread started.
            val result = FluxsRepository.createChannel(
                title,
                descriptionInput.text?.toString().orEmpty()
            )
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }

                submitButton.isEnabled = true
                cancelButton.isEnabled = true
                submitButton.text = getString(R.string.home_channel_create_button)

                when (result) {
                    is FluxsResult.Success -> {
                        // On success the returned value is the new channel's id. The channel
                        // section is made current before navigating into the conversation.
                        dialog.dismiss()
                        selectedChannel = ConversationChannel.CHANNEL
                        setupTabs()
                        showStatus(
                            getString(R.string.home_channel_create_success),
                            isError = false
                        )
                        findNavController().navigate(
                            R.id.action_homeFragment_to_conversationFragment,
                            bundleOf(
                                "channel" to ConversationChannel.CHANNEL.storageKey,
                                "conversationId" to result.value
                            )
                        )
                    }
                    is FluxsResult.Error -> {
                        showStatus(
                            getString(R.string.home_channel_create_error_prefix, result.message),
                            isError = true
                        )
                    }
                }
            }
        }
    }

    /**
     * Converts dp to pixels, truncating the fraction: 20 dp at density 2.75 gives 55 px, and 18 dp
     * at density 1.5 gives 27 px.
     */
    private fun dialogDp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Has no in-flight guard of its own; callers check directContactsLoading. Every call first
     * shows a loading state in the drawer, so the drawer never shows stale errors during a reload.
     */
    private fun loadDirectContacts() {
        directContactsLoading = true
        directContactsStatusMessage = getString(R.string.home_direct_users_loading)
        directContactsStatusIsError = false
        syncDirectContactsDrawer()

        thread(name = "fluxs-direct-users") {
            val directContactsResult = FluxsRepository.getDirectContacts()
            // The direct snapshot is fetched in the same worker so the contacts can be merged with
            // unread counts. If that fetch fails, contacts still load, with all counts set to
            // zero.
            val directSnapshotResult = FluxsRepository.getHomeSnapshot(ConversationChannel.DIRECT)
            activity?.runOnUiThread {
                // Cleared before the view check, so a load dropped after the view is gone does not
                // block every later one.
                directContactsLoading = false
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }

                when (directContactsResult) {
                    is FluxsResult.Success -> {
                        latestDirectContacts = mergeContactsWithUnreadCounts(
                            contacts = directContactsResult.value,
                            previews = (directSnapshotResult as? FluxsResult.Success)?.value?.previews.orEmpty()
                        )
                        directContactsStatusMessage = null
                        directContactsStatusIsError = false
                        syncDirectContactsDrawer()
                    }
                    is FluxsResult.Error -> {
                        // Connection errors show a neutral reconnecting message and lean on
                        // polling to retry. Other errors show the server message styled as an
                        // error.
                        if (isRetryableConnectionError(directContactsResult.message)) {
                            directContactsStatusMessage = getString(R.string.home_reconnecting_contacts)
                            directContactsStatusIsError = false
                            scheduleAutoRefresh()
                        } else {
                            directContactsStatusMessage = getString(
                                R.string.home_direct_users_error_prefix,
                                directContactsResult.message
                            )
                            directContactsStatusIsError = true
                        }
                        syncDirectContactsDrawer()
                    }
                }

                // Replays a reload that an address-book sync asked for while this load was
                // running, once no sync is in flight. The flag is cleared first so it replays only
                // once.
                if (pendingDirectContactsReloadAfterSync && !addressBookSyncInFlight) {
                    pendingDirectContactsReloadAfterSync = false
                    loadDirectContacts()
                }
            }
        }
    }

    /**
     * Uploads the device address book at most once per cooldown window and only with READ_CONTACTS
     * granted. forceReloadContacts decides whether a successful upload is followed by a contacts
     * reload.
     */
    private fun syncAddressBookIfAvailable(
        forceReloadContacts: Boolean,
        ignoreCooldown: Boolean = false
    ) {
        if (!FluxsRepository.hasActiveSession() || addressBookSyncInFlight) {
            return
        }
        // Without the permission it returns silently; nothing here requests it.
        if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return
        }

        val now = System.currentTimeMillis()
        // Example: a sync that succeeded 120 000 ms ago is skipped, since that is below the 300
        // 000 ms cooldown, unless ignoreCooldown is set as refreshContent does.
        if (!ignoreCooldown && now - lastAddressBookSyncAtMs < addressBookSyncCooldownMs) {
            return
        }

        addressBookSyncInFlight = true
        // The application context is captured for the worker thread, so collecting contacts does
        // not depend on the fragment staying attached.
        val appContext = requireContext().applicationContext

        thread(name = "fluxs-home-address-book-sync") {
            val contacts = FluxsAddressBookSync.collect(appContext)
            val syncResult = FluxsRepository.syncAddressBook(contacts)
            activity?.runOnUiThread {
                // Cleared before the view check, so a sync finishing after the view is gone does
                // not block later syncs.
                addressBookSyncInFlight = false
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }

                if (syncResult is FluxsResult.Success) {
                    // The timestamp is taken when the sync started and is stored only on success,
                    // so a failed sync can be retried on the next call.
                    lastAddressBookSyncAtMs = now
                    if (forceReloadContacts) {
                        // If a contacts load is already running, the reload is deferred to its
                        // completion instead of starting a second concurrent load.
                        if (directContactsLoading) {
                            pendingDirectContactsReloadAfterSync = true
                        } else {
                            loadDirectContacts()
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets everything about a section that does not depend on fetched data: the site filter panel,
     * headings, metric titles and labels. It finishes by syncing the drawer, the channel entry
     * buttons and the badges.
     */
    private fun bindStaticSectionCopy(channel: ConversationChannel) {
        val siteFilters = latestSiteSnapshot?.availableSites.orEmpty()
        // The filter panel shows only on the site tab and only when the last site snapshot listed
        // at least one site.
        binding.siteFiltersPanel.visibility = if (channel == ConversationChannel.SITE_CHAT && siteFilters.isNotEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // Hidden by default; updateChannelEntryActionsVisibility below shows it again for a
        // non-empty channel list.
        binding.sectionHeaderMenuButton.visibility = View.GONE
        val showSectionHeading = channel == ConversationChannel.SITE_CHAT || channel == ConversationChannel.CHANNEL
        binding.sectionHeading.visibility = if (showSectionHeading) View.VISIBLE else View.GONE
        binding.sectionDescription.visibility = if (showSectionHeading) View.VISIBLE else View.GONE

        when (channel) {
            ConversationChannel.SITE_CHAT -> {
                binding.sectionHeading.text = getString(R.string.home_site_section_title)
                binding.sectionDescription.text = getString(R.string.home_site_section_description)
            }
            ConversationChannel.DIRECT -> {
                binding.sectionHeading.text = ""
                binding.sectionDescription.text = ""
            }
            ConversationChannel.CHANNEL -> {
                binding.sectionHeading.text = getString(R.string.home_channel_section_title)
                binding.sectionDescription.text = getString(R.string.home_channel_section_description)
            }
            ConversationChannel.TASK -> {
                binding.sectionHeading.text = ""
                binding.sectionDescription.text = ""
            }
        }

        // The primary tile counts listed conversations. The secondary tile means waiting-for-reply
        // on direct and unread elsewhere, matching the value bindSnapshot computes.
        binding.primaryMetricTitle.text = getString(
            if (channel == ConversationChannel.CHANNEL) {
                R.string.home_metric_channels_total_title
            } else {
                R.string.home_metric_total_title
            }
        )
        binding.secondaryMetricTitle.text = getString(
            if (channel == ConversationChannel.DIRECT) {
                R.string.home_metric_waiting_title
            } else {
                R.string.home_metric_unread_title
            }
        )

        binding.primaryMetricLabel.text = getString(
            when (channel) {
                ConversationChannel.SITE_CHAT -> R.string.home_site_metric_label
                ConversationChannel.DIRECT -> R.string.home_direct_metric_label
                ConversationChannel.CHANNEL -> R.string.home_channels_metric_label
                ConversationChannel.TASK -> R.string.companies_contour_tasks
            }
        )
        binding.secondaryMetricLabel.text = getString(
            when (channel) {
                ConversationChannel.SITE_CHAT -> R.string.home_unread_metric_label
                ConversationChannel.DIRECT -> R.string.home_waiting_metric_label
                ConversationChannel.CHANNEL -> R.string.home_channel_unread_metric_label
                ConversationChannel.TASK -> R.string.home_metric_unread_title
            }
        )

        // Leaving the site tab clears the site filter buttons and the hidden-chats note, so they
        // do not flash when the site tab is shown again.
        if (channel != ConversationChannel.SITE_CHAT) {
            binding.siteFilterListContainer.removeAllViews()
            binding.hiddenChatsText.visibility = View.GONE
            binding.hiddenChatsText.text = ""
        }
        syncDirectContactsDrawer()
        updateChannelEntryActionsVisibility(channel)
        refreshSectionTabBadges()
    }

    /**
     * On the channel tab, an empty list shows the catalog and invite buttons directly. Once
     * channels exist, the same two actions move into the header menu button. On other tabs all
     * three are hidden.
     */
    private fun updateChannelEntryActionsVisibility(channel: ConversationChannel) {
        val isChannel = channel == ConversationChannel.CHANNEL
        val snapshot = latestChannelSnapshot ?: FluxsRepository.getCachedHomeSnapshot(ConversationChannel.CHANNEL)
        val hasChannels = snapshot?.previews?.isNotEmpty() == true
        binding.openPublicChannelsCatalogButton.isVisible = isChannel && !hasChannels
        binding.joinChannelByInviteButton.isVisible = isChannel && !hasChannels
        binding.sectionHeaderMenuButton.isVisible = isChannel && hasChannels
    }

    /**
     * Offers the same two actions as the empty-state buttons, and only while the channel section
     * is current.
     */
    private fun showChannelSectionMenu(anchor: View) {
        if (selectedChannel != ConversationChannel.CHANNEL) {
            return
        }

        val popup = PopupMenu(requireContext(), anchor)
        popup.menu.add(
            0,
            menuChannelSectionCatalogId,
            0,
            R.string.home_public_channel_catalog_open_button
        )
        popup.menu.add(
            0,
            menuChannelSectionInviteId,
            0,
            R.string.home_channel_join_invite_button
        )
        popup.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                menuChannelSectionCatalogId -> {
                    openPublicChannelsCatalog()
                    true
                }

                menuChannelSectionInviteId -> {
                    openJoinByInviteDialog()
                    true
                }

                else -> false
            }
        }
        popup.show()
    }

    /**
     * After a connection error, shows cached data if any and always shows a danger-coloured
     * offline notice: "offline, cached" when a cache was restored, "offline, no cache" otherwise.
     */
    private fun showCachedSnapshotAfterLoadError(channel: ConversationChannel) {
        val restored = bindCachedSnapshotBeforeRefresh(channel)
        binding.loadingIndicator.visibility = View.GONE
        showStatus(
            getString(
                if (restored) R.string.home_offline_cached else R.string.home_offline_no_cache
            ),
            isError = true
        )
    }

    /**
     * Returns true only when a cached snapshot existed and was bound. Callers use false to decide
     * on a spinner or the no-cache message. It also refreshes the in-memory site or channel
     * snapshot and the drawer's unread counts.
     */
    private fun bindCachedSnapshotBeforeRefresh(channel: ConversationChannel): Boolean {
        val cachedSnapshot = FluxsRepository.getCachedHomeSnapshot(channel) ?: return false

        if (channel == ConversationChannel.SITE_CHAT) {
            latestSiteSnapshot = cachedSnapshot
            if (selectedSiteId != null && cachedSnapshot.availableSites.none { it.id == selectedSiteId }) {
                selectedSiteId = null
            }
        } else if (channel == ConversationChannel.CHANNEL) {
            latestChannelSnapshot = cachedSnapshot
        }

        bindSnapshot(channel, cachedSnapshot)
        if (channel == ConversationChannel.DIRECT) {
            syncDirectContactUnreadCounts(cachedSnapshot.previews)
        }
        return true
    }

    /**
     * Renders a snapshot into the shared list, metrics and status line, rebuilding all cards every
     * time. It is the single path for cached, fresh, empty-error and post-pin data.
     */
    private fun bindSnapshot(channel: ConversationChannel, snapshot: HomeSectionSnapshot) {
        binding.loadingIndicator.visibility = View.GONE
        if (channel == ConversationChannel.CHANNEL) {
            latestChannelSnapshot = snapshot
            updateChannelEntryActionsVisibility(channel)
        }
        // The site filter applies only to site chats. Example: with site "a" selected and previews
        // from sites a, a and b, two cards are built and the total tile shows 2.
        val effectivePreviews = if (channel == ConversationChannel.SITE_CHAT && !selectedSiteId.isNullOrBlank()) {
            snapshot.previews.filter { it.siteId == selectedSiteId }
        } else {
            snapshot.previews
        }
        // The secondary metric follows the filter for site and direct, counting previews. Channels
        // show the snapshot's aggregate unread total instead, which the filter does not affect.
        val secondaryValue = when (channel) {
            ConversationChannel.SITE_CHAT -> effectivePreviews.count { it.unreadCount > 0 }
            ConversationChannel.DIRECT -> effectivePreviews.count { it.awaitingReply }
            ConversationChannel.CHANNEL -> snapshot.unreadCount
            ConversationChannel.TASK -> effectivePreviews.count { it.unreadCount > 0 }
        }

        binding.primaryMetricValue.text = effectivePreviews.size.toString()
        binding.secondaryMetricValue.text = secondaryValue.toString()

        binding.conversationListContainer.removeAllViews()
        effectivePreviews.forEach { preview ->
            binding.conversationListContainer.addView(createCard(preview, channel))
        }

        when {
            // An empty filtered site list gets its own message, so the user can tell the filter is
            // the cause rather than there being no chats at all.
            effectivePreviews.isEmpty() && channel == ConversationChannel.SITE_CHAT && !selectedSiteId.isNullOrBlank() ->
                showStatus(getString(R.string.home_site_filtered_empty), isError = false)
            effectivePreviews.isEmpty() -> {
                showStatus(
                    getString(
                        when (channel) {
                            ConversationChannel.SITE_CHAT -> R.string.home_empty_site
                            ConversationChannel.DIRECT -> R.string.home_empty_direct
                            ConversationChannel.CHANNEL -> R.string.home_empty_channels
                            ConversationChannel.TASK -> R.string.companies_tasks_empty
                        }
                    ),
                    isError = false
                )
            }
            else -> hideStatus()
        }

        // Site snapshots may report conversations they left out of the list; that count is shown
        // as a note on the site tab only.
        if (channel == ConversationChannel.SITE_CHAT && snapshot.hiddenCount > 0) {
            binding.hiddenChatsText.visibility = View.VISIBLE
            binding.hiddenChatsText.text = getString(R.string.home_hidden_empty_chats, snapshot.hiddenCount)
        } else {
            binding.hiddenChatsText.visibility = View.GONE
            binding.hiddenChatsText.text = ""
        }

        // The filter buttons are rebuilt on each bind so their highlight follows the current
        // selection.
        if (channel == ConversationChannel.SITE_CHAT) {
            renderSiteFilters(snapshot.availableSites)
        }
        refreshSectionTabBadges()
    }

    /**
     * Updates unread counts on the contacts already held. With none loaded yet, it only refreshes
     * the drawer, leaving fetching to loadDirectContacts.
     */
    private fun syncDirectContactUnreadCounts(previews: List<ConversationPreview>) {
        if (latestDirectContacts.isEmpty()) {
            syncDirectContactsDrawer()
            return
        }

        latestDirectContacts = mergeContactsWithUnreadCounts(
            contacts = latestDirectContacts,
            previews = previews
        )
        syncDirectContactsDrawer()
    }

    /**
     * Matches contacts to previews by conversation id; a contact with no matching preview gets 0.
     * Sort order is most unread first, then online before offline, then name case-insensitively.
     * Example: B with 2 unread, offline, comes before A with 0 unread, online.
     */
    private fun mergeContactsWithUnreadCounts(
        contacts: List<DirectContact>,
        previews: List<ConversationPreview>
    ): List<DirectContact> {
        val unreadByConversationId = previews.associate { it.id to it.unreadCount }
        return contacts.map { contact ->
            contact.copy(unreadCount = unreadByConversationId[contact.conversationId] ?: 0)
        }.sortedWith(
            compareByDescending<DirectContact> { it.unreadCount }
                .thenByDescending { it.isOnline }
                .thenBy { it.name.lowercase() }
        )
    }

    private fun bindSessionSummary() {
        val session = FluxsRepository.currentSession
        // Shows the user name, falls back to the email when the name is blank, and uses a fixed
        // fallback string when there is no session.
        val sessionName = session?.userName?.ifBlank { session.userEmail }
            ?: getString(R.string.home_operator_fallback)
        binding.userSummaryText.text = getString(R.string.home_operator_prefix, sessionName)
    }

    /**
     * Rebuilds the filter row: an "all" button first, then one per site. Each button updates
     * selectedSiteId and re-binds the stored site snapshot, which calls back into this method to
     * redraw the highlight.
     */
    private fun renderSiteFilters(availableSites: List<SiteScope>) {
        binding.siteFiltersPanel.visibility = if (availableSites.isEmpty()) View.GONE else View.VISIBLE
        binding.siteFilterListContainer.removeAllViews()

        if (availableSites.isEmpty()) {
            return
        }

        binding.siteFilterListContainer.addView(
            createSiteFilterButton(
                label = getString(R.string.home_site_filters_all),
                isSelected = selectedSiteId == null,
                onClick = {
                    selectedSiteId = null
                    latestSiteSnapshot?.let { bindSnapshot(ConversationChannel.SITE_CHAT, it) }
                }
            )
        )

        availableSites.forEach { site ->
            val label = if (site.domain.isNotBlank()) {
                "${site.domain} (${site.chatCount})"
            } else {
                "${site.name} (${site.chatCount})"
            }
            binding.siteFilterListContainer.addView(
                createSiteFilterButton(
                    label = label,
                    isSelected = selectedSiteId == site.id,
                    onClick = {
                        selectedSiteId = site.id
                        latestSiteSnapshot?.let { bindSnapshot(ConversationChannel.SITE_CHAT, it) }
                    }
                )
            )
        }
    }

    /**
     * Selected filters are filled with the primary colour and use the on-primary text colour; the
     * others use the surface background with normal text. All share the outline border.
     */
    private fun createSiteFilterButton(
        label: String,
        isSelected: Boolean,
        onClick: () -> Unit
    ): View {
        val accentColor = FluxsAppearance.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimary)
        val onAccentColor = FluxsAppearance.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorOnPrimary)
        val normalTextColor = ContextCompat.getColor(requireContext(), R.color.fluxs_text)
        val normalBackgroundColor = ContextCompat.getColor(requireContext(), R.color.fluxs_surface)
        val normalBorderColor = ContextCompat.getColor(requireContext(), R.color.fluxs_outline)

        return MaterialButton(
            requireContext(),
            null,
            com.google.android.material.R.attr.materialButtonOutlinedStyle
        ).apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // These sizes are raw pixel values, not converted through dialogDp.
                marginEnd = 12
            }
            text = label
            cornerRadius = 18
            strokeWidth = 1
            strokeColor = ColorStateList.valueOf(normalBorderColor)
            if (isSelected) {
                backgroundTintList = ColorStateList.valueOf(accentColor)
                setTextColor(onAccentColor)
            } else {
                backgroundTintList = ColorStateList.valueOf(normalBackgroundColor)
                setTextColor(normalTextColor)
            }
            setOnClickListener { onClick() }
        }
    }

    /**
     * Single shared status line for every section and action; a later call simply overwrites an
     * earlier message.
     */
    private fun showStatus(message: String, isError: Boolean) {
        binding.statusText.visibility = View.VISIBLE
        binding.statusText.text = message
        binding.statusText.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (isError) R.color.fluxs_danger else R.color.fluxs_muted
            )
        )
    }

    private fun hideStatus() {
        binding.statusText.visibility = View.GONE
        binding.statusText.text = ""
    }

    /**
     * Returns a trimmed URL only when the last attachment is an image with a non-blank URL.
     * Otherwise it returns null, and the card shows no thumbnail.
     */
    private fun conversationPreviewImageUrl(
        preview: ConversationPreview
    ): String? {
        val imageAttachment = preview.lastAttachment ?: return null
        if (!imageAttachment.isImage) {
            return null
        }
        return imageAttachment.url.trim().takeIf { it.isNotBlank() }
    }

    /**
     * Picks the text under a card title. Sticker messages become an emoji label. With an image
     * thumbnail, text that merely repeats the attachment name or is a file marker is dropped, so
     * the thumbnail stands alone.
     */
    private fun conversationPreviewText(
        preview: ConversationPreview,
        imagePreviewUrl: String?
    ): String {
        val normalizedPreview = preview.lastMessage.trim()
        stickerPreviewLabel(preview.lastAttachment, normalizedPreview)?.let { return it }
        if (imagePreviewUrl == null) {
            return normalizedPreview
        }

        // The comparison is case-insensitive: a message "Photo.JPG" with attachment name
        // "photo.jpg" yields an empty preview.
        val normalizedMessage = normalizedPreview.lowercase(Locale.getDefault())
        val normalizedAttachmentName = preview.lastAttachment?.name.orEmpty()
            .trim()
            .lowercase(Locale.getDefault())
        return when {
            normalizedPreview.isBlank() -> ""
            normalizedMessage == normalizedAttachmentName -> ""
            normalizedMessage.startsWith("[file]") -> ""
            // A second bracketed marker in Cyrillic is treated the same way as the English one.
            normalizedMessage.startsWith("[файл]") -> ""
            else -> normalizedPreview
        }
    }

    /**
     * Detects stickers by substrings in the attachment name, the URL or the message text, and
     * returns null for anything else. A .json file counts only when it mentions celebration or
     * emoji.
     */
    private fun stickerPreviewLabel(attachment: MessageAttachment?, rawPreview: String): String? {
        val stickerName = attachment?.name.orEmpty().trim().lowercase()
        val stickerUrl = attachment?.url.orEmpty().trim().lowercase()
        val normalizedPreview = rawPreview.trim().lowercase()
        val isSticker = listOf(stickerName, stickerUrl, normalizedPreview).any { candidate ->
            candidate.contains("fluxs_sticker_") ||
                candidate.contains("sticker_") ||
                (candidate.endsWith(".json") && candidate.contains("celebration")) ||
                (candidate.endsWith(".json") && candidate.contains("emoji"))
        }
        if (!isSticker) {
            return null
        }

        // Branches are tried in order, and the first match wins: a name containing both
        // "celebration" and "star" gets the celebration emoji. Anything unmatched gets the default
        // smile.
        val emoji = when {
            listOf(stickerName, stickerUrl, normalizedPreview).any { it.contains("celebration") || it.contains("begin") } -> "🎉"
            listOf(stickerName, stickerUrl, normalizedPreview).any { it.contains("star") } -> "⭐"
            listOf(stickerName, stickerUrl, normalizedPreview).any { it.contains("lmao") } -> "😂"
            listOf(stickerName, stickerUrl, normalizedPreview).any { it.contains("explosion") } -> "🤯"
            else -> "🙂"
        }
        // The returned label is the chosen emoji followed by a fixed word.
        return "$emoji Стикер"
    }

    /**
     * Collapses whitespace runs, then cuts long text. Example: a 100-character text with the
     * default 88 keeps 85 characters, trims trailing spaces and appends "...", for at most 88.
     */
    private fun truncateConversationPreviewText(value: String, maxLength: Int = 88): String {
        val normalized = value.replace(Regex("\\s+"), " ").trim()
        if (normalized.length <= maxLength) {
            return normalized
        }
        return normalized.take(maxLength - 3).trimEnd() + "..."
    }

    /**
     * Inflates one card per preview and binds every element. The previous card views are discarded
     * by bindSnapshot, so nothing here is reused from an earlier bind.
     */
    private fun createCard(preview: ConversationPreview, channel: ConversationChannel): View {
        val itemBinding = ItemConversationCardBinding.inflate(layoutInflater, binding.conversationListContainer, false)
        val accentColor = FluxsAppearance.resolveThemeColor(requireContext(), com.google.android.material.R.attr.colorPrimary)
        val imagePreviewUrl = conversationPreviewImageUrl(preview)
        // With a thumbnail the text limit drops from 88 to 54 characters, since the image takes
        // part of the row.
        val activityText = truncateConversationPreviewText(
            value = conversationPreviewText(preview, imagePreviewUrl),
            maxLength = if (imagePreviewUrl != null) 54 else 88
        )

        itemBinding.accentBar.setBackgroundColor(accentColor)
        itemBinding.conversationCard.strokeColor = accentColor
        itemBinding.titleText.text = preview.title
        // Subtitles are hidden for one-to-one direct chats and shown for groups and all other
        // sections when non-blank.
        val subtitleText = if (channel == ConversationChannel.DIRECT && !preview.isGroup) {
            ""
        } else {
            preview.subtitle
        }
        itemBinding.subtitleText.text = subtitleText
        itemBinding.subtitleText.visibility = if (subtitleText.isNotBlank()) View.VISIBLE else View.GONE
        // The preview row is hidden entirely when there is neither an image nor any text.
        itemBinding.previewRow.visibility = if (imagePreviewUrl == null && activityText.isBlank()) View.GONE else View.VISIBLE
        itemBinding.previewImageCard.visibility = if (imagePreviewUrl != null) View.VISIBLE else View.GONE
        if (imagePreviewUrl != null) {
            FluxsMediaPreviewLoader.bind(itemBinding.previewImage, imagePreviewUrl)
        } else {
            // Without an image, the tag and drawable are cleared as well as the view hidden.
            itemBinding.previewImage.tag = null
            itemBinding.previewImage.setImageDrawable(null)
            itemBinding.previewImage.visibility = View.GONE
        }
        itemBinding.previewText.text = activityText
        itemBinding.previewText.visibility = if (activityText.isBlank()) View.GONE else View.VISIBLE
        FluxsAvatarLoader.bind(
            itemBinding.conversationAvatarImage,
            itemBinding.conversationAvatarInitialsText,
            preview.title,
            preview.avatarUrl
        )
        // Status media is shown only for one-to-one direct chats that have a status media URL.
        if (channel == ConversationChannel.DIRECT && !preview.isGroup && preview.statusMediaUrl.isNotBlank()) {
            itemBinding.conversationStatusMediaImage.visibility = View.VISIBLE
            FluxsStatusMediaLoader.bind(itemBinding.conversationStatusMediaImage, preview.statusMediaUrl)
        } else {
            itemBinding.conversationStatusMediaImage.setImageDrawable(null)
            itemBinding.conversationStatusMediaImage.visibility = View.GONE
        }
        itemBinding.timeText.text = preview.timeLabel
        itemBinding.timeText.visibility = if (preview.timeLabel.isBlank()) View.GONE else View.VISIBLE

        // Badge text per section: none for site chats, fixed group-or-chat labels for direct, and
        // the server's badge text for channels and tasks, falling back to a default string when
        // blank.
        when (channel) {
            ConversationChannel.SITE_CHAT -> {
                itemBinding.channelBadgeText.visibility = View.GONE
                itemBinding.channelBadgeText.text = ""
            }
            ConversationChannel.DIRECT -> {
                itemBinding.channelBadgeText.visibility = View.VISIBLE
                itemBinding.channelBadgeText.text = if (preview.isGroup) "Группа" else "Чат"
            }
            ConversationChannel.CHANNEL -> {
                itemBinding.channelBadgeText.visibility = View.VISIBLE
                itemBinding.channelBadgeText.text = preview.badgeText.ifBlank { getString(R.string.conversation_channel_badge) }
            }
            ConversationChannel.TASK -> {
                itemBinding.channelBadgeText.visibility = View.VISIBLE
                itemBinding.channelBadgeText.text = preview.badgeText.ifBlank { getString(R.string.companies_task_badge) }
            }
        }

        // The pin button's description names the action a tap performs: unpin when pinned, pin
        // otherwise.
        itemBinding.pinnedChatButton.contentDescription = getString(
            if (preview.isPinned) {
                R.string.home_conversation_action_unpin
            } else {
                R.string.home_conversation_action_pin
            }
        )
        itemBinding.pinnedChatButton.setIconTint(
            ColorStateList.valueOf(
                if (preview.isPinned) accentColor else ContextCompat.getColor(requireContext(), R.color.fluxs_muted)
            )
        )
        // Unpinned chats show a faded muted icon (alpha 0.48); pinned ones show the accent colour
        // at full opacity.
        itemBinding.pinnedChatButton.alpha = if (preview.isPinned) 1f else 0.48f
        itemBinding.pinnedChatButton.setOnClickListener {
            toggleConversationPinned(preview, channel)
        }

        // Shows the raw unread count with no 99 cap, unlike the tab badges.
        itemBinding.unreadBadgeText.visibility = if (preview.unreadCount > 0) View.VISIBLE else View.GONE
        if (preview.unreadCount > 0) {
            itemBinding.unreadBadgeText.text = preview.unreadCount.toString()
        }

        itemBinding.cardMenuButton.visibility = View.VISIBLE
        itemBinding.cardMenuButton.setOnClickListener { anchor ->
            showConversationActions(anchor, preview, channel)
        }

        // Opens the conversation, passing the section's storage key and the conversation id as
        // navigation arguments.
        itemBinding.conversationCard.setOnClickListener {
            findNavController().navigate(
                R.id.action_homeFragment_to_conversationFragment,
                bundleOf(
                    "channel" to channel.storageKey,
                    "conversationId" to preview.id
                )
            )
        }

        return itemBinding.root
    }

    /**
     * Pin or unpin is always offered; delete appears only when the preview allows it.
     */
    private fun showConversationActions(anchor: View, preview: ConversationPreview, channel: ConversationChannel) {
        val popup = PopupMenu(requireContext(), anchor)
        popup.menu.add(
            0,
            menuPinConversationId,
            0,
            getString(
                if (preview.isPinned) {
                    R.string.home_conversation_action_unpin
                } else {
                    R.string.home_conversation_action_pin
                }
            )
        )

        if (preview.canDelete) {
            popup.menu.add(0, menuDeleteConversationId, 0, getString(R.string.home_conversation_action_delete))
        }

        popup.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                menuPinConversationId -> {
                    toggleConversationPinned(preview, channel)
                    true
                }
                menuDeleteConversationId -> {
                    confirmDeleteConversation(preview, channel)
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    /**
     * Calls the repository directly rather than on a worker thread. On success it re-binds
     * whatever cached snapshot the repository returns for the section, and re-renders the section
     * when there is none.
     */
    private fun toggleConversationPinned(preview: ConversationPreview, channel: ConversationChannel) {
        val nextValue = !preview.isPinned
        when (val result = FluxsRepository.setConversationPinned(channel, preview.id, nextValue)) {
            is FluxsResult.Success -> {
                val cachedSnapshot = FluxsRepository.getCachedHomeSnapshot(channel)
                if (cachedSnapshot != null) {
                    if (channel == ConversationChannel.SITE_CHAT) {
                        latestSiteSnapshot = cachedSnapshot
                    } else if (channel == ConversationChannel.CHANNEL) {
                        latestChannelSnapshot = cachedSnapshot
                    }
                    bindSnapshot(channel, cachedSnapshot)
                    if (channel == ConversationChannel.DIRECT) {
                        syncDirectContactUnreadCounts(cachedSnapshot.previews)
                    }
                } else {
                    renderSection(channel)
                }
                showStatus(
                    getString(
                        if (nextValue) R.string.home_pin_chat_success else R.string.home_unpin_chat_success
                    ),
                    isError = false
                )
            }
            is FluxsResult.Error -> showStatus(
                getString(R.string.home_pin_chat_error_prefix, result.message),
                isError = true
            )
        }
    }

    /**
     * Deletion needs a confirmation; the positive button runs deleteConversation, and cancel does
     * nothing.
     */
    private fun confirmDeleteConversation(preview: ConversationPreview, channel: ConversationChannel) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.home_delete_chat_confirm_title)
            .setMessage(R.string.home_delete_chat_confirm_message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.conversation_delete_confirm) { _, _ ->
                deleteConversation(preview, channel)
            }
            .show()
    }

    /**
     * Deletes on a worker thread while the spinner and a loading message are shown, then reloads
     * the current section and forces a contacts reload, since the deleted chat may belong to a
     * contact.
     */
    private fun deleteConversation(preview: ConversationPreview, channel: ConversationChannel) {
        showStatus(getString(R.string.home_delete_chat_loading), isError = false)
        binding.loadingIndicator.visibility = View.VISIBLE
        thread(name = "fluxs-delete-card-${preview.id}") {
            val result = FluxsRepository.deleteConversation(channel, preview.id)
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }

                binding.loadingIndicator.visibility = View.GONE
                when (result) {
                    is FluxsResult.Success -> {
                        // The reload uses the current section, not the deleted card's section, in
                        // case the user switched tabs while the delete ran.
                        renderSection(selectedChannel)
                        ensureDirectContactsLoaded(force = true)
                    }
                    is FluxsResult.Error -> showStatus(
                        getString(R.string.home_delete_chat_error_prefix, result.message),
                        isError = true
                    )
                }
            }
        }
    }

    /**
     * Pushes the contacts, loading flag and status into MainActivity's drawer, with
     * openDirectConversation as the tap handler; nothing happens if the host is another activity.
     * It also refreshes the invite card.
     */
    private fun syncDirectContactsDrawer() {
        (activity as? MainActivity)?.configureDirectContactsDrawer(
            true,
            latestDirectContacts,
            directContactsLoading,
            directContactsStatusMessage,
            directContactsStatusIsError
        ) { contact -> openDirectConversation(contact) }
        updateDirectContactsInviteInfoBlock()
    }

    /**
     * The invite card shows on the direct tab while fewer than 20 contacts are held: 19 contacts
     * show it, 20 hide it.
     */
    private fun updateDirectContactsInviteInfoBlock() {
        if (!isAdded || _binding == null) {
            return
        }

        binding.directContactsInviteInfoCard.visibility =
            if (selectedChannel == ConversationChannel.DIRECT && latestDirectContacts.size < 20) {
                View.VISIBLE
            } else {
                View.GONE
            }
    }

    /**
     * Skips if a load is running. Otherwise it fetches when forced or when no contacts are held;
     * with contacts already held and no force, it only re-syncs the drawer.
     */
    private fun ensureDirectContactsLoaded(force: Boolean = false) {
        if (directContactsLoading) {
            return
        }

        if (force || latestDirectContacts.isEmpty()) {
            loadDirectContacts()
        } else {
            syncDirectContactsDrawer()
        }
    }

    private fun isRetryableConnectionError(message: String): Boolean {
        return FluxsRepository.isRetryableConnectionError(message)
    }

    private fun scheduleAutoRefresh() {
        // Removing first keeps at most one refresh pending, so calls from onResume, error handlers
        // and the runnable itself never stack timers.
        autoRefreshHandler.removeCallbacks(autoRefreshRunnable)
        // Nothing is posted while the fragment is not resumed; onResume schedules the next refresh.
        if (!isResumed) {
            return
        }
        // On the site tab the next poll runs 10 s after this call, and on direct or channels 20 s.
        // TASK reuses the channel interval.
        val delay = when (selectedChannel) {
            ConversationChannel.SITE_CHAT -> siteChatsRefreshIntervalMs
            ConversationChannel.DIRECT -> directContactsRefreshIntervalMs
            ConversationChannel.CHANNEL -> channelsRefreshIntervalMs
            ConversationChannel.TASK -> channelsRefreshIntervalMs
        }
        autoRefreshHandler.postDelayed(autoRefreshRunnable, delay)
    }

    /**
     * Public so the contacts drawer can call it. It opens or creates the conversation with a
     * contact on a worker thread, switches home to the direct section, and then navigates to the
     * conversation with the returned id.
     */
    fun openDirectConversation(contact: DirectContact) {
        binding.loadingIndicator.visibility = View.VISIBLE
        thread(name = "fluxs-open-direct-${contact.id}") {
            val result = FluxsRepository.openDirectConversation(contact.id)
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }

                binding.loadingIndicator.visibility = View.GONE
                when (result) {
                    is FluxsResult.Success -> {
                        renderSection(ConversationChannel.DIRECT)
                        findNavController().navigate(
                            R.id.action_homeFragment_to_conversationFragment,
                            bundleOf(
                                "channel" to ConversationChannel.DIRECT.storageKey,
                                "conversationId" to result.value
                            )
                        )
                    }
                    is FluxsResult.Error -> showStatus(result.message, isError = true)
                }
            }
        }
    }

    /**
     * Pops home off the back stack inclusively, so Back from the login screen does not return to
     * this screen without a session.
     */
    private fun navigateToLogin() {
        findNavController().navigate(
            R.id.loginFragment,
            null,
            navOptions {
                popUpTo(R.id.homeFragment) { inclusive = true }
            }
        )
    }

    override fun onDestroyView() {
        // Stops polling and turns off the drawer before the view goes away. The binding is nulled
        // last, after super, so pending callbacks see null and return.
        autoRefreshHandler.removeCallbacks(autoRefreshRunnable)
        (activity as? MainActivity)?.configureDirectContactsDrawer(false)
        super.onDestroyView()
        _binding = null
    }

    /**
     * Popup and toolbar item ids must differ within each menu. The intervals are in milliseconds:
     * 10 s, 20 s, 20 s, and 5 minutes for the address-book cooldown.
     */
    private companion object {
        const val menuPinConversationId = 2
        const val menuDeleteConversationId = 1
        const val menuChannelSectionCatalogId = 3
        const val menuChannelSectionInviteId = 4
        const val menuHomeSettingsId = 5
        const val siteChatsRefreshIntervalMs = 10_000L
        const val directContactsRefreshIntervalMs = 20_000L
        const val channelsRefreshIntervalMs = 20_000L
        const val addressBookSyncCooldownMs = 300_000L
    }
}
