package io.alsabex.fluxs

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONObject

object FluxsRepository {
    /**
     * Must be set before any call with requiresAuth = true, and before any response can be a 401;
     * otherwise lateinit access throws.
     */
    private lateinit var sessionStore: FluxsSessionStore

    /**
     * "urls" may be a single string or an array; blank entries are dropped, and a server left with
     * no URL is skipped entirely.
     */
    private fun JSONArray?.toFluxsIceServers(): List<FluxsIceServer> {
        if (this == null) return emptyList()
        val result = mutableListOf<FluxsIceServer>()
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            val urls = when (val urlsValue = item.opt("urls")) {
                is JSONArray -> (0 until urlsValue.length()).mapNotNull { urlIndex ->
                    urlsValue.optString(urlIndex).sanitizeApiText().takeIf { it.isNotBlank() }
                }
                else -> listOf(item.optString("urls").sanitizeApiText()).filter { it.isNotBlank() }
            }
            if (urls.isNotEmpty()) {
                result += FluxsIceServer(
                    urls = urls,
                    username = item.optString("username").sanitizeApiText(),
                    credential = item.optString("credential").sanitizeApiText(),
                )
            }
        }
        return result
    }

    private fun JSONArray?.toFluxsCalls(): List<FluxsCallPayload> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                add(item.toFluxsCallPayload())
            }
        }
    }

    private fun JSONArray?.toFluxsCallEvents(): List<FluxsCallEvent> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                add(
                    FluxsCallEvent(
                        id = item.optLong("id"),
                        eventType = item.optString("event_type").sanitizeApiText(),
                        signalType = item.optString("signal_type").sanitizeApiText(),
                        senderUserId = item.opt("sender_user_id")?.toString().orEmpty(),
                        recipientUserId = item.opt("recipient_user_id")?.toString().orEmpty(),
                        payload = item.optJSONObject("payload") ?: JSONObject(),
                    ),
                )
            }
        }
    }

    /**
     * Ids go through opt().toString(), so numeric ids become their decimal text and a missing id
     * becomes "".
     */
    private fun JSONObject.toFluxsCallPayload(): FluxsCallPayload {
        return FluxsCallPayload(
            id = opt("id")?.toString().orEmpty(),
            provider = optString("provider").sanitizeApiText(),
            mediaType = optString("media_type").sanitizeApiText(),
            conversationType = optString("conversation_type").sanitizeApiText(),
            conversationId = opt("conversation_id")?.toString().orEmpty(),
            callerUserId = opt("caller_user_id")?.toString().orEmpty(),
            calleeUserId = opt("callee_user_id")?.toString().orEmpty(),
            status = optString("status").sanitizeApiText(),
            startedAt = optString("started_at").sanitizeApiText(),
            answeredAt = optString("answered_at").sanitizeApiText(),
            endedAt = optString("ended_at").sanitizeApiText(),
            durationSeconds = optInt("duration_seconds"),
            isCurrentUserCaller = optBoolean("is_current_user_caller"),
            participants = optJSONArray("participants").let { participantsArray ->
                buildList {
                    if (participantsArray != null) {
                        for (index in 0 until participantsArray.length()) {
                            val participant = participantsArray.optJSONObject(index) ?: continue
                            add(
                                FluxsCallParticipant(
                                    userId = participant.opt("user_id")?.toString().orEmpty(),
                                    role = participant.optString("role").sanitizeApiText(),
                                    status = participant.optString("status").sanitizeApiText(),
                                ),
                            )
                        }
                    }
                }
            },
        )
    }

    private fun JSONObject.toLinkPreviewPayload(): LinkPreviewPayload {
        return LinkPreviewPayload(
            url = optString("url").sanitizeApiText(),
            title = optString("title").sanitizeApiText(),
            description = optString("description").sanitizeApiText(),
            provider = optString("provider").sanitizeApiText(),
            imageUrl = optString("image_url").sanitizeApiText().takeIf { it.isNotBlank() },
            type = optString("type").sanitizeApiText(),
        )
    }

    /**
     * A leading slash is stripped and duplicates are matched case-insensitively, keeping the
     * first; "/Start" and "start" give one entry, "Start".
     */
    private fun JSONArray?.toBotCommandCatalog(): List<BotCommandCatalog> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                val command = item.optString("command").sanitizeApiText().removePrefix("/").trim()
                if (command.isBlank()) continue
                add(
                    BotCommandCatalog(
                        command = command,
                        description = item.optString("description").sanitizeApiText(),
                    ),
                )
            }
        }.distinctBy { it.command.lowercase() }
    }

    private fun JSONObject.toUserProfile(): UserProfile {
        return UserProfile(
            id = opt("id")?.toString().orEmpty(),
            name = optString("name").sanitizeApiText(),
            email = optString("email").sanitizeApiText(),
            phone = optString("phone").sanitizeApiText(),
            avatarUrl = optString("avatar_url").sanitizeApiText(),
            username = optString("username").sanitizeApiText(),
            statusLabel = optString("status_label").sanitizeApiText(),
            statusMediaUrl = optString("status_media_url").sanitizeApiText(),
            statusMediaIsGif = optBoolean("status_media_is_gif"),
            isBot = optBoolean("is_bot"),
            botIsActive = optBoolean("bot_is_active"),
            botCommands = optJSONArray("bot_commands").toBotCommandCatalog(),
        )
    }

    // Tries each mobile base URL in order, moving on after I/O errors, blocked pages
    // and retryable statuses unless the URL is the last one.
    private fun performRequest(
        method: String,
        path: String,
        jsonBody: JSONObject?,
        requiresAuth: Boolean,
    ): HttpResponse {
        var lastError: Exception? = null
        FluxsApiEndpoint.orderedMobileBaseUrls().forEach { baseUrl ->
            FluxsApiEndpoint.logAttempt(baseUrl, path)
            val connection = FluxsApiEndpoint.openMobileConnection(baseUrl, path).apply {
                requestMethod = method
                // Timeouts are in milliseconds and apply per base URL, so with three URLs a
                // stalled network can take up to 3 × 28 s.
                connectTimeout = 8000
                readTimeout = 20000
                setRequestProperty("Accept", "application/json")
                if (requiresAuth) {
                    val token = sessionStore.accessToken
                    if (token.isBlank()) {
                        // Thrown inside apply, outside the try, so a blank token ends the whole
                        // request at once and no other base URL is tried.
                        throw IllegalStateException("Request failed.")
                    }
                    FluxsApiEndpoint.setAuthorizationHeaders(this, token)
                }
                if (jsonBody != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }

            try {
                if (jsonBody != null) {
                    // Closing the writer closes the request stream, so the body is fully sent
                    // before responseCode is read.
                    BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use { writer ->
                        writer.write(jsonBody.toString())
                    }
                }

                val status = connection.responseCode
                val stream = if (status in 200..299) {
                    connection.inputStream
                } else {
                    // errorStream can be null; the fallback inputStream then throws IOException
                    // for error statuses, which the catch treats like a network failure.
                    connection.errorStream ?: connection.inputStream
                }
                val body = stream
                    .bufferedReader(Charsets.UTF_8)
                    .use(BufferedReader::readText)
                FluxsApiEndpoint.logHttpStatus(baseUrl, path, status, body)

                // IllegalStateException is not an IOException, so a 413 escapes the catch and is
                // never retried on another base URL; finally still disconnects.
                if (status == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                    throw IllegalStateException("Request failed.")
                }

                // A 401 clears the stored session before failing, so later authenticated calls
                // throw at the blank-token check until a new token is stored.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    sessionStore.clearSession()
                    throw IllegalStateException("Request failed.")
                }

                // Checked before the status range so that an intercepted page served with a 2xx
                // status is not returned as a success.
                if (FluxsApiEndpoint.looksLikeNetworkBlock(status, connection.contentType, body)) {
                    // Only the last URL in the current order fails hard; every earlier URL hands
                    // over to the next one.
                    if (baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                        throw IllegalStateException("Server unavailable: connection appears intercepted.")
                    }
                    FluxsApiEndpoint.logRetry(baseUrl, "blocked-page HTTP $status")
                    return@forEach
                }

                if (status !in 200..299) {
                    if (FluxsApiEndpoint.isRetryableStatus(status) &&
                        baseUrl != FluxsApiEndpoint.orderedMobileBaseUrls().last()
                    ) {
                        FluxsApiEndpoint.logRetry(baseUrl, "HTTP $status")
                        return@forEach
                    }
                    // Error bodies need not be JSON; a parse failure yields "" and the generic
                    // status message is used instead.
                    val serverMessage = runCatching { parseJsonObject(body).optString("message") }
                        .getOrDefault("")
                    throw IllegalStateException(
                        serverMessage.ifBlank { "Server returned status $status." },
                    )
                }

                FluxsApiEndpoint.rememberSuccess(baseUrl)
                FluxsApiEndpoint.logSuccess(baseUrl)
                return HttpResponse(status = status, body = body)
            } catch (exception: IOException) {
                lastError = exception
                FluxsApiEndpoint.logRetry(
                    baseUrl,
                    "${exception.javaClass.simpleName}: ${exception.message.orEmpty()}",
                )
                if (baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                    throw exception
                }
            } finally {
                connection.disconnect()
            }
        }

        // Reached only if no URL returned or threw, such as with an empty URL list, where
        // lastError is still null.
        throw lastError ?: IllegalStateException("Request failed.")
    }

}
