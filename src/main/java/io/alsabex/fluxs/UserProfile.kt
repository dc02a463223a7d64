/*
 * Holds a user's identity, contact and status fields plus bot flags and commands; optional fields
 * default to empty strings, false or empty list.
 */
package io.alsabex.fluxs

data class UserProfile(
    val id: String,
    val name: String,
    val email: String,
    val phone: String,
    val avatarUrl: String,
    val username: String = "",
    val statusLabel: String = "",
    val statusMediaUrl: String = "",
    val statusMediaIsGif: Boolean = false,
    val isBot: Boolean = false,
    val botIsActive: Boolean = false,
    val botCommands: List<BotCommandCatalog> = emptyList()
)
