/*
 * Runs a two-stage sign-up screen. First a form (name, username, email, phone, password) is
 * checked locally and sent to FluxsRepository on a background thread; on success the same screen
 * switches to entering a code. The awaitingVerification flag decides what the single submit button
 * does and which inputs setLoadingState enables, while pendingEmail and pendingExpiresAt carry the
 * server's reply into verifying, resending and the countdown. Each background result is posted
 * back with runOnUiThread and dropped if the view is gone, because onDestroyView clears _binding.
 * A verified code leads to the home destination.
 */
package io.alsabex.fluxs

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import io.alsabex.fluxs.databinding.FragmentRegisterBinding
import java.time.OffsetDateTime
import kotlin.concurrent.thread

class RegisterFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; binding throws outside that window, so
     * code that can run late (thread callbacks, timer callbacks) reads _binding directly.
     */
    private var _binding: FragmentRegisterBinding? = null
    private val binding get() = _binding!!
    /**
     * Set to true only after a successful register call and never reset here, so once a code is
     * sent the form fields stay locked. It lives on the fragment, not the view, so it keeps its
     * value across view recreation.
     */
    private var awaitingVerification = false
    /**
     * Blank until the first successful register or resend; while blank, verify and resend fall
     * back to the email field's text.
     */
    private var pendingEmail = ""
    /**
     * Raw expiry string from the server, parsed as an ISO-8601 offset date-time in startCodeTimer.
     */
    private var pendingExpiresAt = ""
    /**
     * At most one countdown is referenced at a time, because startCodeTimer cancels the previous
     * one first.
     */
    private var codeCountDownTimer: CountDownTimer? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentRegisterBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * applyVerificationMode runs after the fields are filled so the visible inputs, their enabled
     * state and the button label all match the current value of awaitingVerification.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindBranding()
        binding.registerEmailField.setText(FluxsRepository.getRememberedEmail())
        showStatus(getString(R.string.register_status_ready), false)
        applyVerificationMode()

        // One button serves both stages, and the flag chooses the action at click time.
        binding.registerSubmitButton.setOnClickListener {
            if (awaitingVerification) {
                attemptVerifyRegistration()
            } else {
                attemptRegister()
            }
        }
        binding.registerResendCodeButton.setOnClickListener {
            resendRegistrationCode()
        }
        binding.registerBackButton.setOnClickListener {
            findNavController().navigateUp()
        }
    }

    private fun bindBranding() {
        val brandAssets = FluxsBranding.resolveAssets(requireContext())
        binding.registerBrandOrbitalImage.setImageResource(brandAssets.orbitalResId)
        binding.registerBrandWordmarkImage.setImageResource(brandAssets.wordmarkResId)
    }

    /**
     * Every check runs before the early return, so all invalid fields show their errors at once.
     * Values are trimmed, so a password of "  abcdefg " counts as 7 characters and fails the
     * length check. Username is optional: blank passes, otherwise only letters, digits, dot,
     * underscore and hyphen are allowed, so "ab c" fails on the space.
     */
    private fun attemptRegister() {
        val name = binding.registerNameField.text?.toString()?.trim().orEmpty()
        val username = binding.registerUsernameField.text?.toString()?.trim().orEmpty()
        val email = binding.registerEmailField.text?.toString()?.trim().orEmpty()
        val phone = binding.registerPhoneField.text?.toString()?.trim().orEmpty()
        val password = binding.registerPasswordField.text?.toString()?.trim().orEmpty()
        val passwordConfirm = binding.registerPasswordConfirmField.text?.toString()?.trim().orEmpty()

        clearErrors()
        var hasError = false

        if (name.isBlank()) {
            binding.registerNameLayout.error = getString(R.string.register_error_empty_name)
            hasError = true
        }
        if (username.isNotBlank() && !username.matches(Regex("^[A-Za-z0-9._-]+$"))) {
            binding.registerUsernameLayout.error = getString(R.string.register_error_invalid_username)
            hasError = true
        }
        if (email.isBlank()) {
            binding.registerEmailLayout.error = getString(R.string.login_error_empty_email)
            hasError = true
        }
        if (phone.isBlank()) {
            binding.registerPhoneLayout.error = getString(R.string.register_error_empty_phone)
            hasError = true
        }
        if (password.isBlank()) {
            binding.registerPasswordLayout.error = getString(R.string.login_error_empty_password)
            hasError = true
        } else if (password.length < 8) {
            binding.registerPasswordLayout.error = getString(R.string.register_error_short_password)
            hasError = true
        }
        // Both sides are trimmed before comparing, so confirm values that differ only by
        // surrounding spaces still match.
        if (passwordConfirm != password) {
            binding.registerPasswordConfirmLayout.error = getString(R.string.register_error_password_mismatch)
            hasError = true
        }

        if (hasError) {
            return
        }

        // Disables submit and back while the request runs, so a second tap cannot start a parallel
        // registration.
        setLoadingState(true)
        showStatus(getString(R.string.register_button_loading), false)

        thread(name = "fluxs-register") {
            val result = FluxsRepository.register(name, username, email, phone, password, passwordConfirm)
            activity?.runOnUiThread {
                // The fragment may have been detached, or its view destroyed, while the request
                // ran; touching binding then would throw, so the result is discarded.
                if (!isAdded || _binding == null) return@runOnUiThread
                setLoadingState(false)
                when (result) {
                    is FluxsResult.Success -> {
                        // The email the server reports wins; if it is blank, the typed email is
                        // used.
                        pendingEmail = result.value.email.ifBlank { email }
                        pendingExpiresAt = result.value.expiresAt
                        // The flag is set before applyVerificationMode so the code field appears
                        // and the form locks. startCodeTimer reads the pendingExpiresAt value
                        // assigned just above.
                        awaitingVerification = true
                        applyVerificationMode()
                        startCodeTimer()
                        showStatus(
                            getString(R.string.register_status_code_sent, pendingEmail),
                            false
                        )
                    }
                    is FluxsResult.Error -> {
                        showStatus(getString(R.string.register_status_error_prefix, result.message), true)
                    }
                }
            }
        }
    }

    /**
     * Uses pendingEmail rather than the now-disabled email field. The code only has to be exactly
     * six characters after trimming; its content is not checked here.
     */
    private fun attemptVerifyRegistration() {
        val email = pendingEmail.ifBlank { binding.registerEmailField.text?.toString()?.trim().orEmpty() }
        val code = binding.registerCodeField.text?.toString()?.trim().orEmpty()

        binding.registerCodeLayout.error = null
        if (code.length != 6) {
            binding.registerCodeLayout.error = getString(R.string.register_error_invalid_code)
            return
        }

        setLoadingState(true)
        showStatus(getString(R.string.register_verify_button_loading), false)

        thread(name = "fluxs-register-verify") {
            val result = FluxsRepository.verifyRegistration(email, code)
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) return@runOnUiThread
                setLoadingState(false)
                when (result) {
                    is FluxsResult.Success -> {
                        showStatus(getString(R.string.register_status_success), false)
                        navigateToHome()
                    }
                    is FluxsResult.Error -> {
                        showStatus(getString(R.string.register_status_error_prefix, result.message), true)
                    }
                }
            }
        }
    }

    /**
     * Only the resend button is disabled during the request; the submit button stays usable. A
     * blank email puts the error on the email layout and sends nothing.
     */
    private fun resendRegistrationCode() {
        val email = pendingEmail.ifBlank { binding.registerEmailField.text?.toString()?.trim().orEmpty() }
        if (email.isBlank()) {
            binding.registerEmailLayout.error = getString(R.string.login_error_empty_email)
            return
        }

        binding.registerResendCodeButton.isEnabled = false
        showStatus(getString(R.string.register_resend_code_loading), false)

        thread(name = "fluxs-register-resend") {
            val result = FluxsRepository.resendRegistrationCode(email)
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) return@runOnUiThread
                // Re-enabled whether the resend succeeded or failed.
                binding.registerResendCodeButton.isEnabled = true
                when (result) {
                    is FluxsResult.Success -> {
                        pendingEmail = result.value.email.ifBlank { email }
                        pendingExpiresAt = result.value.expiresAt
                        // Restarts the countdown from the newly returned expiry, replacing the
                        // running timer.
                        startCodeTimer()
                        showStatus(
                            getString(R.string.register_status_code_sent, pendingEmail),
                            false
                        )
                    }
                    is FluxsResult.Error -> {
                        showStatus(getString(R.string.register_status_error_prefix, result.message), true)
                    }
                }
            }
        }
    }

    private fun clearErrors() {
        binding.registerNameLayout.error = null
        binding.registerUsernameLayout.error = null
        binding.registerEmailLayout.error = null
        binding.registerPhoneLayout.error = null
        binding.registerPasswordLayout.error = null
        binding.registerPasswordConfirmLayout.error = null
        binding.registerCodeLayout.error = null
    }

    /**
     * Visibility follows the flag; setLoadingState(false) then brings the enabled states and the
     * submit label in line with it.
     */
    private fun applyVerificationMode() {
        binding.registerCodeLayout.visibility = if (awaitingVerification) View.VISIBLE else View.GONE
        binding.registerResendCodeButton.visibility = if (awaitingVerification) View.VISIBLE else View.GONE
        setLoadingState(false)
    }

    /**
     * While loading, every input and button it touches is disabled. When idle before verification,
     * the form is enabled and the code and resend controls are off. When idle after a code was
     * sent, the form is off and only the code field and resend are on. The submit label is picked
     * from the same two flags.
     */
    private fun setLoadingState(isLoading: Boolean) {
        val formEnabled = !isLoading && !awaitingVerification
        binding.registerSubmitButton.isEnabled = !isLoading
        binding.registerBackButton.isEnabled = !isLoading
        binding.registerNameField.isEnabled = formEnabled
        binding.registerUsernameField.isEnabled = formEnabled
        binding.registerEmailField.isEnabled = formEnabled
        binding.registerPhoneField.isEnabled = formEnabled
        binding.registerPasswordField.isEnabled = formEnabled
        binding.registerPasswordConfirmField.isEnabled = formEnabled
        binding.registerCodeField.isEnabled = !isLoading && awaitingVerification
        binding.registerResendCodeButton.isEnabled = !isLoading && awaitingVerification
        binding.registerSubmitButton.text = when {
            isLoading && awaitingVerification -> getString(R.string.register_verify_button_loading)
            isLoading -> getString(R.string.register_button_loading)
            awaitingVerification -> getString(R.string.register_verify_button)
            else -> getString(R.string.register_button)
        }
    }

    private fun startCodeTimer() {
        stopCodeTimer()
        // Falls back to a ten-minute window when the expiry can't be parsed.
        val expiresAtMillis = runCatching {
            OffsetDateTime.parse(pendingExpiresAt).toInstant().toEpochMilli()
        }.getOrNull() ?: (System.currentTimeMillis() + 10 * 60 * 1000L)
        // Example: an expiry 270 s ahead gives 270000 ms, first shown as 4 minutes 30 seconds. An
        // expiry already in the past clamps to 0, so the timer soon reaches onFinish and shows the
        // expired text.
        val remainingMillis = (expiresAtMillis - System.currentTimeMillis()).coerceAtLeast(0L)
        renderCodeTimer(remainingMillis)

        codeCountDownTimer = object : CountDownTimer(
            remainingMillis,
            1000L
        ) {
            // Keeps the timer from updating a destroyed view if it was not cancelled in time.
            override fun onTick(millisUntilFinished: Long) {
                if (_binding == null || !isAdded) {
                    stopCodeTimer()
                    return
                }
                renderCodeTimer(millisUntilFinished)
            }

            // Reads _binding and context as nullable values, so a late finish after the view is
            // gone does nothing instead of throwing.
            override fun onFinish() {
                val binding = _binding ?: return
                val context = context ?: return
                binding.registerCodeTimerText.text = getString(R.string.register_code_timer_expired)
                binding.registerCodeTimerText.setTextColor(
                    ContextCompat.getColor(context, R.color.fluxs_danger)
                )
            }
        }.start()
    }

    /**
     * Does nothing when no timer is running.
     */
    private fun stopCodeTimer() {
        codeCountDownTimer?.cancel()
        codeCountDownTimer = null
    }

    /**
     * Example: 125400 ms becomes 125 seconds, passed to the format string as 2 minutes and 5
     * seconds. The color is reset to muted because an earlier onFinish may have turned it to
     * danger.
     */
    private fun renderCodeTimer(millisUntilFinished: Long) {
        val binding = _binding ?: return
        val context = context ?: return
        val secondsRemaining = (millisUntilFinished / 1000L).coerceAtLeast(0L)
        val minutes = secondsRemaining / 60L
        val seconds = secondsRemaining % 60L
        binding.registerCodeTimerText.text =
            getString(R.string.register_code_timer_value, minutes, seconds)
        binding.registerCodeTimerText.setTextColor(
            ContextCompat.getColor(context, R.color.fluxs_muted)
        )
    }

    /**
     * Uses requireContext, so it must only be called while the fragment is attached; the
     * background callbacks check isAdded before reaching it.
     */
    private fun showStatus(message: String, isError: Boolean) {
        binding.registerStatusText.text = message
        binding.registerStatusText.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (isError) R.color.fluxs_danger else R.color.fluxs_muted
            )
        )
    }

    /**
     * Navigates only while the current destination is still this fragment, so a repeated success
     * cannot fire the action from a destination that lacks it.
     */
    private fun navigateToHome() {
        val navController = findNavController()
        if (navController.currentDestination?.id == R.id.registerFragment) {
            navController.navigate(R.id.action_registerFragment_to_homeFragment)
        }
    }

    /**
     * The timer is cancelled before _binding is cleared, so no tick renders into a released view.
     */
    override fun onDestroyView() {
        stopCodeTimer()
        super.onDestroyView()
        _binding = null
    }
}
