package io.alsabex.fluxs

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.alsabex.fluxs.databinding.FragmentContactsBinding
import io.alsabex.fluxs.databinding.ItemPhoneContactBinding
import kotlin.concurrent.thread

class ContactsFragment : Fragment() {
    private var _binding: FragmentContactsBinding? = null
    private val binding get() = _binding!!

    private val contactsAdapter = PhoneContactsAdapter()
    private var phoneContacts: List<PhoneContact> = emptyList()
    private var loadingContacts = false
    private var openingChat = false

    private val contactsPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!isAdded || _binding == null) {
            return@registerForActivityResult
        }
        if (granted) {
            loadContacts()
        } else {
            binding.contactsPermissionCard.visibility = View.VISIBLE
            showStatus(getString(R.string.contacts_permission_denied), isError = true)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentContactsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.contactsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.contactsRecyclerView.adapter = contactsAdapter
        binding.contactsPermissionButton.setOnClickListener {
            if (hasContactsPermission()) {
                loadContacts()
            } else {
                contactsPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
            }
        }
        binding.contactsSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                applyFilter()
            }
        })
        if (hasContactsPermission()) {
            loadContacts()
        } else {
            binding.contactsPermissionCard.visibility = View.VISIBLE
            hideStatus()
        }
    }

    override fun onDestroyView() {
        binding.contactsRecyclerView.adapter = null
        super.onDestroyView()
        _binding = null
    }

    private fun hasContactsPermission(): Boolean =
        ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    /**
     * Two steps: the address book is shown as soon as it is read, then the app's users are matched
     * by phone or email after the address book is synced with the server.
     */
    private fun loadContacts() {
        if (loadingContacts) {
            return
        }
        if (!FluxsRepository.hasActiveSession()) {
            findNavController().navigate(R.id.loginFragment)
            return
        }
        loadingContacts = true
        binding.contactsPermissionCard.visibility = View.GONE
        binding.contactsLoadingIndicator.visibility = View.VISIBLE
        showStatus(getString(R.string.contacts_loading), isError = false)
        val appContext = requireContext().applicationContext

        thread(name = "fluxs-contacts") {
            val collected = FluxsAddressBookSync.collect(appContext)
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                binding.contactsLoadingIndicator.visibility = View.GONE
                binding.contactsLoadMoreIndicator.visibility = if (collected.isEmpty()) View.GONE else View.VISIBLE
                phoneContacts = collected.map { PhoneContact(it, appUser = null) }
                applyFilter()
            }
            if (collected.isEmpty()) {
                activity?.runOnUiThread { loadingContacts = false }
                return@thread
            }

            val syncResult = FluxsRepository.syncAddressBook(collected)
            val contactsResult = FluxsRepository.getDirectContacts()
            val users = (contactsResult as? FluxsResult.Success)?.value.orEmpty()
            val failure = (syncResult as? FluxsResult.Error)?.message ?: (contactsResult as? FluxsResult.Error)?.message
            val matched = collected.map { contact -> PhoneContact(contact, findAppUser(contact, users)) }
            activity?.runOnUiThread {
                loadingContacts = false
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                binding.contactsLoadMoreIndicator.visibility = View.GONE
                phoneContacts = matched
                applyFilter()
                failure?.let { showStatus(it, isError = true) }
            }
        }
    }

    private fun findAppUser(contact: AddressBookSyncContact, users: List<DirectContact>): DirectContact? {
        val phone = FluxsPhoneNormalizer.canonical(contact.phone)
        val email = contact.email.trim().lowercase()
        return users.firstOrNull { user ->
            (phone != null && phone == FluxsPhoneNormalizer.canonical(user.phone)) ||
                (email.isNotBlank() && email == user.email.trim().lowercase())
        }
    }

    private fun applyFilter() {
        val rawQuery = binding.contactsSearchInput.text?.toString()?.trim().orEmpty()
        val query = rawQuery.lowercase()
        val queryDigits = query.filter { it.isDigit() }
        val visible = if (query.isBlank()) {
            phoneContacts
        } else {
            phoneContacts.filter { item ->
                item.contact.name.lowercase().contains(query) ||
                    item.contact.email.lowercase().contains(query) ||
                    (queryDigits.isNotEmpty() && item.contact.phone.filter { it.isDigit() }.contains(queryDigits))
            }
        }
        contactsAdapter.replaceItems(visible)
        when {
            binding.contactsLoadingIndicator.visibility == View.VISIBLE -> Unit
            visible.isEmpty() && query.isNotBlank() -> showStatus(getString(R.string.contacts_search_empty), isError = false)
            visible.isEmpty() -> showStatus(getString(R.string.contacts_empty), isError = false)
            else -> hideStatus()
        }
    }

    private fun openChat(user: DirectContact) {
        if (openingChat) {
            return
        }
        openingChat = true
        showStatus(getString(R.string.contacts_open_chat_loading), isError = false)
        thread(name = "fluxs-contacts-open-${user.id}") {
            val result = FluxsRepository.openDirectConversation(user.id)
            activity?.runOnUiThread {
                openingChat = false
                if (!isAdded || _binding == null) {
                    return@runOnUiThread
                }
                when (result) {
                    is FluxsResult.Success -> {
                        hideStatus()
                        findNavController().navigate(
                            R.id.conversationFragment,
                            bundleOf(
                                "channel" to ConversationChannel.DIRECT.storageKey,
                                "conversationId" to result.value,
                            ),
                        )
                    }
                    is FluxsResult.Error -> {
                        showStatus(getString(R.string.contacts_open_chat_error_prefix, result.message), isError = true)
                    }
                }
            }
        }
    }

    private fun inviteBySms(contact: AddressBookSyncContact) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${Uri.encode(contact.phone.trim())}"))
            .putExtra("sms_body", FluxsDistribution.buildInviteMessage(requireContext()))
        startInvite(intent, R.string.contacts_open_sms_error)
    }

    private fun inviteByEmail(contact: AddressBookSyncContact) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${Uri.encode(contact.email.trim())}"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(contact.email.trim()))
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.contacts_invite_message))
            .putExtra(Intent.EXTRA_TEXT, FluxsDistribution.buildInviteMessage(requireContext()))
        startInvite(intent, R.string.contacts_open_email_error)
    }

    private fun startInvite(intent: Intent, errorResId: Int) {
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            showStatus(getString(errorResId), isError = true)
        }
    }

    private fun showStatus(message: String, isError: Boolean) {
        binding.contactsStatusText.visibility = View.VISIBLE
        binding.contactsStatusText.text = message
        binding.contactsStatusText.setTextColor(
            ContextCompat.getColor(requireContext(), if (isError) R.color.fluxs_danger else R.color.fluxs_muted),
        )
    }

    private fun hideStatus() {
        binding.contactsStatusText.visibility = View.GONE
        binding.contactsStatusText.text = ""
    }

    /**
     * An address-book entry and, once matched, the app user with the same phone or email.
     */
    private data class PhoneContact(
        val contact: AddressBookSyncContact,
        val appUser: DirectContact?,
    )

    private inner class PhoneContactsAdapter : RecyclerView.Adapter<PhoneContactsAdapter.PhoneContactViewHolder>() {
        private val items = mutableListOf<PhoneContact>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhoneContactViewHolder =
            PhoneContactViewHolder(ItemPhoneContactBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: PhoneContactViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        fun replaceItems(newItems: List<PhoneContact>) {
            items.clear()
            items += newItems
            notifyDataSetChanged()
        }

        inner class PhoneContactViewHolder(
            private val itemBinding: ItemPhoneContactBinding,
        ) : RecyclerView.ViewHolder(itemBinding.root) {

            fun bind(item: PhoneContact) {
                val contact = item.contact
                val name = contact.name.ifBlank { contact.phone.ifBlank { contact.email } }
                itemBinding.phoneContactNameText.text = name
                // "Anna Smirnova" gives "AS"; a name without letters or digits gives "?".
                itemBinding.phoneContactInitialsText.text = name.trim().split(Regex("\\s+"))
                    .mapNotNull { word -> word.firstOrNull { it.isLetterOrDigit() } }
                    .take(2)
                    .joinToString("")
                    .uppercase()
                    .ifBlank { "?" }
                itemBinding.phoneContactSubtitleText.text = listOf(contact.phone, contact.email)
                    .filter { it.isNotBlank() }
                    .joinToString(" • ")
                    .ifBlank { getString(R.string.contacts_status_no_details) }

                // App users get a chat button; everyone else is offered the invites their details
                // allow.
                val appUser = item.appUser
                itemBinding.phoneContactAppBadgeText.visibility = if (appUser != null) View.VISIBLE else View.GONE
                itemBinding.phoneContactFluxsButton.visibility = if (appUser != null) View.VISIBLE else View.GONE
                itemBinding.phoneContactSmsButton.visibility =
                    if (appUser == null && contact.phone.isNotBlank()) View.VISIBLE else View.GONE
                itemBinding.phoneContactEmailButton.visibility =
                    if (appUser == null && contact.email.isNotBlank()) View.VISIBLE else View.GONE
                itemBinding.phoneContactFluxsButton.setOnClickListener { appUser?.let(::openChat) }
                itemBinding.phoneContactSmsButton.setOnClickListener { inviteBySms(contact) }
                itemBinding.phoneContactEmailButton.setOnClickListener { inviteByEmail(contact) }
            }
        }
    }
}
