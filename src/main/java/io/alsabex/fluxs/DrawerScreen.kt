package io.alsabex.fluxs

/**
 * Names the drawer's views; declaration order fixes each entry's ordinal.
 */
private enum class DrawerScreen {
    CONTACTS,
    SETTINGS_MENU,
    SETTINGS_VISUAL,
}
