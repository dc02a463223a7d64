/*
 * Pairs each background choice with a string for storage and an optional drawable, and turns a
 * stored string back into a choice. Lookup matches storageValue, not the constant name, so
 * renaming or reordering constants keeps saved choices readable.
 */
package io.alsabex.fluxs

/**
 * The app background choices, in the order the drawer shows them. A null drawableResId means the
 * plain fluxs_bg colour (see FluxsAppearance.applyBackground).
 */
enum class FluxsBackgroundStyle(
    val storageValue: String,
    val drawableResId: Int?,
) {
    /**
     * Changing any storageValue makes choices saved under the old string fall back to DEFAULT on
     * the next read.
     */
    DEFAULT("default", null),
    SUNRISE("sunrise", R.drawable.bg_app_gradient_sunrise),
    OCEAN("ocean", R.drawable.bg_app_gradient_ocean),
    FOREST("forest", R.drawable.bg_app_gradient_forest),
    AURORA("aurora", R.drawable.bg_app_gradient_aurora),
    BLACK_CARBON("black_carbon", R.drawable.bg_app_black_carbon_2),
    CARBON_FIBRE("carbon_fibre", R.drawable.bg_app_carbon_fibre),
    CARBON_FIBRE_BIG("carbon_fibre_big", R.drawable.bg_app_carbon_fibre_big),
    CRYSTAL_CUBISM("crystal_cubism", R.drawable.bg_app_crystal_cubism),
    DARK_ASPHALT("dark_asphalt", R.drawable.bg_app_darkgrey_asphalt),
    DARK_WICKER("dark_wicker", R.drawable.bg_app_darkgrey_band_wicker),
    ORANGE_GRID("orange_grid", R.drawable.bg_app_grid_on_orange),
    DARK_ROCKS("dark_rocks", R.drawable.bg_app_rocks_dark_realistic),
    SQUARES("squares", R.drawable.bg_app_squares),
    STORM_CLOUDS("storm_clouds", R.drawable.bg_app_stormy_clouds),
    WAVES_FOAM("waves_foam", R.drawable.bg_app_waves_longing_foam),
    TEXTURE_ABSTRACTION("texture_abstraction", R.drawable.bg_app_texture_abstraction),
    DESIGNER_TEXTURE("designer_texture", R.drawable.bg_app_designer_texture);

    /**
     * Matching is exact and case-sensitive with no trimming: "ocean" gives OCEAN, but "Ocean" or "
     * ocean" gives DEFAULT. Each storageValue must be unique, since only the first match is
     * returned.
     */
    companion object {
        /**
         * A null or unrecognized stored value falls back to DEFAULT.
         */
        fun fromStorageValue(value: String?): FluxsBackgroundStyle =
            entries.firstOrNull { it.storageValue == value } ?: DEFAULT
    }
}
