/*
 * Settings screen that loads saved theme, accent, language and sound choices into its controls and
 * writes the user's changes back through FluxsAppearance and FluxsSoundSettings. Theme, accent and
 * language changes recreate the activity so the new value takes effect. Sound changes instead
 * refresh the notification channel and redraw the summary text in place. The view binding exists
 * only between onCreateView and onDestroyView, so the picker result and the update-check callback
 * check isAdded and _binding before touching views. Each bind step that restores a saved choice
 * checks it before attaching its listener, so the initial check never writes anything back.
 */
package io.alsabex.fluxs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.card.MaterialCardView
import io.alsabex.fluxs.databinding.FragmentSettingsBinding

private const val PRIVACY_POLICY_URL = "https://app-site.example/privacy-policy"

class SettingsFragment : Fragment() {
    /**
     * Holds the binding only while the view exists; it is cleared in onDestroyView.
     */
    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws if read outside the view lifecycle, so asynchronous callbacks test _binding before
     * using this accessor.
     */
    private val binding get() = _binding!!
    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created.
     */
    private val notificationSoundPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK || !isAdded || _binding == null) {
            return@registerForActivityResult
        }
        // The extracted URI may be null, and applyPickedNotificationSound passes it on unchanged
        // to be judged.
        applyPickedNotificationSound(FluxsSoundSettings.pickedNotificationSoundUri(result.data))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Passes false for attachToParent because the fragment manager attaches the returned root
        // itself.
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindThemeMode()
        bindAccentPalette()
        bindSoundSettings()
        bindLanguageSettings()
        bindAppUpdateCard()
        bindBotsCard()
        bindPrivacyPolicyCard()
        binding.settingsStatusText.text = getString(R.string.settings_save_note_label)
        // The version is a fixed literal passed as the second format argument, not read from the
        // package info.
        binding.settingsFooterVersionText.text = getString(
            R.string.settings_footer_version_format,
            requireContext().getString(R.string.app_name),
            "1.1.225"
        )
    }

    private fun bindAppUpdateCard() {
        val context = requireContext()
        // The button is usable when either in-app updating or opening the public install page is
        // available.
        val canCheckUpdates = FluxsDistribution.isSelfUpdateEnabled() || FluxsDistribution.canOpenPublicInstallPage()
        binding.settingsAppVersionText.text = FluxsAppUpdateManager.describeInstalledBuild(context)
        binding.settingsUpdateStatusText.text = getString(FluxsDistribution.appUpdateHintResId())
        binding.settingsCheckUpdateButton.text = getString(FluxsDistribution.appUpdateButtonResId())
        binding.settingsCheckUpdateButton.isEnabled = canCheckUpdates
        // Besides being disabled, an unusable button is dimmed to 0.56 alpha.
        binding.settingsCheckUpdateButton.alpha = if (canCheckUpdates) 1f else 0.56f
        binding.settingsCheckUpdateButton.setOnClickListener {
            // Shows an interim status straight away; with self-update off it shows the
            // distribution hint instead of a "checking" message.
            binding.settingsUpdateStatusText.text = if (FluxsDistribution.isSelfUpdateEnabled()) {
                getString(R.string.app_update_checking_status)
            } else {
                getString(FluxsDistribution.appUpdateHintResId())
            }
            // checkForUpdates needs an AppCompatActivity, so a missing or different host ends the
            // click with the unavailable status.
            val activity = activity as? AppCompatActivity
            if (activity == null) {
                binding.settingsUpdateStatusText.text = getString(R.string.app_update_unavailable_status)
                return@setOnClickListener
            }
            FluxsAppUpdateManager.checkForUpdates(activity, true) { resultStatus ->
                if (isAdded && _binding != null) {
                    binding.settingsAppVersionText.text = FluxsAppUpdateManager.describeInstalledBuild(requireContext())
                    binding.settingsUpdateStatusText.text = resultStatus
                }
            }
        }
    }

    private fun bindBotsCard() {
        binding.settingsBotsCard.setOnClickListener {
            findNavController().navigate(R.id.action_settingsFragment_to_botsFragment)
        }
    }

    private fun bindPrivacyPolicyCard() {
        binding.settingsPrivacyPolicyCard.setOnClickListener { openPrivacyPolicy() }
        binding.settingsPrivacyPolicyButton.setOnClickListener { openPrivacyPolicy() }
    }

    private fun openPrivacyPolicy() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL))
        // startActivity throws when no app can handle the view intent, and runCatching turns that
        // into a short error toast instead of a crash.
        runCatching { startActivity(intent) }.onFailure {
            Toast.makeText(requireContext(), R.string.settings_privacy_policy_open_error_label, Toast.LENGTH_SHORT).show()
        }
    }

    private fun bindSoundSettings() {
        val context = requireContext()
        // Если сохранённый профиль звука был перенесён, обновляем звуковой канал уведомлений.
        if (FluxsSoundSettings.migrateUnsafeSoundProfile(context)) {
            FluxsNotificationCenter.refreshSoundChannel(context)
        }
        // Ringtone and alarm options are always disabled and dimmed, so the group offers only
        // silent or notification, and any stored profile other than SILENT is shown as
        // notification.
        binding.settingsSoundRingtone.isEnabled = false
        binding.settingsSoundRingtone.alpha = 0.48f
        binding.settingsSoundAlarm.isEnabled = false
        binding.settingsSoundAlarm.alpha = 0.48f
        when (FluxsSoundSettings.getSoundProfile(context)) {
            FluxsSystemSoundProfile.SILENT -> binding.settingsSoundProfileGroup.check(R.id.settingsSoundSilent)
            else -> binding.settingsSoundProfileGroup.check(R.id.settingsSoundNotification)
        }
        binding.settingsForegroundChatSoundSwitch.isChecked =
            FluxsSoundSettings.isForegroundChatSoundEnabled(context)
        renderSoundSummary()

        binding.settingsSoundProfileGroup.setOnCheckedChangeListener { _, checkedId ->
            val profile = when (checkedId) {
                R.id.settingsSoundSilent -> FluxsSystemSoundProfile.SILENT
                else -> FluxsSystemSoundProfile.NOTIFICATION
            }
            // applyPickedNotificationSound also calls check on the notification button, which runs
            // this listener; the comparison skips a second write and channel refresh when the
            // stored profile already matches.
            if (profile == FluxsSoundSettings.getSoundProfile(requireContext())) {
                return@setOnCheckedChangeListener
            }
            // Persists the profile before refreshing the channel, so the refresh reads the new
            // value.
            FluxsSoundSettings.setSoundProfile(requireContext(), profile)
            FluxsNotificationCenter.refreshSoundChannel(requireContext())
            renderSoundSummary()
        }

        binding.settingsForegroundChatSoundSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked == FluxsSoundSettings.isForegroundChatSoundEnabled(requireContext())) {
                return@setOnCheckedChangeListener
            }
            FluxsSoundSettings.setForegroundChatSoundEnabled(requireContext(), isChecked)
            renderSoundSummary()
        }
        // Launches the system sound picker through the launcher; the choice comes back in the
        // callback registered above.
        binding.settingsOpenNotificationSettingsButton.setOnClickListener {
            openNotificationSoundPicker()
        }
    }

    private fun bindLanguageSettings() {
        val context = requireContext()
        when (FluxsAppearance.getLanguageMode(context)) {
            FluxsLanguageMode.RUSSIAN -> binding.languageModeGroup.check(R.id.languageModeRussian)
            FluxsLanguageMode.ENGLISH -> binding.languageModeGroup.check(R.id.languageModeEnglish)
            FluxsLanguageMode.SYSTEM -> binding.languageModeGroup.check(R.id.languageModeSystem)
        }

        binding.languageModeGroup.setOnCheckedChangeListener { _, checkedId ->
            val selectedMode = when (checkedId) {
                R.id.languageModeRussian -> FluxsLanguageMode.RUSSIAN
                R.id.languageModeEnglish -> FluxsLanguageMode.ENGLISH
                else -> FluxsLanguageMode.SYSTEM
            }
            if (selectedMode == FluxsAppearance.getLanguageMode(requireContext())) {
                return@setOnCheckedChangeListener
            }
            FluxsAppearance.setLanguageMode(requireContext(), selectedMode)
            // Recreating the activity rebuilds this fragment, so the language group is restored
            // from the newly saved mode.
            requireActivity().recreate()
        }
    }

    private fun bindThemeMode() {
        val context = requireContext()
        when (FluxsAppearance.getThemeMode(context)) {
            FluxsThemeMode.SYSTEM -> binding.themeModeGroup.check(R.id.themeModeSystem)
            FluxsThemeMode.LIGHT -> binding.themeModeGroup.check(R.id.themeModeLight)
            FluxsThemeMode.DARK -> binding.themeModeGroup.check(R.id.themeModeDark)
        }

        binding.themeModeGroup.setOnCheckedChangeListener { _, checkedId ->
            val selectedMode = when (checkedId) {
                R.id.themeModeLight -> FluxsThemeMode.LIGHT
                R.id.themeModeDark -> FluxsThemeMode.DARK
                else -> FluxsThemeMode.SYSTEM
            }
            // Reselecting the current mode returns early, which avoids an activity recreation.
            if (selectedMode == FluxsAppearance.getThemeMode(requireContext())) {
                return@setOnCheckedChangeListener
            }
            FluxsAppearance.setThemeMode(requireContext(), selectedMode)
            requireActivity().recreate()
        }
    }

    private fun bindAccentPalette() {
        renderAccentSelection()

        binding.accentSunsetCard.setOnClickListener { selectAccent(FluxsAccentPalette.SUNSET) }
        binding.accentOceanCard.setOnClickListener { selectAccent(FluxsAccentPalette.OCEAN) }
        binding.accentLilacCard.setOnClickListener { selectAccent(FluxsAccentPalette.LILAC) }
        binding.accentForestCard.setOnClickListener { selectAccent(FluxsAccentPalette.FOREST) }
    }

    private fun selectAccent(palette: FluxsAccentPalette) {
        val current = FluxsAppearance.getAccentPalette(requireContext())
        if (palette == current) {
            return
        }

        // No re-render is needed here because the recreated activity builds a new view whose
        // bindAccentPalette redraws the selection.
        FluxsAppearance.setAccentPalette(requireContext(), palette)
        requireActivity().recreate()
    }

    private fun renderAccentSelection() {
        // Every swatch is tinted with its palette preview colour whatever is selected; only the
        // card styling marks the selection.
        val selected = FluxsAppearance.getAccentPalette(requireContext())
        binding.accentSunsetSwatch.backgroundTintList =
            android.content.res.ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), FluxsAccentPalette.SUNSET.previewColorResId)
            )
        binding.accentOceanSwatch.backgroundTintList =
            android.content.res.ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), FluxsAccentPalette.OCEAN.previewColorResId)
            )
        binding.accentLilacSwatch.backgroundTintList =
            android.content.res.ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), FluxsAccentPalette.LILAC.previewColorResId)
            )
        binding.accentForestSwatch.backgroundTintList =
            android.content.res.ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), FluxsAccentPalette.FOREST.previewColorResId)
            )
        styleAccentCard(binding.accentSunsetCard, FluxsAccentPalette.SUNSET, selected)
        styleAccentCard(binding.accentOceanCard, FluxsAccentPalette.OCEAN, selected)
        styleAccentCard(binding.accentLilacCard, FluxsAccentPalette.LILAC, selected)
        styleAccentCard(binding.accentForestCard, FluxsAccentPalette.FOREST, selected)
    }

    /**
     * The selected card gets a 2 px stroke in its own accent colour, 8 px elevation and full
     * alpha; every other card gets a 1 px outline stroke, no elevation and 0.92 alpha.
     */
    private fun styleAccentCard(card: MaterialCardView, palette: FluxsAccentPalette, selected: FluxsAccentPalette) {
        val accentColor = ContextCompat.getColor(requireContext(), palette.previewColorResId)
        val strokeDefault = ContextCompat.getColor(requireContext(), R.color.fluxs_outline)
        if (palette == selected) {
            card.strokeWidth = 2
            card.strokeColor = accentColor
            ViewCompat.setElevation(card, 8f)
        } else {
            card.strokeWidth = 1
            card.strokeColor = strokeDefault
            ViewCompat.setElevation(card, 0f)
        }
        // The background is reset to the surface colour on every call, so selected and unselected
        // cards differ only in stroke, elevation and alpha.
        card.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.fluxs_surface))
        card.alpha = if (palette == selected) 1f else 0.92f
    }

    /**
     * Builds the summary from stored values rather than control state, e.g. SILENT with the
     * open-chat sound on formats the silent label and the enabled label, then adds a newline and
     * the safe note.
     */
    private fun renderSoundSummary() {
        val context = requireContext()
        val selectedProfileLabelRes = when (FluxsSoundSettings.getSoundProfile(context)) {
            FluxsSystemSoundProfile.SILENT -> R.string.settings_sound_silent_label
            else -> R.string.settings_sound_notification_label
        }
        val openedChatLabelRes = if (FluxsSoundSettings.isForegroundChatSoundEnabled(context)) {
            R.string.settings_sound_open_chat_enabled_label
        } else {
            R.string.settings_sound_open_chat_disabled_label
        }
        binding.settingsSoundSummaryText.text = getString(
            R.string.settings_sound_summary_label,
            getString(selectedProfileLabelRes),
            getString(openedChatLabelRes)
        ) + "\n" + getString(R.string.settings_sound_safe_note_label)
    }

    private fun openNotificationSoundPicker() {
        val context = requireContext()
        notificationSoundPickerLauncher.launch(
            FluxsSoundSettings.createNotificationSoundPickerIntent(context)
        )
    }

    /**
     * Called only from the launcher callback after its RESULT_OK and binding checks have passed.
     */
    private fun applyPickedNotificationSound(soundUri: Uri?) {
        val context = requireContext()
        // On a false result nothing else changes; the long toast is shown and the radio group and
        // summary keep their previous state.
        if (!FluxsSoundSettings.applyNotificationSoundUri(context, soundUri)) {
            Toast.makeText(
                context,
                R.string.settings_sound_too_long_label,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // Refreshes the channel so it uses the newly saved sound.
        FluxsNotificationCenter.refreshSoundChannel(context)
        // Switches to the notification profile, which fires the group listener; that listener
        // saves and refreshes only if the stored profile differs.
        binding.settingsSoundProfileGroup.check(R.id.settingsSoundNotification)
        renderSoundSummary()
        Toast.makeText(
            context,
            R.string.settings_sound_selected_label,
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the view tree; late callbacks then see null and skip their
        // UI updates.
        _binding = null
    }
}
