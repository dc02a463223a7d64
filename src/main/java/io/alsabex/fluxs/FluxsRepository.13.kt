package io.alsabex.fluxs

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

// Private parsers that turn API JSON into comments, replies, reactions, search results and
// attachments, plus the helpers that build attachment URLs and read the image flag.
object FluxsRepository {
    private const val DEFAULT_API_BASE_URL = "https://api-host.example/api/mobile"

    private fun parseChannelPostCommentsPage(document: JSONObject): ChannelPostCommentsPage {
        val comments = (document.optJSONArray("comments") ?: JSONArray()).toChannelPostComments()
        val pagination = document.optJSONObject("pagination")

        return ChannelPostCommentsPage(
            comments = comments,
            hasOlder = pagination?.optBoolean("has_older_comments", false) == true,
            oldestId = pagination?.opt("oldest_comment_id")?.toString()?.takeIf { it.isNotBlank() }
                ?: comments.firstOrNull()?.id,
            newestId = pagination?.opt("newest_comment_id")?.toString()?.takeIf { it.isNotBlank() }
                ?: comments.lastOrNull()?.id,
            totalCount = document.optInt("comments_count", comments.size).coerceAtLeast(0),
            canComment = document.optBoolean("can_comment", true),
        )
    }

    private fun JSONObject.toChannelPostComment(): ChannelPostComment {
        val author = optJSONObject("author")
        val authorName = author?.optString("name").sanitizeApiText().orEmpty()
        val createdAt = optString("created_at").sanitizeApiText()
            .ifBlank { optString("updated_at").sanitizeApiText() }
        val reply = optJSONObject("reply_to")
        val replyAuthor = reply
            ?.optJSONObject("author")
            ?.optString("name")
            .sanitizeApiText()
            .orEmpty()
        val replyId = reply?.opt("")?.toString()?.trim().orEmpty()

        return ChannelPostComment(
            id = opt("")?.toString().orEmpty(),
            postId = opt("post_id")?.toString().orEmpty(),
            authorName = authorName.ifBlank { "" },
            body = optString("body").sanitizeApiText(),
            createdAt = formatTimestamp(createdAt),
            authorAvatarUrl = author?.optString("avatar_url").sanitizeApiText().takeIf { it.isNotBlank() },
            canDelete = optBoolean("can_delete", false),
            attachments = toMessageAttachments(),
            reactions = (optJSONArray("reactions") ?: JSONArray()).toMessageReactions(),
            replyTo = if (reply != null && replyId.isNotBlank()) {
                ChannelPostCommentReply(
                    id = replyId,
                    authorName = replyAuthor.ifBlank { "" },
                    excerpt = reply.optString("body").sanitizeApiText(),
                )
            } else {
                null
            },
        )
    }

    private fun JSONArray.toChannelPostComments(): List<ChannelPostComment> {
        return buildList {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                runCatching { item.toChannelPostComment() }
                    .getOrNull()
                    ?.let(::add)
            }
        }
    }

    private fun JSONArray.toMessageReactions(): List<MessageReaction> {
        // Position of each supported reaction, used to order the parsed reactions.
        val reactionOrder = supportedMessageReactions.withIndex().associate { it.value to it.index }

        return buildList {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                val emoji = item.optString("")
                if (emoji.isBlank()) {
                    continue
                }
                val count = item.optInt("count", 0).coerceAtLeast(0)
                val myCount = item.optInt("my_count", 0).coerceAtLeast(0)
                if (count <= 0 && myCount <= 0 && !item.optBoolean("reacted_by_me", false)) {
                    continue
                }
                add(
                    MessageReaction(
                        emoji = emoji,
                        count = count,
                        myCount = myCount,
                        reactedByMe = item.optBoolean("reacted_by_me", false),
                    ),
                )
            }
        }.sortedBy { reactionOrder[it.emoji] ?: Int.MAX_VALUE }
    }

    private fun JSONArray.toConversationMessages(): List<ConversationMessage> {
        return buildList {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                runCatching { item.toConversationMessage() }.getOrNull()?.let { add(it) }
            }
        }
    }

    private fun JSONArray.toChannelPostMessages(): List<ConversationMessage> {
        return buildList {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                runCatching { item.toChannelPostMessage() }.getOrNull()?.let { add(it) }
            }
        }
    }

    @Throws(JSONException::class)
    private fun JSONArray.toConversationSearchResults(): List<ConversationSearchResult> {
        return buildList {
            for (index in 0 until length()) {
                val item = getJSONObject(index)
                val sender = item.optJSONObject("sender") ?: item.optJSONObject("author")
                val senderName = sender?.optString("name").sanitizeApiText().orEmpty()
                add(
                    ConversationSearchResult(
                        messageId = item.opt("message_id")?.toString().orEmpty(),
                        senderName = if (item.optBoolean("sent_by_me") || senderName.isBlank()) "" else senderName,
                        excerpt = item.optString("excerpt").sanitizeApiText()
                            .ifBlank { item.optString("body").sanitizeApiText() },
                        createdAt = formatTimestamp(item.optString("created_at")),
                    ),
                )
            }
        }
    }

    private fun JSONObject.toMessageAttachments(): List<MessageAttachment> {
        fun JSONObject.toAttachment(): MessageAttachment? {
            val url = attachmentUrlCandidate()
            if (url.isBlank()) {
                return null
            }
            val name = optString("name").sanitizeApiText().ifBlank {
                optString("file_name").sanitizeApiText().ifBlank { "Attachment" }
            }
            val mimeType = optString("mime").sanitizeApiText().ifBlank {
                optString("mime_type").sanitizeApiText().ifBlank {
                    optString("attachment_mime").sanitizeApiText().ifBlank {
                        optString("content_type").sanitizeApiText()
                    }
                }
            }
            val fileSize = listOf("size", "size_bytes", "attachment_size")
                .firstNotNullOfOrNull { key -> optLong(key).takeIf { it > 0 } }
                ?: 0L
            val isVideo = parseApiVideoFlag() == true ||
                mediaTypeMatches("video") ||
                detectAttachmentIsVideo(mimeType, url, name)
            val isImage = !isVideo && (
                parseApiImageFlag() == true ||
                    mediaTypeMatches("photo", "image") ||
                    detectAttachmentIsImage(mimeType, url, name)
            )

            return MessageAttachment(
                url = url,
                name = name,
                mimeType = mimeType,
                sizeBytes = fileSize,
                isImage = isImage,
                isVideo = isVideo,
            )
        }

        val attachments = buildList {
            optJSONArray("attachments")?.let { array ->
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    item.toAttachment()?.let(::add)
                }
            }
        }
        if (attachments.isNotEmpty()) {
            return attachments
        }

        return optJSONObject("attachment")?.toAttachment()?.let(::listOf).orEmpty()
    }

    private fun JSONObject.attachmentUrlCandidate(): String {
        val rawKeys = listOf(
            "url",
            "download_url",
            "file_url",
            "preview_url",
            "thumbnail_url",
            "thumb_url",
            "image_url",
            "src",
            "href",
            "path",
        )

        return rawKeys
            .asSequence()
            .map { key -> absoluteAttachmentUrl(optString(key).sanitizeApiText()) }
            .filter { value -> value.isNotBlank() }
            .distinct()
            .firstOrNull { url -> !isTelegramCdnUrl(url) }
            .orEmpty()
    }

    private fun isTelegramCdnUrl(url: String): Boolean {
        val normalized = url.trim().lowercase()
        return normalized.contains("") && normalized.contains(".telesco.pe/")
    }

    private fun absoluteAttachmentUrl(rawUrl: String): String {
        val value = rawUrl.trim()
        if (value.isBlank()) {
            return ""
        }
        return when {
            value.startsWith("//") -> "https:$value"
            value.startsWith("http://", ignoreCase = true) -> value
            value.startsWith("https://", ignoreCase = true) -> value
            else -> {
                val baseUrl = DEFAULT_API_BASE_URL
                    .substringBefore("/api/mobile")
                    .trimEnd(*charArrayOf())
                "$baseUrl/${value.trimStart(*charArrayOf())}"
            }
        }
    }

    private fun JSONObject.parseApiImageFlag(): Boolean? {
        val value = opt("is_image")
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.trim().lowercase(Locale.ROOT)) {
                "1", "true" -> true
                "0", "false" -> false
                else -> null
            }
            else -> null
        }
    }

}
