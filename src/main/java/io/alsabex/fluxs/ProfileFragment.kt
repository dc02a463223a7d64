/*
 * Shows and edits the signed-in user's profile. It loads the profile, fills the form, lets the
 * user pick a new avatar, saves name, username and phone, changes the password, and switches
 * between or adds stored accounts. Each repository call runs on a plain background thread and
 * posts its result back with runOnUiThread, where it first checks isAdded and _binding so that a
 * result arriving after the view is gone is dropped. A picked avatar stays in
 * selectedAvatarAttachment and selectedAvatarPreviewBitmap until a save succeeds. setLoadingState
 * locks the controls while a request runs, and showStatus reports progress and errors in a single
 * status line.
 */
package io.alsabex.fluxs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.navigation.navOptions
import io.alsabex.fluxs.databinding.FragmentProfileBinding
import kotlin.concurrent.thread

class ProfileFragment : Fragment() {
    private var _binding: FragmentProfileBinding? = null
    /**
     * Throws when _binding is null, which is before onCreateView and after onDestroyView. For that
     * reason the background callbacks test _binding and not binding.
     */
    private val binding get() = _binding!!
    /**
     * Set from each successful load or save, and cleared on an account switch.
     */
    private var currentProfile: UserProfile? = null
    private var selectedAvatarAttachment: OutgoingAttachment? = null
    private var selectedAvatarPreviewBitmap: Bitmap? = null
    /**
     * Registered as a field initializer, so registration happens while the fragment is
     * constructed. The Activity Result API requires registration before the fragment is created.
     */
    private val avatarPicker: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (!isAdded || _binding == null || uri == null) return@registerForActivityResult
        val resolver = requireContext().contentResolver
        // Fallback name, kept when the provider returns no display name or a blank one.
        var fileName = "avatar.jpg"
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // getColumnIndex returns -1 when the column is absent, so index >= 0 guards the read.
            if (cursor.moveToFirst() && index >= 0) {
                fileName = cursor.getString(index)?.takeIf { it.isNotBlank() } ?: fileName
            }
        }
        // Reads the whole file into memory. It is null when the provider cannot open a stream, and
        // in that case nothing is selected and an error is shown.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
        if (bytes == null) {
            showStatus(getString(R.string.profile_photo_read_error), true)
            return@registerForActivityResult
        }
        // Falls back to image/jpeg when the resolver reports no type or a blank one.
        val mimeType = resolver.getType(uri)?.takeIf { it.isNotBlank() } ?: "image/jpeg"
        selectedAvatarAttachment = OutgoingAttachment(
            fileName = fileName,
            mimeType = mimeType,
            sizeBytes = bytes.size.toLong(),
            bytes = bytes,
        )
        // Show the picked photo as a local preview until the profile is saved.
        selectedAvatarPreviewBitmap = null
        // decodeByteArray returns null for bytes it cannot decode. The attachment stays selected
        // and is still uploaded on save, but no preview bitmap is kept, because it was reset just
        // above.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { bitmap ->
            val circularBitmap = FluxsAvatarLoader.toCircularBitmap(bitmap)
            selectedAvatarPreviewBitmap = circularBitmap
            // Shows the image view and hides the initials view, so the preview replaces any
            // initials placeholder.
            binding.profileAvatarImage.visibility = View.VISIBLE
            binding.profileAvatarInitialsText.visibility = View.GONE
            binding.profileAvatarImage.setImageBitmap(circularBitmap)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.profileAvatarButton.setOnClickListener {
            avatarPicker.launch("image/*")
        }
        binding.profileSaveButton.setOnClickListener { saveProfile() }
        binding.profilePasswordButton.setOnClickListener { changePassword() }
        binding.profileSwitchAccountButton.setOnClickListener { showAccountSwitcher() }
        binding.profileAddAccountButton.setOnClickListener { openAddAccountLogin() }
        // Runs before the load so the active-account label appears straight away from the local
        // session. renderProfile refreshes it again after the load.
        renderAccountSwitcher()
        loadProfile()
    }

    private fun loadProfile() {
        showStatus(getString(R.string.profile_loading), false)
        setLoadingState(true)

        // activity is null if the fragment has been detached, and then the result is dropped
        // without touching the view.
        thread(name = "fluxs-profile-load") {
            val result = FluxsRepository.getProfile()
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) return@runOnUiThread
                setLoadingState(false)
                when (result) {
                    is FluxsResult.Success -> {
                        currentProfile = result.value
                        renderProfile(result.value)
                        hideStatus()
                    }
                    is FluxsResult.Error -> {
                        // The view keeps whatever it showed before, and only the error message is
                        // added.
                        showStatus(getString(R.string.profile_error_prefix, result.message), true)
                    }
                }
            }
        }
    }

    private fun renderProfile(profile: UserProfile) {
        binding.profileNameField.setText(profile.name)
        binding.profileUsernameField.setText(profile.username)
        binding.profilePhoneField.setText(profile.phone)
        binding.profileEmailText.text = getString(R.string.profile_email_label, profile.email)
        // Skips the rebind while a pick is pending, so a reload does not overwrite the local
        // preview. When the name is blank the email is passed as the title.
        if (selectedAvatarAttachment == null) {
            FluxsAvatarLoader.bind(
                imageView = binding.profileAvatarImage,
                initialsView = binding.profileAvatarInitialsText,
                title = profile.name.ifBlank { profile.email },
                avatarUrl = profile.avatarUrl,
            )
        }
        renderAccountStatus(profile)
        renderAccountSwitcher()
    }

    private fun renderAccountSwitcher() {
        val session = FluxsRepository.getCurrentSession()
        val accounts = FluxsRepository.getStoredAccounts()
        // Builds the active label. A session with "Ana" and "ana@x" gives "Ana / ana@x". With no
        // session, or with both fields blank, the remembered email is used.
        val activeLabel = listOfNotNull(
            session?.userName?.takeIf { it.isNotBlank() },
            session?.userEmail?.takeIf { it.isNotBlank() },
        ).joinToString(" / ").ifBlank { FluxsRepository.getRememberedEmail() }
        binding.profileActiveAccountText.text =
            getString(R.string.profile_accounts_active_label, activeLabel)
        // Switching needs at least one other stored account. With one account the button is
        // disabled and dimmed to alpha 0.54.
        binding.profileSwitchAccountButton.isEnabled = accounts.size > 1
        binding.profileSwitchAccountButton.alpha = if (accounts.size > 1) 1f else 0.54f
    }

    private fun showAccountSwitcher() {
        val accounts = FluxsRepository.getStoredAccounts()
        // Checks again here because setLoadingState and renderAccountSwitcher are the only places
        // that manage the button state.
        if (accounts.size <= 1) {
            showStatus(getString(R.string.profile_accounts_no_other), false)
            return
        }

        val currentAccountId = FluxsRepository.activeAccountId
        val labels = accounts.map { account ->
            val name = account.userName.takeIf { it.isNotBlank() } ?: account.userEmail
            val label = listOf(name, account.userEmail)
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(" / ")
            // Marks the active account with its own string so it can be told apart in the list.
            if (account.accountId == currentAccountId) {
                getString(R.string.profile_accounts_current_item, label)
            } else {
                label
            }
        }

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.profile_accounts_switch_title)
            .setItems(labels.toTypedArray()) { _, index ->
                val account = accounts.getOrNull(index) ?: return@setItems
                // Choosing the account that is already active does nothing.
                if (account.accountId == currentAccountId) return@setItems
                if (FluxsRepository.switchAccount(account.accountId)) {
                    // Stops the family location manager before the new account's profile is
                    // loaded. It also clears the pending avatar so it is not uploaded for the new
                    // account.
                    FluxsFamilyLocationManager.stop(requireContext().applicationContext)
                    selectedAvatarAttachment = null
                    selectedAvatarPreviewBitmap = null
                    currentProfile = null
                    renderAccountSwitcher()
                    loadProfile()
                    // Replaces the loading message that loadProfile just set. A successful load
                    // then clears it with hideStatus.
                    showStatus(getString(R.string.profile_accounts_switched), false)
                } else {
                    showStatus(getString(R.string.profile_accounts_switch_error), true)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun openAddAccountLogin() {
        // Opens login with add_account set. launchSingleTop stops a second login destination from
        // stacking if one is already on top.
        findNavController().navigate(
            R.id.loginFragment,
            bundleOf("add_account" to true),
            navOptions { launchSingleTop = true },
        )
    }

    private fun renderAccountStatus(profile: UserProfile) {
        // A blank status label shows a placeholder string instead.
        binding.profileStatusLabelText.text =
            profile.statusLabel.ifBlank { getString(R.string.profile_status_empty) }
        // With no media URL the drawable is cleared and the view hidden, so media from a previous
        // account does not remain visible.
        if (profile.statusMediaUrl.isBlank()) {
            binding.profileStatusMediaImage.setImageDrawable(null)
            binding.profileStatusMediaImage.visibility = View.GONE
        } else {
            binding.profileStatusMediaImage.visibility = View.VISIBLE
            FluxsStatusMediaLoader.bind(binding.profileStatusMediaImage, profile.statusMediaUrl)
        }
    }

    private fun saveProfile() {
        // Null text becomes an empty string, and all inputs are trimmed.
        val name = binding.profileNameField.text?.toString()?.trim().orEmpty()
        val username = binding.profileUsernameField.text?.toString()?.trim().orEmpty()
        val phone = binding.profilePhoneField.text?.toString()?.trim().orEmpty()

        // Clears old errors first so a field that has been fixed loses its message.
        binding.profileNameLayout.error = null
        binding.profileUsernameLayout.error = null

        if (name.isBlank()) {
            binding.profileNameLayout.error = getString(R.string.profile_name_required)
            return
        }
        // The username is optional. If one is given it may only contain ASCII letters, digits,
        // dot, underscore and hyphen, so "ana.b_1" passes and "ana b" fails. Validation stops at
        // the first failing field.
        if (username.isNotBlank() && !username.matches(Regex("^[A-Za-z0-9._-]+$"))) {
            binding.profileUsernameLayout.error = getString(R.string.profile_username_invalid)
            return
        }

        setLoadingState(true)
        showStatus(getString(R.string.profile_loading), false)

        thread(name = "fluxs-profile-save") {
            // Passes the pending avatar, which is null when nothing new was picked.
            val result = FluxsRepository.updateProfile(name, username, phone, selectedAvatarAttachment)
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) return@runOnUiThread
                setLoadingState(false)
                when (result) {
                    is FluxsResult.Success -> {
                        // Gives the preview bitmap to FluxsAvatarLoader.remember under the avatar
                        // URL the server returned. This happens before renderProfile binds the
                        // avatar from that URL.
                        selectedAvatarPreviewBitmap?.let { bitmap ->
                            FluxsAvatarLoader.remember(result.value.avatarUrl, bitmap)
                        }
                        // Cleared before renderProfile so that its selectedAvatarAttachment check
                        // lets the avatar rebind.
                        selectedAvatarAttachment = null
                        selectedAvatarPreviewBitmap = null
                        currentProfile = result.value
                        renderProfile(result.value)
                        showStatus(getString(R.string.profile_saved), false)
                    }
                    is FluxsResult.Error -> {
                        showStatus(getString(R.string.profile_error_prefix, result.message), true)
                    }
                }
            }
        }
    }

    private fun changePassword() {
        // The passwords are trimmed as well, so spaces at either end are not sent.
        val currentPassword = binding.profileCurrentPasswordField.text?.toString()?.trim().orEmpty()
        val newPassword = binding.profileNewPasswordField.text?.toString()?.trim().orEmpty()
        val newPasswordConfirmation = binding.profileNewPasswordConfirmField.text?.toString()?.trim().orEmpty()

        binding.profileCurrentPasswordLayout.error = null
        binding.profileNewPasswordLayout.error = null
        binding.profileNewPasswordConfirmLayout.error = null

        // All three checks run so that every invalid field shows its error at once. An empty
        // current password together with "abc" marks two fields, or three if the confirmation
        // differs.
        var hasError = false
        if (currentPassword.isBlank()) {
            binding.profileCurrentPasswordLayout.error = getString(R.string.login_error_empty_password)
            hasError = true
        }
        // A new password of "abc" (3 characters) fails, and "abcdefgh" (8 characters) passes.
        if (newPassword.length < 8) {
            binding.profileNewPasswordLayout.error = getString(R.string.profile_password_short)
            hasError = true
        }
        if (newPassword != newPasswordConfirmation) {
            binding.profileNewPasswordConfirmLayout.error = getString(R.string.profile_password_mismatch)
            hasError = true
        }
        if (hasError) return

        setLoadingState(true)
        showStatus(getString(R.string.profile_loading), false)

        thread(name = "fluxs-profile-password") {
            val result = FluxsRepository.changePassword(
                currentPassword = currentPassword,
                password = newPassword,
                passwordConfirmation = newPasswordConfirmation,
            )
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) return@runOnUiThread
                setLoadingState(false)
                when (result) {
                    is FluxsResult.Success -> {
                        // The fields are cleared only on success. On an error they keep their
                        // values so the user can retry.
                        binding.profileCurrentPasswordField.setText("")
                        binding.profileNewPasswordField.setText("")
                        binding.profileNewPasswordConfirmField.setText("")
                        showStatus(getString(R.string.profile_password_saved), false)
                    }
                    is FluxsResult.Error -> {
                        showStatus(getString(R.string.profile_password_error_prefix, result.message), true)
                    }
                }
            }
        }
    }

    private fun setLoadingState(isLoading: Boolean) {
        binding.profileAvatarButton.isEnabled = !isLoading
        binding.profileSaveButton.isEnabled = !isLoading
        binding.profilePasswordButton.isEnabled = !isLoading
        // Re-enabled only when there is more than one stored account, matching
        // renderAccountSwitcher. The alpha is not changed here.
        binding.profileSwitchAccountButton.isEnabled = !isLoading && FluxsRepository.getStoredAccounts().size > 1
        binding.profileAddAccountButton.isEnabled = !isLoading
        binding.profileNameField.isEnabled = !isLoading
        binding.profileUsernameField.isEnabled = !isLoading
        binding.profilePhoneField.isEnabled = !isLoading
        binding.profileCurrentPasswordField.isEnabled = !isLoading
        binding.profileNewPasswordField.isEnabled = !isLoading
        binding.profileNewPasswordConfirmField.isEnabled = !isLoading
    }

    private fun showStatus(message: String, isError: Boolean) {
        binding.profileStatusText.text = message
        // Error messages use the danger color, and all other messages use the muted color.
        val colorRes = if (isError) R.color.fluxs_danger else R.color.fluxs_muted
        binding.profileStatusText.setTextColor(ContextCompat.getColor(requireContext(), colorRes))
    }

    private fun hideStatus() {
        // Empties the text but leaves the view's visibility unchanged.
        binding.profileStatusText.text = ""
    }

    override fun onDestroyView() {
        // Drops the preview bitmap and the pending avatar with the view. _binding is nulled after
        // super, and any pending thread callback then returns early.
        selectedAvatarPreviewBitmap = null
        selectedAvatarAttachment = null
        super.onDestroyView()
        _binding = null
    }
}
