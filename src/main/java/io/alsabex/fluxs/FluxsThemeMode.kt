package io.alsabex.fluxs

import androidx.appcompat.app.AppCompatDelegate

/**
 * The stored theme choice. nightMode is the value FluxsAppearance.apply passes to
 * AppCompatDelegate.setDefaultNightMode.
 */
enum class FluxsThemeMode(
    val storageValue: String,
    val nightMode: Int,
) {
    SYSTEM("system", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM),
    LIGHT("light", AppCompatDelegate.MODE_NIGHT_NO),
    DARK("dark", AppCompatDelegate.MODE_NIGHT_YES);

    companion object {
        /**
         * A null or unrecognized stored value falls back to SYSTEM.
         */
        fun fromStorageValue(value: String?): FluxsThemeMode =
            entries.firstOrNull { it.storageValue == value } ?: SYSTEM
    }
}
