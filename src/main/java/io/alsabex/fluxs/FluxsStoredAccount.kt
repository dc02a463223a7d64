package io.alsabex.fluxs

/** One signed-in account kept on the device, for switching between accounts. */
data class FluxsStoredAccount(
    val accountId: String,
    val accessToken: String,
    val userId: String,
    val userName: String,
    val userEmail: String,
    val userPhone: String,
    val userAvatarUrl: String,
    val siteChatEnabled: Boolean,
    val directMessagesEnabled: Boolean,
    val familyLocationEnabled: Boolean,
    val lastActiveAt: Long,
)
