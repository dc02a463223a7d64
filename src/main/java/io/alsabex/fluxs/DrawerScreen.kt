/*
 * Names the three screens a drawer can switch between.
 */
package io.alsabex.fluxs

internal enum class DrawerScreen {
    CONTACTS,
    SETTINGS_MENU,
    SETTINGS_VISUAL,
}
