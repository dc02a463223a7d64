/*
 * Builds and shows the settings dialogs for a direct group and for a channel, laying their views
 * out in code inside a vertical column that the fragment makes scrollable. Each dialog reads one
 * ConversationDetail and turns its inputs on only when the current user may manage it. Pending
 * avatar choices live in local variables that the button lambdas capture, and they are read only
 * when Save is pressed. Every server action goes through runCall, which runs a FluxsRepository
 * call on a new thread and delivers its FluxsResult on the UI thread. Member actions open a menu
 * and then a confirmation, close the settings dialog, report progress through the fragment's
 * status line and reload the conversation when they succeed.
 */
package io.alsabex.fluxs

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import kotlin.concurrent.thread

/**
 * Group settings (a direct group) and channel settings, opened from the chat header's settings
 * button. Those who can't manage see the same dialog read-only.
 */
internal class ConversationSettingsDialogs(private val fragment: ConversationFragment) {

    /**
     * Resolves strings through the fragment's resources, so format arguments such as an error
     * message or a count are filled in there.
     */
    private fun getString(resId: Int, vararg args: Any): String = fragment.getString(resId, *args)

    /**
     * Runs a repository call off the main thread and hands its result back on it, unless the
     * screen is gone by then.
     */
    private fun <T> runCall(name: String, call: () -> FluxsResult<T>, onResult: (FluxsResult<T>) -> Unit) {
        // Starts a new named thread for each call, and nothing here cancels it; the thread name
        // only carries the action and an id, which helps when reading thread dumps.
        thread(name = name) {
            val result = call()
            // If the fragment has no activity by the time the call ends, the result is dropped and
            // no callback runs.
            fragment.activity?.runOnUiThread {
                // These checks run on the UI thread at delivery time, so a closed screen never has
                // its views touched. The repository call itself has already finished either way.
                if (fragment.isAdded && fragment.view != null) {
                    onResult(result)
                }
            }
        }
    }

    // ---- group ----

    fun showGroupSettings(detail: ConversationDetail) {
        val context = fragment.requireContext()
        // When the detail carries no group data, a GroupInfo is built from the detail's own title
        // and avatar.
        val group = detail.groupInfo ?: GroupInfo(title = detail.title, avatarUrl = detail.avatarUrl)
        // Either flag is enough. This one value gates the name input, the avatar buttons, tapping
        // members, the add and delete buttons and the Save button.
        val canManage = detail.canEditGroup || group.canManage
        // orEmpty gives the comparisons with member ids below a plain String to work with when
        // there is no session.
        val selfId = FluxsRepository.currentSession?.userId.orEmpty()
        val content = column(context)
        // A blank group title falls back to the detail title, and the result seeds both the avatar
        // initials and the name field.
        val title = group.title.ifBlank { detail.title }
        addAvatar(content, title, group.avatarUrl ?: detail.avatarUrl)
        val nameInput = fragment.textInput(content, R.string.group_settings_name_hint, title, multiLine = false)
        nameInput.isEnabled = canManage
        // newAvatar and removeAvatar are the pending avatar choice, and they exclude each other:
        // picking a file clears removal, and removing clears the picked file. Nothing is sent
        // until Save reads them.
        var newAvatar: OutgoingAttachment? = null
        var removeAvatar = false
        // Shows which avatar choice is pending; it is added to the layout only for managers.
        val avatarState = mutedText(context, "")
        if (canManage) {
            content.addView(button(context, R.string.group_settings_change_avatar) {
                fragment.pickSettingsAvatar { picked ->
                    newAvatar = picked
                    removeAvatar = false
                    avatarState.text = picked.fileName
                }
            })
            content.addView(button(context, R.string.group_settings_remove_avatar) {
                newAvatar = null
                removeAvatar = true
                avatarState.text = getString(R.string.group_settings_remove_avatar)
            })
            content.addView(avatarState)
        }
        content.addView(TextView(context).apply {
            // The count is the size of the members list.
            text = getString(R.string.group_settings_participants_count, group.members.size)
            setPadding(0, fragment.dp(12), 0, fragment.dp(4))
        })
        val statusView = mutedText(context, "")
        // The row and button lambdas below read this only when clicked, and a click can only
        // happen after the dialog is assigned and shown.
        lateinit var dialog: AlertDialog
        if (group.members.isEmpty()) {
            content.addView(mutedText(context, getString(R.string.group_settings_empty_members)))
        }
        group.members.forEach { member ->
            val tags = buildList {
                if (member.id == selfId) add(getString(R.string.group_settings_member_you))
                // A member gets the admin tag either from its own flag or from matching the
                // group's adminUserId.
                if (member.isAdmin || member.id == group.adminUserId) add(getString(R.string.group_settings_member_admin))
            }
            val name = member.name.ifBlank { getString(R.string.group_settings_member_label_fallback) }
            // Takes the first non-blank of status, username, email and phone. For example, a blank
            // status and username "ana" give "ana". If all four are blank, the fallback string is
            // used.
            val subtitle = listOf(member.statusLabel, member.username, member.email, member.phone)
                .firstOrNull { it.isNotBlank() } ?: getString(R.string.group_settings_member_subtitle_fallback)
            // The title is the name followed by the tags, joined with " · ", so the current user
            // who is also admin shows name, then the you-tag, then the admin-tag.
            content.addView(memberRow(context, (listOf(name) + tags).joinToString(" · "), subtitle).apply {
                // Only managers can tap a row, and never their own. The lambda passed on lets the
                // action menu close this dialog.
                if (canManage && member.id != selfId) {
                    setOnClickListener { showGroupMemberActions(detail, member) { dialog.dismiss() } }
                }
            })
        }
        if (canManage) {
            content.addView(button(context, R.string.group_settings_add_members) {
                // The settings dialog is closed before the add-members dialog opens, so the two
                // never stack.
                dialog.dismiss()
                fragment.showAddGroupMembersDialog()
            })
            content.addView(button(context, R.string.group_settings_delete_button) {
                // Deleting asks for confirmation first. On success the dialog closes and the
                // fragment leaves the chat. On error the dialog stays open with the message in
                // statusView.
                confirm(R.string.group_settings_delete_confirm_title, getString(R.string.group_settings_delete_confirm_message), R.string.group_settings_delete_button) {
                    statusView.text = getString(R.string.group_settings_delete_loading)
                    runCall("fluxs-group-delete-${detail.id}", { FluxsRepository.deleteDirectGroup(fragment.conversationId) }) { result ->
                        when (result) {
                            is FluxsResult.Success -> {
                                dialog.dismiss()
                                fragment.leaveConversationScreen()
                            }
                            is FluxsResult.Error -> statusView.text = getString(R.string.group_settings_delete_error_prefix, result.message)
                        }
                    }
                }
            })
        }
        content.addView(statusView)

        // The Cancel button has a null listener, so it only dismisses the dialog.
        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.group_settings_title)
            .setView(fragment.scrollable(content))
            .setNegativeButton(android.R.string.cancel, null)
        if (canManage) {
            // The listener is null here and the real one is set in the show listener. A button
            // listener set that way does not dismiss the dialog on its own, so it can stay open
            // while the save runs.
            builder.setPositiveButton(R.string.group_settings_save, null)
        }
        dialog = builder.create()
        dialog.setOnShowListener {
            // Non-managers have no positive button, so getButton returns null and nothing is
            // wired.
            val saveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE) ?: return@setOnShowListener
            saveButton.setOnClickListener {
                // The group title is trimmed before it is sent.
                val newTitle = nameInput.text?.toString().orEmpty().trim()
                // The button is turned off to block repeat saves and turned back on when the
                // result arrives, whatever the outcome.
                saveButton.isEnabled = false
                statusView.text = getString(R.string.group_settings_save_loading)
                // The avatar choice is copied on the UI thread before the thread starts, so taps
                // made during the save don't change what is sent.
                val avatar = newAvatar
                val remove = removeAvatar
                runCall("fluxs-group-save-${detail.id}", {
                    FluxsRepository.updateDirectGroup(fragment.conversationId, newTitle, avatar, remove)
                }) { result ->
                    saveButton.isEnabled = true
                    when (result) {
                        is FluxsResult.Success -> {
                            dialog.dismiss()
                            fragment.showToast(getString(R.string.group_settings_saved))
                            // The dialog closes and the conversation reloads only on success; on
                            // error the dialog keeps the typed values so the user can try again.
                            fragment.reloadConversation()
                        }
                        is FluxsResult.Error -> statusView.text = getString(R.string.group_settings_save_error_prefix, result.message)
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Builds the menu from a list of string ids and maps the tapped index back to that list.
     * Because of this, the order of the items always matches the list order.
     */
    private fun showGroupMemberActions(detail: ConversationDetail, member: GroupMember, closeSettings: () -> Unit) {
        val name = member.name.ifBlank { getString(R.string.group_settings_member_label_fallback) }
        val actions = buildList {
            // Make-admin is offered only to a member who is not already admin, either by flag or
            // by adminUserId. Remove is always offered. For example, for the admin the list is
            // just [remove], so index 0 goes to the else branch.
            if (!member.isAdmin && member.id != detail.groupInfo?.adminUserId) add(R.string.group_settings_member_set_admin)
            add(R.string.group_settings_member_remove)
        }
        // The tapped item is dispatched on its string id, not its position, so the menu can have
        // one or two entries.
        MaterialAlertDialogBuilder(fragment.requireContext())
            .setTitle(getString(R.string.group_settings_member_manage) + ": " + name)
            .setItems(actions.map { getString(it) }.toTypedArray()) { _, which ->
                when (actions[which]) {
                    R.string.group_settings_member_set_admin -> confirm(
                        R.string.group_settings_admin_confirm_title,
                        getString(R.string.group_settings_admin_confirm_message),
                        R.string.group_settings_member_set_admin,
                    ) {
                        // The settings dialog is dismissed before the call starts, so progress and
                        // outcome go to fragment.showStatus instead of the dialog's status view.
                        closeSettings()
                        fragment.showStatus(getString(R.string.group_settings_admin_loading), false)
                        runCall("fluxs-group-admin-${member.id}", {
                            FluxsRepository.changeDirectGroupAdmin(fragment.conversationId, member.id)
                        }) { result -> afterMemberChange(result, R.string.group_settings_admin_changed, R.string.group_settings_admin_error_prefix) }
                    }
                    else -> confirm(
                        R.string.group_settings_remove_member_confirm_title,
                        getString(R.string.group_settings_remove_member_confirm_message),
                        R.string.group_settings_member_remove,
                    ) {
                        closeSettings()
                        // Same order as above: close the dialog, show progress, then run the
                        // removal.
                        fragment.showStatus(getString(R.string.group_settings_remove_member_loading), false)
                        runCall("fluxs-group-remove-${member.id}", {
                            FluxsRepository.removeDirectGroupMember(fragment.conversationId, member.id)
                        }) { result ->
                            afterMemberChange(result, R.string.group_settings_members_updated, R.string.group_settings_remove_member_error_prefix)
                        }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Shared by the group and channel member actions. On success it shows the success text and
     * reloads the conversation. On error it shows the prefixed message and passes true, which is
     * the only place where true is passed.
     */
    private fun afterMemberChange(result: FluxsResult<Unit>, successRes: Int, errorPrefixRes: Int) {
        when (result) {
            is FluxsResult.Success -> {
                fragment.showStatus(getString(successRes), false)
                fragment.reloadConversation()
            }
            is FluxsResult.Error -> fragment.showStatus(getString(errorPrefixRes, result.message), true)
        }
    }

    // ---- channel ----

    fun showChannelSettings(detail: ConversationDetail) {
        // Works like the group dialog, but here management rights come only from the channel
        // info's canManage.
        val context = fragment.requireContext()
        val info = detail.channelInfo ?: ChannelInfo(title = detail.title, avatarUrl = detail.avatarUrl)
        val canManage = info.canManage
        val selfId = FluxsRepository.currentSession?.userId.orEmpty()
        val content = column(context)
        val title = info.title.ifBlank { detail.title }
        addAvatar(content, title, info.avatarUrl ?: detail.avatarUrl)
        val nameInput = fragment.textInput(content, R.string.channel_settings_name_hint, title, multiLine = false)
        // The description field is the only multi-line input, and it is seeded from the channel
        // info.
        val descriptionInput = fragment.textInput(content, R.string.channel_settings_description_hint, info.description, multiLine = true)
        nameInput.isEnabled = canManage
        descriptionInput.isEnabled = canManage
        // Same pending-avatar pair as in the group dialog: each button clears the other's choice.
        var newAvatar: OutgoingAttachment? = null
        var removeAvatar = false
        val avatarState = mutedText(context, "")
        if (canManage) {
            content.addView(button(context, R.string.channel_settings_change_avatar) {
                fragment.pickSettingsAvatar { picked ->
                    newAvatar = picked
                    removeAvatar = false
                    avatarState.text = picked.fileName
                }
            })
            content.addView(button(context, R.string.channel_settings_remove_avatar) {
                newAvatar = null
                removeAvatar = true
                avatarState.text = getString(R.string.channel_settings_remove_avatar)
            })
            content.addView(avatarState)
        }
        // The three channel options can be changed only by managers, and their values are read
        // only when Save is pressed.
        val reactionsSwitch = switch(content, R.string.channel_settings_reactions_label, R.string.channel_settings_reactions_hint, info.allowReactions, canManage)
        val commentsSwitch = switch(content, R.string.channel_settings_comments_label, R.string.channel_settings_comments_hint, info.allowComments, canManage)
        val publicSwitch = switch(content, R.string.channel_settings_public_label, R.string.channel_settings_public_hint, info.isPublic, canManage)
        // Muting is each subscriber's own choice and applies at once.
        val muteSwitch = switch(content, R.string.channel_settings_mute_label, R.string.channel_settings_mute_hint, info.isMuted, true)
        val statusView = mutedText(context, "")
        // Unlike the other switches, the mute switch sends its change as soon as it is toggled.
        muteSwitch.setOnCheckedChangeListener { switchView, muted ->
            if (!switchView.isPressed) {
                return@setOnCheckedChangeListener
            }
            statusView.text = getString(R.string.channel_settings_mute_loading)
            // The switch is off while the call runs, so it can't be toggled again before the
            // result arrives.
            muteSwitch.isEnabled = false
            runCall("fluxs-channel-mute-${detail.id}", { FluxsRepository.setChannelMuted(fragment.conversationId, muted) }) { result ->
                muteSwitch.isEnabled = true
                when (result) {
                    is FluxsResult.Success -> {
                        statusView.text = getString(if (muted) R.string.channel_settings_muted else R.string.channel_settings_unmuted)
                        fragment.reloadConversation()
                    }
                    is FluxsResult.Error -> {
                        // Puts the switch back to the state it had before the failed change.
                        muteSwitch.isChecked = !muted
                        statusView.text = getString(R.string.channel_settings_mute_error_prefix, result.message)
                    }
                }
            }
        }

        if (canManage) {
            // The invite controls and the first fetch of the link exist only for managers.
            addInviteSection(context, content, detail)
        }

        content.addView(TextView(context).apply {
            // Shows the larger of the subscriber count and the listed members. For example, 120
            // subscribers with 20 listed shows 120, and 0 with 3 listed shows 3.
            text = getString(R.string.channel_settings_participants_count, info.subscribersCount.coerceAtLeast(info.members.size))
            setPadding(0, fragment.dp(12), 0, fragment.dp(4))
        })
        lateinit var dialog: AlertDialog
        if (info.members.isEmpty()) {
            content.addView(mutedText(context, getString(R.string.channel_settings_empty_members)))
        }
        info.members.forEach { member ->
            val isOwner = member.role == ROLE_OWNER || member.id == info.ownerUserId
            val roleLabel = getString(
                when {
                    isOwner -> R.string.channel_settings_member_owner
                    member.role == ROLE_ADMIN -> R.string.channel_settings_member_admin
                    else -> R.string.channel_settings_member_subscriber
                },
            )
            // listOfNotNull drops the you-tag for everyone but the current user, so the tags read
            // you-tag, then role.
            val tags = listOfNotNull(
                getString(R.string.channel_settings_member_you).takeIf { member.id == selfId },
                roleLabel,
            )
            val subtitle = listOf(member.statusLabel, member.username, member.email, member.phone)
                .firstOrNull { it.isNotBlank() } ?: getString(R.string.channel_settings_member_subtitle_fallback)
            content.addView(memberRow(context, (listOf(member.name) + tags).joinToString(" · "), subtitle).apply {
                // The owner and the current user can never be tapped, and nobody's row can be
                // tapped unless the user is a manager.
                if (canManage && !isOwner && member.id != selfId) {
                    setOnClickListener { showChannelMemberActions(member) { dialog.dismiss() } }
                }
            })
        }
        if (canManage) {
            content.addView(button(context, R.string.channel_settings_add_members) {
                // The dialog is dismissed first, as in the group dialog.
                dialog.dismiss()
                fragment.showAddChannelMembersDialog()
            })
        }
        content.addView(statusView)

        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.channel_settings_title)
            .setView(fragment.scrollable(content))
            .setNegativeButton(android.R.string.cancel, null)
        if (canManage) {
            builder.setPositiveButton(R.string.channel_settings_save, null)
        }
        dialog = builder.create()
        dialog.setOnShowListener {
            // Same pattern as the group save: there is no positive button without manage rights,
            // and the button is wired only after the dialog is shown.
            val saveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE) ?: return@setOnShowListener
            saveButton.setOnClickListener {
                // The channel title and description are sent as typed.
                val newTitle = nameInput.text?.toString().orEmpty()
                val description = descriptionInput.text?.toString().orEmpty()
                // Every input is read on the UI thread before the thread starts, so the background
                // call gets a fixed snapshot.
                val avatar = newAvatar
                val remove = removeAvatar
                val allowReactions = reactionsSwitch.isChecked
                val allowComments = commentsSwitch.isChecked
                val isPublic = publicSwitch.isChecked
                saveButton.isEnabled = false
                statusView.text = getString(R.string.channel_settings_save_loading)
                runCall("fluxs-channel-save-${detail.id}", {
                    FluxsRepository.updateChannel(
                        conversationId = fragment.conversationId,
                        title = newTitle,
                        description = description,
                        avatar = avatar,
                        removeAvatar = remove,
                        allowReactions = allowReactions,
                        allowComments = allowComments,
                        isPublic = isPublic,
                    )
                }) { result ->
                    saveButton.isEnabled = true
                    when (result) {
                        is FluxsResult.Success -> {
                            dialog.dismiss()
                            fragment.showToast(getString(R.string.channel_settings_saved))
                            fragment.reloadConversation()
                        }
                        is FluxsResult.Error -> statusView.text = getString(R.string.channel_settings_save_error_prefix, result.message)
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * inviteUrl is shared by showInvite, the copy button and revoke. It holds the last link that
     * loaded successfully, and it keeps that value after a failed refresh even while the text
     * shows the error.
     */
    private fun addInviteSection(context: Context, content: LinearLayout, detail: ConversationDetail) {
        var inviteUrl = ""
        val inviteText = mutedText(context, getString(R.string.channel_settings_invite_loading))
        content.addView(inviteText)
        fun showInvite(result: FluxsResult<ChannelInviteLink>) {
            when (result) {
                is FluxsResult.Success -> {
                    // Uses the URL, or the token when the URL is blank. For example, url "" and
                    // token "abc" give "abc". If both are blank, the empty-link text is shown.
                    inviteUrl = result.value.url.ifBlank { result.value.token }
                    inviteText.text = inviteUrl.ifBlank { getString(R.string.channel_settings_invite_empty) }
                }
                is FluxsResult.Error -> inviteText.text = getString(R.string.channel_settings_invite_error_prefix, result.message)
            }
        }
        // The three buttons sit in one horizontal row, which the fragment wraps so the row can
        // scroll sideways.
        val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(button(context, R.string.channel_settings_invite_copy) {
            // With no link loaded, copying only shows a toast and leaves the clipboard alone.
            if (inviteUrl.isBlank()) {
                fragment.showToast(getString(R.string.channel_settings_invite_empty))
            } else {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.channel_settings_invite_clipboard_label), inviteUrl))
                fragment.showToast(getString(R.string.channel_settings_invite_copied))
            }
        })
        row.addView(button(context, R.string.channel_settings_invite_refresh) {
            inviteText.text = getString(R.string.channel_settings_invite_refresh_loading)
            // A new link replaces the shown one through the same showInvite path as the first
            // load.
            runCall("fluxs-channel-invite-refresh-${detail.id}", {
                FluxsRepository.regenerateChannelInviteLink(fragment.conversationId)
            }) { result -> showInvite(result) }
        })
        row.addView(button(context, R.string.channel_settings_invite_revoke) {
            // Revoking asks for confirmation. On success it clears inviteUrl, so copying
            // afterwards only shows the empty-link toast.
            confirm(
                R.string.channel_settings_invite_revoke_confirm_title,
                getString(R.string.channel_settings_invite_revoke_confirm_message),
                R.string.channel_settings_invite_revoke,
            ) {
                inviteText.text = getString(R.string.channel_settings_invite_revoke_loading)
                runCall("fluxs-channel-invite-revoke-${detail.id}", {
                    FluxsRepository.revokeChannelInviteLink(fragment.conversationId)
                }) { result ->
                    when (result) {
                        is FluxsResult.Success -> {
                            inviteUrl = ""
                            inviteText.text = getString(R.string.channel_settings_invite_empty)
                            fragment.showToast(getString(R.string.channel_settings_invite_revoked))
                        }
                        is FluxsResult.Error -> inviteText.text =
                            getString(R.string.channel_settings_invite_revoke_error_prefix, result.message)
                    }
                }
            }
        })
        content.addView(fragment.scrollableRow(row))
        // The first fetch starts after the views are added, so its result always has a text view
        // to fill.
        runCall("fluxs-channel-invite-${detail.id}", { FluxsRepository.getChannelInviteLink(fragment.conversationId) }) { result ->
            showInvite(result)
        }
    }

    /**
     * The first item switches the role: an admin becomes a subscriber, and anyone else becomes an
     * admin. Remove is always the second item.
     */
    private fun showChannelMemberActions(member: ChannelMember, closeSettings: () -> Unit) {
        val isAdmin = member.role == ROLE_ADMIN
        val actions = listOf(
            if (isAdmin) R.string.channel_settings_member_set_subscriber else R.string.channel_settings_member_set_admin,
            R.string.channel_settings_member_remove,
        )
        MaterialAlertDialogBuilder(fragment.requireContext())
            .setTitle(member.name)
            .setItems(actions.map { getString(it) }.toTypedArray()) { _, which ->
                if (actions[which] == R.string.channel_settings_member_remove) {
                    confirm(
                        R.string.channel_settings_remove_member_confirm_title,
                        getString(R.string.channel_settings_remove_member_confirm_message),
                        R.string.channel_settings_member_remove,
                    ) {
                        closeSettings()
                        fragment.showStatus(getString(R.string.channel_settings_remove_member_loading), false)
                        runCall("fluxs-channel-remove-${member.id}", {
                            FluxsRepository.removeChannelMember(fragment.conversationId, member.id)
                        }) { result ->
                            afterMemberChange(result, R.string.channel_settings_members_updated, R.string.channel_settings_remove_member_error_prefix)
                        }
                    }
                } else {
                    // The target role is chosen before the confirmation, using the same isAdmin
                    // test that picked the menu label.
                    val newRole = if (isAdmin) ROLE_SUBSCRIBER else ROLE_ADMIN
                    confirm(
                        if (isAdmin) R.string.channel_settings_member_demote_confirm_title else R.string.channel_settings_member_promote_confirm_title,
                        getString(
                            if (isAdmin) R.string.channel_settings_member_demote_confirm_message else R.string.channel_settings_member_promote_confirm_message,
                        ),
                        actions[which],
                    ) {
                        closeSettings()
                        fragment.showStatus(getString(R.string.channel_settings_member_role_loading), false)
                        runCall("fluxs-channel-role-${member.id}", {
                            FluxsRepository.updateChannelMemberRole(fragment.conversationId, member.id, newRole)
                        }) { result ->
                            afterMemberChange(result, R.string.channel_settings_member_role_changed, R.string.channel_settings_member_role_error_prefix)
                        }
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ---- small views ----

    private fun confirm(titleRes: Int, message: String, actionRes: Int, onConfirm: () -> Unit) {
        // Runs onConfirm only from the positive button; Cancel does nothing else.
        MaterialAlertDialogBuilder(fragment.requireContext())
            .setTitle(titleRes)
            .setMessage(message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(actionRes) { _, _ -> onConfirm() }
            .show()
    }

    /**
     * The column has side padding and no bottom padding. All content of both dialogs is added to
     * it in order.
     */
    private fun column(context: Context): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(fragment.dp(20), fragment.dp(8), fragment.dp(20), 0)
    }

    /**
     * Layers the image over the initials circle at the same 64dp size, and the loader gets both
     * views and the title to fill them.
     */
    private fun addAvatar(content: LinearLayout, title: String, avatarUrl: String?) {
        val context = content.context
        val size = fragment.dp(64)
        val frame = FrameLayout(context)
        val initials = TextView(context).apply {
            gravity = android.view.Gravity.CENTER
            setBackgroundResource(R.drawable.bg_avatar_circle)
        }
        val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        frame.addView(initials, FrameLayout.LayoutParams(size, size))
        frame.addView(image, FrameLayout.LayoutParams(size, size))
        content.addView(frame, LinearLayout.LayoutParams(size, size))
        FluxsAvatarLoader.bind(image, initials, title, avatarUrl)
    }

    /**
     * A grey text view used for statuses, hints and subtitles.
     */
    private fun mutedText(context: Context, value: String): TextView = TextView(context).apply {
        text = value
        setTextColor(ContextCompat.getColor(context, R.color.fluxs_muted))
    }

    /**
     * A two-line row: the title in the default style and the subtitle in muted text.
     */
    private fun memberRow(context: Context, title: String, subtitle: String): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, fragment.dp(6), 0, fragment.dp(6))
        addView(TextView(context).apply { text = title })
        addView(mutedText(context, subtitle))
    }

    /**
     * Builds an outlined Material button. isAllCaps is false so the label keeps its casing.
     */
    private fun button(context: Context, labelRes: Int, onClick: () -> Unit): MaterialButton =
        MaterialButton(context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
            text = getString(labelRes)
            isAllCaps = false
            setOnClickListener { onClick() }
        }

    /**
     * Adds the switch with its hint under it and returns the switch so that Save can read
     * isChecked later.
     */
    private fun switch(content: LinearLayout, labelRes: Int, hintRes: Int, checked: Boolean, enabled: Boolean): MaterialSwitch {
        val context = content.context
        val switchView = MaterialSwitch(context).apply {
            text = getString(labelRes)
            isChecked = checked
            isEnabled = enabled
        }
        content.addView(switchView)
        content.addView(mutedText(context, getString(hintRes)))
        return switchView
    }

    /**
     * These values are compared exactly against member.role and sent as the new role.
     */
    private companion object {
        const val ROLE_OWNER = "owner"
        const val ROLE_ADMIN = "admin"
        const val ROLE_SUBSCRIBER = "subscriber"
    }
}
