/*
 * Lets the user name a group, search their direct contacts, tick members, and then create the
 * group and open its conversation. Each time the view is created, contacts are loaded on a
 * background thread into allContacts. The search text narrows them into visibleContacts, which the
 * inner adapter shows. Ticks live in selectedContactIds, apart from the shown list, so filtering a
 * contact out of view does not unselect it. Both background calls post back to the UI thread and
 * drop their result once the view is gone, and the two busy flags decide whether the create button
 * is enabled.
 */
package io.alsabex.fluxs

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.alsabex.fluxs.databinding.FragmentCreateGroupBinding
import io.alsabex.fluxs.databinding.ItemGroupMemberOptionBinding
import kotlin.concurrent.thread

class CreateGroupFragment : Fragment() {

    /**
     * Set only between onCreateView and onDestroyView. The binding getter throws while this is
     * null, so the background callbacks check _binding before touching the view.
     */
    private var _binding: FragmentCreateGroupBinding? = null
    private val binding: FragmentCreateGroupBinding
        get() = _binding!!

    private val membersAdapter = GroupMembersAdapter()

    private var allContacts: List<DirectContact> = emptyList()
    private var visibleContacts: List<DirectContact> = emptyList()
    /**
     * Holds contact ids in the order they were ticked, and that order is kept when they are sent
     * to createDirectGroup.
     */
    private val selectedContactIds = linkedSetOf<String>()

    /**
     * True from the start of loadContacts until its UI-thread callback runs. It also makes
     * applyContactFilter keep showing the loading message.
     */
    private var loadingUsers = false
    /**
     * True while createDirectGroup is running. Together with loadingUsers, it decides whether the
     * create button is enabled.
     */
    private var submitting = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentCreateGroupBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupRecyclerView()
        setupInputs()

        binding.groupCreateButton.setOnClickListener {
            submitGroup()
        }

        updateSelectedCount()
        updateCreateButtonState()
        loadContacts()
    }

    override fun onDestroyView() {
        // The adapter is a fragment field and outlives the view, so it is unhooked from the
        // RecyclerView before the view is destroyed.
        binding.groupMembersRecyclerView.adapter = null
        super.onDestroyView()
        // Cleared after super so that late callbacks find no view and return early.
        _binding = null
    }

    private fun setupRecyclerView() {
        binding.groupMembersRecyclerView.apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = membersAdapter
            // Each tick calls notifyDataSetChanged, and with no animator the rebinds redraw
            // without change animations.
            itemAnimator = null
        }
    }

    private fun setupInputs() {
        binding.groupNameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                // Clears the "name required" error from submitGroup as soon as the user edits the
                // name.
                if (binding.groupNameInputLayout.error != null) {
                    binding.groupNameInputLayout.error = null
                }
                updateCreateButtonState()
            }
        })

        binding.groupSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                applyContactFilter(s?.toString().orEmpty())
            }
        })
    }

    private fun loadContacts() {
        // Stops a second load from starting while one is still running.
        if (loadingUsers) return
        loadingUsers = true

        binding.groupLoadingIndicator.visibility = View.VISIBLE
        showStatus(getString(R.string.group_create_loading), isError = false)

        thread(name = "fluxs-group-members") {
            val result = FluxsRepository.getDirectContacts()

            activity?.runOnUiThread {
                // The flag is reset before the view check, so it clears even when the result is
                // thrown away.
                loadingUsers = false
                if (!isAdded || _binding == null) return@runOnUiThread

                binding.groupLoadingIndicator.visibility = View.GONE

                when (result) {
                    is FluxsResult.Success -> {
                        // The signed-in user is not offered as a group member.
                        val currentUserId = FluxsRepository.getCurrentSession()?.userId
                        // Contact ids may carry a "user-" prefix that the session id lacks. For
                        // example, session "42" drops contact "user-42" and also "42". With no
                        // session, no contact is dropped.
                        allContacts = result.value
                            .filter { contact ->
                                currentUserId == null || currentUserId != contact.id.removePrefix("user-")
                            }

                        // Re-applies whatever was typed in the search box while loading, so the
                        // list matches the current query.
                        applyContactFilter(binding.groupSearchInput.text?.toString().orEmpty())
                    }

                    is FluxsResult.Error -> {
                        // On failure the lists are emptied, but selectedContactIds is kept.
                        allContacts = emptyList()
                        visibleContacts = emptyList()
                        membersAdapter.replaceItems(emptyList())

                        showStatus(
                            getString(R.string.group_create_load_error_prefix, result.message),
                            isError = true,
                        )
                    }
                }
            }
        }
    }

    private fun applyContactFilter(rawQuery: String) {
        // For example, " Ann " becomes "ann". A blank query shows every contact.
        val query = rawQuery.trim().lowercase()

        visibleContacts = if (query.isBlank()) {
            allContacts
        } else {
            // A contact matches if its name, username, status label or email contains the query.
            // Phones are compared on digits only, and only when the query has a digit. For
            // example, query "+1 555" becomes "1555", which is found in "(1) 555-0100" (digits
            // "15550100").
            allContacts.filter { contact ->
                contact.name.lowercase().contains(query) ||
                    contact.username.lowercase().contains(query) ||
                    contact.statusLabel.lowercase().contains(query) ||
                    contact.email.lowercase().contains(query) ||
                    (query.any { it.isDigit() } &&
                        contact.phone.filter { it.isDigit() }.contains(query.filter { it.isDigit() }))
            }
        }

        // Filtering never changes the selection. The count is refreshed because the list was
        // rebuilt.
        membersAdapter.replaceItems(visibleContacts)
        updateSelectedCount()

        // The first true case wins: loading, then no match for a non-blank query (shown with the
        // trimmed query in its typed case), then no contacts at all, otherwise the status is
        // hidden.
        when {
            loadingUsers -> {
                showStatus(getString(R.string.group_create_loading), isError = false)
            }

            visibleContacts.isEmpty() && query.isNotBlank() -> {
                showStatus(
                    getString(R.string.group_create_search_empty, rawQuery.trim()),
                    isError = false,
                )
            }

            visibleContacts.isEmpty() -> {
                showStatus(getString(R.string.group_create_empty), isError = false)
            }

            else -> {
                hideStatus()
            }
        }
    }

    private fun submitGroup() {
        // Ignores taps while a create request is running.
        if (submitting) return

        val name = binding.groupNameInput.text?.toString()?.trim().orEmpty()
        // A blank name shows a field error and focuses the field without any network call.
        if (name.isBlank()) {
            binding.groupNameInputLayout.error = getString(R.string.group_create_name_required)
            binding.groupNameInput.requestFocus()
            return
        }

        // The check counts every ticked id, including contacts hidden by the current filter.
        if (selectedContactIds.isEmpty()) {
            showStatus(
                getString(R.string.group_create_members_required),
                isError = true,
            )
            return
        }

        submitting = true
        updateCreateButtonState()
        binding.groupLoadingIndicator.visibility = View.VISIBLE
        showStatus(getString(R.string.group_create_submit_loading), isError = false)

        // Copies the set so the background thread reads a fixed list while taps on the UI thread
        // can still change the set.
        val selectedIds = selectedContactIds.toList()

        thread(name = "fluxs-create-group") {
            val result = FluxsRepository.createDirectGroup(
                name,
                selectedIds,
            )

            activity?.runOnUiThread {
                // Reset before the view check so the flag clears even if the view is gone.
                submitting = false
                if (!isAdded || _binding == null) return@runOnUiThread

                binding.groupLoadingIndicator.visibility = View.GONE
                updateCreateButtonState()

                when (result) {
                    is FluxsResult.Success -> {
                        hideStatus()

                        // result.value is used as the new conversation's id and is passed with the
                        // direct channel key.
                        findNavController().navigate(
                            R.id.conversationFragment,
                            bundleOf(
                                "channel" to ConversationChannel.DIRECT.storageKey,
                                "conversationId" to result.value,
                            ),
                        )
                    }

                    is FluxsResult.Error -> {
                        showStatus(
                            getString(R.string.group_create_submit_error_prefix, result.message),
                            isError = true,
                        )
                    }
                }
            }
        }
    }

    private fun updateSelectedCount() {
        // The count covers all selected ids, not just the visible ones.
        binding.groupSelectedCountText.text = getString(
            R.string.group_create_selected_count,
            selectedContactIds.size,
        )
    }

    private fun updateCreateButtonState() {
        // An empty name or empty selection does not disable the button. submitGroup checks those
        // when it is tapped.
        binding.groupCreateButton.isEnabled = !loadingUsers && !submitting
    }

    private fun showStatus(message: String, isError: Boolean) {
        binding.groupStatusText.visibility = View.VISIBLE
        binding.groupStatusText.text = message
        // Error messages use the danger color and other messages use the muted color.
        binding.groupStatusText.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (isError) R.color.fluxs_danger else R.color.fluxs_muted,
            ),
        )
    }

    private fun hideStatus() {
        binding.groupStatusText.visibility = View.GONE
        binding.groupStatusText.text = ""
    }

    private fun toggleSelection(contactId: String) {
        // add returns false when the id is already present, so a second tap on a contact removes
        // it.
        if (!selectedContactIds.add(contactId)) {
            selectedContactIds.remove(contactId)
        }

        updateSelectedCount()
        // Rebinds every row so its checkbox matches the set.
        membersAdapter.notifyDataSetChanged()
    }

    private inner class GroupMembersAdapter : RecyclerView.Adapter<GroupMembersAdapter.GroupMemberViewHolder>() {
        /**
         * replaceItems copies into this list, so it does not depend on the list it was given.
         */
        private val items = mutableListOf<DirectContact>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupMemberViewHolder {
            val binding = ItemGroupMemberOptionBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false,
            )
            return GroupMemberViewHolder(binding)
        }

        override fun onBindViewHolder(holder: GroupMemberViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        fun replaceItems(newItems: List<DirectContact>) {
            items.clear()
            items += newItems
            notifyDataSetChanged()
        }

        inner class GroupMemberViewHolder(
            private val itemBinding: ItemGroupMemberOptionBinding,
        ) : RecyclerView.ViewHolder(itemBinding.root) {

            fun bind(contact: DirectContact) {
                itemBinding.groupMemberNameText.text = contact.name

                // Builds the subtitle from status, @username, email and phone, dropping blanks and
                // duplicates. For example, status "Online" and username "ann" with empty email and
                // phone give "Online - @ann". If every part is blank, contact.subtitle is used
                // instead.
                val subtitle = listOf(
                    contact.statusLabel,
                    contact.username.takeIf { it.isNotBlank() }?.let { "@$it" }.orEmpty(),
                    contact.email,
                    contact.phone,
                )
                    .filter { it.isNotBlank() }
                    .distinct()
                    .joinToString(" - ")
                    .ifBlank { contact.subtitle }

                itemBinding.groupMemberSubtitleText.text = subtitle

                FluxsAvatarLoader.bind(
                    itemBinding.groupMemberAvatarImage,
                    itemBinding.groupMemberAvatarInitialsText,
                    contact.name,
                    contact.avatarUrl,
                )

                // The checkbox is set from the set on every bind, and a tap on the card toggles
                // the contact by id.
                val isSelected = selectedContactIds.contains(contact.id)
                itemBinding.groupMemberCheckBox.isChecked = isSelected

                itemBinding.groupMemberCard.setOnClickListener {
                    toggleSelection(contact.id)
                }
            }
        }
    }
}
