/*
 * Maps conversation kinds to storage keys; a null or unknown key falls back to SITE_CHAT.
 */
package io.alsabex.fluxs

enum class ConversationChannel(val storageKey: String) {
    SITE_CHAT("site"),
    DIRECT("direct"),
    CHANNEL("channel"),
    TASK("task");

    companion object {
        fun fromStorageKey(value: String?): ConversationChannel {
            return entries.firstOrNull { it.storageKey == value } ?: SITE_CHAT
        }
    }
}
