package io.alsabex.fluxs

import org.json.JSONArray
import org.json.JSONObject

object FluxsRepository {
    private val directContacts: MutableList<DirectContact> = mutableListOf()
    private val directMessages: MutableMap<String, List<ConversationMessage>> = mutableMapOf()

    fun getHomeSnapshot(channel: ConversationChannel): FluxsResult<HomeSectionSnapshot> {
        val result = when (channel) {
            ConversationChannel.SITE_CHAT -> fetchSiteChatSnapshot()
            ConversationChannel.CHANNEL -> fetchChannelSnapshot()
            ConversationChannel.DIRECT -> {
                // Without a session, the direct section is built from in-memory contacts and is
                // not fetched.
                if (hasActiveSession()) {
                    fetchDirectSnapshot()
                } else {
                    FluxsResult.Success(buildDirectSnapshot())
                }
            }
            ConversationChannel.TASK -> fetchCompanyTaskSnapshot()
        }
        // Pins are applied before caching, so the disk cache always holds the pinned ordering.
        // Offline results are returned but never written, because there is no account key to store
        // them under.
        if (result is FluxsResult.Success) {
            val pinned = applyLocalConversationPins(channel, result.value)
            if (hasActiveSession()) {
                FluxsConversationDiskCache.putHomeSnapshot(cacheAccountKey(), channel, pinned)
            }
            return FluxsResult.Success(pinned)
        }
        return result
    }

    fun getCachedHomeSnapshot(channel: ConversationChannel): HomeSectionSnapshot? {
        if (!hasActiveSession()) {
            return null
        }
        // Pins are re-applied on read because they may have changed since the snapshot was cached.
        return FluxsConversationDiskCache.getHomeSnapshot(cacheAccountKey(), channel)
            ?.let { applyLocalConversationPins(channel, it) }
    }

    fun setConversationPinned(
        channel: ConversationChannel,
        conversationId: String,
        pinned: Boolean
    ): FluxsResult<Unit> {
        if (!isReady()) {
            return FluxsResult.Error("Session storage is not ready.")
        }
        // The id is trimmed so that " abc" and "abc" toggle the same pin.
        val cid = conversationId.trim()
        if (cid.isBlank()) {
            return FluxsResult.Error("Conversation id is missing.")
        }
        val prefs = conversationPinsPrefs()
        val key = conversationPinsKey(channel)
        // The set from SharedPreferences is copied before editing, since the returned instance
        // must not be modified in place.
        val next = (prefs.getStringSet(key, emptySet()) ?: emptySet()).toMutableSet()
        if (pinned) {
            next.add(cid)
        } else {
            next.remove(cid)
        }
        prefs.edit().putStringSet(key, next).apply()
        // The cached snapshot is rewritten right away, so the new pin shows up without another
        // fetch.
        FluxsConversationDiskCache.getHomeSnapshot(cacheAccountKey(), channel)?.let { base ->
            FluxsConversationDiskCache.putHomeSnapshot(
                cacheAccountKey(),
                channel,
                applyLocalConversationPins(channel, base)
            )
        }
        return FluxsResult.Success(Unit)
    }

    fun getDirectContacts(): FluxsResult<List<DirectContact>> {
        if (!hasActiveSession()) {
            // Callers get copies of the contacts, so editing a returned item does not change the
            // repository's list.
            return FluxsResult.Success(directContacts.map { it.copy() })
        }
        return try {
            val response = performRequest(method = "GET", path = "/users", jsonBody = null, requiresAuth = true)
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }
            val users = json.optJSONArray("users") ?: JSONArray()
            val contacts = buildList {
                for (index in 0 until users.length()) {
                    val item = users.getJSONObject(index)
                    // opt(...).toString() accepts numeric or string ids, so 42 becomes "user-42".
                    // A missing id still yields "user-".
                    val remoteId = item.opt("id")?.toString().orEmpty()
                    val visibilitySources = item.optJSONArray("visibility_sources")?.let { sources ->
                        buildList {
                            for (sourceIndex in 0 until sources.length()) {
                                val source = sanitizeApiText(sources.optString(sourceIndex))
                                if (source.isNotBlank()) {
                                    add(source)
                                }
                            }
                        }
                    }.orEmpty()
                    add(
                        DirectContact(
                            id = "user-$remoteId",
                            name = sanitizeApiText(item.optString("name")).ifBlank { sanitizeApiText(item.optString("email")) },
                            subtitle = buildUserSecondaryLine(
                                username = sanitizeApiText(item.optString("username")),
                                email = sanitizeApiText(item.optString("email")),
                                phone = sanitizeApiText(item.optString("phone"))
                            ),
                            status = sanitizeApiText(item.optString("status_label")).ifBlank { "В каталоге" },
                            conversationId = item.optString("direct_conversation_id").takeIf { it.isNotBlank() },
                            username = sanitizeApiText(item.optString("username")),
                            email = sanitizeApiText(item.optString("email")),
                            phone = sanitizeApiText(item.optString("phone")),
                            avatarUrl = sanitizeApiText(item.optString("avatar_url")).takeIf { it.isNotBlank() },
                            statusLabel = sanitizeApiText(item.optString("status_label")),
                            statusMediaUrl = sanitizeApiText(item.optString("status_media_url")),
                            visibilitySources = visibilitySources,
                            isSavedContact = item.optBoolean("is_saved_contact"),
                            isPhonebookMatch = item.optBoolean("is_phonebook_match")
                        )
                    )
                }
            }
            // The in-memory list is replaced only after every entry has parsed. A non-object entry
            // makes getJSONObject throw, and the old list is kept.
            replaceDirectContacts(contacts)
            FluxsResult.Success(directContacts.map { it.copy() })
        } catch (error: Throwable) {
            // On an exception, the last known contacts are returned if there are any. A non-"ok"
            // status returns from inside try and is not caught, so that case is an error even with
            // cached contacts.
            if (directContacts.isNotEmpty()) {
                FluxsResult.Success(directContacts.map { it.copy() })
            } else {
                FluxsResult.Error(toHumanMessage(error))
            }
        }
    }

    fun syncAddressBook(contacts: List<AddressBookSyncContact>): FluxsResult<AddressBookSyncSummary> {
        // Unlike getDirectContacts, there is no offline fallback here.
        if (!hasActiveSession()) {
            return FluxsResult.Error("Request failed.")
        }
        return try {
            val payload = JSONObject()
            val items = JSONArray()
            // An empty input still posts an empty "contacts" array.
            contacts.forEach { contact ->
                items.put(
                    JSONObject()
                        .put("name", contact.name.trim())
                        .put("phone", contact.phone.trim())
                        .put("email", contact.email.trim())
                )
            }
            payload.put("contacts", items)
            val response = performRequest(method = "POST", path = "/address-book/sync", jsonBody = payload, requiresAuth = true)
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }
            // If there is no summary, all three counts come back as 0.
            val summary = json.optJSONObject("summary") ?: JSONObject()
            FluxsResult.Success(
                AddressBookSyncSummary(
                    uploadedContacts = summary.optInt("uploaded_contacts"),
                    matchedUsers = summary.optInt("matched_users"),
                    linkedUsers = summary.optInt("linked_users")
                )
            )
        } catch (error: Throwable) {
            FluxsResult.Error(toHumanMessage(error))
        }
    }

    fun openDirectConversation(contactId: String): FluxsResult<String> {
        if (!hasActiveSession()) {
            // Without a session the conversation is created locally.
            val contactIndex = directContacts.indexOfFirst { it.id == contactId }
            if (contactIndex < 0) {
                return FluxsResult.Error("Request failed.")
            }
            val existing = directContacts[contactIndex].conversationId
            // Opening the same local contact again reuses its conversation id instead of creating
            // a second preview.
            if (existing != null) {
                return FluxsResult.Success(existing)
            }
            // Example: contact "user-7" gets conversation "direct-user-7".
            val conversationId = "direct-$contactId"
            directContacts[contactIndex] = directContacts[contactIndex].copy(conversationId = conversationId)
            // The preview is inserted at index 0 so the new conversation is listed first.
            directPreviews.add(
                0,
                ConversationPreview(
                    id = conversationId,
                    title = directContacts[contactIndex].name,
                    subtitle = directContacts[contactIndex].subtitle,
                    lastMessage = "Update",
                    senderName = "Message",
                    timestampLabel = "Now",
                    unreadCount = 0,
                    isOnline = false
                )
            )
            directMessages[conversationId] = mutableListOf()
            return FluxsResult.Success(conversationId)
        }
        // Contact ids that give no remote user id are rejected before any request is sent.
        val remoteId = extractRemoteUserId(contactId) ?: return FluxsResult.Error("Request failed.")
        return try {
            val response = performRequest(
                method = "POST",
                path = "/direct-conversations",
                jsonBody = JSONObject().put("user_id", remoteId),
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }
            val conversation = json.optJSONObject("conversation") ?: return FluxsResult.Error("Request failed.")
            // The id may arrive as a number or a string, so both are accepted.
            val conversationId = conversation.opt("id")?.toString().orEmpty()
            if (conversationId.isBlank()) {
                return FluxsResult.Error("Request failed.")
            }
            // The id is recorded on the contact so later lookups can reuse it.
            updateContactConversationId(contactId, conversationId)
            FluxsResult.Success(conversationId)
        } catch (error: Throwable) {
            FluxsResult.Error(toHumanMessage(error))
        }
    }

    fun createChannel(title: String, description: String): FluxsResult<String> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        }
        val safeTitle = title.trim()
        if (safeTitle.isBlank()) {
            return FluxsResult.Error("Введите название канала.")
        }
        return try {
            val payload = JSONObject()
                .put("title", safeTitle)
                .put("description", description.trim())
                .put("allow_reactions", true)
            val response = performRequest(
                method = "POST",
                path = "/channels",
                jsonBody = payload,
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Не удалось создать канал.")
            }
            val channel = json.optJSONObject("channel") ?: return FluxsResult.Error("Сервер не вернул данные канала.")
            val channelId = channel.opt("id")?.toString().orEmpty()
            // A response with status "ok" but no id is still treated as a failure.
            if (channelId.isBlank()) {
                FluxsResult.Error("Сервер не вернул id канала.")
            } else {
                FluxsResult.Success(channelId)
            }
        } catch (error: Throwable) {
            FluxsResult.Error(toHumanMessage(error))
        }
    }

    fun getPublicChannelCatalog(): FluxsResult<PublicChannelCatalogSnapshot> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        }
        return try {
            val response = performRequest(
                method = "GET",
                path = "/channels/public",
                jsonBody = null,
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Не удалось загрузить каталог каналов.")
            }
            val channelsJson = json.optJSONArray("channels") ?: JSONArray()
            val channels = buildList {
                for (index in 0 until channelsJson.length()) {
                    // Entries that are not objects are skipped. /users, by contrast, throws on
                    // them.
                    val item = channelsJson.optJSONObject(index) ?: continue
                    add(toPublicChannelCatalogItem(item))
                }
            }.sortedWith(
                compareByDescending<PublicChannelCatalogItem> { it.totalTopics }
                    .thenByDescending { it.likeCount }
                    .thenBy { it.title.lowercase() }
            )
            val summary = json.optJSONObject("summary")
            FluxsResult.Success(
                PublicChannelCatalogSnapshot(
                    channels = channels,
                    totalChannels = summary?.optInt("total_channels", channels.size) ?: channels.size,
                    joinedChannels = summary?.optInt("joined_channels", channels.count { it.isMember }) ?: channels.count { it.isMember }
                )
            )
        } catch (error: Throwable) {
            FluxsResult.Error(toHumanMessage(error))
        }
    }
}
