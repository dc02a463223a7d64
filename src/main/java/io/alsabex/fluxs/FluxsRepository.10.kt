package io.alsabex.fluxs

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Functions that fetch direct conversations and channels and that update or extend direct groups.
// The members below are declared elsewhere in the object and are used here:
//   fun hasActiveSession(): Boolean
//   private fun markPinnedConversationMessage(messages: List<ConversationMessage>, pinnedMessage: ConversationMessage?): List<ConversationMessage>
//   private fun extractRemoteUserId(contactId: String): String?
//   private fun buildConversationPagePath(basePath: String, beforeMessageId: String?, aroundMessageId: String?, limit: Int): String
//   private fun buildChannelPostPagePath(basePath: String, beforePostId: String?, aroundPostId: String?, limit: Int): String
//   private fun parseConversationPage(document: JSONObject, messages: List<ConversationMessage>): ConversationPageResult
//   private fun parseChannelPostPage(document: JSONObject, messages: List<ConversationMessage>): ConversationPageResult
//   private fun JSONObject.toConversationMessage(): ConversationMessage?
//   private fun JSONObject.toChannelPostMessage(): ConversationMessage?
//   private fun JSONArray.toConversationMessages(): List<ConversationMessage>
//   private fun JSONArray.toChannelPostMessages(): List<ConversationMessage>
//   private fun JSONObject.isCompanyScopedPayload(): Boolean
//   private fun JSONObject.toChannelPreview(): ConversationPreview
//   private fun JSONObject.buildChannelSubtitle(): String
//   private fun JSONObject.buildChannelBadge(): String
//   private fun JSONObject.buildChannelPolicyNote(): String
//   private fun JSONObject.toDirectConversationPreview(): ConversationPreview
//   private fun JSONObject.toGroupInfo(): GroupInfo?
//   private fun JSONObject.toChannelInfo(): ChannelInfo?
//   private fun JSONObject.buildDirectConversationTitle(): String
//   private fun JSONObject.buildDirectConversationSubtitle(): String
//   private fun JSONObject.buildDirectConversationBadge(): String
//   private fun JSONObject.toUserProfile(): UserProfile
//   private fun performRequest(method: String, path: String, jsonBody: JSONObject?, requiresAuth: Boolean): HttpResponse
//   private fun performMultipartRequest(method: String, path: String, textParts: Map<String, String>, attachments: List<OutgoingAttachment>, requiresAuth: Boolean, attachmentFieldName: String): HttpResponse
//   private fun parseJsonObject(body: String): JSONObject
//   private fun String?.sanitizeApiText(): String
//   private fun Throwable.toHumanMessage(): String
object FluxsRepository {

    /**
     * Builds the direct-conversation list for the home section. Anything thrown inside
     * runCatching, such as a failed request or malformed JSON, becomes an Error carrying a
     * readable message.
     */
    private fun fetchDirectSnapshot(): FluxsResult<HomeSectionSnapshot> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Session is missing. Please sign in again.")
        }

        return runCatching {
            val response = performRequest(
                method = "GET",
                path = "/direct-conversations",
                jsonBody = null,
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            // This return leaves the whole function, not just the lambda, because runCatching is
            // inline. The Error skips the fold below. The other early returns inside runCatching
            // work the same way.
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Unable to load direct conversations.")
            }

            // A missing array gives an empty list rather than an error.
            val items = json.optJSONArray("conversations") ?: JSONArray()
            // Conversations awaiting a reply come first, since true sorts above false when
            // descending. Ties go to the higher unread count, then to timeLabel and title compared
            // as plain strings, descending.
            val conversations = buildList {
                for (index in 0 until items.length()) {
                    // getJSONObject throws if an element is not an object. That fails the whole
                    // load rather than skipping the item.
                    val item = items.getJSONObject(index)
                    // Company-scoped entries are left out of both the list and the counts.
                    if (item.isCompanyScopedPayload()) {
                        continue
                    }
                    add(item.toDirectConversationPreview())
                }
            }
                .sortedWith(
                    compareByDescending<ConversationPreview> { it.awaitingReply }
                        .thenByDescending { it.unreadCount }
                        .thenByDescending { it.timeLabel }
                        .thenByDescending { it.title }
                )

            // unreadCount counts conversations awaiting a reply, not unread messages. Example:
            // three conversations with 5, 0 and 2 unread, where only the first awaits a reply,
            // give 1.
            HomeSectionSnapshot(
                items = conversations,
                totalCount = conversations.size,
                unreadCount = conversations.count { it.awaitingReply },
                alertCount = 0,
                sites = emptyList()
            )
        }.fold(
            onSuccess = { FluxsResult.Success(it) },
            onFailure = { FluxsResult.Error(it.toHumanMessage()) }
        )
    }

    private fun fetchDirectConversation(
        conversationId: String,
        beforeMessageId: String?,
        aroundMessageId: String?,
        limit: Int
    ): FluxsResult<ConversationDetail> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Session is missing. Please sign in again.")
        }

        return runCatching {
            val response = performRequest(
                method = "GET",
                path = buildConversationPagePath(
                    basePath = "/direct-conversations/$conversationId",
                    beforeMessageId = beforeMessageId,
                    aroundMessageId = aroundMessageId,
                    limit = limit
                ),
                jsonBody = null,
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Unable to open direct conversation.")
            }

            // Nothing can be built without the conversation object, so its absence is an error
            // even when status is ok.
            val conversationJson = json.optJSONObject("conversation")
                ?: return FluxsResult.Error("Server did not return conversation payload.")
            val messages = parseConversationPage(
                document = json,
                messages = (json.optJSONArray("messages") ?: JSONArray()).toConversationMessages()
            )
            val groupInfo = conversationJson.toGroupInfo()
            val isGroupConversation = conversationJson.optString("type") == "group"
            // A pinned message with a blank id is dropped, because the id is what ties it to
            // messages in the page. When none remains, pinnedMessage below falls back to the first
            // message on the page already flagged as pinned.
            val pinnedMessage = conversationJson.optJSONObject("pinned_message")
                ?.toConversationMessage()
                ?.takeIf { it.id.isNotBlank() }
                ?.copy(isPinned = true)
            val resolvedMessages = markPinnedConversationMessage(messages.messages, pinnedMessage)
            // opt("id")?.toString() accepts numeric or string ids, and an absent id gives "". The
            // icon tries the conversation avatar, then the group avatar, then the other user's
            // avatar, and is null when all are blank. canDelete defaults to true when the key is
            // absent. canEditGroup holds if either the flag or the group info allows managing.
            ConversationDetail(
                channel = ConversationChannel.DIRECT,
                conversationId = conversationJson.opt("id")?.toString() ?: "",
                title = conversationJson.buildDirectConversationTitle(),
                subtitle = conversationJson.buildDirectConversationSubtitle(),
                badge = conversationJson.buildDirectConversationBadge(),
                policyNote = "",
                messages = resolvedMessages,
                pinnedMessage = pinnedMessage ?: resolvedMessages.firstOrNull { it.isPinned },
                iconUrl = conversationJson.optString("avatar_url")
                    .sanitizeApiText()
                    .ifBlank { groupInfo?.avatarUrl ?: "" }
                    .ifBlank {
                        // optString runs only when other_user exists. Otherwise null reaches
                        // sanitizeApiText, which takes a nullable receiver.
                        conversationJson.optJSONObject("other_user")
                            ?.optString("avatar_url")
                            .sanitizeApiText()
                    }
                    .takeIf { it.isNotBlank() },
                canDelete = conversationJson.optBoolean("can_delete", true),
                isGroupConversation = isGroupConversation,
                canEditGroup = conversationJson.optBoolean("can_edit_group") ||
                    groupInfo?.canManage == true,
                groupInfo = groupInfo,
                directProfile = conversationJson.optJSONObject("other_user")?.toUserProfile(),
                hasOlderMessages = messages.hasOlderMessages,
                oldestMessageId = messages.oldestMessageId
            )
        }.fold(
            onSuccess = { FluxsResult.Success(it) },
            onFailure = { FluxsResult.Error(it.toHumanMessage()) }
        )
    }

    private fun fetchChannelSnapshot(): FluxsResult<HomeSectionSnapshot> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Session is missing. Please sign in again.")
        }

        return runCatching {
            val response = performRequest(
                method = "GET",
                path = "/channels",
                jsonBody = null,
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Unable to load channels.")
            }

            val items = json.optJSONArray("channels") ?: JSONArray()
            // Channels with unread posts come first, then a later timeLabel compared as a string.
            // The last key is the title lowercased with the device locale, so letter case does not
            // split the order.
            val channels = buildList {
                    for (index in 0 until items.length()) {
                        val item = items.getJSONObject(index)
                        if (item.isCompanyScopedPayload()) {
                            continue
                        }
                        add(item.toChannelPreview())
                    }
                }
                .sortedWith(
                    compareByDescending<ConversationPreview> { it.unreadCount > 0 }
                        .thenByDescending { it.timeLabel }
                        .thenByDescending { it.title.lowercase(Locale.getDefault()) }
                )

            // Server totals from summary are taken as given and need not match the size of the
            // filtered list. A missing summary or key falls back to counts from that list.
            val summary = json.optJSONObject("summary")
            HomeSectionSnapshot(
                items = channels,
                totalCount = summary?.optInt("total_channels", channels.size) ?: channels.size,
                unreadCount = summary?.optInt(
                    "unread_channels",
                    channels.count { it.unreadCount > 0 }
                ) ?: channels.count { it.unreadCount > 0 },
                alertCount = 0,
                sites = emptyList()
            )
        }.fold(
            onSuccess = { FluxsResult.Success(it) },
            onFailure = { FluxsResult.Error(it.toHumanMessage()) }
        )
    }

    private fun fetchChannelConversation(
        conversationId: String,
        beforePostId: String?,
        aroundPostId: String?,
        limit: Int
    ): FluxsResult<ConversationDetail> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Session is missing. Please sign in again.")
        }

        return runCatching {
            val response = performRequest(
                method = "GET",
                path = buildChannelPostPagePath(
                    basePath = "/channels/$conversationId",
                    beforePostId = beforePostId,
                    aroundPostId = aroundPostId,
                    limit = limit
                ),
                jsonBody = null,
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Unable to open channel.")
            }

            val channelJson = json.optJSONObject("channel")
                ?: return FluxsResult.Error("Server did not return channel payload.")
            val channelInfo = channelJson.toChannelInfo()
            val pinnedPost = channelJson.optJSONObject("pinned_post")
                ?.toChannelPostMessage()
                ?.takeIf { it.id.isNotBlank() }
                ?.copy(isPinned = true)
            val messages = parseChannelPostPage(
                document = json,
                messages = (json.optJSONArray("posts") ?: JSONArray()).toChannelPostMessages()
            )
            // The pinned post is flagged by matching its id. If it is not on this page, no message
            // is flagged, but pinnedMessage still carries it.
            val resolvedMessages = if (pinnedPost == null) {
                messages.messages
            } else {
                messages.messages.map { message ->
                    if (message.id == pinnedPost.id) {
                        message.copy(isPinned = true)
                    } else {
                        message
                    }
                }
            }
            // canDelete is always false for channels. canManageChannel takes channelInfo's value
            // when it parsed, otherwise the raw can_publish flag, which defaults to false.
            ConversationDetail(
                channel = ConversationChannel.CHANNEL,
                conversationId = channelJson.opt("id")?.toString() ?: "",
                title = channelJson.optString("title").sanitizeApiText().ifBlank { "Канал" },
                subtitle = channelJson.buildChannelSubtitle(),
                badge = channelJson.buildChannelBadge(),
                policyNote = channelJson.buildChannelPolicyNote(),
                messages = resolvedMessages,
                pinnedMessage = pinnedPost ?: resolvedMessages.firstOrNull { it.isPinned },
                iconUrl = channelJson.optString("avatar_url").sanitizeApiText().takeIf { it.isNotBlank() },
                canDelete = false,
                canManageChannel = channelInfo?.canPublish ?: channelJson.optBoolean("can_publish"),
                channelInfo = channelInfo,
                hasOlderMessages = messages.hasOlderMessages,
                oldestMessageId = messages.oldestMessageId
            )
        }.fold(
            onSuccess = { FluxsResult.Success(it) },
            onFailure = { FluxsResult.Error(it.toHumanMessage()) }
        )
    }

    /**
     * Renames a direct group and can change or remove its avatar. A blank or whitespace-only title
     * is rejected before any request is made.
     */
    fun updateDirectGroup(
        conversationId: String,
        title: String,
        avatar: OutgoingAttachment?,
        removeAvatar: Boolean
    ): FluxsResult<Unit> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        }

        val trimmedTitle = title.trim()
        if (trimmedTitle.isBlank()) {
            return FluxsResult.Error("Request failed.")
        }

        return runCatching {
            // With an avatar the request is multipart and remove_avatar goes as "1" or "0" text.
            // Without one it is JSON with a boolean. The linked map keeps the title part ahead of
            // remove_avatar.
            val response = if (avatar != null) {
                // The attachment is sent with its own copy of the bytes, so later changes to the
                // caller's array do not reach the request.
                performMultipartRequest(
                    method = "POST",
                    path = "/direct-conversations/$conversationId/group",
                    textParts = linkedMapOf(
                        "title" to trimmedTitle,
                        "remove_avatar" to if (removeAvatar) "1" else "0"
                    ),
                    attachments = listOf(avatar.copy(bytes = avatar.bytes.copyOf())),
                    requiresAuth = true,
                    attachmentFieldName = "avatar"
                )
            } else {
                performRequest(
                    method = "POST",
                    path = "/direct-conversations/$conversationId/group",
                    jsonBody = JSONObject()
                        .put("title", trimmedTitle)
                        .put("remove_avatar", removeAvatar),
                    requiresAuth = true
                )
            }
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }

            Unit
        }.fold(
            onSuccess = { FluxsResult.Success(it) },
            onFailure = { FluxsResult.Error(it.toHumanMessage()) }
        )
    }

    fun addDirectGroupMembers(
        conversationId: String,
        memberContactIds: List<String>
    ): FluxsResult<Unit> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        }

        // Contacts without a remote user id are dropped silently and duplicates are removed. If
        // none remain, no request is sent.
        val memberUserIds = memberContactIds
            .mapNotNull { contactId -> extractRemoteUserId(contactId) }
            .distinct()
        if (memberUserIds.isEmpty()) {
            return FluxsResult.Error("Request failed.")
        }

        return runCatching {
            val response = performRequest(
                method = "POST",
                path = "/direct-conversations/$conversationId/group/members",
                jsonBody = JSONObject()
                    .put("member_user_ids", JSONArray(memberUserIds)),
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Не удалось добавить участников.")
            }

            Unit
        }.fold(
            onSuccess = { FluxsResult.Success(it) },
            onFailure = { FluxsResult.Error(it.toHumanMessage()) }
        )
    }


}
