package io.alsabex.fluxs

private data class DrawerLanguageOption(
    val mode: FluxsLanguageMode,
    val label: String,
) {
    /**
     * Returns only the label, so string rendering shows its display text.
     */
    override fun toString(): String = label
}
