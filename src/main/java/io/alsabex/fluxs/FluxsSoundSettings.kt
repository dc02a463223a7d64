package io.alsabex.fluxs

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.IntentCompat

/**
 * Sound choices for new-message notifications, kept in their own preferences file. The message
 * channel of FluxsNotificationCenter is built from resolveSoundUri, so callers refresh that
 * channel after changing anything here.
 */
object FluxsSoundSettings {
    private const val preferencesName = "fluxs_sound_settings"
    private const val soundProfileKey = "sound_profile"
    private const val foregroundChatSoundKey = "foreground_chat_sound"
    private const val notificationSoundUriKey = "notification_sound_uri"

    /**
     * A picked sound longer than this is refused: notification sounds are short, while ringtones
     * and alarms loop for a long time.
     */
    private const val maxNotificationSoundDurationMs = 10_000L

    fun getSoundProfile(context: Context): FluxsSystemSoundProfile {
        val storedValue = preferences(context)
            .getString(soundProfileKey, FluxsSystemSoundProfile.NOTIFICATION.storageValue)
        return FluxsSystemSoundProfile.fromStorageValue(storedValue)
    }

    fun setSoundProfile(context: Context, profile: FluxsSystemSoundProfile) {
        preferences(context)
            .edit()
            .putString(soundProfileKey, profile.storageValue)
            .apply()
    }

    /**
     * Whether a message arriving in the chat that is open on screen plays a sound. On unless
     * switched off.
     */
    fun isForegroundChatSoundEnabled(context: Context): Boolean =
        preferences(context).getBoolean(foregroundChatSoundKey, true)

    fun setForegroundChatSoundEnabled(context: Context, enabled: Boolean) {
        preferences(context)
            .edit()
            .putBoolean(foregroundChatSoundKey, enabled)
            .apply()
    }

    /**
     * The sound for message notifications: null when silent, otherwise the picked sound or the
     * system's default notification sound. A stored ringtone or alarm profile never yields a
     * ringtone or alarm: it sounds like the notification profile.
     */
    fun resolveSoundUri(context: Context): Uri? {
        val profile = getSoundProfile(context)
        if (profile == FluxsSystemSoundProfile.SILENT) {
            return null
        }
        storedNotificationSoundUri(context)?.let { return it }
        val ringtoneType = profile.ringtoneType
            ?.takeIf { profile.isSafeForMessages }
            ?: RingtoneManager.TYPE_NOTIFICATION
        return RingtoneManager.getDefaultUri(ringtoneType) ?: Settings.System.DEFAULT_NOTIFICATION_URI
    }

    /**
     * Moves a stored ringtone or alarm profile, and a stored ringtone or alarm default sound, to
     * the notification sound. Returns true when something was changed, so the caller refreshes
     * the notification channel.
     */
    fun migrateUnsafeSoundProfile(context: Context): Boolean {
        var changed = false
        val profile = getSoundProfile(context)
        if (!profile.isSafeForMessages) {
            setSoundProfile(context, FluxsSystemSoundProfile.NOTIFICATION)
            changed = true
        }
        val storedUri = storedNotificationSoundUri(context)
        if (storedUri != null && isUnsafeDefaultUri(storedUri)) {
            preferences(context).edit().remove(notificationSoundUriKey).apply()
            changed = true
        }
        return changed
    }

    /**
     * The system sound picker, limited to notification sounds, with the current sound marked.
     */
    fun createNotificationSoundPickerIntent(context: Context): Intent {
        val currentUri = storedNotificationSoundUri(context) ?: Settings.System.DEFAULT_NOTIFICATION_URI
        return Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, context.getString(R.string.settings_sound_picker_title_label))
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
            putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI)
            putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentUri)
        }
    }

    fun pickedNotificationSoundUri(data: Intent?): Uri? {
        data ?: return null
        return IntentCompat.getParcelableExtra(data, RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
    }

    /**
     * Stores the picked sound and switches the profile to NOTIFICATION. A null uri or the system
     * default stands for the default notification sound. Returns false, and changes nothing, when
     * the sound is a ringtone or alarm default or plays longer than the notification limit.
     */
    fun applyNotificationSoundUri(context: Context, uri: Uri?): Boolean {
        if (uri == null || uri == Settings.System.DEFAULT_NOTIFICATION_URI) {
            preferences(context)
                .edit()
                .remove(notificationSoundUriKey)
                .putString(soundProfileKey, FluxsSystemSoundProfile.NOTIFICATION.storageValue)
                .apply()
            return true
        }
        if (isUnsafeDefaultUri(uri)) {
            return false
        }
        val durationMs = readDurationMs(context, uri)
        if (durationMs != null && durationMs > maxNotificationSoundDurationMs) {
            return false
        }
        preferences(context)
            .edit()
            .putString(notificationSoundUriKey, uri.toString())
            .putString(soundProfileKey, FluxsSystemSoundProfile.NOTIFICATION.storageValue)
            .apply()
        return true
    }

    private fun storedNotificationSoundUri(context: Context): Uri? {
        val stored = preferences(context).getString(notificationSoundUriKey, null)
            ?.trim()
            .orEmpty()
        if (stored.isBlank()) {
            return null
        }
        return runCatching { Uri.parse(stored) }.getOrNull()
    }

    private fun isUnsafeDefaultUri(uri: Uri): Boolean =
        uri == Settings.System.DEFAULT_RINGTONE_URI || uri == Settings.System.DEFAULT_ALARM_ALERT_URI

    /**
     * The playing time of the sound, or null when it can't be read (the sound is then accepted).
     */
    private fun readDurationMs(context: Context, uri: Uri): Long? {
        val scheme = uri.scheme.orEmpty()
        if (scheme != ContentResolver.SCHEME_CONTENT && scheme != ContentResolver.SCHEME_FILE &&
            scheme != ContentResolver.SCHEME_ANDROID_RESOURCE
        ) {
            return null
        }
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.trim()?.toLongOrNull()
        } catch (error: Exception) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
}
