/*
 * Ties each accent palette to a stored string key, a preview color resource and a theme style, and
 * maps a stored key back to a palette.
 */
package io.alsabex.fluxs

enum class FluxsAccentPalette(
    val storageValue: String,
    val previewColorResId: Int,
    val themeResId: Int,
) {
    SUNSET("sunset", R.color.fluxs_primary, R.style.Theme_Fluxs_Sunset),
    OCEAN("ocean", R.color.fluxs_primary_ocean, R.style.Theme_Fluxs_Ocean),
    LILAC("lilac", R.color.fluxs_primary_lilac, R.style.Theme_Fluxs_Lilac),
    FOREST("forest", R.color.fluxs_primary_forest, R.style.Theme_Fluxs_Forest);

    companion object {
        /**
         * Matching is exact, so null, unknown or differently cased keys, e.g. "Ocean", fall back
         * to SUNSET.
         */
        fun fromStorageValue(value: String?): FluxsAccentPalette {
            return entries.firstOrNull { it.storageValue == value } ?: SUNSET
        }
    }
}
