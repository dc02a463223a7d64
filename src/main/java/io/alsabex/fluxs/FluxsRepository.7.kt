package io.alsabex.fluxs

import org.json.JSONObject

/**
 * None of these calls is a suspend function, so each one blocks its caller until the response is
 * parsed. Thrown failures are caught and returned as FluxsResult.Error.
 */
object FluxsRepository {

    /**
     * Sends one message on the given channel. With no attachments the request is JSON; otherwise
     * it is multipart. The two forms differ in which fields they include.
     */
    fun sendMessage(
        channel: ConversationChannel,
        conversationId: String,
        body: String,
        attachments: List<OutgoingAttachment>,
        newsTitle: String
    ): FluxsResult<Unit> {
        return when (channel) {
            ConversationChannel.DIRECT -> {
                // DIRECT is the only channel that reports success without a session. It stores the
                // message locally and sends no request.
                if (!hasActiveSession()) {
                    // Without a session the message is kept locally.
                    appendDirectMessage(
                        conversationId = conversationId,
                        body = body,
                        attachments = attachments,
                    )
                    FluxsResult.Success(Unit)
                } else {
                    runCatching {
                        // The JSON form always includes "body", even when it is blank. Only the
                        // multipart form leaves a blank body out.
                        val response = if (attachments.isEmpty()) {
                            performRequest(
                                method = "POST",
                                path = "/direct-conversations/$conversationId/messages",
                                jsonBody = JSONObject().put("body", body),
                                requiresAuth = true,
                            )
                        } else {
                            performMultipartRequest(
                                method = "POST",
                                path = "/direct-conversations/$conversationId/messages",
                                fields = buildMap {
                                    if (body.isNotBlank()) {
                                        put("body", body)
                                    }
                                },
                                attachments = attachments,
                                requiresAuth = true,
                            )
                        }
                        val root = parseJsonObject(response.body)
                        if (root.optString("status") != "ok") {
                            // runCatching is inline, so this return exits sendMessage directly
                            // with this error and never reaches fold or onFailure. The same holds
                            // for every return inside runCatching below.
                            return FluxsResult.Error("Request failed.")
                        }
                    }.fold(
                        onSuccess = { FluxsResult.Success(Unit) },
                        onFailure = { FluxsResult.Error(it.toHumanMessage()) },
                    )
                }
            }
            // Unlike the other channels, SITE_CHAT does not check for a session before sending.
            ConversationChannel.SITE_CHAT -> {
                runCatching {
                    val response = if (attachments.isEmpty()) {
                        performRequest(
                            method = "POST",
                            path = "/site-chats/$conversationId/reply",
                            jsonBody = JSONObject().put("body", body),
                            requiresAuth = true,
                        )
                    } else {
                        performMultipartRequest(
                            method = "POST",
                            path = "/site-chats/$conversationId/reply",
                            fields = buildMap {
                                if (body.isNotBlank()) {
                                    put("body", body)
                                }
                            },
                            attachments = attachments,
                            requiresAuth = true,
                        )
                    }
                    val root = parseJsonObject(response.body)
                    if (root.optString("status") != "ok") {
                        return FluxsResult.Error("Request failed.")
                    }
                }.fold(
                    onSuccess = { FluxsResult.Success(Unit) },
                    onFailure = { FluxsResult.Error(it.toHumanMessage()) },
                )
            }
            ConversationChannel.TASK -> {
                if (!hasActiveSession()) {
                    return FluxsResult.Error("Session is missing. Please sign in again.")
                }
                // An id that parseTaskConversationId cannot parse returns an error before any
                // request is made.
                val ids = parseTaskConversationId(conversationId)
                    ?: return FluxsResult.Error("Task chat is missing.")
                runCatching {
                    // newsTitle reaches the server only in the multipart branch. A task message
                    // without attachments drops the title.
                    val response = if (attachments.isEmpty()) {
                        performRequest(
                            method = "POST",
                            path = "/companies/${ids.companyId}/tasks/${ids.taskId}/messages",
                            jsonBody = JSONObject().put("body", body),
                            requiresAuth = true,
                        )
                    } else {
                        performMultipartRequest(
                            method = "POST",
                            path = "/companies/${ids.companyId}/tasks/${ids.taskId}/messages",
                            fields = buildMap {
                                // The title is trimmed, but the body is sent exactly as given.
                                if (newsTitle.isNotBlank()) {
                                    put("news_title", newsTitle.trim())
                                }
                                if (body.isNotBlank()) {
                                    put("body", body)
                                }
                            },
                            attachments = attachments,
                            requiresAuth = true,
                        )
                    }
                    val root = parseJsonObject(response.body)
                    if (root.optString("status") != "ok") {
                        return FluxsResult.Error("Request failed.")
                    }
                }.fold(
                    onSuccess = { FluxsResult.Success(Unit) },
                    onFailure = { FluxsResult.Error(it.toHumanMessage()) },
                )
            }
            ConversationChannel.CHANNEL -> {
                if (!hasActiveSession()) {
                    return FluxsResult.Error("Session is missing. Please sign in again.")
                }
                runCatching {
                    val response = if (attachments.isEmpty()) {
                        // Both fields are optional here, so a blank title and a blank body produce
                        // an empty JSON object.
                        val payload = JSONObject()
                        if (newsTitle.isNotBlank()) {
                            payload.put("news_title", newsTitle.trim())
                        }
                        if (body.isNotBlank()) {
                            payload.put("body", body)
                        }
                        performRequest(
                            method = "POST",
                            path = "/channels/$conversationId/posts",
                            jsonBody = payload,
                            requiresAuth = true,
                        )
                    } else {
                        performMultipartRequest(
                            method = "POST",
                            path = "/channels/$conversationId/posts",
                            fields = buildMap {
                                if (newsTitle.isNotBlank()) {
                                    put("news_title", newsTitle.trim())
                                }
                                if (body.isNotBlank()) {
                                    put("body", body)
                                }
                            },
                            attachments = attachments,
                            requiresAuth = true,
                        )
                    }
                    val root = parseJsonObject(response.body)
                    if (root.optString("status") != "ok") {
                        return FluxsResult.Error("Не удалось опубликовать пост.")
                    }
                }.fold(
                    onSuccess = { FluxsResult.Success(Unit) },
                    onFailure = { FluxsResult.Error(it.toHumanMessage()) },
                )
            }
        }
    }

    fun updateChannelPost(
        conversationId: String,
        postId: String,
        body: String,
        newsTitle: String = "",
        attachments: List<OutgoingAttachment> = emptyList(),
        replaceAttachments: Boolean = false,
        commentsEnabled: Boolean? = null,
    ): FluxsResult<ConversationMessage> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Session is missing. Please sign in again.")
        }
        // This is trimmed, unlike sendMessage, which passes the body through untrimmed.
        val normalizedBody = body.trim()
        return runCatching {
            val response = if (attachments.isEmpty()) {
                // news_title, body and replace_attachments are always sent, even when empty or
                // false.
                val payload = JSONObject()
                    .put("news_title", newsTitle.trim())
                    .put("body", normalizedBody)
                    .put("replace_attachments", replaceAttachments)
                // A null commentsEnabled leaves comments_enabled out of the request entirely.
                if (commentsEnabled != null) {
                    payload.put("comments_enabled", commentsEnabled)
                }
                performRequest(
                    method = "POST",
                    path = "/channels/$conversationId/posts/$postId",
                    jsonBody = payload,
                    requiresAuth = true,
                )
            } else {
                performMultipartRequest(
                    method = "POST",
                    path = "/channels/$conversationId/posts/$postId",
                    fields = buildMap {
                        put("news_title", newsTitle.trim())
                        put("body", normalizedBody)
                        // Multipart fields are strings, so booleans go as "1"/"0" here but as JSON
                        // true/false in the other branch.
                        put("replace_attachments", if (replaceAttachments) "1" else "0")
                        if (commentsEnabled != null) {
                            put("comments_enabled", if (commentsEnabled) "1" else "0")
                        }
                    },
                    attachments = attachments,
                    requiresAuth = true,
                )
            }
            val root = parseJsonObject(response.body)
            if (root.optString("status") != "ok") {
                return FluxsResult.Error("Unable to update channel post.")
            }
            // A response with status "ok" but no "post" object is still treated as a failure.
            val postObject = root.optJSONObject("post")
                ?: return FluxsResult.Error("Server did not return updated post.")
            FluxsResult.Success(postObject.toChannelPostMessage())
        }.getOrElse { error ->
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    fun refreshChannelPostTelegramMedia(
        conversationId: String,
        postId: String,
    ): FluxsResult<ConversationMessage> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        }
        return runCatching {
            // The body is an empty JSON object; the path alone identifies the post.
            val response = performRequest(
                method = "POST",
                path = "/channels/$conversationId/posts/$postId/refresh-telegram-media",
                jsonBody = JSONObject(),
                requiresAuth = true,
            )
            val root = parseJsonObject(response.body)
            if (root.optString("status") != "ok") {
                return FluxsResult.Error("Не удалось обновить ссылку на медиа.")
            }
            val postObject = root.optJSONObject("post")
                ?: return FluxsResult.Error("Сервер не вернул обновлённый пост.")
            FluxsResult.Success(postObject.toChannelPostMessage())
        }.getOrElse { error ->
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    fun getChannelPostComments(
        conversationId: String,
        postId: String,
        beforeCommentId: String? = null,
        limit: Int = 40,
    ): FluxsResult<ChannelPostCommentsPage> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        }
        // Clamped to 1..100, e.g. 0 becomes 1, 500 becomes 100, and 40 stays 40.
        val safeLimit = limit.coerceIn(1, 100)
        return runCatching {
            val query = buildList {
                // limit is always added, so the joined query is never empty.
                add("limit=$safeLimit")
                // A null or blank cursor leaves before_comment_id out of the query.
                if (!beforeCommentId.isNullOrBlank()) {
                    add("before_comment_id=$beforeCommentId")
                }
            }.joinToString("&")
            val path = if (query.isBlank()) {
                "/channels/$conversationId/posts/$postId/comments"
            } else {
                "/channels/$conversationId/posts/$postId/comments?$query"
            }
            val response = performRequest(
                method = "GET",
                path = path,
                jsonBody = null,
                requiresAuth = true,
            )
            val root = parseJsonObject(response.body)
            if (root.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }
            FluxsResult.Success(parseChannelPostCommentsPage(root))
        }.getOrElse { error ->
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    fun addChannelPostComment(
        conversationId: String,
        postId: String,
        body: String,
        attachments: List<OutgoingAttachment> = emptyList(),
        replyToCommentId: String? = null,
    ): FluxsResult<Pair<ChannelPostComment, Int>> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        }
        val normalizedBody = body.trim()
        // This check runs after trimming, so a whitespace-only body with no attachments fails
        // without a request.
        if (normalizedBody.isBlank() && attachments.isEmpty()) {
            return FluxsResult.Error("Request failed.")
        }
        return runCatching {
            val response = if (attachments.isEmpty()) {
                val payload = JSONObject().apply {
                    if (normalizedBody.isNotBlank()) {
                        put("body", normalizedBody)
                    }
                    // A blank reply id is treated the same as null and is not sent.
                    if (replyToCommentId != null) {
                        replyToCommentId.takeIf { it.isNotBlank() }?.let { put("reply_to_comment_id", it) }
                    }
                }
                performRequest(
                    method = "POST",
                    path = "/channels/$conversationId/posts/$postId/comments",
                    jsonBody = payload,
                    requiresAuth = true,
                )
            } else {
                performMultipartRequest(
                    method = "POST",
                    path = "/channels/$conversationId/posts/$postId/comments",
                    fields = buildMap {
                        if (normalizedBody.isNotBlank()) {
                            put("body", normalizedBody)
                        }
                        if (replyToCommentId != null) {
                            replyToCommentId.takeIf { it.isNotBlank() }?.let { put("reply_to_comment_id", it) }
                        }
                    },
                    attachments = attachments,
                    requiresAuth = true,
                )
            }
            val root = parseJsonObject(response.body)
            if (root.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }
            // A response with status "ok" but no "comment" object is treated as a failure.
            val commentObject = root.optJSONObject("comment")
                ?: return FluxsResult.Error("Request failed.")
            // A missing comments_count reads as 0, and negative values clamp to 0, e.g. -3 becomes
            // 0.
            val commentsCount = root.optInt("comments_count", 0).coerceAtLeast(0)
            // The second value is the server's comment count for the post.
            FluxsResult.Success(commentObject.toChannelPostComment() to commentsCount)
        }.getOrElse { error ->
            FluxsResult.Error(error.toHumanMessage())
        }
    }

}
