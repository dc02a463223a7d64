package io.alsabex.fluxs

import org.json.JSONObject

// Pin and unpin operations for channel posts and conversation messages.
object FluxsRepository {

    fun pinChannelPost(conversationId: String, messageId: String): FluxsResult<ChannelPinMutation> {
        // Checked before any request, so no network call is made without a session.
        if (!hasActiveSession()) {
            return FluxsResult.Error("\u0421\u0435\u0441\u0441\u0438\u044f \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0441\u043d\u043e\u0432\u0430.")
        }
        // Any exception, including one from parsing the body, becomes an error result via
        // toHumanMessage.
        return runCatching {
            // Falls back to the channel-level pin endpoint when the post-level one fails.
            val response = runCatching {
                performRequest("POST", "/channels/$conversationId/posts/$messageId/pin", JSONObject(), true)
            }.getOrElse {
                // Runs only if the post-level request throws. If this one throws too, its
                // exception reaches the outer runCatching and is the only one reported.
                performRequest(
                    "POST",
                    "/channels/$conversationId/pin",
                    JSONObject()
                        .put("post_id", messageId)
                        .put("pinned_post_id", messageId)
                        .put("channel_post_id", messageId),
                    true,
                )
            }
            val payload = parseJsonObject(response.body)
            // optString gives "" for a missing status, so a response without one counts as a
            // failure.
            if (payload.optString("status") != "ok") {
                // The lambda is inline, so this return leaves the whole function with this error
                // rather than just the runCatching block.
                return FluxsResult.Error("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u043a\u0440\u0435\u043f\u0438\u0442\u044c \u043f\u043e\u0441\u0442.")
            }
            val message = payload.optJSONObject("post")?.toChannelPostMessage()
            val channel = payload.optJSONObject("channel")
            // Sources are tried in order: channel.pinned_post.id, channel.pinned_post_id,
            // top-level pinned_post.id, then top-level pinned_post_id. Numeric ids become strings
            // (42 becomes "42"), and a blank value falls through to the next source. As a last
            // resort the post's own id is used if it reports itself pinned, so pinnedId may still
            // be null.
            val pinnedId = channel?.optJSONObject("pinned_post")?.opt("id")?.toString()?.trim()?.ifBlank { null }
                ?: channel?.opt("pinned_post_id")?.toString()?.trim()?.ifBlank { null }
                ?: payload.optJSONObject("pinned_post")?.opt("id")?.toString()?.trim()?.ifBlank { null }
                ?: payload.opt("pinned_post_id")?.toString()?.trim()?.ifBlank { null }
                ?: message?.takeIf { it.isPinned }?.id
            FluxsResult.Success(ChannelPinMutation(pinnedId, message))
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun unpinChannelPost(conversationId: String, messageId: String): FluxsResult<ChannelPinMutation> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("\u0421\u0435\u0441\u0441\u0438\u044f \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0441\u043d\u043e\u0432\u0430.")
        }
        return runCatching {
            // Tries the post-level endpoint, then the channel-level one, then the channel-level one with a body.
            val response = runCatching {
                performRequest("DELETE", "/channels/$conversationId/posts/$messageId/pin", null, true)
            }.recoverCatching {
                // This attempt sends no body, so it does not name the post being unpinned.
                performRequest("DELETE", "/channels/$conversationId/pin", null, true)
            }.recoverCatching {
                performRequest(
                    "DELETE",
                    "/channels/$conversationId/pin",
                    JSONObject()
                        .put("post_id", messageId)
                        .put("pinned_post_id", messageId)
                        .put("channel_post_id", messageId),
                    true,
                )
            }.getOrThrow()
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043d\u044f\u0442\u044c \u0437\u0430\u043a\u0440\u0435\u043f.")
            }
            val message = payload.optJSONObject("post")?.toChannelPostMessage()
            val channel = payload.optJSONObject("channel")
            // Same order as pinning, but without the post fallback, so pinnedId is null unless the
            // response names a pinned post.
            val pinnedId = channel?.optJSONObject("pinned_post")?.opt("id")?.toString()?.trim()?.ifBlank { null }
                ?: channel?.opt("pinned_post_id")?.toString()?.trim()?.ifBlank { null }
                ?: payload.optJSONObject("pinned_post")?.opt("id")?.toString()?.trim()?.ifBlank { null }
                ?: payload.opt("pinned_post_id")?.toString()?.trim()?.ifBlank { null }
            FluxsResult.Success(ChannelPinMutation(pinnedId, message))
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun pinConversationMessage(
        channel: ConversationChannel,
        conversationId: String,
        messageId: String,
    ): FluxsResult<ChannelPinMutation> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("\u0421\u0435\u0441\u0441\u0438\u044f \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0441\u043d\u043e\u0432\u0430.")
        }
        // Channel posts use their own endpoints and response shape ("post"/"channel" instead of
        // "message"/"conversation").
        if (channel == ConversationChannel.CHANNEL) {
            return pinChannelPost(conversationId, messageId)
        }
        if (channel == ConversationChannel.TASK) {
            return FluxsResult.Error("Task messages cannot be pinned in this version.")
        }
        val basePath = when (channel) {
            ConversationChannel.DIRECT -> "/direct-conversations"
            ConversationChannel.SITE_CHAT -> "/site-chats"
            ConversationChannel.CHANNEL -> "/channels"
            ConversationChannel.TASK -> "/companies"
        }
        return runCatching {
            val payload = parseJsonObject(
                performRequest("POST", "$basePath/$conversationId/messages/$messageId/pin", JSONObject(), true).body,
            )
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u043a\u0440\u0435\u043f\u0438\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435.")
            }
            val message = payload.optJSONObject("message")?.toConversationMessage()
            val conversation = payload.optJSONObject("conversation")
            // The final fallback to the requested messageId means pinnedId is never null on
            // success.
            val pinnedId = conversation?.optJSONObject("pinned_message")?.opt("id")?.toString()?.trim()?.ifBlank { null }
                ?: conversation?.opt("pinned_message_id")?.toString()?.trim()?.ifBlank { null }
                ?: payload.optJSONObject("pinned_message")?.opt("id")?.toString()?.trim()?.ifBlank { null }
                ?: payload.opt("pinned_message_id")?.toString()?.trim()?.ifBlank { null }
                ?: message?.takeIf { it.isPinned }?.id
                ?: messageId
            FluxsResult.Success(ChannelPinMutation(pinnedId, message))
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun unpinConversationMessage(
        channel: ConversationChannel,
        conversationId: String,
        messageId: String,
    ): FluxsResult<ChannelPinMutation> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("\u0421\u0435\u0441\u0441\u0438\u044f \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0441\u043d\u043e\u0432\u0430.")
        }
        if (channel == ConversationChannel.CHANNEL) {
            return unpinChannelPost(conversationId, messageId)
        }
        if (channel == ConversationChannel.TASK) {
            return FluxsResult.Error("Task messages cannot be pinned in this version.")
        }
        val basePath = when (channel) {
            ConversationChannel.DIRECT -> "/direct-conversations"
            ConversationChannel.SITE_CHAT -> "/site-chats"
            ConversationChannel.CHANNEL -> "/channels"
            ConversationChannel.TASK -> "/companies"
        }
        return runCatching {
            val path = "$basePath/$conversationId/messages/$messageId/pin"
            val payload = parseJsonObject(performRequest("DELETE", path, null, true).body)
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043d\u044f\u0442\u044c \u0437\u0430\u043a\u0440\u0435\u043f.")
            }
            val message = payload.optJSONObject("message")?.toConversationMessage()
            val conversation = payload.optJSONObject("conversation")
            // With no fallback, pinnedId is null unless the response names a pinned message.
            val pinnedId = conversation?.optJSONObject("pinned_message")?.opt("id")?.toString()?.trim()?.ifBlank { null }
                ?: conversation?.opt("pinned_message_id")?.toString()?.trim()?.ifBlank { null }
                ?: payload.optJSONObject("pinned_message")?.opt("id")?.toString()?.trim()?.ifBlank { null }
                ?: payload.opt("pinned_message_id")?.toString()?.trim()?.ifBlank { null }
            FluxsResult.Success(ChannelPinMutation(pinnedId, message))
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }
}
