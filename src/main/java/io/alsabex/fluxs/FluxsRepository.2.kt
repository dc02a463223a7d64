package io.alsabex.fluxs

import java.net.URLEncoder
import java.util.UUID
import org.json.JSONObject

object FluxsRepository {
    /**
     * Reading this before it is assigned throws `UninitializedPropertyAccessException`.
     */
    private lateinit var sessionStore: FluxsSessionStore

    fun getProfile(): FluxsResult<UserProfile> {
        // With no active session, no request is made and a generic error is returned.
        if (!hasActiveSession()) return FluxsResult.Error("Request failed.")
        return runCatching {
            val response = performRequest(method = "GET", path = "/profile", jsonBody = null, requiresAuth = true)
            val payload = parseJsonObject(response.body)
            // The `return` inside this inline `runCatching` block exits `getProfile` itself, so
            // this error skips `getOrElse`. Only thrown exceptions reach `toHumanMessage`.
            if (payload.optString("status") != "ok") return FluxsResult.Error("Request failed.")
            val user = payload.optJSONObject("user")?.toUserProfile() ?: return FluxsResult.Error("Request failed.")
            val services = payload.optJSONObject("services")
            // The access token and login email are written back unchanged. Each service flag keeps
            // its stored value when `services` is absent or lacks that key.
            sessionStore.saveSession(
                accessToken = sessionStore.accessToken,
                userId = user.id,
                fullName = user.name,
                email = user.email,
                phone = user.phone,
                avatarUrl = user.avatarUrl,
                loginEmail = sessionStore.lastLoginEmail,
                siteChatEnabled = services?.optBoolean("site_chat", sessionStore.siteChatEnabled) ?: sessionStore.siteChatEnabled,
                directMessagesEnabled = services?.optBoolean("direct_messages", sessionStore.directMessagesEnabled) ?: sessionStore.directMessagesEnabled,
                familyLocationEnabled = services?.optBoolean("family_location", sessionStore.familyLocationEnabled) ?: sessionStore.familyLocationEnabled,
            )
            FluxsResult.Success(user)
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun updateProfile(
        name: String,
        username: String,
        phone: String,
        avatar: OutgoingAttachment?,
    ): FluxsResult<UserProfile> {
        if (!hasActiveSession()) return FluxsResult.Error("Request failed.")
        return runCatching {
            val response = if (avatar == null) {
                performRequest(
                    method = "POST",
                    path = "/profile",
                    jsonBody = JSONObject()
                        .put("name", name.trim())
                        .put("username", username.trim().ifBlank { JSONObject.NULL })
                        .put("phone", phone.trim()),
                    requiresAuth = true,
                )
            } else {
                performMultipartRequest(
                    method = "POST",
                    path = "/profile",
                    textParts = linkedMapOf(
                        "name" to name.trim(),
                        "username" to username.trim(),
                        "phone" to phone.trim(),
                    ),
                    attachments = listOf(avatar.copy(bytes = avatar.bytes.copyOf())),
                    requiresAuth = true,
                    attachmentFieldName = "avatar",
                )
            }
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") return FluxsResult.Error("Request failed.")
            val user = payload.optJSONObject("user")?.toUserProfile() ?: return FluxsResult.Error("Request failed.")
            val services = payload.optJSONObject("services")
            // The same session refresh as in `getProfile`: the token and login email are kept, and
            // missing service flags fall back to the stored values.
            sessionStore.saveSession(
                accessToken = sessionStore.accessToken,
                userId = user.id,
                fullName = user.name,
                email = user.email,
                phone = user.phone,
                avatarUrl = user.avatarUrl,
                loginEmail = sessionStore.lastLoginEmail,
                siteChatEnabled = services?.optBoolean("site_chat", sessionStore.siteChatEnabled) ?: sessionStore.siteChatEnabled,
                directMessagesEnabled = services?.optBoolean("direct_messages", sessionStore.directMessagesEnabled) ?: sessionStore.directMessagesEnabled,
                familyLocationEnabled = services?.optBoolean("family_location", sessionStore.familyLocationEnabled) ?: sessionStore.familyLocationEnabled,
            )
            FluxsResult.Success(user)
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun changePassword(
        currentPassword: String,
        password: String,
        passwordConfirmation: String,
    ): FluxsResult<Unit> {
        if (!hasActiveSession()) return FluxsResult.Error("Request failed.")
        return runCatching {
            val response = performRequest(
                method = "POST",
                path = "/profile/password",
                jsonBody = JSONObject()
                    .put("current_password", currentPassword)
                    .put("password", password)
                    .put("password_confirmation", passwordConfirmation),
                requiresAuth = true,
            )
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") return FluxsResult.Error("Request failed.")
            FluxsResult.Success(Unit)
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun getLinkPreview(url: String): FluxsResult<LinkPreviewPayload?> {
        // Unlike the other calls, this one reports a specific message for a missing session.
        if (!hasActiveSession()) return FluxsResult.Error("Link preview requires an active session.")
        return runCatching {
            val response = performRequest(
                method = "POST",
                path = "/link-preview",
                jsonBody = JSONObject().put("url", url),
                requiresAuth = true,
            )
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") return FluxsResult.Error("Could not build link preview from backend.")
            // Success may carry a null preview when the response has no `preview` object.
            FluxsResult.Success(payload.optJSONObject("preview")?.toLinkPreviewPayload())
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun startDirectCall(conversationId: String): FluxsResult<FluxsCallStartResult> {
        if (!hasActiveSession()) return FluxsResult.Error("Request failed.")
        return runCatching {
            val response = performRequest(
                method = "POST",
                path = "/direct-conversations/${URLEncoder.encode(conversationId, "UTF-8")}/calls",
                jsonBody = JSONObject()
                    .put("media_type", "audio")
                    .put("provider", "p2p")
                    .put("client_call_id", UUID.randomUUID().toString()),
                requiresAuth = true,
            )
            val payload = parseJsonObject(response.body)
            // A "conflict" status is treated like "ok", but it still needs a `call` object, or the
            // result is an error.
            if (payload.optString("status") !in setOf("ok", "conflict")) return FluxsResult.Error("Request failed.")
            val call = payload.optJSONObject("call")?.toFluxsCallPayload() ?: return FluxsResult.Error("Request failed.")
            FluxsResult.Success(
                FluxsCallStartResult(
                    call = call,
                    iceServers = payload.optJSONArray("ice_servers").toFluxsIceServers(),
                )
            )
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun getActiveCalls(): FluxsResult<List<FluxsCallPayload>> {
        if (!hasActiveSession()) return FluxsResult.Error("Request failed.")
        return runCatching {
            val response = performRequest(method = "GET", path = "/calls/active", jsonBody = null, requiresAuth = true)
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") return FluxsResult.Error("Request failed.")
            // A missing `calls` array is passed as null to `toFluxsCalls`.
            FluxsResult.Success(payload.optJSONArray("calls").toFluxsCalls())
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun getCall(callId: String, afterEventId: Long = 0L): FluxsResult<FluxsCallState> {
        if (!hasActiveSession()) return FluxsResult.Error("Request failed.")
        return runCatching {
            // Zero or negative values add no query. For example, 42 gives
            // "/calls/<id>?after_event_id=42".
            val query = if (afterEventId > 0L) "?after_event_id=$afterEventId" else ""
            val response = performRequest(
                method = "GET",
                path = "/calls/${URLEncoder.encode(callId, "UTF-8")}$query",
                jsonBody = null,
                requiresAuth = true,
            )
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") return FluxsResult.Error("Request failed.")
            val call = payload.optJSONObject("call")?.toFluxsCallPayload() ?: return FluxsResult.Error("Request failed.")
            FluxsResult.Success(
                FluxsCallState(
                    call = call,
                    events = payload.optJSONArray("events").toFluxsCallEvents(),
                    iceServers = payload.optJSONArray("ice_servers").toFluxsIceServers(),
                )
            )
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun acceptCall(callId: String): FluxsResult<FluxsCallPayload> = mutateCall(callId, "accept")

    fun rejectCall(callId: String): FluxsResult<FluxsCallPayload> = mutateCall(callId, "reject")

    fun cancelCall(callId: String): FluxsResult<FluxsCallPayload> = mutateCall(callId, "cancel")

    fun endCall(callId: String): FluxsResult<FluxsCallPayload> = mutateCall(callId, "end")

    fun sendCallSignal(
        callId: String,
        signalType: String,
        recipientUserId: String?,
        payload: JSONObject,
    ): FluxsResult<Unit> {
        if (!hasActiveSession()) return FluxsResult.Error("Request failed.")
        return runCatching {
            val body = JSONObject()
                .put("signal_type", signalType)
                .put("payload", payload)
            // The recipient field is left out when the id is null or blank.
            if (!recipientUserId.isNullOrBlank()) body.put("recipient_user_id", recipientUserId)
            val response = performRequest(
                method = "POST",
                path = "/calls/${URLEncoder.encode(callId, "UTF-8")}/signal",
                jsonBody = body,
                requiresAuth = true,
            )
            val result = parseJsonObject(response.body)
            if (result.optString("status") != "ok") return FluxsResult.Error("Request failed.")
            FluxsResult.Success(Unit)
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    private fun mutateCall(callId: String, action: String): FluxsResult<FluxsCallPayload> {
        if (!hasActiveSession()) return FluxsResult.Error("Request failed.")
        return runCatching {
            val response = performRequest(
                method = "POST",
                path = "/calls/${URLEncoder.encode(callId, "UTF-8")}/$action",
                jsonBody = JSONObject(),
                requiresAuth = true,
            )
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") return FluxsResult.Error("Request failed.")
            val call = payload.optJSONObject("call")?.toFluxsCallPayload() ?: return FluxsResult.Error("Request failed.")
            FluxsResult.Success(call)
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

}
