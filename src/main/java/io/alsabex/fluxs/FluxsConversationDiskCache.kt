/*
 * Caches each account's home section snapshots and conversation details in two layers: in-memory
 * concurrent maps that are checked first, and a local database that holds the same data as JSON
 * strings. A read that misses memory loads the stored string, parses it, and keeps a successful
 * result in memory. A write updates memory first and then the database. initialize must run before
 * any other call, because every read, write and prewarm uses the lateinit database. Account keys
 * and conversation IDs pass through safeKey before they become map keys or reach the database.
 */
package io.alsabex.fluxs

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object FluxsConversationDiskCache {
    // Payloads written with a different version are rejected as stale on read.
    private const val cacheSchemaVersion = 2

    /**
     * Assigned only by initialize; touching it earlier throws
     * UninitializedPropertyAccessException, so every public method except initialize depends on
     * that call coming first.
     */
    private lateinit var localDatabase: FluxsConversationLocalDatabase
    /**
     * Keyed by homeKey strings and never cleared here, so entries stay for the life of the
     * process.
     */
    private val hotHomeSnapshots = ConcurrentHashMap<String, HomeSectionSnapshot>()
    /**
     * Keyed by conversationKey strings; like the home map, it is only added to and overwritten,
     * never pruned.
     */
    private val hotConversations = ConcurrentHashMap<String, ConversationDetail>()

    /**
     * Keeps the application context, not the passed one, and a repeat call after the first keeps
     * the existing database.
     */
    fun initialize(context: Context) {
        if (!::localDatabase.isInitialized) {
            localDatabase = FluxsConversationLocalDatabase(context.applicationContext)
        }
    }

    /**
     * A parse failure, including a stale version, returns null and is not stored in memory, so the
     * next call reads the database again. Unlike putHomeSnapshot, a blank account key is not
     * rejected here.
     */
    fun getHomeSnapshot(accountKey: String, channel: ConversationChannel): HomeSectionSnapshot? {
        val safeAccountKey = accountKey.safeKey()
        val cacheKey = homeKey(safeAccountKey, channel)
        hotHomeSnapshots[cacheKey]?.let { return it }

        val serialized = localDatabase.getHomeSnapshot(safeAccountKey, channel) ?: return null
        // runCatching catches both malformed JSON and the IllegalStateException thrown by the
        // version check in toHomeSectionSnapshot.
        return runCatching { JSONObject(serialized).toHomeSectionSnapshot() }
            .getOrNull()
            ?.also { hotHomeSnapshots[cacheKey] = it }
    }

    fun putHomeSnapshot(
        accountKey: String,
        channel: ConversationChannel,
        snapshot: HomeSectionSnapshot
    ) {
        // A blank account key makes the put a no-op, so nothing is cached under an empty or
        // whitespace-only account.
        if (accountKey.isBlank()) return

        val safeAccountKey = accountKey.safeKey()
        // Memory is set before the database write, so readers in this process see the new snapshot
        // at once.
        hotHomeSnapshots[homeKey(safeAccountKey, channel)] = snapshot
        localDatabase.putHomeSnapshot(
            safeAccountKey,
            channel,
            snapshot.toJson().toString()
        )
    }

    fun getConversation(
        accountKey: String,
        channel: ConversationChannel,
        conversationId: String
    ): ConversationDetail? {
        // A blank ID returns null without consulting memory or the database.
        if (conversationId.isBlank()) return null

        val safeAccountKey = accountKey.safeKey()
        val safeConversationId = conversationId.safeKey()
        val cacheKey = conversationKey(safeAccountKey, channel, safeConversationId)
        hotConversations[cacheKey]?.let { return it }

        val serialized = localDatabase.getConversation(safeAccountKey, channel, safeConversationId) ?: return null
        return runCatching { JSONObject(serialized).toConversationDetail() }
            .getOrNull()
            ?.also { hotConversations[cacheKey] = it }
    }

    /**
     * The channel comes from detail.channel, so getConversation finds this entry only when it is
     * asked for that same channel.
     */
    fun putConversation(accountKey: String, detail: ConversationDetail) {
        if (accountKey.isBlank() || detail.id.isBlank()) return

        val safeAccountKey = accountKey.safeKey()
        val safeConversationId = detail.id.safeKey()
        hotConversations[conversationKey(safeAccountKey, detail.channel, safeConversationId)] = detail
        localDatabase.putConversation(
            safeAccountKey,
            detail.channel,
            safeConversationId,
            detail.toJson().toString()
        )
    }

    /**
     * Fills both maps from every stored row for the account, replacing any memory entries for the
     * same keys. Rows that fail to parse or carry an old version are skipped one at a time without
     * stopping the loop.
     */
    fun prewarm(accountKey: String) {
        if (accountKey.isBlank()) return

        val safeAccountKey = accountKey.safeKey()
        // The row's channel is a storage-key string and is turned back into a ConversationChannel
        // before the key is built.
        localDatabase.getEntriesForAccount(safeAccountKey).forEach { entry ->
            val channel = ConversationChannel.fromStorageKey(entry.channel)
            // A cacheType other than these two values leaves the row unused.
            when (entry.cacheType) {
                "home" -> runCatching { JSONObject(entry.payload).toHomeSectionSnapshot() }
                    .getOrNull()
                    ?.let { hotHomeSnapshots[homeKey(safeAccountKey, channel)] = it }
                "conversation" -> runCatching { JSONObject(entry.payload).toConversationDetail() }
                    .getOrNull()
                    ?.let {
                        // entry.conversationId is used without safeKey, matching the already
                        // sanitized ID that putConversation writes, so a later getConversation for
                        // that conversation hits this entry.
                        hotConversations[
                            conversationKey(safeAccountKey, channel, entry.conversationId)
                        ] = it
                    }
            }
        }
    }

    /**
     * For example, account "acc1" on a channel whose storageKey is "x" gives "home:acc1:x". A
     * sanitized account key can hold no colon, because safeKey turns ':' into '_'.
     */
    private fun homeKey(accountKey: String, channel: ConversationChannel): String =
        "home:$accountKey:${channel.storageKey}"

    /**
     * For example, "conversation:acc1:x:c_1". The "conversation" prefix and the extra ID segment
     * separate these keys from home keys.
     */
    private fun conversationKey(
        accountKey: String,
        channel: ConversationChannel,
        conversationId: String
    ): String =
        "conversation:$accountKey:${channel.storageKey}:$conversationId"

    // Replaces every character outside [A-Za-z0-9_.-] with an underscore.
    private fun String.safeKey(): String = replace(Regex("[^A-Za-z0-9_.-]"), "_")

    /**
     * Only this top-level object carries cacheVersion. Nested previews and site scopes have none,
     * so the one check covers the whole payload.
     */
    private fun HomeSectionSnapshot.toJson(): JSONObject =
        JSONObject()
            .put("cacheVersion", cacheSchemaVersion)
            .put("previews", previews.toJsonArray { it.toJson() })
            .put("totalCount", totalCount)
            .put("unreadCount", unreadCount)
            .put("hiddenCount", hiddenCount)
            .put("availableSites", availableSites.toJsonArray { it.toJson() })

    private fun JSONObject.toHomeSectionSnapshot(): HomeSectionSnapshot {
        // A missing version reads as 0, which never equals cacheSchemaVersion, so unversioned
        // payloads count as stale too. Raising the constant makes every stored payload stale at
        // its next read.
        if (optInt("cacheVersion", 0) != cacheSchemaVersion) {
            error("Stale conversation cache.")
        }
        return HomeSectionSnapshot(
            previews = optJSONArray("previews").toList { it.toConversationPreview() },
            totalCount = optInt("totalCount"),
            unreadCount = optInt("unreadCount"),
            hiddenCount = optInt("hiddenCount"),
            availableSites = optJSONArray("availableSites").toList { it.toSiteScope() }
        )
    }

    /**
     * org.json's put removes the key when the value is null, so null fields such as lastAttachment
     * are left out of the stored object.
     */
    private fun ConversationPreview.toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("title", title)
            .put("subtitle", subtitle)
            .put("badgeText", badgeText)
            .put("lastMessage", lastMessage)
            .put("timeLabel", timeLabel)
            .put("sortTimestamp", sortTimestamp)
            .put("unreadCount", unreadCount)
            .put("hasMessages", hasMessages)
            .put("canDelete", canDelete)
            .put("awaitingReply", awaitingReply)
            .put("siteId", siteId)
            .put("siteName", siteName)
            .put("siteDomain", siteDomain)
            .put("avatarUrl", avatarUrl)
            .put("isGroup", isGroup)
            .put("statusMediaUrl", statusMediaUrl)
            .put("lastAttachment", lastAttachment?.toJson())
            .put("isPinned", isPinned)

    /**
     * Absent fields fall back to empty strings, 0 or false, except canDelete, which defaults to
     * true. Absent or blank site and avatar fields come back as null through optNullableString.
     */
    private fun JSONObject.toConversationPreview(): ConversationPreview =
        ConversationPreview(
            id = optString("id"),
            title = optString("title"),
            subtitle = optString("subtitle"),
            badgeText = optString("badgeText"),
            lastMessage = optString("lastMessage"),
            timeLabel = optString("timeLabel"),
            sortTimestamp = optLong("sortTimestamp"),
            unreadCount = optInt("unreadCount"),
            hasMessages = optBoolean("hasMessages"),
            canDelete = optBoolean("canDelete", true),
            awaitingReply = optBoolean("awaitingReply"),
            siteId = optNullableString("siteId"),
            siteName = optNullableString("siteName"),
            siteDomain = optNullableString("siteDomain"),
            avatarUrl = optNullableString("avatarUrl"),
            isGroup = optBoolean("isGroup"),
            statusMediaUrl = optString("statusMediaUrl"),
            lastAttachment = optJSONObject("lastAttachment")?.toMessageAttachment(),
            isPinned = optBoolean("isPinned")
        )

    private fun SiteScope.toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("name", name)
            .put("domain", domain)
            .put("chatCount", chatCount)

    /**
     * A missing field gives an empty string, or 0 for chatCount.
     */
    private fun JSONObject.toSiteScope(): SiteScope =
        SiteScope(
            id = optString("id"),
            name = optString("name"),
            domain = optString("domain"),
            chatCount = optInt("chatCount")
        )

    /**
     * The channel is stored as its storageKey, and toConversationDetail restores it through
     * fromStorageKey.
     */
    private fun ConversationDetail.toJson(): JSONObject =
        JSONObject()
            .put("cacheVersion", cacheSchemaVersion)
            .put("channel", channel.storageKey)
            .put("id", id)
            .put("title", title)
            .put("subtitle", subtitle)
            .put("badgeText", badgeText)
            .put("policyNote", policyNote)
            .put("messages", messages.toJsonArray { it.toJson() })
            .put("pinnedMessage", pinnedMessage?.toJson())
            .put("avatarUrl", avatarUrl)
            .put("canDeleteConversation", canDeleteConversation)
            .put("isGroup", isGroup)
            .put("canEditGroup", canEditGroup)
            .put("canPublish", canPublish)
            .put("otherUserProfile", otherUserProfile?.toJson())
            .put("hasOlderMessages", hasOlderMessages)
            .put("oldestLoadedMessageId", oldestLoadedMessageId)

    /**
     * Same version rule as the home snapshot. Missing message arrays become empty lists through
     * toList, and a missing pinnedMessage or otherUserProfile becomes null.
     */
    private fun JSONObject.toConversationDetail(): ConversationDetail {
        if (optInt("cacheVersion", 0) != cacheSchemaVersion) {
            error("Stale conversation cache.")
        }
        return ConversationDetail(
            channel = ConversationChannel.fromStorageKey(optString("channel")),
            id = optString("id"),
            title = optString("title"),
            subtitle = optString("subtitle"),
            badgeText = optString("badgeText"),
            policyNote = optString("policyNote"),
            messages = optJSONArray("messages").toList { it.toConversationMessage() },
            pinnedMessage = optJSONObject("pinnedMessage")?.toConversationMessage(),
            avatarUrl = optNullableString("avatarUrl"),
            canDeleteConversation = optBoolean("canDeleteConversation"),
            isGroup = optBoolean("isGroup"),
            canEditGroup = optBoolean("canEditGroup"),
            canPublish = optBoolean("canPublish"),
            otherUserProfile = optJSONObject("otherUserProfile")?.toUserProfile(),
            hasOlderMessages = optBoolean("hasOlderMessages"),
            oldestLoadedMessageId = optNullableString("oldestLoadedMessageId")
        )
    }

    /**
     * Null fields such as authorAvatarUrl are left out, because put removes the key when the value
     * is null.
     */
    private fun ConversationMessage.toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("authorLabel", authorLabel)
            .put("body", body)
            .put("timeLabel", timeLabel)
            .put("isMine", isMine)
            .put("authorAvatarUrl", authorAvatarUrl)
            .put("attachments", attachments.toJsonArray { it.toJson() })
            .put("canDelete", canDelete)
            .put("isRead", isRead)
            .put("reactions", reactions.toJsonArray { it.toJson() })
            .put("isPinned", isPinned)
            .put("canPin", canPin)
            .put("canReact", canReact)
            .put("canComment", canComment)
            .put("commentsEnabled", commentsEnabled)
            .put("commentsCount", commentsCount)
            .put("canEdit", canEdit)
            .put("newsTitle", newsTitle)
            .put("canRefreshTelegramMedia", canRefreshTelegramMedia)

    /**
     * canReact, canComment and commentsEnabled default to true when absent. Every other boolean
     * defaults to false, and commentsCount defaults to 0.
     */
    private fun JSONObject.toConversationMessage(): ConversationMessage =
        ConversationMessage(
            id = optString("id"),
            authorLabel = optString("authorLabel"),
            body = optString("body"),
            timeLabel = optString("timeLabel"),
            isMine = optBoolean("isMine"),
            authorAvatarUrl = optNullableString("authorAvatarUrl"),
            attachments = optJSONArray("attachments").toList { it.toMessageAttachment() },
            canDelete = optBoolean("canDelete"),
            isRead = optBoolean("isRead"),
            reactions = optJSONArray("reactions").toList { it.toMessageReaction() },
            isPinned = optBoolean("isPinned"),
            canPin = optBoolean("canPin"),
            canReact = optBoolean("canReact", true),
            canComment = optBoolean("canComment", true),
            commentsEnabled = optBoolean("commentsEnabled", true),
            commentsCount = optInt("commentsCount"),
            canEdit = optBoolean("canEdit"),
            newsTitle = optString("newsTitle"),
            canRefreshTelegramMedia = optBoolean("canRefreshTelegramMedia")
        )

    private fun MessageAttachment.toJson(): JSONObject =
        JSONObject()
            .put("url", url)
            .put("name", name)
            .put("mimeType", mimeType)
            .put("sizeBytes", sizeBytes)
            .put("isImage", isImage)
            .put("isVideo", isVideo)

    /**
     * sizeBytes falls back to 0 when absent, and each flag falls back to false.
     */
    private fun JSONObject.toMessageAttachment(): MessageAttachment =
        MessageAttachment(
            url = optString("url"),
            name = optString("name"),
            mimeType = optString("mimeType"),
            sizeBytes = optLong("sizeBytes"),
            isImage = optBoolean("isImage"),
            isVideo = optBoolean("isVideo")
        )

    private fun MessageReaction.toJson(): JSONObject =
        JSONObject()
            .put("emoji", emoji)
            .put("count", count)
            .put("myCount", myCount)
            .put("reactedByMe", reactedByMe)

    /**
     * count and myCount read as 0 when absent, so a reaction without counts parses instead of
     * failing.
     */
    private fun JSONObject.toMessageReaction(): MessageReaction =
        MessageReaction(
            emoji = optString("emoji"),
            count = optInt("count"),
            myCount = optInt("myCount"),
            reactedByMe = optBoolean("reactedByMe")
        )

    private fun UserProfile.toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("name", name)
            .put("email", email)
            .put("phone", phone)
            .put("avatarUrl", avatarUrl)
            .put("username", username)
            .put("statusLabel", statusLabel)
            .put("statusMediaUrl", statusMediaUrl)
            .put("statusMediaIsGif", statusMediaIsGif)
            .put("isBot", isBot)
            .put("botIsActive", botIsActive)
            .put("botCommands", botCommands.toJsonArray { it.toJson() })

    /**
     * Unlike the preview and message readers, avatarUrl here uses optString, so an absent value
     * comes back as an empty string, not null.
     */
    private fun JSONObject.toUserProfile(): UserProfile =
        UserProfile(
            id = optString("id"),
            name = optString("name"),
            email = optString("email"),
            phone = optString("phone"),
            avatarUrl = optString("avatarUrl"),
            username = optString("username"),
            statusLabel = optString("statusLabel"),
            statusMediaUrl = optString("statusMediaUrl"),
            statusMediaIsGif = optBoolean("statusMediaIsGif"),
            isBot = optBoolean("isBot"),
            botIsActive = optBoolean("botIsActive"),
            botCommands = optJSONArray("botCommands").toList { it.toBotCommandCatalog() }
        )

    private fun BotCommandCatalog.toJson(): JSONObject =
        JSONObject()
            .put("command", command)
            .put("description", description)

    /**
     * Both fields fall back to empty strings when absent.
     */
    private fun JSONObject.toBotCommandCatalog(): BotCommandCatalog =
        BotCommandCatalog(
            command = optString("command"),
            description = optString("description")
        )

    /**
     * Returns null for a missing key, a JSON null or blank text. For example, "  " gives null and
     * "x" gives "x". The isNull check stops a JSON null from reaching optString.
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (has(name) && !isNull(name)) optString(name).takeIf { it.isNotBlank() } else null

    /**
     * A null array gives an empty list. Elements that are not objects are skipped, so [{...}, 5,
     * {...}] yields two items. An exception from the parser reaches the caller's runCatching.
     */
    private fun <T> JSONArray?.toList(parser: (JSONObject) -> T): List<T> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                optJSONObject(index)?.let { add(parser(it)) }
            }
        }
    }

    /**
     * Keeps list order, so messages and previews read back in the order they were written.
     */
    private fun <T> List<T>.toJsonArray(serializer: (T) -> JSONObject): JSONArray {
        val array = JSONArray()
        forEach { array.put(serializer(it)) }
        return array
    }
}
