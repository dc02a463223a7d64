/*
 * Shows a family-link dashboard with three lists (links where the user is the parent, incoming
 * invites, and links where the user is the child) plus a card that checks whether this device can
 * share its location. Every server call runs on its own background thread and hands its result
 * back to the main thread, which drops it if the view is gone. Creating, accepting or revoking a
 * link reloads the dashboard on success. The `activeRequests` counter drives the spinner and
 * disables buttons while any call is outstanding. Permission and settings screens re-check local
 * state and refresh the dashboard when the user returns.
 */
package io.alsabex.fluxs

import android.Manifest
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.alsabex.fluxs.FluxsFamilyApi.FamilyDashboard
import io.alsabex.fluxs.FluxsFamilyApi.FamilyLinkSummary
import io.alsabex.fluxs.FluxsFamilyApi.FamilyMonitoringSnapshot
import io.alsabex.fluxs.databinding.FragmentFamilyBinding
import io.alsabex.fluxs.databinding.ItemFamilyLinkBinding
import kotlin.concurrent.thread

class FamilyFragment : Fragment() {

    private companion object {
        /**
         * The dashboard is polled every 15 seconds, but only between onResume and onPause, because
         * onPause cancels the pending post.
         */
        const val refreshIntervalMs: Long = 15_000
    }

    private var _binding: FragmentFamilyBinding? = null
    /**
     * Throws once onDestroyView has nulled `_binding`, so every background callback checks
     * `_binding` before touching views.
     */
    private val binding get() = _binding!!

    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * Each run posts itself again, so a single post from scheduleRefresh becomes a repeating chain
     * until removeCallbacks stops it. A tick that meets a fetch already in flight skips that
     * fetch, but the chain keeps going.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            loadDashboard(showLoader = false)
            refreshHandler.postDelayed(this, refreshIntervalMs)
        }
    }

    /**
     * Allows at most one dashboard fetch at a time. Actions that finish while a fetch is running
     * have their reload silently skipped by this guard.
     */
    private var dashboardLoading = false
    /**
     * Counts outstanding calls of every kind. For example, a refresh plus a create gives 2, and
     * the spinner stays until both have finished.
     */
    private var activeRequests = 0
    /**
     * Last successful dashboard, used to redraw the sharing card without a network call. While it
     * is null the card gets an empty list and shows the empty-state text.
     */
    private var latestDashboard: FamilyDashboard? = null
    /**
     * The launchers are created as fields because registerForActivityResult must be called before
     * the fragment is started. Each callback ignores the returned result and re-reads the real
     * state through FluxsFamilyLocationManager.
     */
    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            renderChildSharingCard(latestDashboard?.childLinks.orEmpty())
            loadDashboard(showLoader = false)
        }

    private val backgroundPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            renderChildSharingCard(latestDashboard?.childLinks.orEmpty())
            loadDashboard(showLoader = false)
        }

    /**
     * Shared by the location-settings screen and this app's details screen, since both return to
     * the same re-check.
     */
    private val settingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            renderChildSharingCard(latestDashboard?.childLinks.orEmpty())
            loadDashboard(showLoader = false)
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentFamilyBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.familyRefreshButton.setOnClickListener {
            loadDashboard(showLoader = true)
        }
        binding.familyAddChildButton.setOnClickListener { createChildLink() }
        binding.familyGrantPermissionsButton.setOnClickListener { requestLocationPermissions() }
        binding.familyGrantBackgroundPermissionButton.setOnClickListener { requestBackgroundPermission() }
        binding.familyOpenLocationSettingsButton.setOnClickListener { openLocationSettings() }
        // On first display this call sets `dashboardLoading`, so the call in the following
        // onResume returns early and the initial fetch keeps its loading message.
        loadDashboard(showLoader = true)
    }

    override fun onResume() {
        super.onResume()
        // Redraws from the cache first, so permission or location changes made outside the app
        // show at once, before the network reply arrives.
        renderChildSharingCard(latestDashboard?.childLinks.orEmpty())
        loadDashboard(showLoader = false)
        // Starts the polling chain only after the immediate load.
        scheduleRefresh()
    }

    override fun onPause() {
        refreshHandler.removeCallbacks(refreshRunnable)
        super.onPause()
    }

    override fun onDestroyView() {
        refreshHandler.removeCallbacks(refreshRunnable)
        // Reset because callbacks that arrive after the view is gone return before calling
        // setLoadingState(false). Without this, a recreated view would start with a stuck spinner.
        activeRequests = 0
        _binding = null
        super.onDestroyView()
    }

    private fun scheduleRefresh() {
        // Removing first means repeated onResume calls never run two chains side by side.
        refreshHandler.removeCallbacks(refreshRunnable)
        refreshHandler.postDelayed(refreshRunnable, refreshIntervalMs)
    }

    private fun loadDashboard(showLoader: Boolean) {
        if (dashboardLoading) return
        dashboardLoading = true
        // Counted even when showLoader is false, so background polls also show the spinner and
        // disable the buttons.
        setLoadingState(true)
        if (showLoader) {
            showStatus(getString(R.string.family_loading), isError = false)
        }

        // Runs the blocking call off the main thread. The thread is not tied to the lifecycle and
        // can finish after the view is destroyed.
        thread(name = "fluxs-family-dashboard") {
            val result = FluxsFamilyApi.getDashboard()

            activity?.runOnUiThread {
                // Cleared before the view check, so a reply that arrives after the view is gone
                // still lets later fetches start.
                dashboardLoading = false
                if (!isAdded || _binding == null) return@runOnUiThread
                setLoadingState(false)

                when (result) {
                    is FluxsResult.Success -> {
                        latestDashboard = result.value
                        // The manager receives the new dashboard before the lists and the sharing
                        // card are redrawn from it.
                        FluxsFamilyLocationManager.applyDashboard(requireContext(), result.value)
                        renderDashboard(result.value)
                        // Success removes any earlier error or loading message.
                        hideStatus()
                    }

                    is FluxsResult.Error -> {
                        // On failure the old lists and `latestDashboard` stay as they were, and
                        // only the status line changes.
                        showStatus(
                            getString(R.string.family_error_prefix, result.message),
                            isError = true
                        )
                    }
                }
            }
        }
    }

    /**
     * The sharing card is drawn from the same child links as the list, so the two stay consistent.
     */
    private fun renderDashboard(dashboard: FamilyDashboard) {
        renderParentLinks(dashboard.parentLinks)
        renderPendingInvites(dashboard.pendingChildInvites)
        renderChildLinks(dashboard.childLinks)
        renderChildSharingCard(dashboard.childLinks)
    }

    /**
     * Each render clears the container and inflates fresh cards, so nothing carries over between
     * refreshes. An empty list shows a single placeholder.
     */
    private fun renderParentLinks(links: List<FamilyLinkSummary>) {
        binding.familyParentLinksContainer.removeAllViews()
        if (links.isEmpty()) {
            binding.familyParentLinksContainer.addView(createPlaceholder(getString(R.string.family_no_children)))
            return
        }

        for (link in links) {
            val itemBinding = ItemFamilyLinkBinding.inflate(
                layoutInflater,
                binding.familyParentLinksContainer,
                false
            )
            // A pending link gets fixed pending text and the raw status "pending", which falls
            // into the neutral badge style. Its map button is hidden because there is nothing to
            // show yet.
            val isPending = link.status == "pending"
            val statusLabel = if (isPending) {
                getString(R.string.family_pending_status)
            } else {
                link.monitoring.statusLabel
            }
            val details = if (isPending) {
                getString(R.string.family_pending_details)
            } else {
                buildMonitoringDetails(link.monitoring)
            }
            bindLinkCard(
                itemBinding = itemBinding,
                title = link.child.name,
                subtitle = link.child.email,
                status = statusLabel,
                rawStatus = if (isPending) "pending" else link.monitoring.status,
                details = details
            )
            itemBinding.familyLinkPrimaryButton.isVisible = !isPending
            itemBinding.familyLinkPrimaryButton.text = getString(R.string.family_parent_open_map)
            itemBinding.familyLinkPrimaryButton.setOnClickListener {
                // The link id is passed as the "linkId" argument to the location screen.
                findNavController().navigate(
                    R.id.action_familyFragment_to_familyLocationFragment,
                    bundleOf("linkId" to link.id)
                )
            }
            itemBinding.familyLinkSecondaryButton.isVisible = true
            itemBinding.familyLinkSecondaryButton.text = getString(R.string.family_parent_revoke)
            // Revoking always goes through a confirmation dialog first.
            itemBinding.familyLinkSecondaryButton.setOnClickListener { confirmRevoke(link) }
            binding.familyParentLinksContainer.addView(itemBinding.root)
        }
    }

    private fun renderPendingInvites(links: List<FamilyLinkSummary>) {
        binding.familyPendingInvitesContainer.removeAllViews()
        if (links.isEmpty()) {
            binding.familyPendingInvitesContainer.addView(createPlaceholder(getString(R.string.family_no_invites)))
            return
        }

        for (link in links) {
            val itemBinding = ItemFamilyLinkBinding.inflate(
                layoutInflater,
                binding.familyPendingInvitesContainer,
                false
            )
            // If the parent is null or has a blank name, the fallback string is used as the title
            // and the subtitle is empty.
            bindLinkCard(
                itemBinding = itemBinding,
                title = link.parent?.name?.takeIf { it.isNotBlank() } ?: getString(R.string.family_parent_fallback),
                subtitle = link.parent?.email.orEmpty(),
                status = getString(R.string.family_pending_status),
                rawStatus = "pending",
                details = getString(R.string.family_pending_details)
            )
            itemBinding.familyLinkPrimaryButton.isVisible = true
            itemBinding.familyLinkPrimaryButton.text = getString(R.string.family_invite_accept)
            itemBinding.familyLinkPrimaryButton.setOnClickListener { acceptInvite(link) }
            // Invites can only be accepted here, so the secondary button is hidden.
            itemBinding.familyLinkSecondaryButton.isVisible = false
            binding.familyPendingInvitesContainer.addView(itemBinding.root)
        }
    }

    /**
     * Cards where this user is the child are read-only, so both buttons are hidden.
     */
    private fun renderChildLinks(links: List<FamilyLinkSummary>) {
        binding.familyChildLinksContainer.removeAllViews()
        if (links.isEmpty()) {
            binding.familyChildLinksContainer.addView(createPlaceholder(getString(R.string.family_no_parents)))
            return
        }

        for (link in links) {
            val itemBinding = ItemFamilyLinkBinding.inflate(
                layoutInflater,
                binding.familyChildLinksContainer,
                false
            )
            bindLinkCard(
                itemBinding = itemBinding,
                title = link.parent?.name?.takeIf { it.isNotBlank() } ?: getString(R.string.family_parent_fallback),
                subtitle = link.parent?.email.orEmpty(),
                status = link.monitoring.statusLabel,
                rawStatus = link.monitoring.status,
                details = buildMonitoringDetails(link.monitoring)
            )
            itemBinding.familyLinkPrimaryButton.isVisible = false
            itemBinding.familyLinkSecondaryButton.isVisible = false
            binding.familyChildLinksContainer.addView(itemBinding.root)
        }
    }

    private fun bindLinkCard(
        itemBinding: ItemFamilyLinkBinding,
        title: String,
        subtitle: String,
        status: String,
        rawStatus: String,
        details: String
    ) {
        itemBinding.familyLinkTitleText.text = title
        itemBinding.familyLinkSubtitleText.text = subtitle
        itemBinding.familyLinkStatusText.text = status
        itemBinding.familyLinkDetailsText.text = details
        applyStatusStyle(itemBinding.familyLinkStatusText, rawStatus)
    }

    private fun applyStatusStyle(statusView: TextView, rawStatus: String) {
        // Maps the server's raw status to badge colours. For example, "location_off" gives a
        // danger background with white text, while "pending" or any unknown value gives the
        // neutral badge colours.
        val (backgroundRes, textRes) = when (rawStatus) {
            "active" -> R.color.fluxs_success to R.color.white
            "no_permission" -> R.color.fluxs_danger to R.color.white
            "location_off" -> R.color.fluxs_danger to R.color.white
            "app_deleted" -> R.color.fluxs_danger to R.color.white
            else -> R.color.fluxs_badge_bg to R.color.fluxs_badge_text
        }

        // Tinting keeps the badge's own background shape and only changes its colour.
        statusView.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), backgroundRes))
        statusView.setTextColor(ContextCompat.getColor(requireContext(), textRes))
    }

    private fun buildMonitoringDetails(snapshot: FamilyMonitoringSnapshot): String {
        // Blank labels are dropped before joining with newlines. For example, a blank accuracy
        // label with non-blank battery and last-seen labels gives three lines: battery, last seen,
        // provider.
        return listOf(
            snapshot.accuracyLabel,
            snapshot.batteryLabel,
            snapshot.lastSeenLabel,
            getString(R.string.family_map_provider_prefix, snapshot.providerLabel)
        ).filter { it.isNotBlank() }.joinToString(separator = "\n")
    }

    private fun renderChildSharingCard(childLinks: List<FamilyLinkSummary>) {
        // All three action buttons are hidden first, so at most one is visible afterwards.
        binding.familyGrantPermissionsButton.isVisible = false
        binding.familyGrantBackgroundPermissionButton.isVisible = false
        binding.familyOpenLocationSettingsButton.isVisible = false

        // The first failing check wins, in this order: no links, no permission, location off, no
        // background permission. For example, with permission granted but location off, only the
        // settings button shows, even if background permission is also missing.
        val statusText = when {
            childLinks.isEmpty() -> getString(R.string.family_child_tracking_empty)
            !FluxsFamilyLocationManager.hasLocationPermission(requireContext()) -> {
                binding.familyGrantPermissionsButton.isVisible = true
                getString(R.string.family_local_status_no_permission)
            }
            !FluxsFamilyLocationManager.isLocationEnabled(requireContext()) -> {
                binding.familyOpenLocationSettingsButton.isVisible = true
                getString(R.string.family_local_status_location_off)
            }
            !FluxsFamilyLocationManager.hasBackgroundLocationPermission(requireContext()) -> {
                binding.familyGrantBackgroundPermissionButton.isVisible = true
                getString(R.string.family_local_status_background)
            }
            else -> getString(R.string.family_local_status_active)
        }
        binding.familySharingStatusText.text = statusText
    }

    private fun createChildLink() {
        // Null text becomes an empty string, and surrounding spaces are trimmed before the blank
        // check.
        val childEmail = binding.familyChildEmailField.text?.toString()?.trim().orEmpty()
        // Clears any error from an earlier attempt before validating again.
        binding.familyChildEmailLayout.error = null
        if (childEmail.isBlank()) {
            binding.familyChildEmailLayout.error = getString(R.string.family_child_email_required)
            return
        }

        // Only a blank email is rejected locally. All other validation comes back as a server
        // error.
        setLoadingState(true)
        thread(name = "fluxs-family-create-link") {
            val result = FluxsFamilyApi.createLink(childEmail)
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) return@runOnUiThread
                setLoadingState(false)
                when (result) {
                    is FluxsResult.Success -> {
                        // The field is cleared only on success, so the user can correct and retry
                        // after an error.
                        binding.familyChildEmailField.setText("")
                        loadDashboard(showLoader = false)
                    }

                    is FluxsResult.Error -> {
                        showStatus(
                            getString(R.string.family_error_prefix, result.message),
                            isError = true
                        )
                    }
                }
            }
        }
    }

    private fun acceptInvite(link: FamilyLinkSummary) {
        setLoadingState(true)
        thread(name = "fluxs-family-accept-link") {
            val result = FluxsFamilyApi.acceptLink(link.id)
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) return@runOnUiThread
                setLoadingState(false)
                when (result) {
                    is FluxsResult.Success -> loadDashboard(showLoader = false)
                    is FluxsResult.Error -> showStatus(
                        getString(R.string.family_error_prefix, result.message),
                        isError = true
                    )
                }
            }
        }
    }

    private fun confirmRevoke(link: FamilyLinkSummary) {
        // The positive button revokes the link. The negative button has no listener and only
        // dismisses the dialog.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.family_remove_confirm_title)
            .setMessage(R.string.family_remove_confirm_message)
            .setPositiveButton(R.string.family_parent_revoke) { _, _ ->
                revokeLink(link)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun revokeLink(link: FamilyLinkSummary) {
        setLoadingState(true)
        thread(name = "fluxs-family-revoke-link") {
            val result = FluxsFamilyApi.revokeLink(link.id)
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) return@runOnUiThread
                setLoadingState(false)
                when (result) {
                    is FluxsResult.Success -> loadDashboard(showLoader = false)
                    is FluxsResult.Error -> showStatus(
                        getString(R.string.family_error_prefix, result.message),
                        isError = true
                    )
                }
            }
        }
    }

    private fun requestLocationPermissions() {
        locationPermissionLauncher.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    private fun requestBackgroundPermission() {
        // Below Android 10 there is no separate background-location permission, so the button does
        // nothing there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        // Android 10 still offers background access in the runtime dialog. Later versions need the
        // app's settings page, so the user is sent there instead.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            backgroundPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            openAppPermissionSettings()
        }
    }

    private fun openLocationSettings() {
        // When the user returns from the settings screen, `settingsLauncher` redraws the card and
        // refreshes the dashboard.
        settingsLauncher.launch(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    private fun openAppPermissionSettings() {
        settingsLauncher.launch(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", requireContext().packageName, null)
            )
        )
    }

    private fun setLoadingState(isLoading: Boolean) {
        // Each start adds one and each finish subtracts one, clamped at zero. The clamp stops late
        // replies arriving after the reset in onDestroyView from pushing the count negative.
        activeRequests = if (isLoading) activeRequests + 1 else (activeRequests - 1).coerceAtLeast(0)
        val anyLoading = activeRequests > 0
        binding.familyLoadingIndicator.isVisible = anyLoading
        // Only the refresh and add-child buttons are disabled. Buttons inside the cards stay
        // active.
        binding.familyRefreshButton.isEnabled = !anyLoading
        binding.familyAddChildButton.isEnabled = !anyLoading
    }

    private fun showStatus(message: String, isError: Boolean) {
        binding.familyStatusText.isVisible = true
        binding.familyStatusText.text = message
        // Errors use the danger colour. Plain progress messages use the muted colour.
        binding.familyStatusText.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (isError) R.color.fluxs_danger else R.color.fluxs_muted
            )
        )
    }

    private fun hideStatus() {
        binding.familyStatusText.isVisible = false
        // Clears the text as well as hiding it, so no stale message remains for the next
        // showStatus.
        binding.familyStatusText.text = ""
    }

    private fun createPlaceholder(message: String): TextView {
        // Plain muted 14sp text used as the entry for any empty list.
        return TextView(requireContext()).apply {
            text = message
            setTextColor(ContextCompat.getColor(context, R.color.fluxs_muted))
            textSize = 14f
        }
    }
}
