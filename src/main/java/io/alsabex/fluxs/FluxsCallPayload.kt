/*
 * Describes one call with its parties, status and timing, and picks the other party's id for the
 * current user.
 */
package io.alsabex.fluxs

data class FluxsCallPayload(
    val id: String,
    val provider: String,
    val mediaType: String,
    val conversationType: String,
    val conversationId: String,
    val callerUserId: String,
    val calleeUserId: String,
    val status: String,
    val startedAt: String = "",
    val answeredAt: String = "",
    val endedAt: String = "",
    val durationSeconds: Int = 0,
    val isCurrentUserCaller: Boolean = false,
    val participants: List<FluxsCallParticipant> = emptyList()
) {
    // Prefers the participant list, then falls back to callee and caller ids.
    fun otherParticipantUserId(currentUserId: String): String? {
        // For example, with no participants, callee "b", caller "a" and current user "b", the
        // callee is skipped and "a" is returned. Blank or matching ids give null.
        return participants.firstOrNull { it.userId != currentUserId }?.userId
            ?: calleeUserId.takeUnless { it == currentUserId || it.isBlank() }
            ?: callerUserId.takeUnless { it == currentUserId || it.isBlank() }
    }
}
