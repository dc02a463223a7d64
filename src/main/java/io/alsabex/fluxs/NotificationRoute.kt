/*
 * Three kinds of targets, each carrying the ids needed to open it.
 */
package io.alsabex.fluxs

/** Destination a notification leads to. */
sealed class NotificationRoute {
    /**
     * A conversation is identified by its channel together with its id.
     */
    data class Conversation(
        val channel: ConversationChannel,
        val conversationId: String,
    ) : NotificationRoute()

    data class Company(val companyId: String) : NotificationRoute()

    data class Call(val callId: String) : NotificationRoute()
}
