/*
 * Pairs a command string with a description that defaults to empty.
 */
package io.alsabex.fluxs

data class BotCommandCatalog(
    val command: String,
    val description: String = "",
)
