/*
 * Runs the sign-in screen: it pre-fills the remembered email, skips straight to the home screen
 * when a session exists and no account is being added, and otherwise waits for a button press.
 * Email sign-in validates both fields, disables the form, calls FluxsRepository.authenticate on a
 * background thread, then posts the result back to the UI thread to show status or navigate. The
 * Yandex and VK buttons open the repository's redirect URL in an external viewer. The
 * "add_account" argument is read here and also passed on to registration.
 */
package io.alsabex.fluxs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import io.alsabex.fluxs.databinding.FragmentLoginBinding
import kotlin.concurrent.thread

class LoginFragment : Fragment() {

    private var _binding: FragmentLoginBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; calling it outside that window throws.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentLoginBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindBranding()
        binding.loginField.setText(FluxsRepository.getRememberedEmail())
        // Sets the neutral status first, so the screen shows it even when the auto-navigation
        // below leaves immediately.
        showStatus(getString(R.string.login_status_ready), isError = false)

        // With "add_account" true, the form stays open despite an existing session, so another
        // account can sign in.
        if (FluxsRepository.hasActiveSession() && !isAddingAccount()) {
            navigateToHome()
            return
        }

        binding.signInButton.setOnClickListener { attemptLogin() }
        binding.registerButton.setOnClickListener {
            findNavController().navigate(
                R.id.action_loginFragment_to_registerFragment,
                bundleOf("add_account" to isAddingAccount()),
            )
        }
        binding.yandexLoginButton.setOnClickListener { openOAuthLogin("yandex") }
        binding.vkLoginButton.setOnClickListener { openOAuthLogin("vk") }
    }

    /**
     * Missing arguments or a missing key both give false; only an explicit true counts.
     */
    private fun isAddingAccount(): Boolean = arguments?.getBoolean("add_account", false) == true

    private fun bindBranding() {
        val assets = FluxsBranding.resolveAssets(requireContext())
        binding.loginBrandOrbitalImage.setImageResource(assets.orbitalResId)
        binding.loginBrandWordmarkImage.setImageResource(assets.wordmarkResId)
    }

    private fun attemptLogin() {
        val email = binding.loginField.text?.toString()?.trim().orEmpty()
        val password = binding.passwordField.text?.toString()?.trim().orEmpty()

        binding.loginFieldLayout.error = null
        binding.passwordFieldLayout.error = null

        var hasError = false

        if (email.isBlank()) {
            binding.loginFieldLayout.error = getString(R.string.login_error_empty_email)
            hasError = true
        }

        if (password.isBlank()) {
            binding.passwordFieldLayout.error = getString(R.string.login_error_empty_password)
            hasError = true
        }

        // Both checks run before returning, so two empty fields show two errors at once.
        if (hasError) {
            return
        }

        setLoadingState(true)
        showStatus(getString(R.string.login_button_loading), isError = false)

        // The authenticate call runs off the main thread; the form stays disabled until the
        // callback below re-enables it.
        thread(name = "fluxs-login") {
            val result = FluxsRepository.authenticate(email, password)

            activity?.runOnUiThread {
                // The view may be destroyed while the request runs; touching binding then would
                // throw.
                if (!isAdded || _binding == null) return@runOnUiThread
                setLoadingState(false)

                when (result) {
                    is FluxsResult.Success -> {
                        showStatus(getString(R.string.login_status_success), isError = false)
                        navigateToHome()
                    }

                    is FluxsResult.Error -> {
                        showStatus(
                            getString(R.string.login_status_error_prefix, result.message),
                            isError = true,
                        )
                    }
                }
            }
        }
    }

    private fun openOAuthLogin(provider: String) {
        val url = FluxsRepository.oauthRedirectUrl(provider)
        showStatus(getString(R.string.login_oauth_loading), isError = false)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Throwable) {
            showStatus(getString(R.string.login_oauth_open_error), isError = true)
        }
    }

    private fun setLoadingState(isLoading: Boolean) {
        binding.signInButton.isEnabled = !isLoading
        binding.registerButton.isEnabled = !isLoading
        binding.yandexLoginButton.isEnabled = !isLoading
        binding.vkLoginButton.isEnabled = !isLoading
        binding.loginField.isEnabled = !isLoading
        binding.passwordField.isEnabled = !isLoading
        binding.signInButton.text = getString(
            if (isLoading) R.string.login_button_loading else R.string.login_button,
        )
    }

    private fun showStatus(message: String, isError: Boolean) {
        binding.loginStatusText.text = message
        binding.loginStatusText.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (isError) R.color.fluxs_danger else R.color.fluxs_muted,
            ),
        )
    }

    private fun navigateToHome() {
        val navController = findNavController()
        // Navigates only from this destination, so a repeated call after leaving does not fire the
        // action from the wrong screen.
        if (navController.currentDestination?.id == R.id.loginFragment) {
            navController.navigate(R.id.action_loginFragment_to_homeFragment)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so views are not held after destruction; the UI callback above checks
        // for this null.
        _binding = null
    }
}
