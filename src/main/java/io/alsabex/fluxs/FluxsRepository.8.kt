package io.alsabex.fluxs

import org.json.JSONObject

/**
 * Every public call here returns a FluxsResult; network and parse failures are caught as Throwable
 * and turned into FluxsResult.Error, so callers never see an exception.
 */
object FluxsRepository {
    private lateinit var sessionStore: FluxsSessionStore

    fun deleteChannelPostComment(
        conversationId: String,
        postId: String,
        commentId: String
    ): FluxsResult<Int> {
        if (!hasActiveSession()) return FluxsResult.Error("Сессия отсутствует. Войдите снова.")

        return try {
            val response = performRequest(
                method = "DELETE",
                path = "/channels/$conversationId/posts/$postId/comments/$commentId",
                jsonBody = null,
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            // The result is the count from the reply, not the deleted id. A missing count gives 0,
            // and a negative one is clamped to 0.
            if (json.optString("status") != "ok") FluxsResult.Error("Request failed.")
            else FluxsResult.Success(json.optInt("comments_count", 0).coerceAtLeast(0))
        } catch (error: Throwable) {
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    fun addChannelPostCommentReaction(
        conversationId: String,
        postId: String,
        commentId: String,
        emoji: String
    ): FluxsResult<ChannelPostComment> {
        if (!hasActiveSession()) return FluxsResult.Error("Request failed.")
        // Unsupported emoji are rejected before any request is sent.
        if (emoji !in supportedMessageReactions) return FluxsResult.Error("Request failed.")

        return try {
            val response = performRequest(
                method = "POST",
                path = "/channels/$conversationId/posts/$postId/comments/$commentId/reactions",
                jsonBody = JSONObject().put("emoji", emoji),
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") return FluxsResult.Error("Request failed.")
            val commentJson = json.optJSONObject("comment") ?: return FluxsResult.Error("Request failed.")
            FluxsResult.Success(commentJson.toChannelPostComment())
        } catch (error: Throwable) {
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    fun addMessageReaction(
        channel: ConversationChannel,
        conversationId: String,
        messageId: String,
        emoji: String
    ): FluxsResult<ConversationMessage> {
        // The emoji is checked first, so an unsupported one fails even for TASK or when signed
        // out.
        if (emoji !in supportedMessageReactions) return FluxsResult.Error("Reaction is not supported.")
        return when (channel) {
            ConversationChannel.DIRECT -> {
                // Only direct messages fall back to local storage without a session. Site chats
                // and channels need one.
                if (hasActiveSession()) {
                    addMessageReactionRemoteCall(
                        emoji = emoji,
                        path = "/direct-conversations/$conversationId/messages/$messageId/reactions"
                    )
                } else {
                    addDirectMessageReaction(conversationId, messageId, emoji)?.let { FluxsResult.Success(it) }
                        ?: FluxsResult.Error("Message not found.")
                }
            }

            ConversationChannel.SITE_CHAT -> {
                if (!hasActiveSession()) {
                    FluxsResult.Error("Session is missing. Please sign in again.")
                } else {
                    addMessageReactionRemoteCall(
                        emoji = emoji,
                        path = "/site-chats/$conversationId/messages/$messageId/reactions"
                    )
                }
            }

            ConversationChannel.CHANNEL -> {
                if (!hasActiveSession()) {
                    FluxsResult.Error("Session is missing. Please sign in again.")
                } else {
                    // Channel replies carry the updated post under "post" and are parsed as
                    // channel posts, not under the default "message" key.
                    addMessageReactionRemoteCall(
                        emoji = emoji,
                        path = "/channels/$conversationId/posts/$messageId/reactions",
                        key = "post",
                        parse = { it.toChannelPostMessage() }
                    )
                }
            }

            ConversationChannel.TASK -> {
                FluxsResult.Error("Task reactions are not available in this version.")
            }
        }
    }

    private fun addMessageReactionRemoteCall(
        emoji: String,
        path: String,
        key: String = "message",
        parse: (JSONObject) -> ConversationMessage = { it.toConversationMessage() }
    ): FluxsResult<ConversationMessage> {
        return try {
            val response = performRequest(
                method = "POST",
                path = path,
                jsonBody = JSONObject().put("emoji", emoji),
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") return FluxsResult.Error("Unable to add reaction.")
            // A reply of "ok" with no object under the key still counts as a failure.
            val message = json.optJSONObject(key) ?: return FluxsResult.Error("Server did not return updated message.")
            FluxsResult.Success(parse(message))
        } catch (error: Throwable) {
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    fun deleteConversation(channel: ConversationChannel, conversationId: String): FluxsResult<Unit> {
        return when (channel) {
            ConversationChannel.DIRECT -> {
                if (hasActiveSession()) {
                    try {
                        val response = performRequest(
                            method = "DELETE",
                            path = "/direct-conversations/$conversationId",
                            jsonBody = null,
                            requiresAuth = true
                        )
                        val json = parseJsonObject(response.body)
                        if (json.optString("status") != "ok") FluxsResult.Error("Request failed.")
                        else FluxsResult.Success(Unit)
                    } catch (error: Throwable) {
                        FluxsResult.Error(error.toHumanMessage())
                    }
                } else {
                    // The local delete's outcome is ignored, so this branch always succeeds.
                    deleteDirectConversation(conversationId)
                    FluxsResult.Success(Unit)
                }
            }

            ConversationChannel.SITE_CHAT -> {
                try {
                    val response = performRequest(
                        method = "DELETE",
                        path = "/site-chats/$conversationId",
                        jsonBody = null,
                        requiresAuth = true
                    )
                    val json = parseJsonObject(response.body)
                    if (json.optString("status") != "ok") FluxsResult.Error("Request failed.")
                    else FluxsResult.Success(Unit)
                } catch (error: Throwable) {
                    FluxsResult.Error(error.toHumanMessage())
                }
            }

            // Channels and task chats are refused without a request.
            ConversationChannel.CHANNEL -> FluxsResult.Error("Канал нельзя удалить из списка в этой версии.")

            ConversationChannel.TASK -> FluxsResult.Error("Task chat cannot be deleted from the app.")
        }
    }

    fun deleteMessage(
        channel: ConversationChannel,
        conversationId: String,
        messageId: String
    ): FluxsResult<Unit> {
        return when (channel) {
            ConversationChannel.DIRECT -> {
                if (hasActiveSession()) {
                    try {
                        val response = performRequest(
                            method = "DELETE",
                            path = "/direct-conversations/$conversationId/messages/$messageId",
                            jsonBody = null,
                            requiresAuth = true
                        )
                        val json = parseJsonObject(response.body)
                        if (json.optString("status") != "ok") FluxsResult.Error("Request failed.")
                        else FluxsResult.Success(Unit)
                    } catch (error: Throwable) {
                        FluxsResult.Error(error.toHumanMessage())
                    }
                } else {
                    // Unlike conversation deletion, a local delete that reports false becomes an
                    // error.
                    if (deleteDirectMessage(conversationId, messageId)) {
                        FluxsResult.Success(Unit)
                    } else {
                        FluxsResult.Error("Request failed.")
                    }
                }
            }

            ConversationChannel.SITE_CHAT -> {
                try {
                    val response = performRequest(
                        method = "DELETE",
                        path = "/site-chats/$conversationId/messages/$messageId",
                        jsonBody = null,
                        requiresAuth = true
                    )
                    val json = parseJsonObject(response.body)
                    if (json.optString("status") != "ok") FluxsResult.Error("Request failed.")
                    else FluxsResult.Success(Unit)
                } catch (error: Throwable) {
                    FluxsResult.Error(error.toHumanMessage())
                }
            }

            ConversationChannel.CHANNEL -> {
                try {
                    val response = performRequest(
                        method = "DELETE",
                        path = "/channels/$conversationId/posts/$messageId",
                        jsonBody = null,
                        requiresAuth = true
                    )
                    val json = parseJsonObject(response.body)
                    if (json.optString("status") != "ok") {
                        FluxsResult.Error("Не удалось удалить пост канала.")
                    } else {
                        FluxsResult.Success(Unit)
                    }
                } catch (error: Throwable) {
                    FluxsResult.Error(error.toHumanMessage())
                }
            }

            ConversationChannel.TASK -> FluxsResult.Error("Task messages cannot be deleted from the app yet.")
        }
    }

    private fun performRegistrationStart(
        payload: JSONObject,
        fallbackEmail: String,
        path: String = "/register"
    ): FluxsResult<FluxsRegistrationChallenge> {
        return try {
            // The email is stored before the request, so it stays saved even when registration
            // fails.
            sessionStore.setLastLoginEmail(fallbackEmail)
            val response = performRequest(
                method = "POST",
                path = path,
                jsonBody = payload,
                requiresAuth = false
            )
            val json = parseJsonObject(response.body)
            // Only "verification_required" counts as success here; any other status, "ok"
            // included, returns the server's message, or "Item" when that is blank.
            if (json.optString("status") != "verification_required") {
                return FluxsResult.Error(json.optString("message").ifBlank { "Item" })
            }

            val email = (json.optString("email").sanitizeApiText().ifBlank { fallbackEmail })
            // The token and expiry are not checked, so the challenge may hold empty strings.
            val verificationToken = json.optString("verification_token").sanitizeApiText()
            val expiresAtUtc = json.optString("expires_at").sanitizeApiText()
            FluxsResult.Success(
                FluxsRegistrationChallenge(
                    email = email,
                    verificationToken = verificationToken,
                    expiresAt = expiresAtUtc
                )
            )
        } catch (error: Throwable) {
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    private fun performAuth(
        path: String,
        payload: JSONObject,
        fallbackEmail: String
    ): FluxsResult<FluxsSession> {
        return try {
            // As with registration, the email is saved even when sign-in then fails.
            sessionStore.setLastLoginEmail(fallbackEmail)
            val response = performRequest(
                method = "POST",
                path = path,
                jsonBody = payload,
                requiresAuth = false
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }
            saveAuthDocument(json, fallbackEmail)
        } catch (error: Throwable) {
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    /**
     * Nothing is stored when access_token is blank; the session is written only after a non-blank
     * token is found.
     */
    private fun saveAuthDocument(json: JSONObject, fallbackEmail: String): FluxsResult<FluxsSession> {
        val token = json.optString("access_token")
        if (token.isBlank()) {
            return FluxsResult.Error("Request failed.")
        }
        // When "services" or one of its flags is absent, site chat defaults to off while direct
        // messages and family location default to on.
        val services = json.optJSONObject("services")
        val siteChatEnabled = services?.optBoolean("site_chat", false) ?: false
        val directMessagesEnabled = services?.optBoolean("direct_messages", true) ?: true
        val familyLocationEnabled = services?.optBoolean("family_location", true) ?: true
        val user = json.optJSONObject("user")
        // opt().toString() keeps a numeric id as text, so 42 becomes "42". A missing user or id
        // gives an empty string.
        val id = user?.opt("id")?.toString().orEmpty()
        val name = user?.optString("name").orEmpty().ifBlank { "Item" }
        val email = user?.optString("email").orEmpty().ifBlank { fallbackEmail }
        val phone = user?.optString("phone").sanitizeApiText()
        val avatarUrl = user?.optString("avatar_url").sanitizeApiText()

        sessionStore.saveSession(
            accessToken = token,
            userId = id,
            userName = name,
            userEmail = email,
            userPhone = phone,
            userAvatarUrl = avatarUrl,
            lastLoginEmail = email.ifBlank { fallbackEmail },
            siteChatEnabled = siteChatEnabled,
            directMessagesEnabled = directMessagesEnabled,
            familyLocationEnabled = familyLocationEnabled
        )
        // Runs only after saveSession has stored the new token and user.
        syncPendingPushToken()
        return FluxsResult.Success(
            FluxsSession(
                userId = id,
                userName = name,
                userEmail = email,
                userPhone = phone,
                userAvatarUrl = avatarUrl,
                siteChatEnabled = siteChatEnabled,
                directMessagesEnabled = directMessagesEnabled,
                familyLocationEnabled = familyLocationEnabled
            )
        )
    }

    /**
     * Always joins with ":", so ids built here round-trip through parseTaskConversationId as long
     * as companyId has no ":" or "|" of its own.
     */
    private fun buildTaskConversationId(companyId: String, taskId: String): String {
        return "${companyId.trim()}:${taskId.trim()}"
    }

    /**
     * Splits at the first ":" or "|" only, so the task part may hold more separators: "c1:t:2"
     * gives company "c1" and task "t:2", and " a | b " gives "a" and "b". Input with no separator,
     * or a blank side, gives null.
     */
    private fun parseTaskConversationId(conversationId: String): TaskConversationIds? {
        val parts = conversationId
            .trim()
            .split(":", "|", limit = 2)
        if (parts.size != 2) return null
        val companyId = parts[0].trim()
        val taskId = parts[1].trim()
        if (companyId.isBlank() || taskId.isBlank()) return null
        return TaskConversationIds(companyId, taskId)
    }
}
