package io.alsabex.fluxs

/** The signed-in user of the active account, as the screens read it. */
data class FluxsSession(
    val userId: String,
    val userName: String,
    val userEmail: String,
    val userPhone: String,
    val userAvatarUrl: String,
    val siteChatEnabled: Boolean,
    val directMessagesEnabled: Boolean,
    val familyLocationEnabled: Boolean,
)
