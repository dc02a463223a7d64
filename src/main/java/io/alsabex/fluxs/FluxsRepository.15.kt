package io.alsabex.fluxs

import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps raw API conversation JSON into preview and info models, filling blank fields with fixed
 * fallback labels.
 */
object FluxsRepository {
    private fun JSONObject.buildChannelBadge(): String {
        return "Канал"
    }

    private fun JSONObject.buildChannelPolicyNote(): String {
        return when {
            // A missing "can_publish" reads as false, so the read-only note is shown.
            optBoolean("can_publish") -> "Вы можете публиковать посты и вложения прямо из Android."
            else -> "Канал доступен для чтения. Писать сюда могут только owner/admin."
        }
    }

    /**
     * Builds a direct or group chat preview. A missing "other_user" leaves siteId, statusMediaUrl
     * and the user-based title parts empty.
     */
    private fun JSONObject.toDirectConversationPreview(): ConversationPreview {
        val otherUser = optJSONObject("other_user")
        val unreadCount = optInt("unread_count")
        val lastMessagePreview = optString("last_message_preview").sanitizeApiText()
        val lastMessageAt = optString("last_message_at").sanitizeApiText()
        val awaitingReply = optBoolean("awaiting_reply")
        val previewAttachment = optJSONObject("last_attachment")?.toPreviewAttachment()
        // hasMessages is true when any of preview text, timestamp or last attachment is present.
        // An attachment-only conversation still counts as having messages.
        return ConversationPreview(
            id = opt("id")?.toString().orEmpty(),
            title = buildDirectConversationTitle(),
            subtitle = buildDirectConversationSubtitle(),
            badge = buildDirectConversationBadge(),
            lastMessagePreview = lastMessagePreview,
            lastMessageAt = formatTimestamp(lastMessageAt),
            lastMessageAtMillis = parseTimestampMillis(lastMessageAt),
            unreadCount = unreadCount,
            hasMessages = !lastMessagePreview.isNullOrBlank() || !lastMessageAt.isNullOrBlank() || previewAttachment != null,
            canDelete = optBoolean("can_delete", true),
            isGroup = optString("type") == "group",
            siteId = otherUser?.opt("id")?.toString(),
            avatarUrl = optString("avatar_url").sanitizeApiText().ifBlank {
                // Avatar lookup order is the conversation's own avatar, then the group's, then the
                // other user's. If all are blank the result is null, not an empty string.
                optJSONObject("group")?.optString("avatar_url").sanitizeApiText().ifBlank {
                    otherUser?.optString("avatar_url").sanitizeApiText()
                }.ifBlank { null }
            },
            statusMediaUrl = otherUser?.optString("status_media_url").sanitizeApiText(),
            previewAttachment = previewAttachment,
            awaitingReply = awaitingReply,
        )
    }

    /**
     * Returns null unless "type" is "group" and a "group" object is present. A missing "members"
     * array gives an empty member list.
     */
    private fun JSONObject.toGroupInfo(): GroupInfo? {
        if (optString("type") != "group") return null
        val group = optJSONObject("group") ?: return null
        // A blank or absent admin id becomes null, so no member is flagged as admin. This also
        // stops members with an empty id from matching.
        val adminUserId = group.opt("admin_user_id")?.toString()?.takeIf { it.isNotBlank() }
        val membersArray = group.optJSONArray("members") ?: JSONArray()
        val members = buildList {
            for (index in 0 until membersArray.length()) {
                // Array entries that are not JSON objects are skipped without producing a member.
                val item = membersArray.optJSONObject(index) ?: continue
                val id = item.opt("id")?.toString().orEmpty()
                add(
                    GroupMember(
                        id = id,
                        name = item.optString("name").sanitizeApiText().ifBlank { "Item" },
                        email = item.optString("email").sanitizeApiText(),
                        phone = item.optString("phone").sanitizeApiText(),
                        avatarUrl = item.optString("avatar_url").sanitizeApiText().ifBlank { null },
                        joinedAt = item.optString("joined_at").sanitizeApiText(),
                        isAdminMember = adminUserId != null && adminUserId == id,
                        username = item.optString("username").sanitizeApiText(),
                        statusLabel = item.optString("status_label").sanitizeApiText(),
                        statusMediaUrl = item.optString("status_media_url").sanitizeApiText(),
                    ),
                )
            }
        }
        return GroupInfo(
            title = group.optString("title").sanitizeApiText().ifBlank {
                // The group title comes first, then the conversation title, then the literal
                // "Item".
                optString("title").sanitizeApiText().ifBlank { "Item" }
            },
            avatarUrl = group.optString("avatar_url").sanitizeApiText().ifBlank {
                optString("avatar_url").sanitizeApiText()
            }.ifBlank { null },
            adminUserId = adminUserId,
            canManage = group.optBoolean("can_manage") || optBoolean("can_edit_group"),
            members = members,
        )
    }

    /**
     * Returns null unless "type" is "channel". Channel fields are read from the conversation
     * object itself, not from a nested object.
     */
    private fun JSONObject.toChannelInfo(): ChannelInfo? {
        if (optString("type") != "channel") return null
        val membersArray = optJSONArray("members") ?: JSONArray()
        val members = buildList {
            for (index in 0 until membersArray.length()) {
                val item = membersArray.optJSONObject(index) ?: continue
                add(
                    ChannelMember(
                        id = item.opt("id")?.toString().orEmpty(),
                        name = item.optString("name").sanitizeApiText().ifBlank { "Подписчик" },
                        email = item.optString("email").sanitizeApiText(),
                        phone = item.optString("phone").sanitizeApiText(),
                        avatarUrl = item.optString("avatar_url").sanitizeApiText().ifBlank { null },
                        joinedAt = item.optString("joined_at").sanitizeApiText(),
                        role = item.optString("role").sanitizeApiText().ifBlank { "subscriber" },
                        isMuted = item.optBoolean("is_muted"),
                        lastReadPostId = item.opt("last_read_post_id")?.toString()?.takeIf { it.isNotBlank() },
                        username = item.optString("username").sanitizeApiText(),
                        statusLabel = item.optString("status_label").sanitizeApiText(),
                        statusMediaUrl = item.optString("status_media_url").sanitizeApiText(),
                    ),
                )
            }
        }
        // subscribersCount falls back to the number of parsed members when the key is absent. For
        // example, 3 member objects and no count gives 3.
        return ChannelInfo(
            title = optString("title").sanitizeApiText().ifBlank { "Канал" },
            description = optString("description").sanitizeApiText(),
            avatarUrl = optString("avatar_url").sanitizeApiText().ifBlank { null },
            ownerUserId = opt("owner_user_id")?.toString()?.takeIf { it.isNotBlank() },
            owner = optJSONObject("owner")?.toUserProfile(),
            myRole = optString("my_role").sanitizeApiText().ifBlank { "subscriber" },
            canManage = optBoolean("can_manage"),
            canPublish = optBoolean("can_publish"),
            allowReactions = optBoolean("allow_reactions", true),
            allowComments = optBoolean("allow_comments", true),
            isMuted = optBoolean("is_muted"),
            isPublic = optBoolean("is_public"),
            subscribersCount = optInt("subscribers_count", members.size),
            members = members,
        )
    }

    /**
     * Builds a preview for a site visitor chat. The unread count comes from "unread_by_admin".
     */
    private fun JSONObject.toSiteChatPreview(): ConversationPreview {
        val site = optJSONObject("site")
        val siteId = site?.opt("id")?.toString()?.takeIf { it.isNotBlank() }
        val siteName = site?.optString("name").sanitizeApiText().takeIf { it.isNotBlank() }
        val siteDomain = site?.optString("domain").sanitizeApiText().takeIf { it.isNotBlank() }
        val lastPreview = optString("last_message_preview").sanitizeApiText()
        val lastMessageAt = optString("last_message_at").sanitizeApiText()
        val firstMessageAt = optString("first_message_at").sanitizeApiText()
        val assignment = optJSONObject("assignment")
        // Without a last message time, fall back to the first message time, then to the assignment time.
        val effectiveLastMessageAt = lastMessageAt.ifBlank { firstMessageAt.ifBlank { assignment?.optString("assigned_at").sanitizeApiText() } }
        val previewAttachment = optJSONObject("last_attachment")?.toPreviewAttachment()
        return ConversationPreview(
            id = opt("id")?.toString().orEmpty(),
            title = buildConversationTitle(),
            subtitle = buildConversationSubtitle(),
            badge = buildConversationBadge(),
            lastMessagePreview = lastPreview,
            lastMessageAt = formatTimestamp(effectiveLastMessageAt),
            lastMessageAtMillis = parseTimestampMillis(effectiveLastMessageAt),
            unreadCount = optInt("unread_by_admin"),
            hasMessages = !lastPreview.isNullOrBlank() || !lastMessageAt.isNullOrBlank() || !firstMessageAt.isNullOrBlank() || previewAttachment != null,
            canDelete = optBoolean("can_delete", true),
            siteId = siteId,
            siteName = siteName,
            siteDomain = siteDomain,
            previewAttachment = previewAttachment,
        )
    }

    /**
     * Title order is the explicit title, then the other user's name, then their email, then a
     * generic label chosen by type.
     */
    private fun JSONObject.buildDirectConversationTitle(): String {
        val explicitTitle = optString("title").sanitizeApiText()
        if (explicitTitle.isNotBlank()) return explicitTitle
        val otherUser = optJSONObject("other_user")
        val name = otherUser?.optString("name").sanitizeApiText()
        val email = otherUser?.optString("email").sanitizeApiText()
        return when {
            name.isNotBlank() -> name
            email.isNotBlank() -> email
            optString("type") == "group" -> "Группа"
            else -> "Диалог"
        }
    }

    /**
     * A username is shown with a leading "@". Otherwise the email is used, which may be an empty
     * string.
     */
    private fun JSONObject.buildDirectConversationSubtitle(): String {
        val explicitSubtitle = optString("subtitle").sanitizeApiText()
        if (explicitSubtitle.isNotBlank()) return explicitSubtitle
        val otherUser = optJSONObject("other_user")
        val username = otherUser?.optString("username").sanitizeApiText()
        if (username.isNotBlank()) return "@$username"
        return otherUser?.optString("email").sanitizeApiText()
    }

    private fun JSONObject.buildDirectConversationBadge(): String {
        return when (optString("type")) {
            "group" -> "Группа"
            else -> "Чат"
        }
    }

    private fun JSONObject.buildConversationTitle(): String {
        val visitor = optJSONObject("visitor")
        val visitorName = visitor?.optString("name").sanitizeApiText()
        if (visitorName.isNotBlank()) return visitorName

        val lead = optJSONObject("lead")
        val leadName = lead?.optString("name").sanitizeApiText()
        if (leadName.isNotBlank()) return leadName

        // When "id" is absent the title ends with a bare "#".
        return "Посетитель #${opt("id")?.toString().orEmpty()}"
    }

    private fun JSONObject.buildConversationSubtitle(): String {
        val site = optJSONObject("site")
        val siteName = site?.optString("name").sanitizeApiText().takeIf { it.isNotBlank() } ?: "Сайт"
        val siteDomain = site?.optString("domain").sanitizeApiText()
        // With a name and a domain the subtitle reads "Name • domain". A blank domain leaves only
        // the name or the fallback "Сайт".
        return if (siteDomain.isBlank()) siteName else "$siteName • $siteDomain"
    }

    private fun JSONObject.buildConversationBadge(): String {
        val assignment = optJSONObject("assignment")
        // A missing assignment or missing taken_by_user_id counts as 0, meaning not taken.
        val takenBy = assignment?.optInt("taken_by_user_id") ?: 0
        val isAssignedToMe = assignment?.optBoolean("is_assigned_to_me") == true
        // Order matters: assignment states win over unread count, so an assigned chat with unread
        // messages never shows "Needs reply".
        return when {
            takenBy > 0 && isAssignedToMe -> "In progress"
            isAssignedToMe -> "Assigned to me"
            optInt("unread_by_admin") > 0 -> "Needs reply"
            else -> "Site chat"
        }
    }
}
