package io.alsabex.fluxs

import kotlin.text.RegexOption
import org.json.JSONArray
import org.json.JSONObject

object FluxsRepository {
    private fun JSONObject.parseApiVideoFlag(): Boolean? {
        // Accepts Boolean, any Number (non-zero is true) or the strings "1", "true", "0", "false"
        // in any case and padding. Anything else gives null, letting callers fall back to the type
        // and extension checks. A Number is truncated first, so 0.5 reads as false.
        return when (val raw = opt("is_video")) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> when (raw.trim().lowercase()) {
                "1", "true" -> true
                "0", "false" -> false
                else -> null
            }
            else -> null
        }
    }

    private fun JSONObject.mediaTypeMatches(vararg expectedValues: String): Boolean {
        // Expected values are lowercased to match the lowercased field values; a hit in any of the
        // four keys counts.
        val expected = expectedValues.map { it.lowercase() }.toSet()
        return listOf("type", "kind", "media_type", "attachment_type")
            .asSequence()
            .map { optString(it).sanitizeApiText().lowercase() }
            .any { expected.contains(it) }
    }

    private fun detectAttachmentIsImage(mimeType: String, url: String, fileName: String): Boolean {
        // The URL pattern tolerates a query suffix ("pic.png?w=200" matches); the file name must
        // end in the extension.
        return mimeType.startsWith("image/", ignoreCase = true) ||
            Regex("""\.(avif|bmp|gif|heic|jpe?g|png|svg|webp)(\?.*)?$""", RegexOption.IGNORE_CASE).containsMatchIn(url) ||
            Regex("""\.(avif|bmp|gif|heic|jpe?g|png|svg|webp)$""", RegexOption.IGNORE_CASE).containsMatchIn(fileName)
    }

    private fun detectAttachmentIsVideo(mimeType: String, url: String, fileName: String): Boolean {
        return mimeType.startsWith("video/", ignoreCase = true) ||
            Regex("""\.(3gp|m4v|mkv|mov|mp4|mpeg|mpg|ogv|webm)(\?.*)?$""", RegexOption.IGNORE_CASE).containsMatchIn(url) ||
            Regex("""\.(3gp|m4v|mkv|mov|mp4|mpeg|mpg|ogv|webm)$""", RegexOption.IGNORE_CASE).containsMatchIn(fileName)
    }

    private fun buildUserSecondaryLine(username: String?, email: String?, phone: String?): String {
        return listOf(
            username?.takeIf { it.isNotBlank() }?.let { "@$it" },
            email?.takeIf { it.isNotBlank() },
            phone?.takeIf { it.isNotBlank() },
        )
            .filterNotNull()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" • ")
    }

    private fun JSONObject.toPreviewAttachment(): MessageAttachment? {
        val url = attachmentUrlCandidate()
        // Items without a usable URL produce no attachment, so callers can skip them.
        if (url.isBlank()) {
            return null
        }
        val mimeType = optString("mime").sanitizeApiText().ifBlank {
            optString("mime_type").sanitizeApiText().ifBlank {
                optString("attachment_mime").sanitizeApiText().ifBlank {
                    optString("content_type").sanitizeApiText()
                }
            }
        }
        val fileName = optString("name").sanitizeApiText().ifBlank {
            optString("file_name").sanitizeApiText().ifBlank {
                optString("original_name").sanitizeApiText().ifBlank {
                    "Attachment"
                }
            }
        }
        // optLong yields 0 for missing or unparsable keys, so the first positive size wins; 0
        // means unknown.
        val size = optLong("size").takeIf { it > 0 }
            ?: optLong("size_bytes").takeIf { it > 0 }
            ?: optLong("attachment_size").takeIf { it > 0 }
            ?: 0L
        val isVideo = parseApiVideoFlag() == true ||
            mediaTypeMatches("video") ||
            detectAttachmentIsVideo(mimeType, url, fileName)
        // Video takes precedence: once any video check passes, the image checks are skipped, so an
        // attachment is never flagged as both.
        val isImage = !isVideo && (
            parseApiImageFlag() == true ||
                mediaTypeMatches("photo", "image") ||
                detectAttachmentIsImage(mimeType, url, fileName)
            )
        return MessageAttachment(
            url = url,
            name = fileName,
            mimeType = mimeType,
            size = size,
            isImage = isImage,
            isVideo = isVideo,
        )
    }

    private fun JSONArray.firstPreviewAttachment(): MessageAttachment? {
        // Non-object entries and entries without a URL are skipped; an empty or unusable array
        // gives null.
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            val attachment = item.toPreviewAttachment()
            if (attachment != null) {
                return attachment
            }
        }
        return null
    }

    private fun JSONObject.isCompanyScopedPayload(): Boolean {
        // Any non-empty "company" object is enough, whatever "company_id" holds.
        optJSONObject("company")?.let { companyObj ->
            if (companyObj.length() > 0) {
                return true
            }
        }

        val companyIdRaw = opt("company_id")
        // A numeric id is decided here even when it is zero or negative; 0.9 truncates to 0 and
        // counts as unscoped. A string id is trimmed and must parse as a positive Long.
        when (companyIdRaw) {
            is Number -> return companyIdRaw.toLong() > 0
            is String -> {
                val parsed = companyIdRaw.trim().toLongOrNull()
                if (parsed != null && parsed > 0) {
                    return true
                }
            }
        }

        return false
    }

    private fun JSONObject.toTaskConversationPreview(
        companyId: String,
        companyName: String,
    ): ConversationPreview {
        val taskId = opt("id")?.toString().orEmpty()
        // Activity time falls back from the last message to the update time to the creation time;
        // all blank leaves an empty string for the formatters.
        val isoTime = optString("last_message_at").sanitizeApiText().ifBlank {
            optString("updated_at").sanitizeApiText().ifBlank {
                optString("created_at").sanitizeApiText()
            }
        }
        val assigneeName = optJSONObject("assignee")?.optString("name").sanitizeApiText().orEmpty()
        val statusLabel = optString("status_label").sanitizeApiText()
        val detailsParts = mutableListOf<String>()
        if (companyName.isNotBlank()) {
            detailsParts += companyName
        }
        if (statusLabel.isNotBlank()) {
            detailsParts += statusLabel
        }
        if (assigneeName.isNotBlank()) {
            detailsParts += "Assignee: $assigneeName"
        }
        val convId = buildTaskConversationId(companyId, taskId)
        return ConversationPreview(
            id = convId,
            title = optString("title").sanitizeApiText().ifBlank { "Task #$taskId" },
            subtitle = detailsParts.joinToString(" - "),
            badge = statusLabel.ifBlank { "Task" },
            snippet = optString("last_message_preview").sanitizeApiText().ifBlank {
                optString("description").sanitizeApiText()
            },
            timeLabel = formatTimestamp(isoTime),
            lastActivityMillis = parseTimestampMillis(isoTime),
            unreadCount = optInt("unread_count", 0),
            true,
            false,
        )
    }

    private fun JSONObject.toChannelPreview(): ConversationPreview {
        val lastPost = optJSONObject("last_post")
        val preview = optString("last_post_preview").sanitizeApiText().ifBlank {
            lastPost?.optString("body").sanitizeApiText().orEmpty()
        }
        val isoTime = optString("last_post_at").sanitizeApiText().ifBlank {
            lastPost?.optString("published_at").sanitizeApiText().orEmpty().ifBlank {
                lastPost?.optString("created_at").sanitizeApiText().orEmpty()
            }
        }
        val snippetAttachments = lastPost?.toMessageAttachments().orEmpty()
        // Preview priority: a parsed image with a URL, then any parsed attachment with a URL, then
        // the single "attachment" object, then the first usable entry of "attachments".
        val previewAttachment = snippetAttachments.firstOrNull { it.isImage && it.url.isNotBlank() }
            ?: snippetAttachments.firstOrNull { it.url.isNotBlank() }
            ?: lastPost?.optJSONObject("attachment")?.toPreviewAttachment()
            ?: lastPost?.optJSONArray("attachments")?.firstPreviewAttachment()
        return ConversationPreview(
            id = opt("id")?.toString().orEmpty(),
            title = optString("title").sanitizeApiText().ifBlank { "Канал" },
            subtitle = buildChannelSubtitle(),
            badge = buildChannelBadge(),
            snippet = preview,
            timeLabel = formatTimestamp(isoTime),
            lastActivityMillis = parseTimestampMillis(isoTime),
            unreadCount = optInt("unread_count"),
            true,
            false,
            snippetAttachment = previewAttachment,
            avatarUrl = optString("avatar_url").sanitizeApiText().takeIf { it.isNotBlank() },
        )
    }

    private fun JSONObject.toPublicChannelCatalogItem(): PublicChannelCatalogItem {
        val owner = optJSONObject("owner")
        val ownerUsername = owner?.optString("username").sanitizeApiText().takeIf { it.isNotBlank() }
        val ownerEmail = owner?.optString("email").sanitizeApiText()
        val ownerUserId = opt("owner_user_id")?.toString()?.takeIf { it.isNotBlank() }
        // Owner label fallback: name, then "@username", then email, then "User #id", then a fixed
        // label.
        val ownerName = owner?.optString("name").sanitizeApiText().ifBlank {
            when {
                ownerUsername != null -> "@$ownerUsername"
                ownerEmail.isNotBlank() -> ownerEmail
                ownerUserId != null -> "User #$ownerUserId"
                else -> "Fluxs"
            }
        }
        val lastPostAtIso = optString("last_post_at").sanitizeApiText()
        return PublicChannelCatalogItem(
            id = opt("id")?.toString().orEmpty(),
            title = optString("title").sanitizeApiText().ifBlank { "Канал" },
            subtitle = optString("description").sanitizeApiText(),
            avatarUrl = optString("avatar_url").sanitizeApiText().takeIf { it.isNotBlank() },
            ownerName = ownerName,
            subscribersCount = optInt("subscribers_count", 0),
            lastPostPreview = optString("last_post_preview").sanitizeApiText(),
            lastPostTimeLabel = formatTimestamp(lastPostAtIso),
            lastActivityMillis = parseTimestampMillis(lastPostAtIso),
            isMember = optBoolean("is_member"),
            myRole = optString("my_role").sanitizeApiText().takeIf { it.isNotBlank() },
            canJoin = optBoolean("can_join", !optBoolean("is_member")),
            canLeave = optBoolean("can_leave", false),
        )
    }

    private fun JSONObject.toChannelInviteLink(): ChannelInviteLink {
        val token = optString("token").sanitizeApiText()
        // A URL is built from the token only when the API sends none; with neither, the link URL
        // stays empty.
        val url = optString("url").sanitizeApiText().ifBlank {
            if (token.isNotBlank()) "https://app.example/join/channel/$token" else ""
        }
        return ChannelInviteLink(
            token = token,
            url = url,
            joinedCount = optInt("joined_count", 0),
            lastJoinedAt = formatTimestamp(optString("last_joined_at").sanitizeApiText()),
        )
    }

    private fun JSONObject.buildChannelSubtitle(): String {
        val description = optString("description").sanitizeApiText()
        if (description.isNotBlank()) {
            return description
        }
        // Used only when there is no description; a zero count falls back to a fixed label.
        val subscribers = optInt("subscribers_count", 0)
        return if (subscribers > 0) {
            "Подписчиков: $subscribers"
        } else {
            "Канал Fluxs"
        }
    }

}
