package io.alsabex.fluxs

import org.json.JSONArray
import org.json.JSONObject

/**
 * Seed messages for direct chats without a session, keyed by the same conversation ids as
 * directPreviews.
 */
private val initialDirectMessages = mapOf(
        "d:founder" to listOf(
            ConversationMessage(
                id = "founder-1",
                senderName = "Founder AI",
                timestampLabel = "10:07",
                timestampIso = localIso("2026-04-12T10:07:00"),
                body = "Напиши нынешний набор активности в мобильном приложении в формате задача, владелец, дедлайн.",
                contentType = ContentType.TEXT,
                attachments = emptyList(),
                isMine = false,
            ),
            ConversationMessage(
                id = "founder-2",
                senderName = "Founder AI",
                timestampLabel = "10:09",
                timestampIso = localIso("2026-04-12T10:09:00"),
                body = "Как только этот набор будет закреплен, я приведу дизайн канбана к той же логике и плотности.",
                contentType = ContentType.TEXT,
                attachments = emptyList(),
                isMine = false,
            ),
        ),
    )

object FluxsRepository {

    private val directMessages: Map<String, List<ConversationMessage>> = initialDirectMessages

    fun createDirectGroup(
        title: String,
        memberContactIds: List<String>,
    ): FluxsResult<String> {
        // Group creation needs a session. Without one it fails before any request.
        if (!hasActiveSession()) {
            return FluxsResult.Error("Request failed.")
        }

        // Contact ids without a remote user id are dropped, and duplicates are merged. If nothing
        // is left, no request is sent.
        val remoteMemberIds = memberContactIds
            .mapNotNull(::extractRemoteUserId)
            .distinct()
        if (remoteMemberIds.isEmpty()) {
            return FluxsResult.Error("Request failed.")
        }

        // runCatching is inline, so the early returns inside it leave createDirectGroup directly,
        // and any exception from the request or parsing becomes an Error with a readable message.
        return runCatching {
            val response = performRequest(
                method = "POST",
                path = "/direct-groups",
                jsonBody = JSONObject()
                    .put("title", title.trim())
                    .put("member_user_ids", JSONArray(remoteMemberIds)),
                requiresAuth = true,
            )
            val json = parseJsonObject(response.body)
            // A response that arrives but lacks status "ok" still counts as a failure.
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }
            // The id is read with opt and toString, so numeric and string ids are both accepted. A
            // missing id becomes blank and is rejected.
            val conversationId = json.optJSONObject("conversation")
                ?.opt("id")
                ?.toString()
                .orEmpty()
            if (conversationId.isBlank()) {
                return FluxsResult.Error("Request failed.")
            }
            FluxsResult.Success(conversationId)
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun getConversation(
        channel: ConversationChannel,
        conversationId: String,
        beforeMessageId: String? = null,
        aroundMessageId: String? = null,
        limit: Int = 10,
    ): FluxsResult<ConversationDetail> {
        val result = when (channel) {
            ConversationChannel.SITE_CHAT -> {
                fetchSiteChatConversation(conversationId, beforeMessageId, aroundMessageId, limit)
            }

            ConversationChannel.CHANNEL -> {
                fetchChannelConversation(conversationId, beforeMessageId, aroundMessageId, limit)
            }

            ConversationChannel.TASK -> {
                fetchTaskConversation(conversationId, beforeMessageId, aroundMessageId, limit)
            }

            ConversationChannel.DIRECT -> {
                if (hasActiveSession()) {
                    fetchDirectConversation(conversationId, beforeMessageId, aroundMessageId, limit)
                } else {
                    // Without a session, direct chats are served from local data.
                    val preview = directPreviews.firstOrNull { it.id == conversationId }
                        ?: return FluxsResult.Error("Conversation not found.")
                    // Each message is copied before slicing, so callers never get the seeded
                    // instances themselves.
                    val allMessages = directMessages[conversationId].orEmpty().map { it.copy(isMine = it.isMine) }
                    val pageResult = when {
                        !aroundMessageId.isNullOrBlank() -> sliceConversationMessagesAround(
                            allMessages = allMessages,
                            limit = limit,
                            aroundMessageId = aroundMessageId,
                        )

                        else -> sliceConversationMessages(
                            allMessages = allMessages,
                            limit = limit,
                            beforeMessageId = beforeMessageId,
                        )
                    }
                    val messages = pageResult.messages
                    FluxsResult.Success(
                        ConversationDetail(
                            channel = channel,
                            id = preview.id,
                            title = preview.title,
                            subtitle = preview.subtitle,
                            badgeText = preview.badgeText,
                            helperText = "",
                            messages = messages,
                            canOpenProfile = true,
                            hasOlderMessages = pageResult.hasOlderMessages,
                            oldestLoadedMessageId = pageResult.oldestMessageId,
                        ),
                    )
                }
            }
        }
        if (result is FluxsResult.Success && hasActiveSession()) {
            when {
                !beforeMessageId.isNullOrBlank() -> cacheOlderConversationPage(result.value)
                !aroundMessageId.isNullOrBlank() -> Unit
                else -> cacheLatestConversationPage(result.value)
            }
        }
        return result
    }

    fun getChannelPost(
        conversationId: String,
        postId: String,
    ): FluxsResult<ConversationMessage> {
        if (conversationId.isBlank() || postId.isBlank()) {
            return FluxsResult.Error("Channel post not found.")
        }
        // The page is centred on the post with a small window of 5. The post can come back as the
        // pinned message instead of in the list, so both are checked.
        return when (
            val result = getConversation(
                channel = ConversationChannel.CHANNEL,
                conversationId = conversationId,
                aroundMessageId = postId,
                limit = 5,
            )
        ) {
            is FluxsResult.Success -> (
                result.value.messages.firstOrNull { it.id == postId }
                    ?: result.value.pinnedMessage?.takeIf { it.id == postId }
                )
                ?.let { FluxsResult.Success(it) }
                ?: FluxsResult.Error("Channel post not found.")

            is FluxsResult.Error -> result
        }
    }

    fun getCachedConversation(
        channel: ConversationChannel,
        conversationId: String,
    ): ConversationDetail? {
        // Cached pages are stored per account, so without a session there is no key and no disk
        // lookup.
        if (!hasActiveSession()) {
            return null
        }
        return FluxsConversationDiskCache.getConversation(
            accountKey = cacheAccountKey(),
            channel = channel,
            conversationId = conversationId,
        )
    }

    fun getCachedOlderConversationPage(
        channel: ConversationChannel,
        conversationId: String,
        beforeMessageId: String,
        limit: Int = 10,
    ): CachedConversationPageResult? {
        if (!hasActiveSession() || conversationId.isBlank() || beforeMessageId.isBlank()) {
            return null
        }

        val cachedDetail = FluxsConversationDiskCache.getConversation(
            accountKey = cacheAccountKey(),
            channel = channel,
            conversationId = conversationId,
        ) ?: return null
        // Null tells the caller there is no usable cached page and it should load from the
        // network.
        if (cachedDetail.messages.isEmpty()) {
            return null
        }

        val pageResult = sliceConversationMessages(
            allMessages = cachedDetail.messages,
            limit = limit,
            beforeMessageId = beforeMessageId,
        )
        // A before id that yields no cached messages also gives null rather than an empty page.
        if (pageResult.messages.isEmpty()) {
            return null
        }

        // hasOlderMessages stays true if either the slice has more cached messages or the cached
        // detail knew of older ones. isExhausted only says this cached copy has run out, so the
        // caller should go to the network next.
        return CachedConversationPageResult(
            detail = cachedDetail.copy(
                messages = pageResult.messages,
                hasOlderMessages = pageResult.hasOlderMessages || cachedDetail.hasOlderMessages,
                oldestLoadedMessageId = pageResult.oldestMessageId ?: cachedDetail.oldestLoadedMessageId,
            ),
            isExhausted = !pageResult.hasOlderMessages,
        )
    }

    fun searchConversation(
        channel: ConversationChannel,
        conversationId: String,
        query: String,
        limit: Int = 10,
    ): FluxsResult<ConversationSearchPayload> {
        val normalizedQuery = query.trim()
        // A blank query returns an empty result without a request or a session check.
        if (normalizedQuery.isBlank()) {
            return FluxsResult.Success(
                ConversationSearchPayload(
                    results = emptyList(),
                    canLoadMore = false,
                ),
            )
        }

        // The page size is clamped to 1..20, so a limit of 0 becomes 1 and a limit of 50 becomes
        // 20.
        val pageSize = limit.coerceIn(1, 20)
        return when (channel) {
            ConversationChannel.SITE_CHAT -> {
                if (!hasActiveSession()) {
                    return FluxsResult.Error("Session is missing. Please sign in again.")
                }
                fetchConversationSearch(
                    basePath = "/site-chats/$conversationId/search",
                    query = normalizedQuery,
                    limit = pageSize,
                )
            }

            ConversationChannel.CHANNEL -> {
                if (!hasActiveSession()) {
                    return FluxsResult.Error("Session is missing. Please sign in again.")
                }
                fetchConversationSearch(
                    basePath = "/channels/$conversationId/search",
                    query = normalizedQuery,
                    limit = pageSize,
                )
            }

            ConversationChannel.TASK -> {
                if (!hasActiveSession()) {
                    return FluxsResult.Error("Session is missing. Please sign in again.")
                }
                val ids = parseTaskConversationId(conversationId)
                    ?: return FluxsResult.Error("Task chat is missing.")
                fetchConversationSearch(
                    basePath = "/companies/${ids.companyId}/tasks/${ids.taskId}/search",
                    query = normalizedQuery,
                    limit = pageSize,
                )
            }

            ConversationChannel.DIRECT -> {
                if (hasActiveSession()) {
                    fetchConversationSearch(
                        basePath = "/direct-conversations/$conversationId/search",
                        query = normalizedQuery,
                        limit = pageSize,
                    )
                } else {
                    val allMessages = directMessages[conversationId].orEmpty().map { it.copy(isMine = it.isMine) }
                    val allResults = buildLocalConversationSearchResults(allMessages, normalizedQuery)
                    // Local search returns one page only. With 25 matches and a page size of 10,
                    // the first 10 are returned and canLoadMore is true.
                    FluxsResult.Success(
                        ConversationSearchPayload(
                            results = allResults.take(pageSize),
                            canLoadMore = allResults.size > pageSize,
                        ),
                    )
                }
            }
        }
    }

    fun markConversationAsRead(
        channel: ConversationChannel,
        conversationId: String,
    ): FluxsResult<Unit> =
        when (channel) {
            ConversationChannel.SITE_CHAT -> {
                runCatching {
                    performRequest(
                        method = "POST",
                        path = "/site-chats/$conversationId/read",
                        jsonBody = null,
                        requiresAuth = true,
                    )
                    FluxsResult.Success(Unit)
                }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
            }

            ConversationChannel.CHANNEL -> {
                runCatching {
                    performRequest(
                        method = "POST",
                        path = "/channels/$conversationId/read",
                        jsonBody = null,
                        requiresAuth = true,
                    )
                    FluxsResult.Success(Unit)
                }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
            }

            ConversationChannel.DIRECT -> {
                if (hasActiveSession()) {
                    runCatching {
                        performRequest(
                            method = "POST",
                            path = "/direct-conversations/$conversationId/read",
                            jsonBody = null,
                            requiresAuth = true,
                        )
                        FluxsResult.Success(Unit)
                    }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
                } else {
                    // Without a session, reading only resets the local unread count.
                    updateDirectPreview(conversationId) { preview ->
                        preview.copy(unreadCount = 0)
                    }
                    FluxsResult.Success(Unit)
                }
            }

            // Task chats have no read state here and always succeed.
            ConversationChannel.TASK -> FluxsResult.Success(Unit)
        }

    fun setChannelMuted(
        conversationId: String,
        muted: Boolean,
    ): FluxsResult<Unit> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Session is missing. Please sign in again.")
        }

        return runCatching {
            val response = performRequest(
                method = if (muted) "POST" else "DELETE",
                path = "/channels/$conversationId/mute",
                jsonBody = null,
                requiresAuth = true,
            )
            // An unmute or mute counts as done only when the body reports status "ok".
            if (parseJsonObject(response.body).optString("status") != "ok") {
                return FluxsResult.Error("Unable to update channel notification settings.")
            }
            FluxsResult.Success(Unit)
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }
}
