/*
 * Shows the user's managed bots: a module summary (plan, usage, availability) and one inflated
 * card per bot, with actions to create, edit, open a chat, view API methods and copy or regenerate
 * tokens. Each network call runs on a plain background thread and posts its result back with
 * runOnUiThread, where a check that the fragment is added and the binding still exists comes
 * before any UI work. The last fetched dashboard is cached in latestDashboard, which gates the
 * editor and the mutate buttons. Create, update and token responses are merged into that cache by
 * applyMutation and re-rendered without refetching, and a single status line reports progress and
 * errors.
 */
package io.alsabex.fluxs

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.alsabex.fluxs.databinding.DialogBotEditorBinding
import io.alsabex.fluxs.databinding.FragmentBotsBinding
import io.alsabex.fluxs.databinding.ItemBotCardBinding
import java.util.Locale
import kotlin.concurrent.thread

class BotsFragment : Fragment() {

    /**
     * Holds the view binding only between onCreateView and onDestroyView; the getter below throws
     * outside that window, which is why every background callback checks _binding == null first.
     */
    private var _binding: FragmentBotsBinding? = null
    private val binding get() = _binding!!

    /**
     * Set and cleared only on the main thread, so at most one dashboard fetch started here is in
     * flight at a time.
     */
    private var loadingDashboard: Boolean = false
    /**
     * Null until the first successful load. openEditor, bindBotCard and setLoadingState read their
     * module flags from this cache rather than from their arguments.
     */
    private var latestDashboard: FluxsBotsApi.BotDashboard? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentBotsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The refresh button is disabled by setLoadingState while a fetch runs, and loadDashboard
        // also ignores repeat calls.
        binding.botsRefreshButton.setOnClickListener { loadDashboard(showLoading = true) }
        binding.botsCreateButton.setOnClickListener { openEditor(existingBot = null) }
        loadDashboard(showLoading = true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding here is what makes the pending thread callbacks bail out instead of
        // touching destroyed views.
        _binding = null
    }

    private fun loadDashboard(showLoading: Boolean) {
        // A second call while a fetch is running returns at once, so tapping refresh twice still
        // makes one request.
        if (loadingDashboard) return
        loadingDashboard = true
        setLoadingState(true)
        if (showLoading) {
            showStatus(getString(R.string.bots_loading), false)
        }

        // getDashboard is called off the main thread, and the result is handed back through the
        // activity.
        thread(name = "fluxs-bots-dashboard", start = true) {
            val result = FluxsBotsApi.getDashboard()
            activity?.runOnUiThread {
                // Cleared before the attachment check, so a result arriving after the view is gone
                // still lets the next loadDashboard start.
                loadingDashboard = false
                if (!isAdded || _binding == null) return@runOnUiThread

                // This computes the create button from the old cache; renderModule below
                // overwrites botsCreateButton.isEnabled from the new module.
                setLoadingState(false)
                when (result) {
                    is FluxsResult.Success -> {
                        // Cached before rendering because bindBotCard reads canMutate from
                        // latestDashboard, not from the value passed in.
                        latestDashboard = result.value
                        renderDashboard(result.value)
                        if (result.value.bots.isEmpty()) {
                            hideStatus()
                        } else {
                            hideStatus()
                        }
                    }
                    is FluxsResult.Error -> showStatus(result.message, true)
                }
            }
        }
    }

    /**
     * The module is rendered before the cards. Both callers assign latestDashboard first, which
     * the card binding relies on.
     */
    private fun renderDashboard(dashboard: FluxsBotsApi.BotDashboard) {
        renderModule(dashboard.module)
        renderBots(dashboard.bots)
    }

    private fun renderModule(module: FluxsBotsApi.BotModuleState) {
        // A blank plan name is replaced by the unknown-plan string before formatting.
        val planLabel = module.currentPlan.ifBlank {
            getString(R.string.bots_module_plan_unknown)
        }
        binding.botsPlanText.text = getString(R.string.bots_module_plan_format, planLabel)
        binding.botsUsageText.text = getString(
            R.string.bots_module_usage_format,
            module.used,
            module.limit,
            module.remaining,
        )
        // The locked message takes precedence over the limit message. For example, available=false
        // with canCreate=true shows the locked text with the server reason, or the no-module
        // string if the reason is blank.
        binding.botsAvailabilityText.text = when {
            !module.available -> getString(
                R.string.bots_module_locked,
                module.reason.ifBlank { getString(R.string.bots_status_no_module) },
            )
            !module.canCreate -> getString(R.string.bots_module_limit_reached)
            else -> getString(R.string.bots_module_available)
        }
        // The colour depends only on available, so the limit-reached text stays muted while the
        // locked text turns red.
        binding.botsAvailabilityText.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (module.available) R.color.fluxs_muted else R.color.fluxs_danger,
            )
        )
        // Creating needs both flags. A module that is available but at its limit keeps the button
        // disabled.
        binding.botsCreateButton.isEnabled = module.available && module.canCreate
    }

    private fun renderBots(bots: List<FluxsBotsApi.ManagedBot>) {
        // The list is rebuilt from scratch on every render; cards are inflated anew rather than
        // recycled.
        binding.botsListContainer.removeAllViews()
        binding.botsEmptyStateText.isVisible = bots.isEmpty()
        binding.botsEmptyStateText.text = getString(R.string.bots_empty)

        // Each card is inflated against the container with attachToParent false so it gets the
        // container's layout params, then added explicitly.
        bots.forEach { bot ->
            val cardBinding = ItemBotCardBinding.inflate(
                layoutInflater,
                binding.botsListContainer,
                false,
            )
            bindBotCard(cardBinding, bot)
            binding.botsListContainer.addView(cardBinding.root)
        }
    }

    private fun bindBotCard(cardBinding: ItemBotCardBinding, bot: FluxsBotsApi.ManagedBot) {
        cardBinding.botNameText.text = bot.name
        cardBinding.botMetaText.text = buildBotMeta(bot)
        // With limited access, the count is the size of allowedUserIds as sent by the server.
        cardBinding.botAccessText.text = if (bot.limitAccess) {
            getString(R.string.bot_card_allowed_users_format, bot.allowedUserIds.size)
        } else {
            getString(R.string.bot_card_allowed_users_all)
        }
        cardBinding.botCommandsText.text = if (bot.commandsCount > 0) {
            getString(R.string.bot_card_commands_count_format, bot.commandsCount)
        } else {
            getString(R.string.bot_card_commands_empty)
        }
        // The welcome and fallback lines are hidden when blank, though their text is still set.
        cardBinding.botWelcomeText.isVisible = bot.welcomeMessage.isNotBlank()
        cardBinding.botWelcomeText.text = getString(R.string.bot_card_welcome_prefix, bot.welcomeMessage)
        cardBinding.botFallbackText.isVisible = bot.fallbackMessage.isNotBlank()
        cardBinding.botFallbackText.text = getString(
            R.string.bot_card_fallback_prefix,
            bot.fallbackMessage,
        )
        // The token is shown only when the API is enabled and a non-blank token exists; otherwise
        // the missing-token text appears.
        cardBinding.botTokenText.text = if (bot.apiEnabled && bot.apiToken.isNotBlank()) {
            getString(R.string.bot_card_token_label, bot.apiToken)
        } else {
            getString(R.string.bot_card_token_missing)
        }
        // Order matters. tariffBlocked wins; otherwise the bot is shown active only if both
        // isActive and isOperational are true, so an active bot that is not operational reads as
        // paused. styleStatusBadge uses the same rules.
        cardBinding.botStatusBadgeText.text = when {
            bot.tariffBlocked -> getString(R.string.bot_card_status_tariff_blocked)
            bot.isActive && bot.isOperational -> getString(R.string.bot_card_status_active)
            else -> getString(R.string.bot_card_status_paused)
        }
        styleStatusBadge(cardBinding, bot)
        FluxsAvatarLoader.bind(
            cardBinding.botAvatarImage,
            cardBinding.botAvatarInitialsText,
            bot.name,
            bot.avatarUrl,
        )

        // Edit and regenerate depend on the cached module being available, not on anything in the
        // bot itself.
        val canMutate = latestDashboard?.module?.available == true
        cardBinding.botOpenChatButton.setOnClickListener { openBotChat(bot) }
        cardBinding.botEditButton.setOnClickListener {
            openEditor(bot)
        }
        cardBinding.botMethodsButton.setOnClickListener {
            showMethodsDialog(bot)
        }
        // This button is enabled only for a non-blank token with the API on (see below).
        cardBinding.botCopyTokenButton.setOnClickListener {
            copyToClipboard(bot.name, bot.apiToken)
            showStatus(getString(R.string.bots_status_token_copied), false)
        }
        cardBinding.botRegenerateTokenButton.setOnClickListener {
            regenerateToken(bot)
        }

        // Methods and copy depend only on the bot's own API state, while edit and regenerate also
        // need canMutate.
        cardBinding.botMethodsButton.isEnabled = bot.apiEnabled && bot.apiMethods.isNotEmpty()
        cardBinding.botCopyTokenButton.isEnabled = bot.apiEnabled && bot.apiToken.isNotBlank()
        cardBinding.botRegenerateTokenButton.isEnabled = canMutate && bot.apiEnabled
        cardBinding.botEditButton.isEnabled = canMutate
        // Disabled edit and regenerate buttons are also dimmed to 0.55 alpha; otherwise alpha is
        // reset to 1 because the state of a card can change between renders.
        if (!canMutate) {
            cardBinding.botEditButton.alpha = 0.55f
            cardBinding.botRegenerateTokenButton.alpha = 0.55f
        } else {
            cardBinding.botEditButton.alpha = 1f
            cardBinding.botRegenerateTokenButton.alpha = 1f
        }
    }

    /**
     * Builds the card's meta line. The username part is dropped when blank, so a bot with no
     * username, groups off, API on and public access yields three parts joined by " - ".
     */
    private fun buildBotMeta(bot: FluxsBotsApi.ManagedBot): String {
        val username = bot.username.takeIf { it.isNotBlank() }?.let {
            getString(R.string.bot_card_meta_username, it)
        }
        val groups = getString(
            if (bot.groupEnabled) R.string.bot_card_meta_groups_on else R.string.bot_card_meta_groups_off,
        )
        val api = getString(
            if (bot.apiEnabled) R.string.bot_card_meta_api_on else R.string.bot_card_meta_api_off,
        )
        val access = getString(
            if (bot.limitAccess) R.string.bot_card_meta_access_limited else R.string.bot_card_meta_access_public,
        )
        return listOfNotNull(username, groups, api, access).joinToString(" - ")
    }

    private fun styleStatusBadge(cardBinding: ItemBotCardBinding, bot: FluxsBotsApi.ManagedBot) {
        // The background follows the same precedence as the badge text: danger when
        // tariff-blocked, success when active and operational, neutral otherwise.
        val backgroundColor = when {
            bot.tariffBlocked -> R.color.fluxs_danger
            bot.isActive && bot.isOperational -> R.color.fluxs_success
            else -> R.color.fluxs_badge_bg
        }
        // White text only on the two coloured backgrounds, and the neutral badge text colour on
        // the default background.
        val textColor = if (bot.tariffBlocked || (bot.isActive && bot.isOperational)) {
            R.color.white
        } else {
            R.color.fluxs_badge_text
        }
        // Tinting recolours the badge's existing background drawable rather than replacing it.
        cardBinding.botStatusBadgeText.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), backgroundColor))
        cardBinding.botStatusBadgeText.setTextColor(
            ContextCompat.getColor(requireContext(), textColor)
        )
    }

    private fun openBotChat(bot: FluxsBotsApi.ManagedBot) {
        // A non-blank cached direct conversation id is used at once, with no network call.
        val directConversationId = bot.directConversationId?.takeIf { it.isNotBlank() }
        if (directConversationId != null) {
            navigateToConversation(directConversationId)
            return
        }

        showStatus(getString(R.string.bots_status_opening_chat), false)
        thread(name = "fluxs-bot-chat-${bot.id}", start = true) {
            // Otherwise the repository opens or creates a direct conversation with the bot's
            // account, addressed as "user-" plus its userId, and navigation happens only on
            // success.
            val result = FluxsRepository.openDirectConversation("user-${bot.userId}")
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) return@runOnUiThread
                when (result) {
                    is FluxsResult.Success -> {
                        hideStatus()
                        navigateToConversation(result.value)
                    }
                    is FluxsResult.Error -> showStatus(result.message, true)
                }
            }
        }
    }

    private fun navigateToConversation(conversationId: String) {
        // The conversation screen receives the direct channel's storage key and the conversation
        // id as arguments.
        findNavController().navigate(
            R.id.conversationFragment,
            bundleOf(
                "channel" to ConversationChannel.DIRECT.storageKey,
                "conversationId" to conversationId,
            )
        )
    }

    private fun openEditor(existingBot: FluxsBotsApi.ManagedBot?) {
        // Three guards run before the dialog: no dashboard yet shows the loading text; an
        // unavailable module shows its reason; a new bot at the limit shows the limit text.
        // Editing an existing bot is still allowed at the limit.
        val dashboard = latestDashboard
        if (dashboard == null) {
            showStatus(getString(R.string.bots_loading), false)
            return
        }
        if (!dashboard.module.available) {
            showStatus(
                dashboard.module.reason.ifBlank { getString(R.string.bots_status_no_module) },
                true,
            )
            return
        }
        if (existingBot == null && !dashboard.module.canCreate) {
            showStatus(getString(R.string.bots_module_limit_reached), true)
            return
        }

        // Empty when there is no session, in which case no id is filtered out below.
        val currentUserId = FluxsRepository.currentSession?.userId.orEmpty()
        val selectableUsers = dashboard.selectableUsers
        // The owner's own id is removed so the set holds only extra users. For example, allowed
        // {u1, u2} with current user u1 gives {u2}. The same mutable set is shared by the picker,
        // the summary and the save handler.
        val selectedExtraUserIds = existingBot?.allowedUserIds
            ?.filterNot { it == currentUserId }
            ?.toMutableSet()
            ?: mutableSetOf()
        val dialogBinding = DialogBotEditorBinding.inflate(layoutInflater)

        dialogBinding.dialogBotNameInput.setText(existingBot?.name.orEmpty())
        dialogBinding.dialogBotUsernameInput.setText(existingBot?.username.orEmpty())
        dialogBinding.dialogBotWelcomeInput.setText(existingBot?.welcomeMessage.orEmpty())
        dialogBinding.dialogBotFallbackInput.setText(existingBot?.fallbackMessage.orEmpty())
        dialogBinding.dialogBotCommandsInput.setText(existingBot?.commandsText.orEmpty())
        // Defaults for a new bot: active, groups off, API on, limited access.
        dialogBinding.dialogBotActiveSwitch.isChecked = existingBot?.isActive ?: true
        dialogBinding.dialogBotGroupSwitch.isChecked = existingBot?.groupEnabled ?: false
        dialogBinding.dialogBotApiSwitch.isChecked = existingBot?.apiEnabled ?: true
        dialogBinding.dialogBotLimitAccessSwitch.isChecked = existingBot?.limitAccess ?: true

        updateAllowedUsersSummary(
            dialogBinding = dialogBinding,
            selectedExtraUserIds = selectedExtraUserIds,
            selectableUsers = selectableUsers,
        )

        dialogBinding.dialogBotAllowedUsersButton.setOnClickListener {
            // Taps do nothing while access is unrestricted; the summary update also disables the
            // button in that case.
            if (!dialogBinding.dialogBotLimitAccessSwitch.isChecked) return@setOnClickListener
            openAllowedUsersDialog(
                selectableUsers = selectableUsers,
                selectedExtraUserIds = selectedExtraUserIds,
            ) {
                updateAllowedUsersSummary(
                    dialogBinding = dialogBinding,
                    selectedExtraUserIds = selectedExtraUserIds,
                    selectableUsers = selectableUsers,
                )
            }
        }
        // Turning access off keeps the selection in the set, and it is still sent in the draft's
        // allowedUserIds.
        dialogBinding.dialogBotLimitAccessSwitch.setOnCheckedChangeListener { _, _ ->
            updateAllowedUsersSummary(
                dialogBinding = dialogBinding,
                selectedExtraUserIds = selectedExtraUserIds,
                selectableUsers = selectableUsers,
            )
        }

        // The positive button gets a null listener and is rebound after show(). That lets failed
        // validation keep the dialog open; it closes only when saveBot succeeds.
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(
                if (existingBot == null) {
                    R.string.bot_editor_create_title
                } else {
                    R.string.bot_editor_edit_title
                }
            )
            .setView(dialogBinding.root)
            .setNegativeButton(R.string.bot_editor_cancel, null)
            .setPositiveButton(R.string.bot_editor_save, null)
            .show()

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Errors from a previous attempt are cleared before validating again.
            dialogBinding.dialogBotNameLayout.error = null
            dialogBinding.dialogBotUsernameLayout.error = null

            val name = dialogBinding.dialogBotNameInput.text?.toString()?.trim().orEmpty()
            // Lowercasing uses Locale.ROOT so the result does not depend on the device language.
            val username = dialogBinding.dialogBotUsernameInput.text
                ?.toString()
                ?.trim()
                .orEmpty()
                .lowercase(Locale.ROOT)

            if (name.isBlank()) {
                dialogBinding.dialogBotNameLayout.error = getString(R.string.bot_editor_name_required)
                dialogBinding.dialogBotNameInput.requestFocus()
                return@setOnClickListener
            }
            if (username.isBlank()) {
                dialogBinding.dialogBotUsernameLayout.error = getString(R.string.bot_editor_username_required)
                dialogBinding.dialogBotUsernameInput.requestFocus()
                return@setOnClickListener
            }
            // Checked after lowercasing: one or more letters, digits, dots, underscores or
            // hyphens. For example, "my bot" fails on the space.
            if (!username.matches(Regex("^[A-Za-z0-9._-]+$"))) {
                dialogBinding.dialogBotUsernameLayout.error = getString(R.string.bot_editor_username_invalid)
                dialogBinding.dialogBotUsernameInput.requestFocus()
                return@setOnClickListener
            }

            // Welcome, fallback and commands text are sent untrimmed. allowedUserIds is copied
            // with toSet so the draft keeps a snapshot rather than the shared set.
            val draft = FluxsBotsApi.BotDraft(
                name = name,
                username = username,
                welcomeMessage = dialogBinding.dialogBotWelcomeInput.text?.toString().orEmpty(),
                fallbackMessage = dialogBinding.dialogBotFallbackInput.text?.toString().orEmpty(),
                commandsText = dialogBinding.dialogBotCommandsInput.text?.toString().orEmpty(),
                isActive = dialogBinding.dialogBotActiveSwitch.isChecked,
                groupEnabled = dialogBinding.dialogBotGroupSwitch.isChecked,
                apiEnabled = dialogBinding.dialogBotApiSwitch.isChecked,
                limitAccess = dialogBinding.dialogBotLimitAccessSwitch.isChecked,
                allowedUserIds = selectedExtraUserIds.toSet(),
            )
            // The dialog is passed along so it is dismissed only on success; on error the entries
            // remain for another try.
            saveBot(existingBot = existingBot, draft = draft, dialog = dialog)
        }
    }

    private fun updateAllowedUsersSummary(
        dialogBinding: DialogBotEditorBinding,
        selectedExtraUserIds: Set<String>,
        selectableUsers: List<FluxsBotsApi.BotSelectableUser>,
    ) {
        val limitAccess = dialogBinding.dialogBotLimitAccessSwitch.isChecked
        dialogBinding.dialogBotAllowedUsersButton.isEnabled = limitAccess && selectableUsers.isNotEmpty()
        dialogBinding.dialogBotAllowedUsersButton.alpha =
            if (dialogBinding.dialogBotAllowedUsersButton.isEnabled) 1f else 0.55f
        // Precedence: unrestricted access, then an empty directory, then no extras (owner only),
        // then a count. For example, limited access, five selectable users and two selected shows
        // the count 2.
        dialogBinding.dialogBotAllowedUsersSummaryText.text = when {
            !limitAccess -> getString(R.string.bot_editor_allowed_users_all)
            selectableUsers.isEmpty() -> getString(R.string.bot_editor_allowed_users_empty_directory)
            selectedExtraUserIds.isEmpty() -> getString(R.string.bot_editor_allowed_users_only_owner)
            else -> getString(R.string.bot_editor_allowed_users_count, selectedExtraUserIds.size)
        }
    }

    private fun openAllowedUsersDialog(
        selectableUsers: List<FluxsBotsApi.BotSelectableUser>,
        selectedExtraUserIds: MutableSet<String>,
        onSelectionChanged: () -> Unit,
    ) {
        // With an empty directory no picker is shown; the callback still runs so the summary is
        // refreshed.
        if (selectableUsers.isEmpty()) {
            onSelectionChanged()
            return
        }

        val items = selectableUsers.map { it.summaryLabel() }.toTypedArray()
        // Checked states are built index-aligned with items, from the current contents of the
        // shared set.
        val checkedItems = selectableUsers.map { selectedExtraUserIds.contains(it.id) }.toBooleanArray()
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.bot_editor_allowed_users_title)
            .setMultiChoiceItems(items, checkedItems) { _, which, isChecked ->
                val userId = selectableUsers.getOrNull(which)?.id ?: return@setMultiChoiceItems
                if (isChecked) {
                    selectedExtraUserIds.add(userId)
                } else {
                    selectedExtraUserIds.remove(userId)
                }
            }
            .setNegativeButton(R.string.bot_editor_cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                onSelectionChanged()
            }
            .show()
    }

    private fun saveBot(
        existingBot: FluxsBotsApi.ManagedBot?,
        draft: FluxsBotsApi.BotDraft,
        dialog: AlertDialog,
    ) {
        showStatus(
            getString(
                if (existingBot == null) {
                    R.string.bot_editor_loading_create
                } else {
                    R.string.bot_editor_loading_update
                },
            ),
            false,
        )
        thread(name = "fluxs-bot-save-${existingBot?.id ?: "new"}", start = true) {
            // A null existingBot means create; otherwise the bot's id selects the update.
            val result = if (existingBot == null) {
                FluxsBotsApi.createBot(draft)
            } else {
                FluxsBotsApi.updateBot(existingBot.id, draft)
            }
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) return@runOnUiThread
                when (result) {
                    is FluxsResult.Success -> {
                        // The response is merged into the cache and re-rendered before the editor
                        // is dismissed.
                        applyMutation(result.value)
                        dialog.dismiss()
                        // showStatus hides the status line when given a blank message, so a blank
                        // server message leaves no status text.
                        showStatus(result.value.message.ifBlank { "" }, false)
                        if (!latestDashboard?.bots.isNullOrEmpty() && result.value.message.isBlank()) {
                            hideStatus()
                        }
                    }
                    is FluxsResult.Error -> showStatus(result.message, true)
                }
            }
        }
    }

    private fun regenerateToken(bot: FluxsBotsApi.ManagedBot) {
        showStatus(getString(R.string.bots_status_regenerating_token), false)
        thread(name = "fluxs-bot-token-${bot.id}", start = true) {
            val result = FluxsBotsApi.regenerateBotToken(bot.id)
            activity?.runOnUiThread {
                if (!isAdded || _binding == null) return@runOnUiThread
                when (result) {
                    is FluxsResult.Success -> {
                        applyMutation(result.value)
                        // A blank server message falls back to the local regenerated-token text.
                        showStatus(
                            result.value.message.ifBlank {
                                getString(R.string.bots_status_token_regenerated)
                            },
                            false,
                        )
                    }
                    is FluxsResult.Error -> showStatus(result.message, true)
                }
            }
        }
    }

    /**
     * A bot with the same id is replaced in place; otherwise it is inserted first. For example,
     * [A, B] plus a new C gives [C, A, B], and an updated B gives [A, B']. The result's module
     * replaces the cached one, while selectableUsers is carried over.
     */
    private fun applyMutation(result: FluxsBotsApi.BotMutationResult) {
        val current = latestDashboard
        // With no cached dashboard, this starts from an empty list and an empty user directory.
        val updatedBots = current?.bots?.toMutableList() ?: mutableListOf()
        val index = updatedBots.indexOfFirst { it.id == result.bot.id }
        if (index >= 0) {
            updatedBots[index] = result.bot
        } else {
            updatedBots.add(0, result.bot)
        }

        val nextDashboard = FluxsBotsApi.BotDashboard(
            module = result.module,
            bots = updatedBots,
            selectableUsers = current?.selectableUsers.orEmpty(),
        )
        latestDashboard = nextDashboard
        renderDashboard(nextDashboard)
    }

    private fun showMethodsDialog(bot: FluxsBotsApi.ManagedBot) {
        // The methods button is disabled in this case too; this guard shows an error if the dialog
        // is reached anyway.
        if (!bot.apiEnabled || bot.apiMethods.isEmpty()) {
            showStatus(getString(R.string.bots_status_no_api), true)
            return
        }

        // Methods are looked up by name. If two share a name, associateBy keeps the last.
        val methodsByName = bot.apiMethods.associateBy { it.name }
        val sections = mutableListOf<String>()
        // Adds a section only when the named method exists: its name, then the HTTP method and URL
        // on one line, then an optional body hint.
        fun appendMethodSection(name: String, bodyHint: String? = null) {
            val method = methodsByName[name] ?: return
            sections += buildString {
                appendLine(method.name)
                append(method.method)
                append(' ')
                append(method.url)
                if (!bodyHint.isNullOrBlank()) {
                    appendLine()
                    append(bodyHint)
                }
            }
        }

        // The fixed order below decides what is shown; methods with other names are never listed.
        appendMethodSection("getMe")
        appendMethodSection("sendMessage", getString(R.string.bot_methods_send_message_body))
        // This reply example is added even when sendMessage is absent from the bot's methods.
        sections += getString(R.string.bot_methods_send_message_reply_body)
        appendMethodSection(
            "getOrCreateChat",
            getString(R.string.bot_methods_get_or_create_chat_body),
        )
        appendMethodSection("getChats")
        appendMethodSection("getChat")
        appendMethodSection("getChatMessages")
        appendMethodSection("setCommands", getString(R.string.bot_methods_set_commands_body))

        // The base URL comes first, then a blank line and the sections separated by blank lines;
        // trim removes leading or trailing whitespace, as when the base URL is blank.
        val dialogText = buildString {
            append(bot.apiBaseUrl)
            if (sections.isNotEmpty()) {
                appendLine()
                appendLine()
                append(sections.joinToString("\n\n"))
            }
        }.trim()

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.bot_methods_title)
            .setMessage(dialogText)
            .setNegativeButton(R.string.bot_methods_close, null)
            .setPositiveButton(R.string.bot_methods_copy_base_url) { _, _ ->
                copyToClipboard(bot.name, bot.apiBaseUrl)
                showStatus(getString(R.string.bots_status_base_url_copied), false)
            }
            .show()
    }

    private fun copyToClipboard(label: String, value: String) {
        // Blank values leave the clipboard untouched; the label passed in is the bot name.
        if (value.isBlank()) return
        val clipboardManager =
            requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(ClipData.newPlainText(label, value))
    }

    private fun setLoadingState(isLoading: Boolean) {
        binding.botsLoadingIndicator.isVisible = isLoading
        binding.botsRefreshButton.isEnabled = !isLoading
        // With no cached dashboard, the create button stays disabled, and it also stays disabled
        // during loading whatever the module says.
        binding.botsCreateButton.isEnabled = !isLoading &&
            latestDashboard?.module?.available == true &&
            latestDashboard?.module?.canCreate == true
    }

    private fun showStatus(message: String, isError: Boolean) {
        // A blank message clears the status line instead of showing an empty row.
        if (message.isBlank()) {
            hideStatus()
            return
        }
        binding.botsStatusText.isVisible = true
        binding.botsStatusText.text = message
        binding.botsStatusText.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (isError) R.color.fluxs_danger else R.color.fluxs_muted,
            )
        )
    }

    private fun hideStatus() {
        // The text is cleared as well as hidden.
        binding.botsStatusText.isVisible = false
        binding.botsStatusText.text = ""
    }
}
