/*
 * Pairs a language mode with its label, which toString returns for display.
 */
package io.alsabex.fluxs

internal data class DrawerLanguageOption(
    val mode: FluxsLanguageMode,
    val label: String,
) {
    override fun toString(): String = label
}
