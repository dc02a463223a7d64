package io.alsabex.fluxs

import android.content.Context
import android.content.res.Configuration

/**
 * The logo pictures that match the chosen accent palette: the orbital mark in the palette's
 * colour, and the wordmark in that colour, in its dark variant when the app shows the night theme.
 */
object FluxsBranding {
    data class BrandAssets(
        val orbitalResId: Int,
        val wordmarkResId: Int,
    )

    fun resolveAssets(context: Context): BrandAssets {
        val night = isNightTheme(context)
        return when (FluxsAppearance.getAccentPalette(context)) {
            FluxsAccentPalette.SUNSET -> BrandAssets(
                orbitalResId = R.drawable.fluxs_orbital_orange,
                wordmarkResId = if (night) R.drawable.fluxs_wordmark_orange_dark else R.drawable.fluxs_wordmark_orange,
            )
            FluxsAccentPalette.OCEAN -> BrandAssets(
                orbitalResId = R.drawable.fluxs_orbital_blue,
                wordmarkResId = if (night) R.drawable.fluxs_wordmark_blue_dark else R.drawable.fluxs_wordmark_blue,
            )
            // There is no violet orbital picture; the violet logo mark stands in for it.
            FluxsAccentPalette.LILAC -> BrandAssets(
                orbitalResId = R.drawable.fluxs_logo_fiolet,
                wordmarkResId = if (night) R.drawable.fluxs_wordmark_fiolet_dark else R.drawable.fluxs_wordmark_fiolet,
            )
            FluxsAccentPalette.FOREST -> BrandAssets(
                orbitalResId = R.drawable.fluxs_orbital_emerald,
                wordmarkResId = if (night) R.drawable.fluxs_wordmark_green_dark else R.drawable.fluxs_wordmark_green,
            )
        }
    }

    /**
     * An explicit light or dark choice decides; with the system choice the context's current
     * configuration does.
     */
    private fun isNightTheme(context: Context): Boolean {
        return when (FluxsAppearance.getThemeMode(context)) {
            FluxsThemeMode.LIGHT -> false
            FluxsThemeMode.DARK -> true
            FluxsThemeMode.SYSTEM ->
                (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
        }
    }
}
