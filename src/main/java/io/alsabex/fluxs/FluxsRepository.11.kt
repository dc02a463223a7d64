package io.alsabex.fluxs

import java.net.URLEncoder
import kotlin.text.Charsets
import org.json.JSONObject

object FluxsRepository {
    private val directMessages = mutableMapOf<String, MutableList<ConversationMessage>>()
    private val directContacts = mutableListOf<DirectContact>()

    fun removeDirectGroupMember(conversationId: String, memberUserId: String): FluxsResult<Unit> {
        // Without a session the call fails before any request is made.
        if (!hasActiveSession()) {
            return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        }
        if (memberUserId.isBlank()) {
            return FluxsResult.Error("Участник не найден.")
        }
        return runCatching {
            val response = performRequest(
                method = "DELETE",
                path = "/direct-conversations/${conversationId}/group/members/${memberUserId}",
                jsonBody = null,
                requiresAuth = true
            )
            val payload = parseJsonObject(response.body)
            // runCatching is inline, so this return leaves the whole function with this Error; it
            // is not wrapped in a Result.
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error("Не удалось удалить участника.")
            }
            // Only the server side changes here. Local messages and previews stay as they are.
            FluxsResult.Success(Unit)
        }.getOrElse { error ->
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    fun changeDirectGroupAdmin(conversationId: String, memberUserId: String): FluxsResult<Unit> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        }
        if (memberUserId.isBlank()) {
            return FluxsResult.Error("Участник не найден.")
        }
        return runCatching {
            // toInt() throws on a non-numeric id such as "abc". runCatching catches it and returns
            // the error message, so no request is sent.
            val payload = JSONObject()
                .put("user_id", memberUserId.toInt())
            val response = performRequest(
                method = "POST",
                path = "/direct-conversations/${conversationId}/group/admin",
                jsonBody = payload,
                requiresAuth = true
            )
            val responsePayload = parseJsonObject(response.body)
            if (responsePayload.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }
            FluxsResult.Success(Unit)
        }.getOrElse { error ->
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    fun deleteDirectGroup(conversationId: String): FluxsResult<Unit> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        }
        return runCatching {
            val response = performRequest(
                method = "DELETE",
                path = "/direct-conversations/${conversationId}/group",
                jsonBody = null,
                requiresAuth = true
            )
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }
            // Local state is dropped only after the server reports "ok". Any earlier failure
            // leaves previews, messages and contacts untouched.
            deleteDirectConversation(conversationId)
            FluxsResult.Success(Unit)
        }.getOrElse { error ->
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    private fun buildDirectSnapshot(): HomeSectionSnapshot {
        // Conversations awaiting a reply come first, then higher unread counts, then the latest
        // activity. Title breaks ties in ascending order.
        val items = directPreviews
            .sortedWith(
                compareByDescending<ConversationPreview> { it.awaitingReply }
                    .thenByDescending { it.unreadCount }
                    .thenByDescending { it.lastActivityAt }
                    .thenBy { it.title }
            )
            .map { it.copy() }
        return HomeSectionSnapshot(
            items,
            items.size,
            items.count { it.awaitingReply },
            0,
            emptyList<SiteScope>()
        )
    }

    private fun appendDirectMessage(
        conversationId: String,
        body: String,
        attachments: List<OutgoingAttachment> = emptyList()
    ) {
        val messages = directMessages.getOrPut(conversationId) { mutableListOf() }
        val localAttachments = attachments.map { attachment ->
            MessageAttachment(
                "",
                attachment.fileName,
                attachment.mimeType,
                attachment.sizeBytes,
                attachment.mimeType.startsWith("image/")
            )
        }
        // A message without text is previewed by its first attachment.
        val previewText = body.ifBlank {
            localAttachments.firstOrNull()?.name?.let { "[File] $it" } ?: ""
        }
        messages.add(
            ConversationMessage(
                "local-${messages.size + 1}",
                "You",
                body,
                "Now",
                true,
                attachments = localAttachments
            )
        )
        // If no preview exists for the conversation, the message is still stored but nothing is
        // previewed.
        updateDirectPreview(conversationId) { preview ->
            preview.copy(
                lastMessage = previewText,
                timeLabel = "Now",
                hasMessages = true,
                awaitingReply = true
            )
        }
    }

    private fun deleteDirectConversation(conversationId: String) {
        directPreviews.removeAll { it.id == conversationId }
        directMessages.remove(conversationId)
        for (index in directContacts.indices) {
            val contact = directContacts[index]
            if (contact.conversationId == conversationId) {
                // The contact is kept but unlinked. Set-by-index does not change the list size, so
                // this loop can write while it iterates.
                directContacts[index] = contact.copy(conversationId = null)
            }
        }
    }

    private fun deleteDirectMessage(conversationId: String, messageId: String): Boolean {
        val messages = directMessages[conversationId] ?: return false
        // Every message with this id is removed. The preview is re-synced only when something was
        // actually removed.
        val removed = messages.removeAll { it.id == messageId }
        if (removed) {
            syncDirectPreviewAfterMessageDelete(conversationId)
        }
        return removed
    }

    private fun addDirectMessageReaction(
        conversationId: String,
        messageId: String,
        emoji: String
    ): ConversationMessage? {
        val messages = directMessages[conversationId] ?: return null
        val messageIndex = messages.indexOfFirst { it.id == messageId }
        if (messageIndex < 0) {
            return null
        }
        // Reactions are ordered as in supportedMessageReactions.
        val reactionOrder = supportedMessageReactions.withIndex().associate { it.value to it.index }
        val message = messages[messageIndex]
        val reactions = message.reactions.toMutableList()
        val reactionIndex = reactions.indexOfFirst { it.emoji == emoji }
        // Reacting again with the same emoji adds one more to both count and myCount rather than
        // toggling.
        if (reactionIndex >= 0) {
            val reaction = reactions[reactionIndex]
            reactions[reactionIndex] = reaction.copy(
                count = reaction.count + 1,
                myCount = reaction.myCount + 1,
                reactedByMe = true
            )
        } else {
            reactions.add(MessageReaction(emoji, 1, 1, true))
        }
        val updated = message.copy(
            reactions = reactions.sortedBy { reactionOrder[it.emoji] ?: Int.MAX_VALUE }
        )
        messages[messageIndex] = updated
        return updated
    }

    private fun syncDirectPreviewAfterMessageDelete(conversationId: String) {
        // The preview is rebuilt from the new last message. awaitingReply follows whether that
        // message is mine.
        updateDirectPreview(conversationId) { preview ->
            val latest = directMessages[conversationId].orEmpty().lastOrNull()
            if (latest == null) {
                // An emptied conversation falls back to placeholder text with no unread count.
                preview.copy(
                    lastMessage = "Message",
                    timeLabel = "Now",
                    unreadCount = 0,
                    hasMessages = false,
                    awaitingReply = false
                )
            } else {
                val previewText = latest.body.ifBlank {
                    latest.attachments.firstOrNull()?.name?.let { "[File] $it" } ?: ""
                }
                preview.copy(
                    lastMessage = previewText,
                    timeLabel = latest.timeLabel,
                    hasMessages = true,
                    awaitingReply = latest.isMine
                )
            }
        }
    }

    private fun updateDirectPreview(
        conversationId: String,
        transform: (ConversationPreview) -> ConversationPreview
    ) {
        val index = directPreviews.indexOfFirst { it.id == conversationId }
        if (index >= 0) {
            directPreviews[index] = transform(directPreviews[index])
        }
    }

    // Keeps the locally known conversation ids and unread counts of the contacts.
    private fun replaceDirectContacts(remoteContacts: List<DirectContact>) {
        // Both maps must be built before clear(), which empties their only source. If ids repeat,
        // the last contact wins.
        val knownConversationIds = directContacts.associateBy({ it.id }, { it.conversationId })
        val knownUnreadCounts = directContacts.associateBy({ it.id }, { it.unreadCount })
        directContacts.clear()
        // A non-null remote conversation id wins over the local one. For unread counts the local
        // value wins over the remote.
        directContacts.addAll(
            remoteContacts.map { contact ->
                contact.copy(
                    conversationId = contact.conversationId ?: knownConversationIds[contact.id],
                    unreadCount = knownUnreadCounts[contact.id] ?: contact.unreadCount
                )
            }
        )
    }

    private fun updateContactConversationId(contactId: String, conversationId: String) {
        val index = directContacts.indexOfFirst { it.id == contactId }
        if (index >= 0) {
            directContacts[index] = directContacts[index].copy(conversationId = conversationId)
        }
    }

    private fun extractRemoteUserId(contactId: String): String? {
        // "user-42" gives "42". A bare "user-" or a blank id gives null. Ids without the prefix
        // are returned trimmed.
        return contactId.removePrefix("user-").trim().takeIf { it.isNotBlank() }
    }

    private fun buildConversationPagePath(
        basePath: String,
        beforeMessageId: String?,
        aroundMessageId: String?,
        limit: Int
    ): String {
        val params = buildList {
            add("limit=$limit")
            // before and around are exclusive, and before wins. With limit 50 and before "m9" the
            // path is "base?limit=50&before_message_id=m9".
            if (!beforeMessageId.isNullOrBlank()) {
                add("before_message_id=$beforeMessageId")
            } else if (!aroundMessageId.isNullOrBlank()) {
                add("around_message_id=$aroundMessageId")
            }
        }
        if (params.isEmpty()) {
            return basePath
        }
        return basePath + "?" + params.joinToString("&")
    }

    private fun buildChannelPostPagePath(
        basePath: String,
        beforePostId: String?,
        aroundPostId: String?,
        limit: Int
    ): String {
        val params = buildList {
            add("limit=$limit")
            // Unlike conversation pages, both ids can be sent together, with around first.
            if (!aroundPostId.isNullOrBlank()) {
                add("around_post_id=$aroundPostId")
            }
            if (!beforePostId.isNullOrBlank()) {
                add("before_post_id=$beforePostId")
            }
        }
        if (params.isEmpty()) {
            return basePath
        }
        return basePath + "?" + params.joinToString("&")
    }

    private fun buildConversationSearchPath(basePath: String, query: String, limit: Int): String {
        // The query is form-encoded in UTF-8, so "a b" becomes "q=a+b".
        return "$basePath?q=${URLEncoder.encode(query, Charsets.UTF_8.name())}&limit=$limit"
    }
}
