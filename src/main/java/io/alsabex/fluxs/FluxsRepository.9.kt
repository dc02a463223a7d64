package io.alsabex.fluxs

import org.json.JSONArray
import org.json.JSONObject

object FluxsRepository {

    private fun fetchCompanyTaskSnapshot(): FluxsResult<HomeSectionSnapshot> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Session is missing. Please sign in again.")
        }

        return runCatching {
            val response = performRequest(
                method = "GET",
                path = "/companies",
                jsonBody = null,
                requiresAuth = true,
            )
            val payload = parseJsonObject(response.body)

            if (payload.optString("status") != "ok") {
                // This return exits fetchCompanyTaskSnapshot itself, so the error message here
                // skips getOrElse and is not replaced by toHumanMessage.
                return FluxsResult.Error("Unable to load task chats.")
            }

            val companies = payload.optJSONArray("companies") ?: JSONArray()
            val companyPreviews = buildList {
                for (index in 0 until companies.length()) {
                    // Entries that are not JSON objects are skipped, so one malformed company or
                    // task drops only that entry and not the whole snapshot.
                    val company = companies.optJSONObject(index) ?: continue
                    // opt plus toString accepts numeric and string ids alike. A missing id becomes
                    // an empty string, so tasks under that company still get an empty company id.
                    val companyId = company.opt("id")?.toString().orEmpty()
                    val companyName = company.optString("name").sanitizeApiText()
                    val tasks = company.optJSONArray("tasks") ?: JSONArray()

                    for (taskIndex in 0 until tasks.length()) {
                        val task = tasks.optJSONObject(taskIndex) ?: continue
                        add(
                            task.toTaskConversationPreview(
                                companyId = companyId,
                                companyName = companyName,
                            )
                        )
                    }
                }
            }.sortedWith(
                compareByDescending<ConversationPreview> { it.unreadCount > 0 }
                    .thenByDescending { it.unreadCount }
                    .thenByDescending { it.lastMessageIso.orEmpty() }
            )

            // unreadCount counts conversations with any unread message, not messages: counts of 3,
            // 0 and 1 give 2.
            FluxsResult.Success(
                HomeSectionSnapshot(
                    visibleConversations = companyPreviews,
                    activeConversationCount = companyPreviews.size,
                    unreadCount = companyPreviews.count { it.unreadCount > 0 },
                    emptyConversationCount = 0,
                )
            )
        }.getOrElse { error ->
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    private fun fetchTaskConversation(
        conversationId: String,
        beforeMessageId: String?,
        aroundMessageId: String?,
        limit: Int,
    ): FluxsResult<ConversationDetail> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Session is missing. Please sign in again.")
        }
        // An id that cannot be parsed fails before any request is sent.
        val taskIds = parseTaskConversationId(conversationId)
            ?: return FluxsResult.Error("Task chat is missing.")

        return runCatching {
            val response = performRequest(
                method = "GET",
                path = buildConversationPagePath(
                    basePath = "/companies/${taskIds.companyId}/tasks/${taskIds.taskId}",
                    beforeMessageId = beforeMessageId,
                    aroundMessageId = aroundMessageId,
                    limit = limit,
                ),
                jsonBody = null,
                requiresAuth = true,
            )
            val payload = parseJsonObject(response.body)

            if (payload.optString("status") != "ok") {
                return FluxsResult.Error("Unable to open task chat.")
            }

            val conversation = payload.optJSONObject("conversation")
                ?: return FluxsResult.Error("Server did not return task chat payload.")
            val conversationPage = parseConversationPage(
                document = payload,
                messages = (payload.optJSONArray("messages") ?: JSONArray()).toConversationMessages(),
            )
            // If the payload has no id, the task id parsed from conversationId is used, so
            // contactId and the fallback title always have a value.
            val externalTaskId = conversation.opt("id")?.toString().orEmpty().ifBlank { taskIds.taskId }

            FluxsResult.Success(
                ConversationDetail(
                    channel = ConversationChannel.TASK,
                    contactId = buildTaskConversationId(taskIds.companyId, externalTaskId),
                    title = conversation.optString("title").sanitizeApiText().ifBlank { "Task #${externalTaskId}" },
                    subtitle = conversation.optString("subtitle").sanitizeApiText().ifBlank {
                        // This is used only when subtitle is blank. Blank labels are dropped, so
                        // status "Open" and priority "High" give "Open - High", one label gives
                        // just that label, and none gives an empty string.
                        listOf(
                            conversation.optString("status_label").sanitizeApiText(),
                            conversation.optString("priority_label").sanitizeApiText(),
                        )
                            .filter { it.isNotBlank() }
                            .joinToString(" - ")
                    },
                    badgeText = conversation.optString("status_label").sanitizeApiText().ifBlank { "Task" },
                    contactHandle = "",
                    messages = conversationPage.messages,
                    canDelete = false,
                    hasMoreOlder = conversationPage.hasOlderMessages,
                    oldestLoadedMessageId = conversationPage.oldestMessageId,
                )
            )
        }.getOrElse { error ->
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    private fun fetchSiteChatSnapshot(): FluxsResult<HomeSectionSnapshot> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Request failed.")
        }

        return runCatching {
            val response = performRequest(
                method = "GET",
                path = "/site-chats",
                jsonBody = null,
                requiresAuth = true,
            )
            val payload = parseJsonObject(response.body)

            if (payload.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }

            val conversations = payload.optJSONArray("conversations") ?: JSONArray()
            val allPreviews = buildList {
                for (index in 0 until conversations.length()) {
                    // Unlike the task list, getJSONObject throws on a non-object entry. The throw
                    // is caught below and the whole snapshot becomes an error.
                    add(conversations.getJSONObject(index).toSiteChatPreview())
                }
            }

            // Chats without messages are hidden but still counted: 10 previews with 7 visible give
            // an emptyConversationCount of 3.
            val visibleConversations = allPreviews.filter { it.hasMessages }
            val emptyConversationCount = allPreviews.size - visibleConversations.size
            // The key's presence decides the branch. A key that is present but null or not an
            // array yields no scopes rather than derived ones.
            val availableSiteScopes = if (payload.has("connected_sites")) {
                val connectedSites = payload.optJSONArray("connected_sites") ?: JSONArray()
                buildList {
                    for (index in 0 until connectedSites.length()) {
                        val site = connectedSites.getJSONObject(index)
                        add(
                            SiteScope(
                                siteId = site.opt("id")?.toString().orEmpty(),
                                siteName = site.optString("name").sanitizeApiText().ifBlank { "Item" },
                                siteDomain = site.optString("domain").sanitizeApiText(),
                                chatCount = site.optInt("chat_count"),
                            )
                        )
                    }
                }
            } else {
                // Without a server-provided site list, derive the scopes from the visible conversations.
                visibleConversations
                    .filter { !it.siteId.isNullOrBlank() }
                    .groupBy { it.siteId.orEmpty() }
                    .mapNotNull { (siteId, items) ->
                        val first = items.firstOrNull() ?: return@mapNotNull null
                        // chatCount here counts only visible conversations for that site. In the
                        // other branch it is the server's chat_count.
                        SiteScope(
                            siteId = siteId,
                            siteName = first.siteName.orEmpty().sanitizeApiText().ifBlank { "Item" },
                            siteDomain = first.siteDomain.orEmpty().sanitizeApiText(),
                            chatCount = items.size,
                        )
                    }
            }
                .sortedBy { it.siteDomain.ifBlank { it.siteName }.lowercase() }

            FluxsResult.Success(
                HomeSectionSnapshot(
                    visibleConversations = visibleConversations.sortedWith(
                        compareByDescending<ConversationPreview> { it.unreadCount > 0 }
                            .thenByDescending { it.unreadCount }
                            .thenByDescending { it.lastMessageIso.orEmpty() }
                    ),
                    activeConversationCount = visibleConversations.size,
                    unreadCount = visibleConversations.count { it.unreadCount > 0 },
                    emptyConversationCount = emptyConversationCount,
                    availableSiteScopes = availableSiteScopes,
                )
            )
        }.getOrElse { error ->
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    private fun fetchSiteChatConversation(
        conversationId: String,
        beforeMessageId: String?,
        aroundMessageId: String?,
        limit: Int,
    ): FluxsResult<ConversationDetail> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Session is missing. Please sign in again.")
        }

        return runCatching {
            val response = performRequest(
                method = "GET",
                path = buildConversationPagePath(
                    basePath = "/site-chats/$conversationId",
                    beforeMessageId = beforeMessageId,
                    aroundMessageId = aroundMessageId,
                    limit = limit,
                ),
                jsonBody = null,
                requiresAuth = true,
            )
            val payload = parseJsonObject(response.body)

            if (payload.optString("status") != "ok") {
                return FluxsResult.Error("Unable to open site chat.")
            }

            val conversation = payload.optJSONObject("conversation")
                ?: return FluxsResult.Error("Server did not return site chat payload.")
            val conversationPage = parseConversationPage(
                document = payload,
                messages = (payload.optJSONArray("messages") ?: JSONArray()).toConversationMessages(),
            )
            // A pinned message without a usable id is dropped, because
            // markPinnedConversationMessage matches by id.
            val pinnedMessage = conversation.optJSONObject("pinned_message")
                ?.toConversationMessage()
                ?.takeIf { !it.id.isNullOrBlank() }
                ?.copy(isPinned = true)
            // This keeps the page consistent with the server's pin: at most the message whose id
            // matches carries the flag.
            val annotatedMessages = markPinnedConversationMessage(
                messages = conversationPage.messages,
                pinnedMessage = pinnedMessage,
            )

            FluxsResult.Success(
                ConversationDetail(
                    channel = ConversationChannel.SITE_CHAT,
                    contactId = conversation.opt("id")?.toString().orEmpty(),
                    title = conversation.buildConversationTitle(),
                    subtitle = conversation.buildConversationSubtitle(),
                    badgeText = conversation.buildConversationBadge(),
                    contactHandle = "",
                    messages = annotatedMessages,
                    pinnedMessage = pinnedMessage ?: annotatedMessages.firstOrNull { it.isPinned },
                    takenByAvatarUrl = conversation.optJSONObject("assignment")
                        ?.optJSONObject("taken_by_user")
                        ?.optString("avatar_url")
                        .sanitizeApiText()
                        .takeIf { it.isNotBlank() },
                    canDelete = conversation.optBoolean("can_delete", false),
                    hasMoreOlder = conversationPage.hasOlderMessages,
                    oldestLoadedMessageId = conversationPage.oldestMessageId,
                )
            )
        }.getOrElse { error ->
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    /**
     * Returns the list with isPinned true only on the message whose id equals the trimmed pinned
     * id. Every other message is cleared. Message ids themselves are compared untrimmed.
     */
    private fun markPinnedConversationMessage(
        messages: List<ConversationMessage>,
        pinnedMessage: ConversationMessage?,
    ): List<ConversationMessage> {
        // A blank or whitespace-only pinned id counts as no pin.
        val pinnedId = pinnedMessage?.id?.trim().orEmpty().takeIf { it.isNotBlank() }
        if (pinnedId != null) {
            return messages.map { message ->
                when {
                    message.id == pinnedId -> message.copy(isPinned = true)
                    // Only flagged messages are copied, so unchanged messages keep their
                    // instances.
                    message.isPinned -> message.copy(isPinned = false)
                    else -> message
                }
            }
        }

        // With no pin, stale flags from the payload are cleared so no message shows as pinned.
        return messages.map { message ->
            if (message.isPinned) message.copy(isPinned = false) else message
        }
    }

}
