package io.alsabex.fluxs

import org.json.JSONArray
import org.json.JSONObject

object FluxsRepository {

    private fun fetchConversationSearch(
        basePath: String,
        query: String,
        limit: Int
    ): FluxsResult<ConversationSearchPayload> {
        return runCatching {
            val response = performRequest(
                method = "GET",
                path = buildConversationSearchPath(basePath, query, limit),
                jsonBody = null,
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                // This returns from the whole function with a status error and skips the fold
                // below. Thrown exceptions still reach onFailure.
                return FluxsResult.Error("Unable to search conversation.")
            }
            // A missing "results" array gives an empty result list, not an error.
            val results = json.optJSONArray("results") ?: JSONArray()
            val summary = json.optJSONObject("summary")
            ConversationSearchPayload(
                results = results.toConversationSearchResults(),
                hasMore = summary?.optBoolean("has_more", false) ?: false
            )
        }.fold(
            onSuccess = { FluxsResult.Success(it) },
            onFailure = { FluxsResult.Error(it.toHumanMessage()) }
        )
    }

    private fun cacheLatestConversationPage(detail: ConversationDetail) {
        FluxsConversationDiskCache.putConversation(
            accountKey = cacheAccountKey(),
            detail = mergeLatestConversationPageWithCache(detail)
        )
    }

    private fun cacheOlderConversationPage(detail: ConversationDetail) {
        FluxsConversationDiskCache.putConversation(
            accountKey = cacheAccountKey(),
            detail = mergeOlderConversationPageWithCache(detail)
        )
    }

    private fun mergeLatestConversationPageWithCache(detail: ConversationDetail): ConversationDetail {
        val cached = FluxsConversationDiskCache.getConversation(
            accountKey = cacheAccountKey(),
            channel = detail.channel,
            conversationId = detail.id
        ) ?: return detail
        val oldestIncomingId = detail.messages.firstOrNull()?.id
        // Keep cached messages that precede the incoming latest page.
        val mergedMessages = deduplicateConversationMessages(
            (if (!oldestIncomingId.isNullOrBlank()) {
                // Ids that do not both parse as numbers count as older whenever they differ, so
                // the whole cached list except that one id survives here.
                cached.messages.filter { isOlderMessageId(it.id, oldestIncomingId) }
            } else {
                emptyList()
            }) + detail.messages
        )
        return detail.copy(
            messages = mergedMessages,
            pinnedMessage = detail.pinnedMessage ?: cached.pinnedMessage,
            channelInfo = detail.channelInfo ?: cached.channelInfo,
            groupInfo = detail.groupInfo ?: cached.groupInfo,
            otherUserProfile = detail.otherUserProfile ?: cached.otherUserProfile,
            hasOlderMessages = cached.hasOlderMessages || detail.hasOlderMessages,
            oldestLoadedMessageId = mergedMessages.firstOrNull()?.id ?: detail.oldestLoadedMessageId ?: cached.oldestLoadedMessageId
        )
    }

    private fun mergeOlderConversationPageWithCache(detail: ConversationDetail): ConversationDetail {
        val cached = FluxsConversationDiskCache.getConversation(
            accountKey = cacheAccountKey(),
            channel = detail.channel,
            conversationId = detail.id
        ) ?: return detail
        val mergedMessages = deduplicateConversationMessages(detail.messages + cached.messages)
        return detail.copy(
            messages = mergedMessages,
            pinnedMessage = detail.pinnedMessage ?: cached.pinnedMessage,
            channelInfo = detail.channelInfo ?: cached.channelInfo,
            groupInfo = detail.groupInfo ?: cached.groupInfo,
            otherUserProfile = detail.otherUserProfile ?: cached.otherUserProfile,
            hasOlderMessages = detail.hasOlderMessages,
            oldestLoadedMessageId = mergedMessages.firstOrNull()?.id ?: detail.oldestLoadedMessageId ?: cached.oldestLoadedMessageId
        )
    }

    /**
     * Keeps the first occurrence of each id. In the latest-page merge a cached copy wins over an
     * incoming one with the same id, and in the older-page merge the incoming copy wins.
     */
    private fun deduplicateConversationMessages(messages: List<ConversationMessage>): List<ConversationMessage> {
        val seen = linkedSetOf<String>()
        return messages.filter { message ->
            seen.add(message.id)
        }
    }

    // Numeric ids compare by value; any other differing id counts as older.
    private fun isOlderMessageId(candidateId: String, referenceId: String): Boolean {
        val candidateLong = candidateId.toLongOrNull()
        val referenceLong = referenceId.toLongOrNull()
        return if (candidateLong != null && referenceLong != null) {
            candidateLong < referenceLong
        } else {
            candidateId != referenceId
        }
    }

    private fun sliceConversationMessages(
        allMessages: List<ConversationMessage>,
        limit: Int,
        beforeMessageId: String?
    ): ConversationPageResult {
        // A limit of zero or less still returns one message.
        val safeLimit = limit.coerceAtLeast(1)
        // A before-id that is absent or not found falls back to the end of the list, giving the
        // latest page. For example, with 10 messages, limit 3 and the before-id at index 5, the
        // page is indexes 2..4 and hasOlderMessages is true.
        val endExclusive = if (beforeMessageId.isNullOrBlank()) {
            allMessages.size
        } else {
            allMessages.indexOfFirst { it.id == beforeMessageId }
                .takeIf { it >= 0 }
                ?: allMessages.size
        }
        val start = (endExclusive - safeLimit).coerceAtLeast(0)
        // Each page entry is a new instance made by copy().
        val pageMessages = allMessages.subList(start, endExclusive).map { message ->
            message.copy()
        }
        return ConversationPageResult(
            messages = pageMessages,
            hasOlderMessages = start > 0,
            oldestLoadedMessageId = pageMessages.firstOrNull()?.id
        )
    }

    // Centers the page on the target message, shifting it back when it would run past the end.
    private fun sliceConversationMessagesAround(
        allMessages: List<ConversationMessage>,
        limit: Int,
        aroundMessageId: String?
    ): ConversationPageResult {
        val safeLimit = limit.coerceAtLeast(1)
        val targetIndex = allMessages.indexOfFirst { it.id == aroundMessageId }
        // An id that no message has, including null, yields the latest page.
        if (targetIndex < 0) {
            return sliceConversationMessages(allMessages, limit, null)
        }
        // With an even limit the extra slot goes after the target. For example, limit 4 gives 1
        // before and 2 after.
        val before = ((safeLimit - 1) / 2).coerceAtLeast(0)
        // For example, with 10 messages, limit 5 and the target at 8, the proposed start is 6 and
        // the end is capped at 10. The start is shifted back to 5, so the page still holds 5
        // messages.
        val start = (targetIndex - before)
            .coerceAtLeast(0)
            .let { proposedStart ->
                val endExclusive = (proposedStart + safeLimit).coerceAtMost(allMessages.size)
                (endExclusive - safeLimit).coerceAtLeast(0)
            }
        val endExclusive = (start + safeLimit).coerceAtMost(allMessages.size)
        val pageMessages = allMessages.subList(start, endExclusive).map { message ->
            message.copy()
        }
        return ConversationPageResult(
            messages = pageMessages,
            hasOlderMessages = start > 0,
            oldestLoadedMessageId = pageMessages.firstOrNull()?.id
        )
    }

    private fun buildLocalConversationSearchResults(
        messages: List<ConversationMessage>,
        query: String
    ): List<ConversationSearchResult> = messages.asReversed()
        .filter { it.body.contains(query, ignoreCase = true) }
        .map {
            ConversationSearchResult(
                messageId = it.id,
                authorLabel = it.authorLabel,
                excerpt = buildConversationSearchExcerpt(it.body, query),
                timeLabel = it.timeLabel
            )
        }

    private fun buildConversationSearchExcerpt(body: String, query: String): String {
        val normalizedBody = body.trim()
        if (normalizedBody.isBlank()) {
            return ""
        }
        val bodyLower = normalizedBody.lowercase()
        val queryLower = query.trim().lowercase()
        if (queryLower.isBlank()) {
            // A blank query gives a plain 180-character preview without a trailing "...". The
            // no-match case below adds one when the body is longer.
            return normalizedBody.take(180)
        }
        val matchIndex = bodyLower.indexOf(queryLower)
        if (matchIndex < 0) {
            return normalizedBody.take(180).let { preview ->
                if (normalizedBody.length > 180) preview.trimEnd() + "..." else preview
            }
        }
        // The excerpt keeps up to 90 characters on each side of the match. For example, a
        // 300-character body with a 5-character match at 150 gives the range 60..245, with "..."
        // on both ends.
        val start = (matchIndex - 90).coerceAtLeast(0)
        val end = (matchIndex + queryLower.length + 90).coerceAtMost(normalizedBody.length)
        val withPrefix = buildString {
            if (start > 0) append("...")
            append(normalizedBody.substring(start, end).trim())
            if (end < normalizedBody.length) append("...")
        }
        return withPrefix
    }

    private fun parseConversationPage(document: JSONObject, messages: List<ConversationMessage>): ConversationPageResult {
        val pagination = document.optJSONObject("pagination")
        return ConversationPageResult(
            messages = messages,
            hasOlderMessages = pagination?.optBoolean("has_older_messages", false) ?: false,
            oldestLoadedMessageId = pagination?.opt("oldest_message_id")?.toString()?.takeIf { it.isNotBlank() }
                ?: messages.firstOrNull()?.id
        )
    }

    private fun parseChannelPostPage(document: JSONObject, messages: List<ConversationMessage>): ConversationPageResult {
        val pagination = document.optJSONObject("pagination")
        return ConversationPageResult(
            messages = messages,
            hasOlderMessages = pagination?.optBoolean("has_older_posts", false) ?: false,
            oldestLoadedMessageId = pagination?.opt("oldest_post_id")?.toString()?.takeIf { it.isNotBlank() }
                ?: messages.firstOrNull()?.id
        )
    }

    private fun JSONObject.toConversationMessage(): ConversationMessage {
        val sender = optJSONObject("sender")
        val sentByMe = optBoolean("sent_by_me")
        val direction = optString("direction")
        val authorLabel = sender?.optString("name").sanitizeApiText().orEmpty()
        // The own-message flag wins over any sender name. Without a name, "direction" picks
        // between the visitor and operator labels.
        val resolvedAuthorLabel = when {
            sentByMe -> "Вы"
            authorLabel.isNotBlank() -> authorLabel
            direction == "visitor" -> "Посетитель"
            else -> "Оператор"
        }
        return ConversationMessage(
            id = opt("id")?.toString().orEmpty(),
            authorLabel = resolvedAuthorLabel,
            body = optString("body").sanitizeApiText(),
            timeLabel = formatTimestamp(optString("created_at")),
            isMine = sentByMe,
            avatarUrl = sender?.optString("avatar_url").sanitizeApiText().takeIf { it.isNotBlank() },
            attachments = toMessageAttachments(),
            canDelete = optBoolean("can_delete", false),
            isRead = optBoolean("is_read"),
            reactions = (optJSONArray("reactions") ?: JSONArray()).toMessageReactions()
        )
    }

    /**
     * Returns the first non-blank value in this key order, or "" if none is set.
     */
    private fun JSONObject.channelPostNewsTitle(): String =
        listOf("news_title", "newsTitle", "title", "headline")
            .asSequence()
            .map { key -> optString(key).sanitizeApiText() }
            .firstOrNull { !it.isNullOrBlank() }
            .orEmpty()

    private fun JSONObject.toChannelPostMessage(): ConversationMessage {
        val author = optJSONObject("author")
        val authorLabel = author?.optString("name").sanitizeApiText().orEmpty()
        // A non-blank published_at takes precedence over created_at.
        val timestamp = optString("published_at").sanitizeApiText().takeUnless { it.isNullOrBlank() }
            ?: optString("created_at").sanitizeApiText()
        val reactions = (optJSONArray("reactions") ?: JSONArray()).toMessageReactions()
        return ConversationMessage(
            id = opt("id")?.toString().orEmpty(),
            authorLabel = authorLabel.ifBlank { "Канал" },
            body = optString("body").sanitizeApiText(),
            timeLabel = formatTimestamp(timestamp),
            isMine = false,
            avatarUrl = author?.optString("avatar_url").sanitizeApiText().takeIf { it.isNotBlank() },
            attachments = toMessageAttachments(),
            canDelete = optBoolean("can_delete", false),
            isRead = true,
            reactions = reactions,
            isPinned = optBoolean("is_pinned"),
            canPin = optBoolean("can_pin"),
            canReact = optBoolean("can_react", true),
            canComment = optBoolean("can_comment", true),
            commentsEnabled = optBoolean("comments_enabled", true),
            commentsCount = optInt("comments_count", 0).coerceAtLeast(0),
            canEdit = optBoolean("can_edit", false),
            newsTitle = channelPostNewsTitle(),
            webUrl = optString("web_url").sanitizeApiText(),
            originLabel = optJSONObject("source_channel")?.optString("title").sanitizeApiText().orEmpty(),
            canRefreshTelegramMedia = optBoolean("can_refresh_telegram_media", false)
        )
    }

}
