/*
 * Shows the public channel catalog and lets the user join or leave channels. loadCatalog fetches
 * the catalog on a background thread and posts the result to the UI thread, where renderCatalog
 * rebuilds one card per channel. Each card keeps its own copy of its item, and join or leave
 * results replace that copy. applyItemState redraws the card from the copy. Screen-wide status and
 * error text share one status view through showStatus and hideStatus.
 */
package io.alsabex.fluxs

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.button.MaterialButton
import io.alsabex.fluxs.databinding.FragmentPublicChannelCatalogBinding
import io.alsabex.fluxs.databinding.ItemPublicChannelCatalogCardBinding
import kotlin.concurrent.thread

class PublicChannelCatalogFragment : Fragment() {
    private var _binding: FragmentPublicChannelCatalogBinding? = null
    /**
     * Throws if used after onDestroyView has cleared _binding, so callbacks that arrive late must
     * check _binding first.
     */
    private val binding get() = _binding!!
    /**
     * Set while a fetch is running so that refresh taps and repeat calls do nothing until the
     * result is handled on the UI thread.
     */
    private var loadingCatalog = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentPublicChannelCatalogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.catalogRefreshButton.setOnClickListener {
            loadCatalog(showLoading = true)
        }
        loadCatalog(showLoading = true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun loadCatalog(showLoading: Boolean) {
        if (loadingCatalog) {
            return
        }

        // Without a session the fetch is not attempted and the user is sent to login instead.
        if (!FluxsRepository.hasActiveSession()) {
            findNavController().navigate(R.id.loginFragment)
            return
        }

        loadingCatalog = true
        binding.catalogRefreshButton.isEnabled = false
        binding.catalogLoadingIndicator.visibility = if (showLoading) View.VISIBLE else View.GONE
        showStatus(getString(R.string.home_public_channel_catalog_loading), isError = false)

        thread(
            name = "fluxs-public-channel-catalog-screen",
        ) {
            val result = FluxsRepository.getPublicChannelCatalog()
            activity?.runOnUiThread {
                // Reset before the view check so a later view can load again even if this result
                // is dropped.
                loadingCatalog = false
                // The fragment may have been detached or its view destroyed while the thread ran,
                // so the result is discarded rather than touching a null binding.
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                binding.catalogRefreshButton.isEnabled = true
                binding.catalogLoadingIndicator.visibility = View.GONE
                when (result) {
                    is FluxsResult.Success -> renderCatalog(result.value)
                    is FluxsResult.Error -> {
                        showStatus(
                            getString(R.string.home_public_channel_catalog_error_prefix, result.message),
                            isError = true,
                        )
                    }
                }
            }
        }
    }

    private fun renderCatalog(snapshot: PublicChannelCatalogSnapshot) {
        // The summary is filled in even when the list is empty, so the counts stay visible next to
        // the empty message.
        binding.catalogSummaryText.text = getString(
            R.string.home_public_channel_catalog_summary,
            snapshot.totalCount,
            snapshot.joinedCount,
        )

        // Cleared first so that a refresh replaces the cards instead of adding to them.
        binding.catalogListContainer.removeAllViews()
        if (snapshot.channels.isEmpty()) {
            showStatus(getString(R.string.home_public_channel_catalog_empty), isError = false)
            return
        }

        hideStatus()
        snapshot.channels.forEach { item ->
            binding.catalogListContainer.addView(createChannelCard(item))
        }
    }

    private fun createChannelCard(initialItem: PublicChannelCatalogItem): View {
        // Holds this card's latest state; the click listeners read it, and a successful join or
        // leave replaces it, so the card never reads a stale list entry.
        var currentItem = initialItem
        val cardBinding = ItemPublicChannelCatalogCardBinding.inflate(
            layoutInflater,
            binding.catalogListContainer,
            false,
        )
        val primaryAccent = FluxsAppearance.resolveThemeColor(
            requireContext(),
            com.google.android.material.R.attr.colorPrimary,
        )
        cardBinding.accentBar.setBackgroundColor(primaryAccent)
        cardBinding.publicChannelCard.setStrokeColor(primaryAccent)
        // Tapping the card body only opens channels the user belongs to; for non-members the tap
        // does nothing.
        cardBinding.publicChannelCard.setOnClickListener {
            if (currentItem.isMember) {
                openChannel(currentItem)
            }
        }
        cardBinding.openButton.setOnClickListener {
            openChannel(currentItem)
        }
        cardBinding.membershipButton.setOnClickListener {
            // Chooses the action from the current state. A member who cannot leave, or a
            // non-member who cannot join, gets no request.
            val shouldJoin = !currentItem.isMember && currentItem.canJoin
            val shouldLeave = currentItem.isMember && currentItem.canLeave
            if (!shouldJoin && !shouldLeave) {
                return@setOnClickListener
            }

            // Shows the busy state right away: both buttons are disabled and the label changes to
            // a loading text, so the user cannot start a second toggle.
            applyItemState(cardBinding, currentItem, isBusy = true)

            thread(
                name = "fluxs-public-channel-catalog-toggle-${currentItem.id}",
            ) {
                val result = if (shouldJoin) {
                    FluxsRepository.joinPublicChannel(currentItem.id)
                } else {
                    FluxsRepository.leavePublicChannel(currentItem.id)
                }

                activity?.runOnUiThread {
                    if (!isAdded || _binding == null) {
                        return@runOnUiThread
                    }
                    when (result) {
                        is FluxsResult.Success -> {
                            // The server's returned item becomes the new state, so membership,
                            // flags and counts on this card follow the response.
                            currentItem = result.value
                            applyItemState(cardBinding, currentItem, isBusy = false)
                            hideStatus()
                        }

                        is FluxsResult.Error -> {
                            // On failure the card is redrawn from the unchanged item, which undoes
                            // the busy state, and the error shows in the shared status line.
                            applyItemState(cardBinding, currentItem, isBusy = false)
                            showStatus(
                                getString(
                                    R.string.home_public_channel_catalog_action_error_prefix,
                                    result.message,
                                ),
                                isError = true,
                            )
                        }
                    }
                }
            }
        }

        applyItemState(cardBinding, currentItem, isBusy = false)
        return cardBinding.root
    }

    private fun openChannel(item: PublicChannelCatalogItem) {
        findNavController().navigate(
            R.id.action_publicChannelCatalogFragment_to_conversationFragment,
            bundleOf(
                "conversationId" to item.id,
                "channel" to ConversationChannel.CHANNEL.storageKey,
            ),
        )
    }

    /**
     * The parameter named binding hides the fragment's binding, so every binding reference in this
     * method means the card's views.
     */
    private fun applyItemState(
        binding: ItemPublicChannelCatalogCardBinding,
        item: PublicChannelCatalogItem,
        isBusy: Boolean,
    ) {
        binding.titleText.text = item.title
        binding.descriptionText.text = item.description
        binding.descriptionText.visibility = if (item.description.isBlank()) View.GONE else View.VISIBLE
        binding.metaText.text = getString(
            R.string.home_public_channel_catalog_meta,
            item.ownerLabel,
            item.subscribersCount,
        )
        // Owner is checked on its own, so the owner icon shows even when isMember is false.
        val isOwner = item.myRole == "owner"
        binding.memberStateIcon.visibility = if (item.isMember || isOwner) View.VISIBLE else View.GONE
        binding.memberStateIcon.setImageDrawable(
            AppCompatResources.getDrawable(
                requireContext(),
                if (isOwner) R.drawable.ic_person_18 else R.drawable.ic_check_18,
            ),
        )
        binding.memberStateIcon.contentDescription = getString(
            if (isOwner) R.string.home_public_channel_catalog_owner_icon
            else R.string.home_public_channel_catalog_member_icon,
        )
        val previewText = buildPreview(item)
        binding.previewText.text = previewText
        binding.previewText.visibility = if (previewText.isBlank()) View.GONE else View.VISIBLE
        FluxsAvatarLoader.bind(
            binding.avatarImage,
            binding.avatarInitialsText,
            item.title,
            item.avatarUrl,
        )

        binding.openButton.visibility = if (item.isMember) View.VISIBLE else View.GONE
        binding.openButton.isEnabled = item.isMember && !isBusy
        // Hidden only for members who cannot leave. A non-member who cannot join still sees the
        // button, but it is disabled.
        binding.membershipButton.visibility = if (item.isMember && !item.canLeave) View.GONE else View.VISIBLE
        binding.membershipButton.isEnabled = when {
            isBusy -> false
            item.isMember -> item.canLeave
            else -> item.canJoin
        }
        // While busy, the label shows which action is running, based on membership before the
        // request: a non-member sees the join-loading text.
        binding.membershipButton.text = when {
            isBusy && !item.isMember -> getString(R.string.home_public_channel_catalog_join_loading)
            isBusy -> getString(R.string.home_public_channel_catalog_leave_loading)
            !item.isMember -> getString(R.string.home_public_channel_catalog_join)
            else -> getString(R.string.home_public_channel_catalog_leave)
        }
        styleMembershipButton(binding.membershipButton, item.isMember)
    }

    /**
     * Returns an empty string when there is no preview, which hides the preview view. A preview of
     * "Hello" with time label "10:30" gives "Hello - 10:30".
     */
    private fun buildPreview(item: PublicChannelCatalogItem): String {
        if (item.lastPostPreview.isBlank()) {
            return ""
        }
        return if (item.lastPostTimeLabel.isBlank()) {
            item.lastPostPreview
        } else {
            "${item.lastPostPreview} - ${item.lastPostTimeLabel}"
        }
    }

    /**
     * Stroke and fill stay the same for both states. Only the text color changes: danger color for
     * members, whose button means leave, and normal text color for joining.
     */
    private fun styleMembershipButton(
        button: MaterialButton,
        isMember: Boolean,
    ) {
        val strokeColor = ContextCompat.getColor(requireContext(), R.color.fluxs_outline)
        val fillColor = ContextCompat.getColor(requireContext(), R.color.fluxs_surface)
        val textColor = ContextCompat.getColor(
            requireContext(),
            if (isMember) R.color.fluxs_danger else R.color.fluxs_text,
        )
        button.strokeColor = ColorStateList.valueOf(strokeColor)
        button.backgroundTintList = ColorStateList.valueOf(fillColor)
        button.setTextColor(textColor)
    }

    /**
     * Shared by loading, empty and error messages; isError picks the danger color instead of the
     * muted one.
     */
    private fun showStatus(message: String, isError: Boolean) {
        binding.catalogStatusText.visibility = View.VISIBLE
        binding.catalogStatusText.text = message
        binding.catalogStatusText.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (isError) R.color.fluxs_danger else R.color.fluxs_muted,
            ),
        )
    }

    private fun hideStatus() {
        binding.catalogStatusText.visibility = View.GONE
        // The text is cleared as well as hidden, so an old message does not show the next time the
        // view is made visible.
        binding.catalogStatusText.text = ""
    }
}
