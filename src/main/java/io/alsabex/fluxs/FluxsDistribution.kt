/*
 * Picks the update and invite behaviour for the app from a fixed distribution channel. The channel
 * and self-update checks feed the resource-id pickers, the install-page opener and the invite
 * builder. Each picker tests self-update first, then the store channel, and otherwise falls back
 * to the debug strings.
 */
package io.alsabex.fluxs

import android.content.Context
import android.content.Intent
import android.net.Uri

internal object FluxsDistribution {

    private const val rustoreChannel = "rustore"

    fun isRustoreChannel(): Boolean = "rustore".equals(rustoreChannel, ignoreCase = true)

    fun canOpenPublicInstallPage(): Boolean = isRustoreChannel() && publicInstallUrl().isNotBlank()

    fun isSelfUpdateEnabled(): Boolean = false

    fun publicInstallUrl(): String = "https://www.rustore.ru/catalog/app/io.alsabex.fluxs".trim()

    fun appUpdateHintResId(): Int = when {
        isSelfUpdateEnabled() -> R.string.app_update_settings_hint_direct
        isRustoreChannel() -> R.string.app_update_settings_hint_rustore
        else -> R.string.app_update_settings_hint_debug
    }

    fun appUpdateButtonResId(): Int = when {
        isSelfUpdateEnabled() -> R.string.app_update_check_button
        isRustoreChannel() -> R.string.app_update_open_rustore_button
        else -> R.string.app_update_debug_button
    }

    fun manualUpdateOpenedStatusResId(): Int = R.string.app_update_store_opened_status

    fun manualUpdateUnavailableStatusResId(): Int = when {
        isRustoreChannel() -> R.string.app_update_store_unavailable_status
        else -> R.string.app_update_debug_unavailable_status
    }

    /**
     * Returns false instead of throwing when no install page applies or when starting the view
     * intent fails.
     */
    fun openPublicInstallPage(context: Context): Boolean {
        if (!canOpenPublicInstallPage()) return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(publicInstallUrl())).apply {
            // NEW_TASK lets the activity start from a non-activity context such as the application
            // context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return runCatching {
            context.startActivity(intent)
            true
        }.getOrElse { false }
    }

    /**
     * Both messages take the install URL as their format argument; only the string resource
     * changes with the channel.
     */
    fun buildInviteMessage(context: Context): String {
        val installUrl = publicInstallUrl()
        return if (isRustoreChannel()) {
            context.getString(R.string.contacts_invite_store_message, installUrl)
        } else {
            context.getString(R.string.contacts_invite_direct_message, installUrl)
        }
    }
}
