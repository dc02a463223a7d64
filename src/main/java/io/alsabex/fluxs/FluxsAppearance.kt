/*
 * Persists the user's language, night mode, accent palette and background choices in one private
 * preferences file and applies them to the app. Each getter reads a stored string and turns it
 * back into its enum through `fromStorageValue`, and each setter writes the enum's `storageValue`.
 * `apply` pushes the language, accent theme and night mode onto an activity. `applyBackground` and
 * `resolveThemeColor` read the chosen style and the current theme when views are drawn.
 */
package io.alsabex.fluxs

import android.content.Context
import android.util.TypedValue
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat

object FluxsAppearance {
    /**
     * All four keys share this file, so renaming any string here makes the getters fall back to
     * their defaults for users with older stored values.
     */
    private const val preferencesName = "fluxs_appearance"
    private const val languageModeKey = "language_mode"
    private const val themeModeKey = "theme_mode"
    private const val accentPaletteKey = "accent_palette"
    private const val backgroundStyleKey = "background_style"

    /**
     * Must run before the activity inflates its views, because `setTheme` only affects views
     * created afterwards.
     */
    fun apply(activity: AppCompatActivity) {
        val context = activity as Context
        applyLanguage(context)
        activity.setTheme(getAccentPalette(context).themeResId)
        // Night mode is set app-wide, so this reaches other activities too, not just the one
        // passed in.
        AppCompatDelegate.setDefaultNightMode(getThemeMode(context).nightMode)
    }

    fun getLanguageMode(context: Context): FluxsLanguageMode {
        val storedValue = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .getString(languageModeKey, FluxsLanguageMode.SYSTEM.storageValue)
        return FluxsLanguageMode.fromStorageValue(storedValue)
    }

    fun setLanguageMode(
        context: Context,
        mode: FluxsLanguageMode,
        applyImmediately: Boolean = true
    ) {
        // `apply()` updates the in-memory preferences at once and writes to disk later, so the
        // `applyLanguage` call below already reads the new mode.
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .edit()
            .putString(languageModeKey, mode.storageValue)
            .apply()

        // Passing false only stores the choice and leaves the current locales unchanged.
        if (applyImmediately) {
            applyLanguage(context)
        }
    }

    private fun applyLanguage(context: Context) {
        val mode = getLanguageMode(context)
        // A blank tag means an empty locale list, so the system locales are used.
        val locales = if (mode.languageTag.isBlank()) {
            LocaleListCompat.getEmptyLocaleList()
        } else {
            LocaleListCompat.forLanguageTags(mode.languageTag)
        }

        // Compares with the locales already applied, so `setApplicationLocales` is only called
        // when the stored choice differs.
        if (AppCompatDelegate.getApplicationLocales() != locales) {
            AppCompatDelegate.setApplicationLocales(locales)
        }
    }

    fun getThemeMode(context: Context): FluxsThemeMode {
        val storedValue = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .getString(themeModeKey, FluxsThemeMode.SYSTEM.storageValue)
        return FluxsThemeMode.fromStorageValue(storedValue)
    }

    /**
     * Only stores the choice, and night mode stays unchanged until `apply` runs again.
     */
    fun setThemeMode(context: Context, mode: FluxsThemeMode) {
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .edit()
            .putString(themeModeKey, mode.storageValue)
            .apply()
    }

    fun getAccentPalette(context: Context): FluxsAccentPalette {
        val storedValue = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .getString(accentPaletteKey, FluxsAccentPalette.SUNSET.storageValue)
        return FluxsAccentPalette.fromStorageValue(storedValue)
    }

    /**
     * Takes effect only when `apply` next calls `setTheme` on an activity.
     */
    fun setAccentPalette(context: Context, palette: FluxsAccentPalette) {
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .edit()
            .putString(accentPaletteKey, palette.storageValue)
            .apply()
    }

    fun getBackgroundStyle(context: Context): FluxsBackgroundStyle {
        val storedValue = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .getString(backgroundStyleKey, FluxsBackgroundStyle.DEFAULT.storageValue)
        return FluxsBackgroundStyle.fromStorageValue(storedValue)
    }

    fun setBackgroundStyle(context: Context, style: FluxsBackgroundStyle) {
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
            .edit()
            .putString(backgroundStyleKey, style.storageValue)
            .apply()
    }

    fun applyBackground(view: View) {
        val style = getBackgroundStyle(view.context)
        val drawableResId = style.drawableResId
        // A style with no drawable falls back to the plain `fluxs_bg` colour.
        if (drawableResId == null) {
            view.setBackgroundColor(ContextCompat.getColor(view.context, R.color.fluxs_bg))
            return
        }

        view.background = ContextCompat.getDrawable(view.context, drawableResId)
    }

    fun resolveThemeColor(context: Context, attribute: Int): Int {
        val typedValue = TypedValue()
        // An attribute missing from the theme leaves `resourceId` and `data` at 0, so the result
        // is 0.
        context.theme.resolveAttribute(attribute, typedValue, true)
        // A colour resource reference is loaded through `ContextCompat`, while an inline colour
        // such as #FF0000 has no resource ID and its ARGB value is in `data`.
        return if (typedValue.resourceId != 0) {
            ContextCompat.getColor(context, typedValue.resourceId)
        } else {
            typedValue.data
        }
    }
}
