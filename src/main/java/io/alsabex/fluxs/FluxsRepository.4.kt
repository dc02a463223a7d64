package io.alsabex.fluxs

import org.json.JSONArray
import org.json.JSONObject

object FluxsRepository {
    fun joinPublicChannel(channelId: String): FluxsResult<PublicChannelCatalogItem> {
        // The session is checked before the argument, so a missing session is reported even when
        // channelId is blank. Neither failure sends a request.
        if (!hasActiveSession()) return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        if (channelId.isBlank()) return FluxsResult.Error("Канал не найден.")

        return runCatching {
            val response = performRequest("POST", "/channels/$channelId/join", null, true)
            val json = parseJsonObject(response.body)
            // Because runCatching is inline, this return exits joinPublicChannel directly. A
            // non-"ok" status therefore skips getOrElse and keeps this message, while thrown
            // errors such as network or JSON parsing failures are turned into text by
            // toHumanMessage. Every method below follows the same pattern.
            if (json.optString("status") != "ok") return FluxsResult.Error("Не удалось вступить в канал.")
            val channel = json.optJSONObject("channel") ?: return FluxsResult.Error("Сервер не вернул данные канала.")
            // The channel object from the server becomes the returned catalog item, giving callers
            // the channel's state after joining.
            FluxsResult.Success(channel.toPublicChannelCatalogItem())
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun leavePublicChannel(channelId: String): FluxsResult<PublicChannelCatalogItem> {
        if (!hasActiveSession()) return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        if (channelId.isBlank()) return FluxsResult.Error("Канал не найден.")

        return runCatching {
            val response = performRequest("DELETE", "/channels/$channelId/leave", null, true)
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") return FluxsResult.Error("Не удалось выйти из канала.")
            val channel = json.optJSONObject("channel") ?: return FluxsResult.Error("Сервер не вернул данные канала.")
            FluxsResult.Success(channel.toPublicChannelCatalogItem())
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun getChannelInviteLink(conversationId: String): FluxsResult<ChannelInviteLink> {
        if (!hasActiveSession()) return FluxsResult.Error("Session is missing. Please sign in again.")
        if (conversationId.isBlank()) return FluxsResult.Error("Channel is not selected.")

        return runCatching {
            val response = performRequest("GET", "/channels/$conversationId/invite-link", null, true)
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") return FluxsResult.Error("Unable to load channel invite link.")
            val invite = json.optJSONObject("invite") ?: return FluxsResult.Error("Server did not return invite link payload.")
            FluxsResult.Success(invite.toChannelInviteLink())
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun regenerateChannelInviteLink(conversationId: String): FluxsResult<ChannelInviteLink> {
        if (!hasActiveSession()) return FluxsResult.Error("Session is missing. Please sign in again.")
        if (conversationId.isBlank()) return FluxsResult.Error("Channel is not selected.")

        return runCatching {
            val response = performRequest("POST", "/channels/$conversationId/invite-link", null, true)
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") return FluxsResult.Error("Unable to refresh channel invite link.")
            val invite = json.optJSONObject("invite") ?: return FluxsResult.Error("Server did not return invite link payload.")
            FluxsResult.Success(invite.toChannelInviteLink())
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun revokeChannelInviteLink(conversationId: String): FluxsResult<Unit> {
        if (!hasActiveSession()) return FluxsResult.Error("Session is missing. Please sign in again.")
        if (conversationId.isBlank()) return FluxsResult.Error("Channel is not selected.")

        return runCatching {
            val response = performRequest("DELETE", "/channels/$conversationId/invite-link", null, true)
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") return FluxsResult.Error("Unable to revoke channel invite link.")
            // Revoking expects no payload. The status alone decides success.
            FluxsResult.Success(Unit)
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun joinChannelByInvite(inviteText: String): FluxsResult<PublicChannelCatalogItem> {
        if (!hasActiveSession()) return FluxsResult.Error("Session is missing. Please sign in again.")
        // Trimming comes before the blank check, so whitespace-only input is rejected locally and
        // the server never sees surrounding spaces.
        val normalizedInvite = inviteText.trim()
        if (normalizedInvite.isBlank()) return FluxsResult.Error("Invite link is empty.")

        return runCatching {
            val payload = JSONObject().put("invite_link", normalizedInvite)
            val response = performRequest("POST", "/channels/join-by-invite", payload, true)
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") return FluxsResult.Error("Unable to join channel by invite link.")
            val channel = json.optJSONObject("channel") ?: return FluxsResult.Error("Server did not return channel payload.")
            FluxsResult.Success(channel.toPublicChannelCatalogItem())
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun updateChannel(
        conversationId: String,
        title: String,
        description: String,
        avatar: OutgoingAttachment?,
        removeAvatar: Boolean,
        allowReactions: Boolean,
        allowComments: Boolean,
        isPublic: Boolean,
    ): FluxsResult<Unit> {
        if (!hasActiveSession()) return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        // Only the title must be non-blank after trimming. The description is trimmed too and may
        // end up empty.
        val normalizedTitle = title.trim()
        if (normalizedTitle.isBlank()) return FluxsResult.Error("Введите название канала.")

        return runCatching {
            // With a new avatar the update goes as multipart form data, otherwise as JSON.
            val response = if (avatar != null) {
                // The avatar's byte array is copied, so later changes the caller makes to
                // avatar.bytes do not reach the upload. Flags go as "1"/"0" text parts here but as
                // JSON booleans in the other branch. linkedMapOf keeps the parts in the order
                // written.
                performMultipartRequest(
                    method = "POST",
                    path = "/channels/$conversationId",
                    textParts = linkedMapOf(
                        "title" to normalizedTitle,
                        "description" to description.trim(),
                        "remove_avatar" to if (removeAvatar) "1" else "0",
                        "allow_reactions" to if (allowReactions) "1" else "0",
                        "allow_comments" to if (allowComments) "1" else "0",
                        "is_public" to if (isPublic) "1" else "0",
                    ),
                    attachments = listOf(avatar.copy(bytes = avatar.bytes.copyOf())),
                    requiresAuth = true,
                    attachmentFieldName = "avatar",
                )
            } else {
                val payload = JSONObject()
                    .put("title", normalizedTitle)
                    .put("description", description.trim())
                    .put("remove_avatar", removeAvatar)
                    .put("allow_reactions", allowReactions)
                    .put("allow_comments", allowComments)
                    .put("is_public", isPublic)
                performRequest("POST", "/channels/$conversationId", payload, true)
            }
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") return FluxsResult.Error("Не удалось обновить канал.")
            FluxsResult.Success(Unit)
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun addChannelMembers(conversationId: String, memberContactIds: List<String>): FluxsResult<Unit> {
        if (!hasActiveSession()) return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        // Contacts with no remote user id are dropped and repeated ids collapse, so two contacts
        // resolving to the same id send one entry. If none resolve, the call fails before any
        // request, with the same message as an empty selection.
        val remoteUserIds = memberContactIds
            .mapNotNull { extractRemoteUserId(it) }
            .distinct()
        if (remoteUserIds.isEmpty()) return FluxsResult.Error("Выберите хотя бы одного подписчика.")

        return runCatching {
            val payload = JSONObject().put("member_user_ids", JSONArray(remoteUserIds))
            val response = performRequest("POST", "/channels/$conversationId/members", payload, true)
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") return FluxsResult.Error("Не удалось добавить подписчиков.")
            FluxsResult.Success(Unit)
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun removeChannelMember(conversationId: String, memberUserId: String): FluxsResult<Unit> {
        if (!hasActiveSession()) return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        if (memberUserId.isBlank()) return FluxsResult.Error("Пользователь не найден.")

        return runCatching {
            // memberUserId is placed into the path as given, without encoding.
            val response = performRequest("DELETE", "/channels/$conversationId/members/$memberUserId", null, true)
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") return FluxsResult.Error("Не удалось удалить подписчика.")
            FluxsResult.Success(Unit)
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun updateChannelMemberRole(conversationId: String, memberUserId: String, role: String): FluxsResult<Unit> {
        if (!hasActiveSession()) return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        if (memberUserId.isBlank()) return FluxsResult.Error("Пользователь не найден.")

        return runCatching {
            // The role string is sent unchecked, so only the server decides which values are
            // accepted.
            val payload = JSONObject().put("role", role)
            val response = performRequest("POST", "/channels/$conversationId/members/$memberUserId/role", payload, true)
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") return FluxsResult.Error("Не удалось изменить роль.")
            FluxsResult.Success(Unit)
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

}
