/*
 * Talks to the mobile API's bots module: it loads a dashboard of bots, module limits and
 * selectable users, and it creates and updates bots and regenerates their tokens. Each public call
 * first checks FluxsRepository for an active session, then sends its request through
 * performRequest. The reply's JSON is then turned into the data classes by private extension
 * converters, and every string read from it passes through sanitizeApiText. performRequest reads
 * the access token from FluxsRepository and tries the base URLs from FluxsApiEndpoint in order. A
 * 401 reply logs the user out.
 */
package io.alsabex.fluxs

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection

import org.json.JSONArray
import org.json.JSONObject

object FluxsBotsApi {
    private const val mobileBaseUrl = "https://api-host.example/api/mobile"

    /**
     * These limits apply to each attempt, so a request that falls through several base URLs can
     * take up to their sum times the number of URLs.
     */
    private const val connectTimeoutMs = 8_000
    private const val readTimeoutMs = 20_000

    /**
     * Built only by toManagedBot, which supplies "Bot" as the name when the name is blank and
     * treats a blank avatar or direct conversation id as null.
     */
    data class ManagedBot(
        val id: String,
        val userId: String,
        val name: String,
        val username: String,
        val avatarUrl: String? = null,
        val isActive: Boolean,
        val isOperational: Boolean,
        val tariffBlocked: Boolean,
        val groupEnabled: Boolean,
        val apiEnabled: Boolean,
        val apiToken: String,
        val apiBaseUrl: String,
        val welcomeMessage: String,
        val fallbackMessage: String,
        val commandsText: String,
        val commandsCount: Int,
        val limitAccess: Boolean,
        val allowedUserIds: Set<String>,
        val directConversationId: String? = null,
        val createdAt: String = "",
        val updatedAt: String = "",
        val apiMethods: List<BotApiMethod> = emptyList()
    )

    data class BotApiMethod(
        val name: String,
        val method: String,
        val url: String
    )

    /**
     * When a reply has no "module" object, this is built from an empty JSONObject, so every flag
     * is false, every count is 0 and both texts are empty.
     */
    data class BotModuleState(
        val available: Boolean,
        val canCreate: Boolean,
        val limit: Int,
        val used: Int,
        val remaining: Int,
        val currentPlan: String = "",
        val reason: String = ""
    )

    data class BotSelectableUser(
        val id: String,
        val name: String,
        val email: String,
        val username: String,
        val phone: String,
        val avatarUrl: String? = null,
        val statusLabel: String = ""
    ) {
        fun summaryLabel(): String {
            return listOf(name.takeIf(String::isNotBlank), username.takeIf(String::isNotBlank)?.let { "@$it" }, email.takeIf(String::isNotBlank))
                .filterNotNull()
                .joinToString(" - ")
        }
    }

    data class BotDashboard(
        val module: BotModuleState,
        val bots: List<ManagedBot>,
        val selectableUsers: List<BotSelectableUser>
    )

    data class BotMutationResult(
        val module: BotModuleState,
        val bot: ManagedBot,
        val message: String = ""
    )

    /**
     * Only the JSON that toJson builds from this reaches the server, with text fields trimmed and
     * blank allowed ids removed.
     */
    data class BotDraft(
        val name: String,
        val username: String,
        val welcomeMessage: String,
        val fallbackMessage: String,
        val commandsText: String,
        val isActive: Boolean,
        val groupEnabled: Boolean,
        val apiEnabled: Boolean,
        val limitAccess: Boolean,
        val allowedUserIds: Set<String> = emptySet()
    )

    /**
     * The session is checked before any network work, so a logged-out user gets an error without a
     * request. Any non-"ok" status yields this fixed message. mutateBot, by contrast, shows the
     * server's own message.
     */
    fun getDashboard(): FluxsResult<BotDashboard> {
        if (!FluxsRepository.hasActiveSession()) {
            return FluxsResult.Error("Bots module requires an active session.")
        }

        return try {
            val json = parseJsonObject(performRequest("GET", "/bots", null).body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Could not load bots module.")
            }
            FluxsResult.Success(
                BotDashboard(
                    module = json.optJSONObject("module")?.toBotModuleState() ?: JSONObject().toBotModuleState(),
                    bots = json.optJSONArray("bots").toManagedBots(),
                    selectableUsers = json.optJSONArray("selectable_users").toSelectableUsers()
                )
            )
        } catch (error: Throwable) {
            // Exceptions from performRequest, such as "Session expired.", or from JSON parsing end
            // up here, so their messages reach the caller.
            FluxsResult.Error(error.message ?: "Could not load bots module.")
        }
    }

    fun createBot(draft: BotDraft): FluxsResult<BotMutationResult> {
        return mutateBot("POST", "/bots", toJson(draft), "Could not create bot.")
    }

    fun updateBot(botId: String, draft: BotDraft): FluxsResult<BotMutationResult> {
        // Updates also use POST; botId is placed into the path as given.
        return mutateBot("POST", "/bots/$botId", toJson(draft), "Could not update bot.")
    }

    fun regenerateBotToken(botId: String): FluxsResult<BotMutationResult> {
        // An empty object is sent rather than null, so the request still carries a JSON body and
        // Content-Type header.
        return mutateBot("POST", "/bots/$botId/regenerate-token", JSONObject(), "Could not regenerate bot token.")
    }

    /**
     * Shared by create, update and token regeneration: it checks the session, sends the payload
     * and requires both status "ok" and a "bot" object before it reports success.
     */
    private fun mutateBot(
        method: String,
        path: String,
        payload: JSONObject?,
        fallbackError: String
    ): FluxsResult<BotMutationResult> {
        if (!FluxsRepository.hasActiveSession()) {
            return FluxsResult.Error("Bots module requires an active session.")
        }

        return try {
            val json = parseJsonObject(performRequest(method, path, payload).body)
            if (json.optString("status") != "ok") {
                // A server message of "null" or blanks sanitizes to empty, so fallbackError is
                // used instead.
                return FluxsResult.Error(json.optString("message").sanitizeApiText().ifBlank { fallbackError })
            }
            FluxsResult.Success(
                BotMutationResult(
                    module = json.optJSONObject("module")?.toBotModuleState() ?: JSONObject().toBotModuleState(),
                    bot = json.optJSONObject("bot")?.toManagedBot() ?: return FluxsResult.Error("Bot payload is missing in response."),
                    message = json.optString("message").sanitizeApiText()
                )
            )
        } catch (error: Throwable) {
            FluxsResult.Error(error.message ?: fallbackError)
        }
    }

    /**
     * Maps the draft to the server's snake_case keys and trims the free-text fields, so leading
     * and trailing whitespace typed by the user is never sent.
     */
    private fun toJson(draft: BotDraft): JSONObject {
        return JSONObject()
            .put("name", draft.name.trim())
            .put("username", draft.username.trim())
            .put("welcome_message", draft.welcomeMessage.trim())
            .put("fallback_message", draft.fallbackMessage.trim())
            .put("commands_text", draft.commandsText.trim())
            .put("is_active", draft.isActive)
            .put("group_enabled", draft.groupEnabled)
            .put("api_enabled", draft.apiEnabled)
            .put("limit_access", draft.limitAccess)
            .put(
                "allowed_user_ids",
                JSONArray().apply {
                    // For example, {" 12 ", ""} becomes ["12"]. The order follows the set's
                    // iteration order.
                    draft.allowedUserIds
                        .map(String::trim)
                        .filter(String::isNotBlank)
                        .forEach(::put)
                }
            )
    }

    /**
     * Missing keys fall back to org.json defaults: false for flags and 0 for counts.
     */
    private fun JSONObject.toBotModuleState(): BotModuleState {
        return BotModuleState(
            available = optBoolean("available"),
            canCreate = optBoolean("can_create"),
            limit = optInt("limit"),
            used = optInt("used"),
            remaining = optInt("remaining"),
            currentPlan = optString("current_plan").sanitizeApiText(),
            reason = optString("reason").sanitizeApiText()
        )
    }

    /**
     * Array entries that are not JSON objects are skipped rather than failing the whole list.
     */
    private fun JSONArray?.toManagedBots(): List<ManagedBot> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                optJSONObject(index)?.let { add(it.toManagedBot()) }
            }
        }
    }

    private fun JSONArray?.toSelectableUsers(): List<BotSelectableUser> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                optJSONObject(index)?.let { item ->
                    add(
                        BotSelectableUser(
                            id = item.opt("id")?.toString().orEmpty(),
                            name = item.optString("name").sanitizeApiText().ifBlank { "User" },
                            email = item.optString("email").sanitizeApiText(),
                            username = item.optString("username").sanitizeApiText(),
                            phone = item.optString("phone").sanitizeApiText(),
                            avatarUrl = item.optString("avatar_url").sanitizeApiText().ifBlank { null },
                            statusLabel = item.optString("status_label").sanitizeApiText()
                        )
                    )
                }
            }
        }
    }

    private fun JSONArray?.toBotApiMethods(): List<BotApiMethod> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                optJSONObject(index)?.let { item ->
                    add(
                        BotApiMethod(
                            name = item.optString("name").sanitizeApiText(),
                            method = item.optString("method").sanitizeApiText(),
                            url = item.optString("url").sanitizeApiText()
                        )
                    )
                }
            }
        }
    }

    private fun JSONObject.toManagedBot(): ManagedBot {
        // commandsCount is derived from this sanitized text. For example, "/start=Hi\n\n /help
        // \nx=y" counts 2, because the blank line and "/help" have no "=".
        val commandsText = optString("commands_text").sanitizeApiText()
        return ManagedBot(
            id = opt("id")?.toString().orEmpty(),
            userId = opt("user_id")?.toString().orEmpty(),
            name = optString("name").sanitizeApiText().ifBlank { "Bot" },
            username = optString("username").sanitizeApiText(),
            avatarUrl = optString("avatar_url").sanitizeApiText().ifBlank { null },
            isActive = optBoolean("is_active", true),
            isOperational = optBoolean("is_operational", false),
            tariffBlocked = optBoolean("tariff_blocked", false),
            groupEnabled = optBoolean("group_enabled", false),
            apiEnabled = optBoolean("api_enabled", false),
            apiToken = optString("api_token").sanitizeApiText(),
            apiBaseUrl = optString("api_base_url").sanitizeApiText(),
            welcomeMessage = optString("welcome_message").sanitizeApiText(),
            fallbackMessage = optString("fallback_message").sanitizeApiText(),
            commandsText = commandsText,
            // A command line has the form "command=reply".
            commandsCount = commandsText.lineSequence().map { it.trim() }.count { it.isNotBlank() && it.contains("=") },
            limitAccess = optBoolean("limit_access", false),
            allowedUserIds = (optJSONArray("allowed_user_ids") ?: JSONArray())
                .let { array ->
                    buildSet {
                        for (index in 0 until array.length()) {
                            // Numeric ids are kept as their string form after trimming. Blank
                            // entries are dropped, and duplicates collapse because the result is a
                            // set.
                            array.opt(index)?.toString()?.trim()?.takeIf { it.isNotBlank() }?.let(::add)
                        }
                    }
                },
            directConversationId = opt("direct_conversation_id")?.toString()?.trim()?.takeIf { it.isNotBlank() },
            createdAt = optString("created_at").sanitizeApiText(),
            updatedAt = optString("updated_at").sanitizeApiText(),
            apiMethods = optJSONArray("api_methods").toBotApiMethods()
        )
    }

    /**
     * Trims the text and turns null, or the literal text "null" in any letter case such as " NULL
     * ", into an empty string, so a JSON null read through optString never shows up as the word
     * "null".
     */
    private fun String?.sanitizeApiText(): String {
        return this?.trim().orEmpty().takeUnless { it.equals("null", ignoreCase = true) }.orEmpty()
    }

    internal data class HttpResponse(
        val statusCode: Int,
        val body: String
    )

    /**
     * A blank body raises this error instead of org.json's parse error. Malformed text still
     * throws from the JSONObject constructor, and callers catch that as a Throwable.
     */
    internal fun parseJsonObject(body: String): JSONObject {
        if (body.isBlank()) {
            throw IllegalStateException("Empty response body.")
        }
        return JSONObject(body)
    }

    /** Also the transport of FluxsFamilyApi, whose errors name it with [apiName]. */
    internal fun performRequest(
        method: String,
        path: String,
        jsonBody: JSONObject?,
        apiName: String = "Bots",
    ): HttpResponse {
        // The token is read once and reused for every base URL attempted in this call.
        val accessToken = FluxsRepository.accessToken.trim()
        if (accessToken.isBlank()) {
            throw IllegalStateException("Missing mobile access token.")
        }
        val baseUrls = FluxsApiEndpoint.orderedMobileBaseUrls()
        var lastError: Throwable? = null

        // Try each base URL in turn; fall back to the next one on I/O errors, blocked pages or retryable statuses.
        for (baseUrl in baseUrls) {
            FluxsApiEndpoint.logAttempt(baseUrl, path)
            // A fresh connection is opened for each base URL, and the finally block disconnects it
            // whatever the outcome of the attempt.
            val connection = FluxsApiEndpoint.openMobileConnection(baseUrl, path).apply {
                requestMethod = method
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                setRequestProperty("Accept", "application/json")
                FluxsApiEndpoint.setAuthorizationHeaders(this, accessToken)
                if (jsonBody != null) {
                    // Output is enabled only when there is a body, so GET requests send none.
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }

            try {
                if (jsonBody != null) {
                    connection.outputStream.use { stream ->
                        stream.write(jsonBody.toString().toByteArray(Charsets.UTF_8))
                    }
                }

                // Reading responseCode sends the request and waits for the reply, so connect and
                // read timeouts surface here as IOExceptions.
                val statusCode = connection.responseCode
                // errorStream can be null for some non-2xx replies. In that case the body is
                // treated as empty.
                val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
                val body = stream?.let { input -> BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { it.readText() } }.orEmpty()

                // This is an IllegalStateException, not an IOException, so the catch below does
                // not take it. It ends the loop at once without trying other base URLs.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    FluxsRepository.logout()
                    throw IllegalStateException("Session expired.")
                }

                // A blocked page moves on to the next base URL. On the last URL in the list it
                // becomes an error instead, so the loop does not finish silently.
                if (FluxsApiEndpoint.looksLikeNetworkBlock(statusCode, connection.contentType, body)) {
                    if (baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                        throw IllegalStateException("Server unavailable: connection appears intercepted.")
                    }
                    FluxsApiEndpoint.logRetry(baseUrl, "blocked-page HTTP $statusCode")
                    continue
                }

                if (statusCode !in 200..299) {
                    // Whether a URL is the last one is checked against a new call to
                    // orderedMobileBaseUrls, not against the list taken before the loop.
                    if (FluxsApiEndpoint.isRetryableStatus(statusCode) && baseUrl != FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                        FluxsApiEndpoint.logRetry(baseUrl, "HTTP $statusCode")
                        continue
                    }

                    // For example, a 404 with {"message":"Not found"} throws "Not found". An HTML
                    // body fails to parse, so it throws "Bots API request failed with status 404."
                    // (or the name given in apiName).
                    val errorMessage = runCatching {
                        parseJsonObject(body).optString("message").takeIf { it.isNotBlank() }
                    }.getOrNull()
                    throw IllegalStateException(errorMessage ?: "$apiName API request failed with status $statusCode.")
                }

                // Only a 2xx reply that is not a blocked page reaches this point, and the base URL
                // that worked is passed to FluxsApiEndpoint.
                FluxsApiEndpoint.rememberSuccess(baseUrl)
                FluxsApiEndpoint.logSuccess(baseUrl)
                return HttpResponse(statusCode, body)
            } catch (error: IOException) {
                lastError = error
                FluxsApiEndpoint.logRetry(baseUrl, "${error.javaClass.simpleName}: ${error.message.orEmpty()}")
                if (baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                    throw error
                }
            } finally {
                connection.disconnect()
            }
        }

        // Reached only when the loop ends without returning or throwing, for example when no base
        // URLs are configured, which gives the generic message.
        throw lastError ?: IllegalStateException("$apiName API request failed.")
    }
}
