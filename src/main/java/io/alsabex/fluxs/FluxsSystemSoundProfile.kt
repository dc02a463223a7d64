package io.alsabex.fluxs

import android.media.RingtoneManager

/**
 * Which system sound new-message notifications use. ringtoneType is the RingtoneManager type of
 * the default sound, null for SILENT. RINGTONE and ALARM are long, looping sounds: the settings
 * screens show them disabled and FluxsSoundSettings.migrateUnsafeSoundProfile moves a stored one
 * to NOTIFICATION.
 */
enum class FluxsSystemSoundProfile(
    val storageValue: String,
    val ringtoneType: Int?,
    val isSafeForMessages: Boolean,
) {
    SILENT("silent", null, true),
    NOTIFICATION("notification", RingtoneManager.TYPE_NOTIFICATION, true),
    RINGTONE("ringtone", RingtoneManager.TYPE_RINGTONE, false),
    ALARM("alarm", RingtoneManager.TYPE_ALARM, false);

    companion object {
        /**
         * A null or unrecognized stored value falls back to NOTIFICATION.
         */
        fun fromStorageValue(value: String?): FluxsSystemSoundProfile =
            entries.firstOrNull { it.storageValue == value } ?: NOTIFICATION
    }
}
