/*
 * Acts as the app's data layer for sign-in, profile, contacts, direct chats, site chats, channels,
 * task chats and calls, using a JSON mobile API over HttpURLConnection. When no session exists,
 * direct chats use in-memory sample data instead. initialize must run first: it sets the
 * application context and the session store, which most methods reach through isReady and
 * hasActiveSession. A typical public method builds a JSON or multipart body, sends it through
 * performRequest or performMultipartRequest (these try the ordered base URLs in turn), checks the
 * reply's "status" field and maps the payload through private JSONObject parsers into models
 * wrapped in FluxsResult. For a signed-in user, home snapshots and conversation pages are merged
 * into a per-account disk cache, and locally stored conversation pins are applied to home
 * snapshots before they are returned.
 */
package io.alsabex.fluxs

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.os.Build
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.DataOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets
import kotlin.text.RegexOption
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Sample messages keyed by a conversation key. Each timestampIso comes from localIso, so the
 * stored instant follows the device's time zone while the wall-clock part and the fixed timeLabel
 * stay the same.
 */
private val initialDirectMessages = mapOf(
        "d:founder" to listOf(
            ConversationMessage(
                id = "founder-1",
                authorLabel = "Founder AI",
                timeLabel = "10:07",
                timestampIso = localIso("2026-04-12T10:07:00"),
                body = "Напиши нынешний набор активности в мобильном приложении в формате задача, владелец, дедлайн.",
                contentType = ContentType.TEXT,
                attachments = emptyList(),
                isMine = false,
            ),
            ConversationMessage(
                id = "founder-2",
                authorLabel = "Founder AI",
                timeLabel = "10:09",
                timestampIso = localIso("2026-04-12T10:09:00"),
                body = "Как только этот набор будет закреплен, я приведу дизайн канбана к той же логике и плотности.",
                contentType = ContentType.TEXT,
                attachments = emptyList(),
                isMine = false,
            ),
        ),
    )

/**
 * A local date-time such as "2026-04-12T10:07:00", read in the device's time zone and returned as
 * an ISO-8601 timestamp with its offset, the form formatTimestamp and parseTimestampMillis parse.
 */
private fun localIso(localDateTime: String): String =
    LocalDateTime.parse(localDateTime).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

/**
 * A singleton object, so the sample previews, contacts and messages below exist once per process.
 * Changes made through the offline direct-chat paths last until the process ends and are seen by
 * every caller.
 */
object FluxsRepository {
    // Application context from the first initialize call. currentAppVersion checks that it is set
    // before use, but conversationPinsPrefs reads it directly, so pin methods rely on the isReady
    // guard, which checks sessionStore; both fields are assigned in the same initialize call.
    private lateinit var appContext: Context
    /**
     * Reading this before it is assigned throws `UninitializedPropertyAccessException`.
     * Must be set before any call with requiresAuth = true, and before any response can be a 401;
     * otherwise lateinit access throws.
     */
    private lateinit var sessionStore: FluxsSessionStore
    private const val connectTimeoutMs: Int = 8000
    private const val conversationPageSize: Int = 10
    private const val conversationPinsPrefsName: String = "fluxs_conversation_pins"
    private const val readTimeoutMs: Int = 20000
    // Read only by oauthRedirectUrl, which cuts off the /api/mobile suffix to get the site root.
    // API requests get their base URLs from FluxsApiEndpoint.orderedMobileBaseUrls instead.
    private const val mobileBaseUrl: String = "https://api.example/api/mobile"

    // NOTE: 支持的消息表情回应
    val supportedMessageReactions: List<String> = listOf(
        "\u2764\ufe0f", "\ud83e\udde1", "\ud83d\udc9b", "\ud83d\udc9a", "\ud83d\udc99", "\ud83d\udc9c",
        "\ud83d\ude02", "\ud83e\udd23", "\ud83d\ude0d", "\ud83d\ude2e", "\ud83d\ude22", "\ud83d\ude21",
        "\ud83d\udc4d", "\ud83d\udc4e", "\ud83d\udc4f", "\ud83d\ude4f", "\ud83d\udd25", "\ud83c\udf89",
        "\ud83d\udcaf", "\ud83e\udd1d", "\ud83e\udd14", "\ud83d\udc4c", "\ud83e\udd73",
    )

    // Pattern of two-digit day, short month name and 24-hour time, with month names taken from the
    // Russian locale. formatTimestamp formats each parsed OffsetDateTime with its own offset, so
    // the label shows the server's wall-clock time, not the device zone.
    private val displayFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("dd MMM, HH:mm", Locale.forLanguageTag("ru"))

    // NOTE: 本地示例私信会话
    private val directPreviews: MutableList<ConversationPreview> = mutableListOf(
        ConversationPreview(
            "direct-nadia", "Nadia Orlova", "Product sync", "Product sync",
            "Discussing the mobile roadmap.", "5 min", 0L, 2, true,
        ),
        ConversationPreview(
            "direct-pavel", "Pavel Kuznetsov", "Owner", "Core split",
            "Mobile API and messaging service are ready for review.", "17 min", 0L, 0, true,
        ),
        ConversationPreview(
            "direct-qa", "Support QA", "Testing site chat and internal messages", "QA review",
            "Checking unread counters and mark-as-read flow.", "1 h", 0L, 4, true,
        ),
    )

    // Fixed seed contacts. Their conversation ids match the ids of the sample previews and message
    // lists, so opening a seed contact offline returns its existing conversation instead of
    // creating a new one.
    private val seedDirectContacts: List<DirectContact> = listOf(
        DirectContact("nadia", "Nadia Orlova", "Product manager", "In catalog", "direct-nadia"),
        DirectContact("pavel", "Pavel Kuznetsov", "Owner", "In catalog", "direct-pavel"),
        DirectContact("qa", "Support QA", "Quality checks", "In catalog", "direct-qa"),
    )

    // Working contact list, built from copies of the seed entries so that later edits never reach
    // seedDirectContacts. It is served as is without a session, replaced by replaceDirectContacts
    // after a successful /users load, and edited in place when a conversation is opened or
    // deleted.
    private val directContacts: MutableList<DirectContact> =
        seedDirectContacts.map { it.copy() }.toMutableList()

    // Set once a contact list has been loaded from the server.
    private var directContactsLoadedRemotely: Boolean = false

    // NOTE: 本地示例私信消息，按会话 id 分组
    private val directMessages: MutableMap<String, MutableList<ConversationMessage>> = mutableMapOf(
        "direct-nadia" to mutableListOf(
            ConversationMessage("1", "Nadia Orlova", "Let's align the mobile roadmap.", "11:12", false),
            ConversationMessage("2", "Nadia Orlova", "I will prepare the next product notes.", "11:13", false),
        ),
        "direct-pavel" to mutableListOf(
            ConversationMessage("1", "Pavel Kuznetsov", "The backend service is ready for mobile testing.", "10:58", false),
            ConversationMessage("2", "You", "Great, I will check the API flow.", "11:01", true),
            ConversationMessage("3", "Pavel Kuznetsov", "Please verify messaging and unread counters.", "11:02", false),
        ),
        "direct-qa" to mutableListOf(
            ConversationMessage("1", "QA", "Testing site chat and internal messages.", "09:10", false),
            ConversationMessage("2", "QA", "Checking mark-as-read and unread counters.", "09:18", false),
        ),
    )

    // NOTE: 初始化
    fun initialize(context: Context) {
        // Only the application context is kept, so an Activity passed here is not held by this
        // long-lived singleton.
        val applicationContext = context.applicationContext
        // The endpoint helper is told about the context on every call, even when the fields below
        // are already set.
        FluxsApiEndpoint.init(applicationContext)

        // A later call never replaces the first stored context.
        if (!::appContext.isInitialized) {
            appContext = applicationContext
        }
        // The session store and the conversation disk cache are created together and only once.
        // isReady tests exactly this field, so until this line every session-dependent method
        // takes its not-ready branch instead of touching the lateinit store.
        if (!::sessionStore.isInitialized) {
            sessionStore = FluxsSessionStore(applicationContext)
            FluxsConversationDiskCache.initialize(applicationContext)
        }
    }

    // NOTE: 查询会话数据是否有保存
    fun hasActiveSession(): Boolean = isReady() && sessionStore.hasSession()

    // NOTE: 获取当前app的版本
    private fun currentAppVersion(): String {
        // Before initialize there is no PackageManager to ask, so the version is reported as the
        // fixed "unknown" text.
        if (!::appContext.isInitialized) {
            return "unknown"
        }

        // Any failure of the package lookup, such as PackageManager.NameNotFoundException, is
        // swallowed and yields "unknown", so reading the version never stops a login, registration
        // or token sync that sends it.
        return runCatching {
            val packageManager = appContext.packageManager
            val packageInfo = packageManager.getPackageInfo(appContext.packageName, 0)

            // NOTE: versionName 为空时使用版本号
            packageInfo.versionName?.takeIf(String::isNotBlank)
                ?: packageInfoVersionCode(packageInfo).toString()
        }.getOrNull() ?: "unknown"
    }

    // NOTE: 获取设备当前app版本的版本号
    @Suppress("DEPRECATION")
    private fun packageInfoVersionCode(packageInfo: PackageInfo): Long {
        // From API 28 (P) the long code includes the major-version bits. Older devices only have
        // the int versionCode, widened to Long. For example, versionCode 42 with no major part
        // gives 42L on either path.
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> packageInfo.longVersionCode
            else -> packageInfo.versionCode.toLong()
        }
    }

    // Returns an empty string before initialize instead of reading the lateinit store, so a login
    // screen can prefill safely at startup.
    fun getRememberedEmail(): String =
        if (isReady()) sessionStore.lastLoginEmail else ""

    // Same guard as above: before initialize the token reads as empty, which callers can treat as
    // signed out.
    val accessToken: String
        get() = if (isReady()) sessionStore.accessToken else ""

    // NOTE: 在后台线程预热会话磁盘缓存
    fun prewarmConversationCacheAsync() {
        // NOTE: 未登录时，不执行后续代码
        if (!hasActiveSession()) {
            return
        }

        // NOTE: 获取当前账号的缓存键
        val accountKey = cacheAccountKey()
        // A plain daemon thread, so the prewarm never keeps the process alive. The account key is
        // computed on the calling thread before the thread starts, so a later account switch does
        // not change which account's cache this run warms.
        Thread({
            FluxsConversationDiskCache.prewarm(accountKey)
        }, "fluxs-conversation-cache-prewarm").apply {
            isDaemon = true
            start()
        }
    }

    // Empty list before initialize. Otherwise the store's list of saved accounts is returned.
    fun getStoredAccounts(): List<FluxsStoredAccount> =
        if (isReady()) sessionStore.storedAccounts else emptyList()

    val activeAccountId: String
        get() = if (isReady()) sessionStore.activeAccountId else ""

    // NOTE: 切换账号
    fun switchAccount(accountId: String): Boolean {
        // NOTE: 未初始化时不切换账号
        if (!isReady()) {
            return false
        }
        // The push token is re-sent only after a successful switch, and it goes out with whatever
        // access token the store now holds. The sync result is ignored: the switch counts as done
        // even if the token upload fails.
        if (sessionStore.switchAccount(accountId)) {
            syncPendingPushToken()
            return true
        }
        return false
    }

    // NOTE: 获取本地的会话数据
    fun getCurrentSession(): FluxsSession? {
        // Null when not initialized or signed out. Otherwise a fresh FluxsSession is built from
        // the store's current fields on each call.
        if (!hasActiveSession()) {
            return null
        }

        return FluxsSession(
            userId = sessionStore.userId,
            userName = sessionStore.userName,
            userEmail = sessionStore.userEmail,
            userPhone = sessionStore.userPhone,
            userAvatarUrl = sessionStore.userAvatarUrl,
            siteChatEnabled = sessionStore.siteChatEnabled,
            directMessagesEnabled = sessionStore.directMessagesEnabled,
            familyLocationEnabled = sessionStore.familyLocationEnabled,
        )
    }

    // Gives the JVM getter a distinct name. Without it, the property's generated getter
    // getCurrentSession() would clash with the function of the same signature above.
    @get:JvmName("currentSessionOrNull")
    val currentSession: FluxsSession?
        get() = getCurrentSession()

    // NOTE: 清除本地缓存会话数据
    fun logout() {
        // NOTE: 未初始化时不清除
        if (!isReady()) {
            return
        }

        // hasSession is asked again after clearing. If the store still reports a session, for
        // example another saved account, the device token is synced for that remaining session.
        sessionStore.clearSession()
        if (sessionStore.hasSession()) {
            syncPendingPushToken()
        }
    }

    fun cachePushToken(token: String) {
        // NOTE: 未初始化时不缓存 push token
        if (!isReady()) {
            return
        }

        // The token is trimmed before storing, and a blank result is ignored, so an empty token
        // never overwrites a stored one.
        val normalizedToken = token.trim()
        if (normalizedToken.isBlank()) {
            return
        }

        // The token is stored even when signed out. syncPendingPushToken sends it later, for
        // example from saveAuthDocument after sign-in or from switchAccount.
        sessionStore.devicePushToken = normalizedToken
        if (hasActiveSession()) {
            syncPendingPushToken()
        }
    }

    // NOTE: 同步 push token 到服务器
    fun syncPendingPushToken(): FluxsResult<Unit> {
        // NOTE: 未初始化时直接返回成功
        if (!isReady()) {
            // Not initialized, signed out and no token all count as nothing to send and return
            // success, so callers only see errors from an actual request.
            return FluxsResult.Success(Unit)
        }

        if (!hasActiveSession()) {
            return FluxsResult.Success(Unit)
        }

        // Trimmed again because the stored value can also be set outside cachePushToken, which
        // trims it on its own path.
        val pushToken = sessionStore.devicePushToken.trim()
        if (pushToken.isBlank()) {
            return FluxsResult.Success(Unit)
        }

        // The token goes out with platform, provider, device name and app version. The request
        // needs auth, so a 401 reply makes performRequest clear the session before the error comes
        // back here.
        return try {
            val response = parseJsonObject(
                performRequest(
                    method = "POST",
                    path = "/device-tokens",
                    jsonBody = JSONObject()
                        .put("token", pushToken)
                        .put("platform", "android")
                        .put("provider", "fcm")
                        .put("device_name", buildDeviceName())
                        .put("app_version", currentAppVersion()),
                    requiresAuth = true,
                ).body,
            )
            // A 2xx reply whose status is not "ok" still counts as a failure, and
            // lastSyncedPushToken is left unchanged.
            if (response.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }
            // Recorded only after the server confirms, so it always names a token the server
            // accepted.
            sessionStore.lastSyncedPushToken = pushToken
            FluxsResult.Success(Unit)
        } catch (throwable: Throwable) {
            FluxsResult.Error(throwable.toHumanMessage())
        }
    }

    // The login and password go in the JSON body only. device_name is the fixed app label here,
    // while the push-token sync sends the manufacturer and model from buildDeviceName.
    fun authenticate(login: String, password: String): FluxsResult<FluxsSession> {
        val payload = JSONObject()
            .put("login", login)
            .put("password", password)
            .put("device_name", "Fluxs Android")
            .put("device_platform", "android")
            .put("app_version", currentAppVersion())

        // performAuth saves the login as the remembered email before sending, so it is kept even
        // when the credentials are rejected.
        return performAuth("/login", payload, login)
    }

    fun oauthRedirectUrl(provider: String): String {
        // Provider names are matched ignoring case. Any unknown provider gets the first provider's
        // redirect path instead of an error.
        val path = when (provider.lowercase()) {
            "yandex" -> "/auth/yandex/redirect"
            "vk" -> "/auth/vk/redirect"
            else -> "/auth/yandex/redirect"
        }
        // Takes the part of mobileBaseUrl before /api/mobile, so the redirect targets the site
        // root rather than the mobile API. The result always ends with ?client=android.
        val baseRoot = mobileBaseUrl.substringBefore("/api/mobile")
        return "$baseRoot$path?client=android"
    }

    // Saves a token document that arrived outside performRequest, such as an OAuth callback
    // payload. The user's email only serves as a fallback, and saveAuthDocument fails when the
    // payload has no access_token.
    fun importOAuthSession(payload: JSONObject): FluxsResult<FluxsSession> {
        return try {
            val email = payload.optJSONObject("user")?.optString("email").orEmpty()
            saveAuthDocument(payload, email)
        } catch (throwable: Throwable) {
            FluxsResult.Error(throwable.toHumanMessage())
        }
    }

    fun register(
        name: String,
        username: String,
        email: String,
        phone: String,
        password: String,
        passwordConfirmation: String,
    ): FluxsResult<FluxsRegistrationChallenge> {
        // A blank username is sent as JSON null rather than an empty string. Name, email, phone
        // and passwords are sent as typed, without trimming.
        val payload = JSONObject()
            .put("name", name)
            .put("username", username.trim().ifBlank { JSONObject.NULL })
            .put("email", email)
            .put("phone", phone)
            .put("password", password)
            .put("password_confirmation", passwordConfirmation)
            .put("device_name", "Fluxs Android")
            .put("device_platform", "android")
            .put("app_version", currentAppVersion())

        // Success here is a verification challenge, not a session. verifyRegistration finishes
        // sign-up with the emailed code.
        return performRegistrationStart(payload, email)
    }

    fun verifyRegistration(email: String, code: String): FluxsResult<FluxsSession> {
        val payload = JSONObject()
            .put("email", email)
            .put("code", code)
            .put("device_name", "Fluxs Android")
            .put("device_platform", "android")
            .put("app_version", currentAppVersion())

        // Uses the same token-saving path as login, so a verified registration signs the user in
        // and syncs the push token.
        return performAuth("/register/verify", payload, email)
    }

    fun resendRegistrationCode(email: String): FluxsResult<FluxsRegistrationChallenge> {
        val payload = JSONObject().put("email", email)
        // Reuses the registration start flow with only the email on another path, and again
        // expects the "verification_required" status.
        return performRegistrationStart(payload, email, path = "/register/resend-code")
    }

    fun getProfile(): FluxsResult<UserProfile> {
        // Checked before any request because performRequest would read the lateinit store and its
        // token.
        if (!hasActiveSession()) return FluxsResult.Error("Request failed.")
        return runCatching {
            val response = performRequest(method = "GET", path = "/profile", jsonBody = null, requiresAuth = true)
            val payload = parseJsonObject(response.body)
            // A return inside runCatching exits getProfile directly, so these early errors skip
            // getOrElse and keep their fixed text.
            if (payload.optString("status") != "ok") return FluxsResult.Error("Request failed.")
            val user = payload.optJSONObject("user")?.toUserProfile() ?: return FluxsResult.Error("Request failed.")
            val services = payload.optJSONObject("services")
            // Rewrites the stored session with the fresh profile while keeping the current token
            // and remembered email. Each service flag keeps its stored value when the services
            // object or that key is missing.
            sessionStore.saveSession(
                accessToken = sessionStore.accessToken,
                userId = user.id,
                userName = user.name,
                userEmail = user.email,
                userPhone = user.phone,
                userAvatarUrl = user.avatarUrl,
                lastLoginEmail = sessionStore.lastLoginEmail,
                siteChatEnabled = services?.optBoolean("site_chat", sessionStore.siteChatEnabled) ?: sessionStore.siteChatEnabled,
                directMessagesEnabled = services?.optBoolean("direct_messages", sessionStore.directMessagesEnabled) ?: sessionStore.directMessagesEnabled,
                familyLocationEnabled = services?.optBoolean("family_location", sessionStore.familyLocationEnabled) ?: sessionStore.familyLocationEnabled,
            )
            // The parsed profile is returned as well as saved, so callers need not read the store
            // again.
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
            // Without an avatar the update is JSON, and a blank username becomes null. With an
            // avatar it is multipart, where every part is text, so a blank username is sent as an
            // empty string.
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
            // Same session refresh as getProfile: the token and remembered email are kept, and
            // each service flag falls back to its stored value.
            sessionStore.saveSession(
                accessToken = sessionStore.accessToken,
                userId = user.id,
                userName = user.name,
                userEmail = user.email,
                userPhone = user.phone,
                userAvatarUrl = user.avatarUrl,
                lastLoginEmail = sessionStore.lastLoginEmail,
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
            // Passwords are sent exactly as given, not trimmed, so leading or trailing spaces
            // count as part of them.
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
            // An ok reply without a preview object is still a success carrying null, so callers
            // must handle a null payload.
            FluxsResult.Success(payload.optJSONObject("preview")?.toLinkPreviewPayload())
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun startDirectCall(conversationId: String): FluxsResult<FluxsCallStartResult> {
        if (!hasActiveSession()) return FluxsResult.Error("Request failed.")
        return runCatching {
            // The conversation id is URL-encoded into the path. A new random client_call_id is
            // generated on every call, and the media type and provider are fixed to audio and p2p.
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
            // A "conflict" status is accepted as well as "ok". If that reply carries a call
            // object, it is returned like a new call.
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
            FluxsResult.Success(payload.optJSONArray("calls").toFluxsCalls())
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun getCall(callId: String, afterEventId: Long = 0L): FluxsResult<FluxsCallState> {
        if (!hasActiveSession()) return FluxsResult.Error("Request failed.")
        return runCatching {
            // The after_event_id query is added only for positive ids. For example, 57 gives
            // ?after_event_id=57, while 0 or a negative id sends no filter.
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

    // Accept, reject, cancel and end all go through mutateCall and differ only in the last path
    // segment.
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
            // The recipient is optional. A null or blank id leaves the key out rather than sending
            // an empty value.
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

    fun getHomeSnapshot(channel: ConversationChannel): FluxsResult<HomeSectionSnapshot> {
        // Only DIRECT has an offline path, which serves the in-memory sample previews. The other
        // channel fetchers return an error without a session.
        val result = when (channel) {
            ConversationChannel.SITE_CHAT -> fetchSiteChatSnapshot()
            ConversationChannel.CHANNEL -> fetchChannelSnapshot()
            ConversationChannel.DIRECT -> {
                if (hasActiveSession()) {
                    fetchDirectSnapshot()
                } else {
                    FluxsResult.Success(buildDirectSnapshot())
                }
            }
            ConversationChannel.TASK -> fetchCompanyTaskSnapshot()
        }
        if (result is FluxsResult.Success) {
            // Local pins are applied to both online and offline results, and the pinned order is
            // what gets written to the cache.
            val pinned = applyLocalConversationPins(channel, result.value)
            // The offline DIRECT snapshot is never cached, because the cache key needs a signed-in
            // account.
            if (hasActiveSession()) {
                FluxsConversationDiskCache.putHomeSnapshot(cacheAccountKey(), channel, pinned)
            }
            return FluxsResult.Success(pinned)
        }
        // Errors pass through unchanged, and the cached snapshot is left as it was.
        return result
    }

    fun getCachedHomeSnapshot(channel: ConversationChannel): HomeSectionSnapshot? {
        if (!hasActiveSession()) {
            return null
        }
        // Pins are applied again on read, so pins changed after the snapshot was cached still
        // show.
        return FluxsConversationDiskCache.getHomeSnapshot(cacheAccountKey(), channel)
            ?.let { applyLocalConversationPins(channel, it) }
    }

    fun setConversationPinned(
        channel: ConversationChannel,
        conversationId: String,
        pinned: Boolean
    ): FluxsResult<Unit> {
        // Needs only initialize, not a signed-in session. The preference key then uses whatever
        // cacheAccountKey returns, which may be empty.
        if (!isReady()) {
            return FluxsResult.Error("Session storage is not ready.")
        }
        val cid = conversationId.trim()
        if (cid.isBlank()) {
            return FluxsResult.Error("Conversation id is missing.")
        }
        val prefs = conversationPinsPrefs()
        val key = conversationPinsKey(channel)
        // The stored set is copied into a new mutable set before editing, because
        // SharedPreferences forbids changing the set it returns.
        val next = (prefs.getStringSet(key, emptySet()) ?: emptySet()).toMutableSet()
        if (pinned) {
            // Adding an id that is already pinned, or removing one that is not, leaves the set
            // unchanged, so repeated calls are harmless.
            next.add(cid)
        } else {
            next.remove(cid)
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the re-pin below already reads the new set.
        prefs.edit().putStringSet(key, next).apply()
        // Rewrites the cached snapshot for this channel in the new pin order, so the cached home
        // list matches without a network call. Nothing is written when no snapshot is cached.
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
            // Without a session, copies of the local contacts are returned, so callers cannot
            // change the list held here.
            return FluxsResult.Success(directContacts.map { it.copy() })
        }
        return try {
            val response = performRequest(method = "GET", path = "/users", jsonBody = null, requiresAuth = true)
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }
            // A missing users array is treated as an empty list, so an ok reply without users
            // replaces the contacts with nothing.
            val users = json.optJSONArray("users") ?: JSONArray()
            val contacts = buildList {
                for (index in 0 until users.length()) {
                    // getJSONObject throws for a non-object entry, which aborts the whole load and
                    // falls into the catch below.
                    val item = users.getJSONObject(index)
                    // opt("id") accepts numeric or string ids. A missing id gives "user-" with
                    // nothing after it, which extractRemoteUserId later turns into null.
                    val remoteId = item.opt("id")?.toString().orEmpty()
                    // Blank or literal "null" visibility sources are dropped, and a missing array
                    // gives an empty list.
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
                            presenceLabel = sanitizeApiText(item.optString("status_label")).ifBlank { "В каталоге" },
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
            // The merge keeps locally known conversation ids and unread counts; the rules are in
            // replaceDirectContacts.
            replaceDirectContacts(contacts)
            // Marks that server data now exists, which lets the catch below serve it after a later
            // network failure.
            directContactsLoadedRemotely = true
            FluxsResult.Success(directContacts.map { it.copy() })
        } catch (error: Throwable) {
            // On an exception, the last contacts loaded from the server are returned if there are
            // any. A non-"ok" status returns from inside try and is not caught, so that case is an
            // error even with cached contacts.
            if (directContactsLoadedRemotely && directContacts.isNotEmpty()) {
                FluxsResult.Success(directContacts.map { it.copy() })
            } else {
                FluxsResult.Error(toHumanMessage(error))
            }
        }
    }

    fun syncAddressBook(contacts: List<AddressBookSyncContact>): FluxsResult<AddressBookSyncSummary> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Request failed.")
        }
        return try {
            val payload = JSONObject()
            val items = JSONArray()
            // Each contact's fields are trimmed. An empty list still posts an empty contacts
            // array.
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
            // A missing summary gives zero for each count, because optInt on an empty object
            // returns 0.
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
            // Offline, the contact must exist in the local list, or the call fails without
            // creating anything.
            if (contactIndex < 0) {
                return FluxsResult.Error("Request failed.")
            }
            val existing = directContacts[contactIndex].conversationId
            if (existing != null) {
                return FluxsResult.Success(existing)
            }
            // The local id is derived from the contact id, so contact "qa" would give "direct-qa".
            // The seed contacts already carry ids, so this branch only runs for contacts that have
            // none.
            val conversationId = "direct-$contactId"
            directContacts[contactIndex] = directContacts[contactIndex].copy(conversationId = conversationId)
            // The new preview goes to the front of the list with hasMessages false, and an empty
            // message list is created so getConversation can open it straight away.
            directPreviews.add(
                0,
                ConversationPreview(
                    id = conversationId,
                    title = directContacts[contactIndex].name,
                    subtitle = directContacts[contactIndex].subtitle,
                    lastMessage = "Update",
                    badgeText = "Message",
                    timeLabel = "Now",
                    unreadCount = 0,
                    hasMessages = false
                )
            )
            directMessages[conversationId] = mutableListOf()
            return FluxsResult.Success(conversationId)
        }
        // Online, the "user-" prefix is stripped to get the server's user id, and an id without
        // the prefix is sent as it is. A blank remainder fails before any request.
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
            val conversationId = conversation.opt("id")?.toString().orEmpty()
            if (conversationId.isBlank()) {
                return FluxsResult.Error("Request failed.")
            }
            // The returned id is remembered on the contact, so later contact lists carry it and
            // replaceDirectContacts keeps it.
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
            // The id is read through opt(...).toString(), so numeric and string ids both work.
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
                    // Non-object entries are skipped instead of failing the whole catalog.
                    val item = channelsJson.optJSONObject(index) ?: continue
                    add(item.toPublicChannelCatalogItem())
                }
            }.sortedWith(
                compareByDescending<PublicChannelCatalogItem> { it.subscribersCount }
                    .thenByDescending { it.sortTimestamp }
                    .thenBy { it.title.lowercase() }
            )
            val summary = json.optJSONObject("summary")
            FluxsResult.Success(
                PublicChannelCatalogSnapshot(
                    channels = channels,
                    totalCount = summary?.optInt("total_channels", channels.size) ?: channels.size,
                    joinedCount = summary?.optInt("joined_channels", channels.count { it.isMember }) ?: channels.count { it.isMember }
                )
            )
        } catch (error: Throwable) {
            FluxsResult.Error(toHumanMessage(error))
        }
    }

    fun joinPublicChannel(channelId: String): FluxsResult<PublicChannelCatalogItem> {
        if (!hasActiveSession()) return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        if (channelId.isBlank()) return FluxsResult.Error("Канал не найден.")

        return runCatching {
            // Join posts with no body and returns the channel as the server now reports it.
            val response = performRequest("POST", "/channels/$channelId/join", null, true)
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") return FluxsResult.Error("Не удалось вступить в канал.")
            val channel = json.optJSONObject("channel") ?: return FluxsResult.Error("Сервер не вернул данные канала.")
            FluxsResult.Success(channel.toPublicChannelCatalogItem())
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun leavePublicChannel(channelId: String): FluxsResult<PublicChannelCatalogItem> {
        if (!hasActiveSession()) return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        if (channelId.isBlank()) return FluxsResult.Error("Канал не найден.")

        return runCatching {
            // Leaving uses DELETE on the leave path and also returns the updated channel.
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
            // Reading the invite link is a GET; regenerate and revoke below use POST and DELETE on
            // the same path.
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
            // POST to the invite path issues a replacement link, returned in the same shape as the
            // GET.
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
            // DELETE on the invite path only needs an ok status; no payload is read.
            val response = performRequest("DELETE", "/channels/$conversationId/invite-link", null, true)
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") return FluxsResult.Error("Unable to revoke channel invite link.")
            FluxsResult.Success(Unit)
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun joinChannelByInvite(inviteText: String): FluxsResult<PublicChannelCatalogItem> {
        if (!hasActiveSession()) return FluxsResult.Error("Session is missing. Please sign in again.")
        val normalizedInvite = inviteText.trim()
        if (normalizedInvite.isBlank()) return FluxsResult.Error("Invite link is empty.")

        return runCatching {
            // The whole trimmed invite text is sent; no token is pulled out of a link here.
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
        val normalizedTitle = title.trim()
        if (normalizedTitle.isBlank()) return FluxsResult.Error("Введите название канала.")

        return runCatching {
            // With a new avatar the update goes as multipart form data, otherwise as JSON.
            val response = if (avatar != null) {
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
                // Without a new avatar, removeAvatar alone tells the server whether to drop the
                // current one.
                performRequest("POST", "/channels/$conversationId", payload, true)
            }
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") return FluxsResult.Error("Не удалось обновить канал.")
            FluxsResult.Success(Unit)
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun addChannelMembers(conversationId: String, memberContactIds: List<String>): FluxsResult<Unit> {
        if (!hasActiveSession()) return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        // Contact ids become server user ids and duplicates are removed. For example, ["user-7",
        // "user-7", "user-9"] becomes ["7", "9"], and blank results are dropped.
        val remoteUserIds = memberContactIds
            .mapNotNull { extractRemoteUserId(it) }
            .distinct()
        if (remoteUserIds.isEmpty()) return FluxsResult.Error("Выберите хотя бы одного подписчика.")

        return runCatching {
            // The ids are put in a JSONArray of strings, so they go out as JSON strings.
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
            // Removing a member is a DELETE with the member id in the path. A blank id fails
            // locally before this.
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
            val payload = JSONObject().put("role", role)
            // The role text is sent exactly as given; no check against known roles happens here.
            val response = performRequest("POST", "/channels/$conversationId/members/$memberUserId/role", payload, true)
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") return FluxsResult.Error("Не удалось изменить роль.")
            FluxsResult.Success(Unit)
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    // Pin and unpin operations for channel posts and conversation messages.
    fun pinChannelPost(conversationId: String, messageId: String): FluxsResult<ChannelPinMutation> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("\u0421\u0435\u0441\u0441\u0438\u044f \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0441\u043d\u043e\u0432\u0430.")
        }
        return runCatching {
            // Falls back to the channel-level pin endpoint when the post-level one fails.
            val response = runCatching {
                // Any failure of the first request triggers the second one, including a server
                // error or a 401, which has already cleared the session. If the second also fails,
                // the outer runCatching turns it into an error.
                performRequest("POST", "/channels/$conversationId/posts/$messageId/pin", JSONObject(), true)
            }.getOrElse {
                // The same post id is sent under three key names in the body of the channel-level
                // request.
                performRequest(
                    "POST",
                    "/channels/$conversationId/pin",
                    JSONObject()
                        .put("post_id", messageId)
                        .put("pinned_post_id", messageId)
                        .put("channel_post_id", messageId),
                    true,
                )
            }
            // Whichever request succeeded, its reply is checked the same way.
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u043a\u0440\u0435\u043f\u0438\u0442\u044c \u043f\u043e\u0441\u0442.")
            }
            val message = payload.optJSONObject("post")?.toChannelPostMessage()
            val channel = payload.optJSONObject("channel")
            // The pinned id is the first non-blank of: channel.pinned_post.id,
            // channel.pinned_post_id, top-level pinned_post.id, top-level pinned_post_id, and
            // finally the returned post if it is flagged pinned. It can still be null.
            val pinnedId = channel?.optJSONObject("pinned_post")?.opt("id")?.toString()?.trim()?.ifBlank { null }
                ?: channel?.opt("pinned_post_id")?.toString()?.trim()?.ifBlank { null }
                ?: payload.optJSONObject("pinned_post")?.opt("id")?.toString()?.trim()?.ifBlank { null }
                ?: payload.opt("pinned_post_id")?.toString()?.trim()?.ifBlank { null }
                ?: message?.takeIf { it.isPinned }?.id
            // The mutation carries both the resolved pinned id and the parsed post, either of
            // which may be null.
            FluxsResult.Success(ChannelPinMutation(pinnedId, message))
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun unpinChannelPost(conversationId: String, messageId: String): FluxsResult<ChannelPinMutation> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("\u0421\u0435\u0441\u0441\u0438\u044f \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0441\u043d\u043e\u0432\u0430.")
        }
        return runCatching {
            // Tries the post-level endpoint, then the channel-level one, then the channel-level one with a body.
            val response = runCatching {
                performRequest("DELETE", "/channels/$conversationId/posts/$messageId/pin", null, true)
            }.recoverCatching {
                performRequest("DELETE", "/channels/$conversationId/pin", null, true)
            }.recoverCatching {
                performRequest(
                    "DELETE",
                    "/channels/$conversationId/pin",
                    JSONObject()
                        .put("post_id", messageId)
                        .put("pinned_post_id", messageId)
                        .put("channel_post_id", messageId),
                    true,
                )
            }.getOrThrow()
            // Whichever of the three attempts succeeded, its reply is parsed here. getOrThrow
            // rethrows the last failure into the outer runCatching.
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043d\u044f\u0442\u044c \u0437\u0430\u043a\u0440\u0435\u043f.")
            }
            val message = payload.optJSONObject("post")?.toChannelPostMessage()
            val channel = payload.optJSONObject("channel")
            // Unlike pinning, there is no fallback to the returned post, so a null id means the
            // reply names no pinned post.
            val pinnedId = channel?.optJSONObject("pinned_post")?.opt("id")?.toString()?.trim()?.ifBlank { null }
                ?: channel?.opt("pinned_post_id")?.toString()?.trim()?.ifBlank { null }
                ?: payload.optJSONObject("pinned_post")?.opt("id")?.toString()?.trim()?.ifBlank { null }
                ?: payload.opt("pinned_post_id")?.toString()?.trim()?.ifBlank { null }
            FluxsResult.Success(ChannelPinMutation(pinnedId, message))
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun pinConversationMessage(
        channel: ConversationChannel,
        conversationId: String,
        messageId: String,
    ): FluxsResult<ChannelPinMutation> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("\u0421\u0435\u0441\u0441\u0438\u044f \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0441\u043d\u043e\u0432\u0430.")
        }
        // Channel posts have their own endpoints and parsers, so CHANNEL is handed to
        // pinChannelPost.
        if (channel == ConversationChannel.CHANNEL) {
            return pinChannelPost(conversationId, messageId)
        }
        if (channel == ConversationChannel.TASK) {
            return FluxsResult.Error("Task messages cannot be pinned in this version.")
        }
        // The when must still list CHANNEL and TASK to be exhaustive, although both were returned
        // above.
        val basePath = when (channel) {
            ConversationChannel.DIRECT -> "/direct-conversations"
            ConversationChannel.SITE_CHAT -> "/site-chats"
            ConversationChannel.CHANNEL -> "/channels"
            ConversationChannel.TASK -> "/companies"
        }
        return runCatching {
            val payload = parseJsonObject(
                performRequest("POST", "$basePath/$conversationId/messages/$messageId/pin", JSONObject(), true).body,
            )
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u043a\u0440\u0435\u043f\u0438\u0442\u044c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435.")
            }
            val message = payload.optJSONObject("message")?.toConversationMessage()
            val conversation = payload.optJSONObject("conversation")
            // Same lookup order as for channel posts, with message keys. The requested messageId
            // is the last fallback, so pinnedId is never null on this path.
            val pinnedId = conversation?.optJSONObject("pinned_message")?.opt("id")?.toString()?.trim()?.ifBlank { null }
                ?: conversation?.opt("pinned_message_id")?.toString()?.trim()?.ifBlank { null }
                ?: payload.optJSONObject("pinned_message")?.opt("id")?.toString()?.trim()?.ifBlank { null }
                ?: payload.opt("pinned_message_id")?.toString()?.trim()?.ifBlank { null }
                ?: message?.takeIf { it.isPinned }?.id
                ?: messageId
            // The message may be null if the reply lacks a "message" object; the pinned id is
            // still set.
            FluxsResult.Success(ChannelPinMutation(pinnedId, message))
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun unpinConversationMessage(
        channel: ConversationChannel,
        conversationId: String,
        messageId: String,
    ): FluxsResult<ChannelPinMutation> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("\u0421\u0435\u0441\u0441\u0438\u044f \u043e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0443\u0435\u0442. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0441\u043d\u043e\u0432\u0430.")
        }
        if (channel == ConversationChannel.CHANNEL) {
            return unpinChannelPost(conversationId, messageId)
        }
        if (channel == ConversationChannel.TASK) {
            return FluxsResult.Error("Task messages cannot be pinned in this version.")
        }
        val basePath = when (channel) {
            ConversationChannel.DIRECT -> "/direct-conversations"
            ConversationChannel.SITE_CHAT -> "/site-chats"
            ConversationChannel.CHANNEL -> "/channels"
            ConversationChannel.TASK -> "/companies"
        }
        return runCatching {
            val path = "$basePath/$conversationId/messages/$messageId/pin"
            val payload = parseJsonObject(performRequest("DELETE", path, null, true).body)
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043d\u044f\u0442\u044c \u0437\u0430\u043a\u0440\u0435\u043f.")
            }
            val message = payload.optJSONObject("message")?.toConversationMessage()
            val conversation = payload.optJSONObject("conversation")
            // Without the messageId fallback used when pinning, pinnedId is null when the reply
            // names no pinned message.
            val pinnedId = conversation?.optJSONObject("pinned_message")?.opt("id")?.toString()?.trim()?.ifBlank { null }
                ?: conversation?.opt("pinned_message_id")?.toString()?.trim()?.ifBlank { null }
                ?: payload.optJSONObject("pinned_message")?.opt("id")?.toString()?.trim()?.ifBlank { null }
                ?: payload.opt("pinned_message_id")?.toString()?.trim()?.ifBlank { null }
            FluxsResult.Success(ChannelPinMutation(pinnedId, message))
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun createDirectGroup(
        title: String,
        memberContactIds: List<String>,
    ): FluxsResult<String> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Request failed.")
        }

        // Contact ids become server ids as in addChannelMembers; at least one must remain.
        val remoteMemberIds = memberContactIds
            .mapNotNull(::extractRemoteUserId)
            .distinct()
        if (remoteMemberIds.isEmpty()) {
            return FluxsResult.Error("Request failed.")
        }

        return runCatching {
            val response = performRequest(
                method = "POST",
                path = "/direct-groups",
                jsonBody = JSONObject()
                    .put("title", title.trim())
                    .put("member_user_ids", JSONArray(remoteMemberIds)),
                requiresAuth = true,
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }
            // The new group's id is read from conversation.id, which may be numeric or text.
            val conversationId = json.optJSONObject("conversation")
                ?.opt("id")
                ?.toString()
                .orEmpty()
            if (conversationId.isBlank()) {
                return FluxsResult.Error("Request failed.")
            }
            FluxsResult.Success(conversationId)
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun getConversation(
        channel: ConversationChannel,
        conversationId: String,
        beforeMessageId: String? = null,
        aroundMessageId: String? = null,
        limit: Int = 10,
    ): FluxsResult<ConversationDetail> {
        // Each channel has its own fetcher. Only DIRECT can be served from local data.
        val result = when (channel) {
            ConversationChannel.SITE_CHAT -> {
                fetchSiteChatConversation(conversationId, beforeMessageId, aroundMessageId, limit)
            }

            ConversationChannel.CHANNEL -> {
                fetchChannelConversation(conversationId, beforeMessageId, aroundMessageId, limit)
            }

            ConversationChannel.TASK -> {
                fetchTaskConversation(conversationId, beforeMessageId, aroundMessageId, limit)
            }

            ConversationChannel.DIRECT -> {
                if (hasActiveSession()) {
                    fetchDirectConversation(conversationId, beforeMessageId, aroundMessageId, limit)
                } else {
                    // Without a session, direct chats are served from local data.
                    val preview = directPreviews.firstOrNull { it.id == conversationId }
                        ?: return FluxsResult.Error("Conversation not found.")
                    // Each message is copied, so paging never hands out the instances stored in
                    // directMessages.
                    val allMessages = directMessages[conversationId].orEmpty().map { it.copy(isMine = it.isMine) }
                    val pageResult = when {
                        // With an around id, the page is centred on that message. Otherwise the
                        // newest page is returned, or the page ending before beforeMessageId.
                        !aroundMessageId.isNullOrBlank() -> sliceConversationMessagesAround(
                            allMessages = allMessages,
                            limit = limit,
                            aroundMessageId = aroundMessageId,
                        )

                        else -> sliceConversationMessages(
                            allMessages = allMessages,
                            limit = limit,
                            beforeMessageId = beforeMessageId,
                        )
                    }
                    val messages = pageResult.messages
                    FluxsResult.Success(
                        ConversationDetail(
                            channel = channel,
                            id = preview.id,
                            title = preview.title,
                            subtitle = preview.subtitle,
                            badgeText = preview.badgeText,
                            policyNote = "",
                            messages = messages,
                            hasOlderMessages = pageResult.hasOlderMessages,
                            oldestLoadedMessageId = pageResult.oldestMessageId,
                        ),
                    )
                }
            }
        }
        // Results are cached only with a session. A before-page is merged behind the cached
        // history, an around-page is returned without touching the cache, and a plain latest page
        // is merged in front of the older cached messages.
        if (result is FluxsResult.Success && hasActiveSession()) {
            when {
                !beforeMessageId.isNullOrBlank() -> cacheOlderConversationPage(result.value)
                !aroundMessageId.isNullOrBlank() -> Unit
                else -> cacheLatestConversationPage(result.value)
            }
        }
        return result
    }

    fun getChannelPost(
        conversationId: String,
        postId: String,
    ): FluxsResult<ConversationMessage> {
        // Blank ids fail locally with the same message as a post that is not found.
        if (conversationId.isBlank() || postId.isBlank()) {
            return FluxsResult.Error("Channel post not found.")
        }
        // Fetches up to 5 posts around postId through getConversation; an around fetch leaves the
        // cache untouched. The post is then looked for in the page, and after that in the pinned
        // message.
        return when (
            val result = getConversation(
                channel = ConversationChannel.CHANNEL,
                conversationId = conversationId,
                aroundMessageId = postId,
                limit = 5,
            )
        ) {
            is FluxsResult.Success -> (
                result.value.messages.firstOrNull { it.id == postId }
                    ?: result.value.pinnedMessage?.takeIf { it.id == postId }
                )
                ?.let { FluxsResult.Success(it) }
                ?: FluxsResult.Error("Channel post not found.")

            is FluxsResult.Error -> result
        }
    }

    fun getCachedConversation(
        channel: ConversationChannel,
        conversationId: String,
    ): ConversationDetail? {
        if (!hasActiveSession()) {
            return null
        }
        // Returns whatever the disk cache holds for this account, channel and id; nothing is
        // fetched.
        return FluxsConversationDiskCache.getConversation(
            accountKey = cacheAccountKey(),
            channel = channel,
            conversationId = conversationId,
        )
    }

    fun getCachedOlderConversationPage(
        channel: ConversationChannel,
        conversationId: String,
        beforeMessageId: String,
        limit: Int = 10,
    ): CachedConversationPageResult? {
        if (!hasActiveSession() || conversationId.isBlank() || beforeMessageId.isBlank()) {
            return null
        }

        // Needs a cached copy with at least one message. Otherwise null tells the caller to go to
        // the network.
        val cachedDetail = FluxsConversationDiskCache.getConversation(
            accountKey = cacheAccountKey(),
            channel = channel,
            conversationId = conversationId,
        ) ?: return null
        if (cachedDetail.messages.isEmpty()) {
            return null
        }

        // Slices the cached list. If beforeMessageId is not in the cache, the slice ends at the
        // list's end, so the newest cached page comes back instead.
        val pageResult = sliceConversationMessages(
            allMessages = cachedDetail.messages,
            limit = limit,
            beforeMessageId = beforeMessageId,
        )
        // An empty slice (for example, beforeMessageId is the oldest cached message) returns null,
        // not an empty page.
        if (pageResult.messages.isEmpty()) {
            return null
        }

        // hasOlderMessages stays true if either the slice has more cached messages or the cached
        // detail knew of older ones. exhaustedLocalHistory only says this cached copy has run out, so the
        // caller should go to the network next.
        return CachedConversationPageResult(
            detail = cachedDetail.copy(
                messages = pageResult.messages,
                hasOlderMessages = pageResult.hasOlderMessages || cachedDetail.hasOlderMessages,
                oldestLoadedMessageId = pageResult.oldestMessageId ?: cachedDetail.oldestLoadedMessageId,
            ),
            exhaustedLocalHistory = !pageResult.hasOlderMessages,
        )
    }

    fun searchConversation(
        channel: ConversationChannel,
        conversationId: String,
        query: String,
        limit: Int = 10,
    ): FluxsResult<ConversationSearchPayload> {
        // A blank query returns an empty success with no network call and no session check.
        val normalizedQuery = query.trim()
        if (normalizedQuery.isBlank()) {
            return FluxsResult.Success(
                ConversationSearchPayload(
                    results = emptyList(),
                    hasMore = false,
                ),
            )
        }

        // The page size is clamped to 1..20, so a limit of 0 becomes 1 and 50 becomes 20.
        val pageSize = limit.coerceIn(1, 20)
        return when (channel) {
            ConversationChannel.SITE_CHAT -> {
                if (!hasActiveSession()) {
                    return FluxsResult.Error("Session is missing. Please sign in again.")
                }
                fetchConversationSearch(
                    basePath = "/site-chats/$conversationId/search",
                    query = normalizedQuery,
                    limit = pageSize,
                )
            }

            ConversationChannel.CHANNEL -> {
                if (!hasActiveSession()) {
                    return FluxsResult.Error("Session is missing. Please sign in again.")
                }
                fetchConversationSearch(
                    basePath = "/channels/$conversationId/search",
                    query = normalizedQuery,
                    limit = pageSize,
                )
            }

            ConversationChannel.TASK -> {
                if (!hasActiveSession()) {
                    return FluxsResult.Error("Session is missing. Please sign in again.")
                }
                // Task chat ids hold the company and task ids joined by ':' or '|'; see
                // parseTaskConversationId.
                val ids = parseTaskConversationId(conversationId)
                    ?: return FluxsResult.Error("Task chat is missing.")
                fetchConversationSearch(
                    basePath = "/companies/${ids.companyId}/tasks/${ids.taskId}/search",
                    query = normalizedQuery,
                    limit = pageSize,
                )
            }

            ConversationChannel.DIRECT -> {
                if (hasActiveSession()) {
                    fetchConversationSearch(
                        basePath = "/direct-conversations/$conversationId/search",
                        query = normalizedQuery,
                        limit = pageSize,
                    )
                } else {
                    // Offline search covers only the in-memory messages of this conversation,
                    // matching text ignoring case.
                    val allMessages = directMessages[conversationId].orEmpty().map { it.copy(isMine = it.isMine) }
                    val allResults = buildLocalConversationSearchResults(allMessages, normalizedQuery)
                    // Local search returns one page only. With 25 matches and a page size of 10,
                    // the first 10 are returned and hasMore is true.
                    FluxsResult.Success(
                        ConversationSearchPayload(
                            results = allResults.take(pageSize),
                            hasMore = allResults.size > pageSize,
                        ),
                    )
                }
            }
        }
    }

    fun markConversationAsRead(
        channel: ConversationChannel,
        conversationId: String,
    ): FluxsResult<Unit> =
        when (channel) {
            // SITE_CHAT and CHANNEL have no session check here, so without one the failure comes
            // from performRequest and runCatching turns it into an error. The reply body is not
            // checked, so any 2xx counts as success.
            ConversationChannel.SITE_CHAT -> {
                runCatching {
                    performRequest(
                        method = "POST",
                        path = "/site-chats/$conversationId/read",
                        jsonBody = null,
                        requiresAuth = true,
                    )
                    FluxsResult.Success(Unit)
                }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
            }

            ConversationChannel.CHANNEL -> {
                runCatching {
                    performRequest(
                        method = "POST",
                        path = "/channels/$conversationId/read",
                        jsonBody = null,
                        requiresAuth = true,
                    )
                    FluxsResult.Success(Unit)
                }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
            }

            ConversationChannel.DIRECT -> {
                if (hasActiveSession()) {
                    runCatching {
                        performRequest(
                            method = "POST",
                            path = "/direct-conversations/$conversationId/read",
                            jsonBody = null,
                            requiresAuth = true,
                        )
                        FluxsResult.Success(Unit)
                    }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
                } else {
                    // Offline, only the unread counter of the local preview is cleared. An unknown
                    // conversation id is silently ignored.
                    updateDirectPreview(conversationId) { preview ->
                        preview.copy(unreadCount = 0)
                    }
                    FluxsResult.Success(Unit)
                }
            }

            // Task chats are not marked read through this method and always report success.
            ConversationChannel.TASK -> FluxsResult.Success(Unit)
        }

    fun setChannelMuted(
        conversationId: String,
        muted: Boolean,
    ): FluxsResult<Unit> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Session is missing. Please sign in again.")
        }

        return runCatching {
            // POST mutes and DELETE unmutes on the same path; no body is sent either way.
            val response = performRequest(
                method = if (muted) "POST" else "DELETE",
                path = "/channels/$conversationId/mute",
                jsonBody = null,
                requiresAuth = true,
            )
            if (parseJsonObject(response.body).optString("status") != "ok") {
                return FluxsResult.Error("Unable to update channel notification settings.")
            }
            FluxsResult.Success(Unit)
        }.getOrElse { FluxsResult.Error(it.toHumanMessage()) }
    }

    fun sendMessage(
        channel: ConversationChannel,
        conversationId: String,
        body: String,
        attachments: List<OutgoingAttachment>,
        newsTitle: String
    ): FluxsResult<Unit> {
        return when (channel) {
            ConversationChannel.DIRECT -> {
                if (!hasActiveSession()) {
                    // Without a session the message is kept locally.
                    appendDirectMessage(
                        conversationId = conversationId,
                        body = body,
                        attachments = attachments,
                    )
                    FluxsResult.Success(Unit)
                } else {
                    runCatching {
                        // A text-only message goes as JSON with the body as typed, even if blank.
                        // With attachments, the body part is added only when it is not blank.
                        val response = if (attachments.isEmpty()) {
                            performRequest(
                                method = "POST",
                                path = "/direct-conversations/$conversationId/messages",
                                jsonBody = JSONObject().put("body", body),
                                requiresAuth = true,
                            )
                        } else {
                            performMultipartRequest(
                                method = "POST",
                                path = "/direct-conversations/$conversationId/messages",
                                textParts = buildMap {
                                    if (body.isNotBlank()) {
                                        put("body", body)
                                    }
                                },
                                attachments = attachments,
                                requiresAuth = true,
                            )
                        }
                        // A return inside runCatching skips fold. Otherwise the block's Unit value
                        // becomes a success.
                        val root = parseJsonObject(response.body)
                        if (root.optString("status") != "ok") {
                            return FluxsResult.Error("Request failed.")
                        }
                    }.fold(
                        onSuccess = { FluxsResult.Success(Unit) },
                        onFailure = { FluxsResult.Error(it.toHumanMessage()) },
                    )
                }
            }
            // SITE_CHAT has no session check here; a missing session shows up as a request
            // failure.
            ConversationChannel.SITE_CHAT -> {
                runCatching {
                    val response = if (attachments.isEmpty()) {
                        performRequest(
                            method = "POST",
                            path = "/site-chats/$conversationId/reply",
                            jsonBody = JSONObject().put("body", body),
                            requiresAuth = true,
                        )
                    } else {
                        performMultipartRequest(
                            method = "POST",
                            path = "/site-chats/$conversationId/reply",
                            textParts = buildMap {
                                if (body.isNotBlank()) {
                                    put("body", body)
                                }
                            },
                            attachments = attachments,
                            requiresAuth = true,
                        )
                    }
                    val root = parseJsonObject(response.body)
                    if (root.optString("status") != "ok") {
                        return FluxsResult.Error("Request failed.")
                    }
                }.fold(
                    onSuccess = { FluxsResult.Success(Unit) },
                    onFailure = { FluxsResult.Error(it.toHumanMessage()) },
                )
            }
            // Task chats need a session and a parseable company:task id before anything is sent.
            ConversationChannel.TASK -> {
                if (!hasActiveSession()) {
                    return FluxsResult.Error("Session is missing. Please sign in again.")
                }
                val ids = parseTaskConversationId(conversationId)
                    ?: return FluxsResult.Error("Task chat is missing.")
                runCatching {
                    val response = if (attachments.isEmpty()) {
                        performRequest(
                            method = "POST",
                            path = "/companies/${ids.companyId}/tasks/${ids.taskId}/messages",
                            jsonBody = JSONObject().put("body", body),
                            requiresAuth = true,
                        )
                    } else {
                        performMultipartRequest(
                            method = "POST",
                            path = "/companies/${ids.companyId}/tasks/${ids.taskId}/messages",
                            textParts = buildMap {
                                // news_title is sent only in the multipart branch; a text-only
                                // task message carries just the body.
                                if (newsTitle.isNotBlank()) {
                                    put("news_title", newsTitle.trim())
                                }
                                if (body.isNotBlank()) {
                                    put("body", body)
                                }
                            },
                            attachments = attachments,
                            requiresAuth = true,
                        )
                    }
                    val root = parseJsonObject(response.body)
                    if (root.optString("status") != "ok") {
                        return FluxsResult.Error("Request failed.")
                    }
                }.fold(
                    onSuccess = { FluxsResult.Success(Unit) },
                    onFailure = { FluxsResult.Error(it.toHumanMessage()) },
                )
            }
            // Unlike the other channels, the JSON body leaves out blank fields, so a post with
            // neither title nor text sends an empty object.
            ConversationChannel.CHANNEL -> {
                if (!hasActiveSession()) {
                    return FluxsResult.Error("Session is missing. Please sign in again.")
                }
                runCatching {
                    val response = if (attachments.isEmpty()) {
                        val payload = JSONObject()
                        if (newsTitle.isNotBlank()) {
                            payload.put("news_title", newsTitle.trim())
                        }
                        if (body.isNotBlank()) {
                            payload.put("body", body)
                        }
                        performRequest(
                            method = "POST",
                            path = "/channels/$conversationId/posts",
                            jsonBody = payload,
                            requiresAuth = true,
                        )
                    } else {
                        performMultipartRequest(
                            method = "POST",
                            path = "/channels/$conversationId/posts",
                            textParts = buildMap {
                                if (newsTitle.isNotBlank()) {
                                    put("news_title", newsTitle.trim())
                                }
                                if (body.isNotBlank()) {
                                    put("body", body)
                                }
                            },
                            attachments = attachments,
                            requiresAuth = true,
                        )
                    }
                    val root = parseJsonObject(response.body)
                    if (root.optString("status") != "ok") {
                        // This error has its own local text, unlike the other branches' generic
                        // one.
                        return FluxsResult.Error("Не удалось опубликовать пост.")
                    }
                }.fold(
                    onSuccess = { FluxsResult.Success(Unit) },
                    onFailure = { FluxsResult.Error(it.toHumanMessage()) },
                )
            }
        }
    }

    fun updateChannelPost(
        conversationId: String,
        postId: String,
        body: String,
        newsTitle: String = "",
        attachments: List<OutgoingAttachment> = emptyList(),
        replaceAttachments: Boolean = false,
        commentsEnabled: Boolean? = null,
    ): FluxsResult<ConversationMessage> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Session is missing. Please sign in again.")
        }
        // The body is trimmed before sending; the title is trimmed in place below.
        val normalizedBody = body.trim()
        return runCatching {
            // news_title and body are always sent, even when blank, so an edit can clear them.
            // comments_enabled is sent only when the caller gives a value.
            val response = if (attachments.isEmpty()) {
                val payload = JSONObject()
                    .put("news_title", newsTitle.trim())
                    .put("body", normalizedBody)
                    .put("replace_attachments", replaceAttachments)
                if (commentsEnabled != null) {
                    payload.put("comments_enabled", commentsEnabled)
                }
                performRequest(
                    method = "POST",
                    path = "/channels/$conversationId/posts/$postId",
                    jsonBody = payload,
                    requiresAuth = true,
                )
            } else {
                performMultipartRequest(
                    method = "POST",
                    path = "/channels/$conversationId/posts/$postId",
                    textParts = buildMap {
                        put("news_title", newsTitle.trim())
                        put("body", normalizedBody)
                        // In the multipart form the flags travel as "1" or "0" text.
                        put("replace_attachments", if (replaceAttachments) "1" else "0")
                        if (commentsEnabled != null) {
                            put("comments_enabled", if (commentsEnabled) "1" else "0")
                        }
                    },
                    attachments = attachments,
                    requiresAuth = true,
                )
            }
            val root = parseJsonObject(response.body)
            if (root.optString("status") != "ok") {
                return FluxsResult.Error("Unable to update channel post.")
            }
            // The edited post must come back in the reply, or the call fails even after an ok
            // status.
            val postObject = root.optJSONObject("post")
                ?: return FluxsResult.Error("Server did not return updated post.")
            FluxsResult.Success(postObject.toChannelPostMessage())
        }.getOrElse { error ->
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    fun refreshChannelPostTelegramMedia(
        conversationId: String,
        postId: String,
    ): FluxsResult<ConversationMessage> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        }
        // Posts an empty JSON object to the media-refresh endpoint and returns the post as the
        // server now has it.
        return runCatching {
            val response = performRequest(
                method = "POST",
                path = "/channels/$conversationId/posts/$postId/refresh-telegram-media",
                jsonBody = JSONObject(),
                requiresAuth = true,
            )
            val root = parseJsonObject(response.body)
            if (root.optString("status") != "ok") {
                return FluxsResult.Error("Не удалось обновить ссылку на медиа.")
            }
            val postObject = root.optJSONObject("post")
                ?: return FluxsResult.Error("Сервер не вернул обновлённый пост.")
            FluxsResult.Success(postObject.toChannelPostMessage())
        }.getOrElse { error ->
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    fun getChannelPostComments(
        conversationId: String,
        postId: String,
        beforeCommentId: String? = null,
        limit: Int = 40,
    ): FluxsResult<ChannelPostCommentsPage> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        }
        // The limit is clamped to 1..100, so 0 becomes 1 and 500 becomes 100.
        val safeLimit = limit.coerceIn(1, 100)
        return runCatching {
            // The query always starts with the limit. before_comment_id is added only when it is
            // not blank, giving a page of older comments.
            val query = buildList {
                add("limit=$safeLimit")
                if (!beforeCommentId.isNullOrBlank()) {
                    add("before_comment_id=$beforeCommentId")
                }
            }.joinToString("&")
            val path = if (query.isBlank()) {
                "/channels/$conversationId/posts/$postId/comments"
            } else {
                "/channels/$conversationId/posts/$postId/comments?$query"
            }
            val response = performRequest(
                method = "GET",
                path = path,
                jsonBody = null,
                requiresAuth = true,
            )
            val root = parseJsonObject(response.body)
            if (root.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }
            // Paging fields are derived in parseChannelPostCommentsPage, with fallbacks from the
            // parsed comments.
            FluxsResult.Success(parseChannelPostCommentsPage(root))
        }.getOrElse { error ->
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    fun addChannelPostComment(
        conversationId: String,
        postId: String,
        body: String,
        attachments: List<OutgoingAttachment> = emptyList(),
        replyToCommentId: String? = null,
    ): FluxsResult<Pair<ChannelPostComment, Int>> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        }
        val normalizedBody = body.trim()
        // A comment needs text or at least one attachment. Whitespace-only text with no files
        // fails before any request.
        if (normalizedBody.isBlank() && attachments.isEmpty()) {
            return FluxsResult.Error("Request failed.")
        }
        return runCatching {
            val response = if (attachments.isEmpty()) {
                val payload = JSONObject().apply {
                    if (normalizedBody.isNotBlank()) {
                        put("body", normalizedBody)
                    }
                    if (replyToCommentId != null) {
                        // A null or blank reply id is left out, making the comment a top-level
                        // one.
                        replyToCommentId.takeIf { it.isNotBlank() }?.let { put("reply_to_comment_id", it) }
                    }
                }
                performRequest(
                    method = "POST",
                    path = "/channels/$conversationId/posts/$postId/comments",
                    jsonBody = payload,
                    requiresAuth = true,
                )
            } else {
                performMultipartRequest(
                    method = "POST",
                    path = "/channels/$conversationId/posts/$postId/comments",
                    textParts = buildMap {
                        if (normalizedBody.isNotBlank()) {
                            put("body", normalizedBody)
                        }
                        if (replyToCommentId != null) {
                            replyToCommentId.takeIf { it.isNotBlank() }?.let { put("reply_to_comment_id", it) }
                        }
                    },
                    attachments = attachments,
                    requiresAuth = true,
                )
            }
            val root = parseJsonObject(response.body)
            if (root.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }
            val commentObject = root.optJSONObject("comment")
                ?: return FluxsResult.Error("Request failed.")
            // comments_count is the post's new total from the server, clamped at zero. If absent,
            // it reads as 0.
            val commentsCount = root.optInt("comments_count", 0).coerceAtLeast(0)
            // Returns the parsed comment together with that total.
            FluxsResult.Success(commentObject.toChannelPostComment() to commentsCount)
        }.getOrElse { error ->
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    fun deleteChannelPostComment(
        conversationId: String,
        postId: String,
        commentId: String
    ): FluxsResult<Int> {
        if (!hasActiveSession()) return FluxsResult.Error("Сессия отсутствует. Войдите снова.")

        return try {
            val response = performRequest(
                method = "DELETE",
                path = "/channels/$conversationId/posts/$postId/comments/$commentId",
                jsonBody = null,
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            // On success the remaining comment count is returned, clamped at zero.
            if (json.optString("status") != "ok") FluxsResult.Error("Request failed.")
            else FluxsResult.Success(json.optInt("comments_count", 0).coerceAtLeast(0))
        } catch (error: Throwable) {
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    fun addChannelPostCommentReaction(
        conversationId: String,
        postId: String,
        commentId: String,
        emoji: String
    ): FluxsResult<ChannelPostComment> {
        if (!hasActiveSession()) return FluxsResult.Error("Request failed.")
        // Only emojis from supportedMessageReactions are sent; any other string fails locally with
        // no request.
        if (emoji !in supportedMessageReactions) return FluxsResult.Error("Request failed.")

        return try {
            val response = performRequest(
                method = "POST",
                path = "/channels/$conversationId/posts/$postId/comments/$commentId/reactions",
                jsonBody = JSONObject().put("emoji", emoji),
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") return FluxsResult.Error("Request failed.")
            val commentJson = json.optJSONObject("comment") ?: return FluxsResult.Error("Request failed.")
            FluxsResult.Success(commentJson.toChannelPostComment())
        } catch (error: Throwable) {
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    fun addMessageReaction(
        channel: ConversationChannel,
        conversationId: String,
        messageId: String,
        emoji: String
    ): FluxsResult<ConversationMessage> {
        // The same emoji check applies to every channel, before the channel is looked at.
        if (emoji !in supportedMessageReactions) return FluxsResult.Error("Reaction is not supported.")
        return when (channel) {
            ConversationChannel.DIRECT -> {
                if (hasActiveSession()) {
                    addMessageReactionRemoteCall(
                        emoji = emoji,
                        path = "/direct-conversations/$conversationId/messages/$messageId/reactions"
                    )
                } else {
                    // Offline direct chats add the reaction in memory and fail when the message is
                    // unknown.
                    addDirectMessageReaction(conversationId, messageId, emoji)?.let { FluxsResult.Success(it) }
                        ?: FluxsResult.Error("Message not found.")
                }
            }

            ConversationChannel.SITE_CHAT -> {
                if (!hasActiveSession()) {
                    FluxsResult.Error("Session is missing. Please sign in again.")
                } else {
                    addMessageReactionRemoteCall(
                        emoji = emoji,
                        path = "/site-chats/$conversationId/messages/$messageId/reactions"
                    )
                }
            }

            ConversationChannel.CHANNEL -> {
                if (!hasActiveSession()) {
                    FluxsResult.Error("Session is missing. Please sign in again.")
                } else {
                    // Channel posts reply under "post" and are parsed with the post parser instead
                    // of the message one.
                    addMessageReactionRemoteCall(
                        emoji = emoji,
                        path = "/channels/$conversationId/posts/$messageId/reactions",
                        key = "post",
                        parse = { it.toChannelPostMessage() }
                    )
                }
            }

            ConversationChannel.TASK -> {
                // Task chats never accept reactions in this method.
                FluxsResult.Error("Task reactions are not available in this version.")
            }
        }
    }

    private fun addMessageReactionRemoteCall(
        emoji: String,
        path: String,
        key: String = "message",
        parse: (JSONObject) -> ConversationMessage = { it.toConversationMessage() }
    ): FluxsResult<ConversationMessage> {
        // key names the reply field that holds the updated item, and parse maps it. The defaults
        // fit the message endpoints.
        return try {
            val response = performRequest(
                method = "POST",
                path = path,
                jsonBody = JSONObject().put("emoji", emoji),
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") return FluxsResult.Error("Unable to add reaction.")
            val message = json.optJSONObject(key) ?: return FluxsResult.Error("Server did not return updated message.")
            FluxsResult.Success(parse(message))
        } catch (error: Throwable) {
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    fun deleteConversation(channel: ConversationChannel, conversationId: String): FluxsResult<Unit> {
        return when (channel) {
            ConversationChannel.DIRECT -> {
                if (hasActiveSession()) {
                    try {
                        val response = performRequest(
                            method = "DELETE",
                            path = "/direct-conversations/$conversationId",
                            jsonBody = null,
                            requiresAuth = true
                        )
                        val json = parseJsonObject(response.body)
                        if (json.optString("status") != "ok") FluxsResult.Error("Request failed.")
                        else FluxsResult.Success(Unit)
                    } catch (error: Throwable) {
                        FluxsResult.Error(error.toHumanMessage())
                    }
                } else {
                    // Offline deletion always reports success, even for an unknown id.
                    deleteDirectConversation(conversationId)
                    FluxsResult.Success(Unit)
                }
            }

            ConversationChannel.SITE_CHAT -> {
                try {
                    val response = performRequest(
                        method = "DELETE",
                        path = "/site-chats/$conversationId",
                        jsonBody = null,
                        requiresAuth = true
                    )
                    val json = parseJsonObject(response.body)
                    if (json.optString("status") != "ok") FluxsResult.Error("Request failed.")
                    else FluxsResult.Success(Unit)
                } catch (error: Throwable) {
                    FluxsResult.Error(error.toHumanMessage())
                }
            }

            // Channels cannot be removed from the list here and always return this error.
            ConversationChannel.CHANNEL -> FluxsResult.Error("Канал нельзя удалить из списка в этой версии.")

            ConversationChannel.TASK -> FluxsResult.Error("Task chat cannot be deleted from the app.")
        }
    }

    fun deleteMessage(
        channel: ConversationChannel,
        conversationId: String,
        messageId: String
    ): FluxsResult<Unit> {
        return when (channel) {
            ConversationChannel.DIRECT -> {
                if (hasActiveSession()) {
                    try {
                        val response = performRequest(
                            method = "DELETE",
                            path = "/direct-conversations/$conversationId/messages/$messageId",
                            jsonBody = null,
                            requiresAuth = true
                        )
                        val json = parseJsonObject(response.body)
                        if (json.optString("status") != "ok") FluxsResult.Error("Request failed.")
                        else FluxsResult.Success(Unit)
                    } catch (error: Throwable) {
                        FluxsResult.Error(error.toHumanMessage())
                    }
                } else {
                    // Offline deletion fails when either the conversation or the message is
                    // unknown.
                    if (deleteDirectMessage(conversationId, messageId)) {
                        FluxsResult.Success(Unit)
                    } else {
                        FluxsResult.Error("Request failed.")
                    }
                }
            }

            ConversationChannel.SITE_CHAT -> {
                try {
                    val response = performRequest(
                        method = "DELETE",
                        path = "/site-chats/$conversationId/messages/$messageId",
                        jsonBody = null,
                        requiresAuth = true
                    )
                    val json = parseJsonObject(response.body)
                    if (json.optString("status") != "ok") FluxsResult.Error("Request failed.")
                    else FluxsResult.Success(Unit)
                } catch (error: Throwable) {
                    FluxsResult.Error(error.toHumanMessage())
                }
            }

            ConversationChannel.CHANNEL -> {
                try {
                    val response = performRequest(
                        method = "DELETE",
                        path = "/channels/$conversationId/posts/$messageId",
                        jsonBody = null,
                        requiresAuth = true
                    )
                    val json = parseJsonObject(response.body)
                    if (json.optString("status") != "ok") {
                        FluxsResult.Error("Не удалось удалить пост канала.")
                    } else {
                        FluxsResult.Success(Unit)
                    }
                } catch (error: Throwable) {
                    FluxsResult.Error(error.toHumanMessage())
                }
            }

            ConversationChannel.TASK -> FluxsResult.Error("Task messages cannot be deleted from the app yet.")
        }
    }

    private fun performRegistrationStart(
        payload: JSONObject,
        fallbackEmail: String,
        path: String = "/register"
    ): FluxsResult<FluxsRegistrationChallenge> {
        return try {
            // The remembered email is stored before the request, so it survives a failed
            // registration. Before initialize the lateinit store throws here, and the catch turns
            // that into an error result.
            sessionStore.lastLoginEmail = fallbackEmail
            val response = performRequest(
                method = "POST",
                path = path,
                jsonBody = payload,
                requiresAuth = false
            )
            val json = parseJsonObject(response.body)
            // Only "verification_required" counts as success. Otherwise the server's message is
            // shown, or a fixed placeholder when it is blank.
            if (json.optString("status") != "verification_required") {
                return FluxsResult.Error(json.optString("message").ifBlank { "Item" })
            }

            // The email from the server wins over the submitted one. The token and expiry are
            // passed on as text, blank if missing.
            val email = (json.optString("email").sanitizeApiText().ifBlank { fallbackEmail })
            val verificationToken = json.optString("verification_token").sanitizeApiText()
            val expiresAtUtc = json.optString("expires_at").sanitizeApiText()
            FluxsResult.Success(
                FluxsRegistrationChallenge(
                    email = email,
                    verificationToken = verificationToken,
                    expiresAt = expiresAtUtc
                )
            )
        } catch (error: Throwable) {
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    private fun performAuth(
        path: String,
        payload: JSONObject,
        fallbackEmail: String
    ): FluxsResult<FluxsSession> {
        return try {
            // Stores the login before sending, for the same reason as in performRegistrationStart.
            sessionStore.lastLoginEmail = fallbackEmail
            val response = performRequest(
                method = "POST",
                path = path,
                jsonBody = payload,
                requiresAuth = false
            )
            val json = parseJsonObject(response.body)
            // Any status other than "ok", including "verification_required", is a plain failure
            // here.
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }
            saveAuthDocument(json, fallbackEmail)
        } catch (error: Throwable) {
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    private fun saveAuthDocument(json: JSONObject, fallbackEmail: String): FluxsResult<FluxsSession> {
        // A reply without a token fails before anything is saved, so no half-filled session is
        // stored.
        val token = json.optString("access_token")
        if (token.isBlank()) {
            return FluxsResult.Error("Request failed.")
        }
        val services = json.optJSONObject("services")
        // Defaults when services is missing: site chat off, direct messages and family location
        // on.
        val siteChatEnabled = services?.optBoolean("site_chat", false) ?: false
        val directMessagesEnabled = services?.optBoolean("direct_messages", true) ?: true
        val familyLocationEnabled = services?.optBoolean("family_location", true) ?: true
        val user = json.optJSONObject("user")
        // The user id is read through opt(...).toString(), so numeric ids become text, and a
        // missing id is empty.
        val id = user?.opt("id")?.toString().orEmpty()
        // A blank name is stored as a fixed placeholder, and a blank email falls back to the login
        // used.
        val name = user?.optString("name").orEmpty().ifBlank { "Item" }
        val email = user?.optString("email").orEmpty().ifBlank { fallbackEmail }
        val phone = user?.optString("phone").sanitizeApiText()
        val avatarUrl = user?.optString("avatar_url").sanitizeApiText()

        sessionStore.saveSession(
            accessToken = token,
            userId = id,
            userName = name,
            userEmail = email,
            userPhone = phone,
            userAvatarUrl = avatarUrl,
            lastLoginEmail = email.ifBlank { fallbackEmail },
            siteChatEnabled = siteChatEnabled,
            directMessagesEnabled = directMessagesEnabled,
            familyLocationEnabled = familyLocationEnabled
        )
        // Sends any pending push token under the new session. The result is ignored, so a failed
        // sync never fails the sign-in.
        syncPendingPushToken()
        return FluxsResult.Success(
            FluxsSession(
                userId = id,
                userName = name,
                userEmail = email,
                userPhone = phone,
                userAvatarUrl = avatarUrl,
                siteChatEnabled = siteChatEnabled,
                directMessagesEnabled = directMessagesEnabled,
                familyLocationEnabled = familyLocationEnabled
            )
        )
    }

    private fun buildTaskConversationId(companyId: String, taskId: String): String {
        // Trimmed parts joined by ':', so company " 12 " and task "34" give "12:34";
        // parseTaskConversationId reverses this.
        return "${companyId.trim()}:${taskId.trim()}"
    }

    private fun parseTaskConversationId(conversationId: String): TaskConversationIds? {
        // With limit 2, the split happens only at the first ':' or '|'. So "12:34:5" gives company
        // "12" and task "34:5", while "12" alone or ":34" returns null.
        val parts = conversationId
            .trim()
            .split(":", "|", limit = 2)
        if (parts.size != 2) return null
        val companyId = parts[0].trim()
        val taskId = parts[1].trim()
        if (companyId.isBlank() || taskId.isBlank()) return null
        return TaskConversationIds(companyId, taskId)
    }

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
                return FluxsResult.Error("Unable to load task chats.")
            }

            // Every task of every company becomes one preview; companies or tasks that are not
            // objects are skipped.
            val companies = payload.optJSONArray("companies") ?: JSONArray()
            val companyPreviews = buildList {
                for (index in 0 until companies.length()) {
                    val company = companies.optJSONObject(index) ?: continue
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
                    .thenByDescending { it.sortTimestamp }
            )

            FluxsResult.Success(
                HomeSectionSnapshot(
                    previews = companyPreviews,
                    totalCount = companyPreviews.size,
                    unreadCount = companyPreviews.count { it.unreadCount > 0 },
                    hiddenCount = 0,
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
        val taskIds = parseTaskConversationId(conversationId)
            ?: return FluxsResult.Error("Task chat is missing.")

        return runCatching {
            // Task chat pages use the shared before/around query built by
            // buildConversationPagePath.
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
            // Message entries that fail to parse are skipped; paging falls back to the first
            // message when the server omits it.
            val conversationPage = parseConversationPage(
                document = payload,
                messages = (payload.optJSONArray("messages") ?: JSONArray()).toConversationMessages(),
            )
            // If the payload has no id, the task id parsed from conversationId is used, so
            // id and the fallback title always have a value.
            val externalTaskId = conversation.opt("id")?.toString().orEmpty().ifBlank { taskIds.taskId }

            FluxsResult.Success(
                ConversationDetail(
                    channel = ConversationChannel.TASK,
                    id = buildTaskConversationId(taskIds.companyId, externalTaskId),
                    title = conversation.optString("title").sanitizeApiText().ifBlank { "Task #${externalTaskId}" },
                    subtitle = conversation.optString("subtitle").sanitizeApiText().ifBlank {
                        listOf(
                            conversation.optString("status_label").sanitizeApiText(),
                            conversation.optString("priority_label").sanitizeApiText(),
                        )
                            .filter { it.isNotBlank() }
                            .joinToString(" - ")
                    },
                    badgeText = conversation.optString("status_label").sanitizeApiText().ifBlank { "Task" },
                    policyNote = "",
                    messages = conversationPage.messages,
                    canDeleteConversation = false,
                    hasOlderMessages = conversationPage.hasOlderMessages,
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
                    // getJSONObject throws on a non-object entry, which fails the whole snapshot
                    // through runCatching.
                    add(conversations.getJSONObject(index).toSiteChatPreview())
                }
            }

            // Chats without any message are hidden from the list and only counted in hiddenCount.
            val visibleConversations = allPreviews.filter { it.hasMessages }
            val emptyConversationCount = allPreviews.size - visibleConversations.size
            // has() only checks that the key exists, so a present but empty or null
            // connected_sites gives no scopes instead of the fallback below.
            val availableSiteScopes = if (payload.has("connected_sites")) {
                val connectedSites = payload.optJSONArray("connected_sites") ?: JSONArray()
                buildList {
                    for (index in 0 until connectedSites.length()) {
                        val site = connectedSites.getJSONObject(index)
                        add(
                            SiteScope(
                                id = site.opt("id")?.toString().orEmpty(),
                                name = site.optString("name").sanitizeApiText().ifBlank { "Item" },
                                domain = site.optString("domain").sanitizeApiText(),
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
                        // The first chat of each site supplies the name and domain; chatCount is
                        // the number of visible chats on that site.
                        SiteScope(
                            id = siteId,
                            name = first.siteName.orEmpty().sanitizeApiText().ifBlank { "Item" },
                            domain = first.siteDomain.orEmpty().sanitizeApiText(),
                            chatCount = items.size,
                        )
                    }
            }
                .sortedBy { it.domain.ifBlank { it.name }.lowercase() }

            FluxsResult.Success(
                HomeSectionSnapshot(
                    previews = visibleConversations.sortedWith(
                        compareByDescending<ConversationPreview> { it.unreadCount > 0 }
                            .thenByDescending { it.unreadCount }
                            .thenByDescending { it.sortTimestamp }
                    ),
                    totalCount = visibleConversations.size,
                    unreadCount = visibleConversations.count { it.unreadCount > 0 },
                    hiddenCount = emptyConversationCount,
                    availableSites = availableSiteScopes,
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
            // A pinned message is kept only if it parses with a non-blank id, and it is marked
            // pinned whatever flag it carried.
            val pinnedMessage = conversation.optJSONObject("pinned_message")
                ?.toConversationMessage()
                ?.takeIf { !it.id.isNullOrBlank() }
                ?.copy(isPinned = true)
            // Page messages are re-flagged so that only the pinned one carries the flag.
            val annotatedMessages = markPinnedConversationMessage(
                messages = conversationPage.messages,
                pinnedMessage = pinnedMessage,
            )

            FluxsResult.Success(
                ConversationDetail(
                    channel = ConversationChannel.SITE_CHAT,
                    id = conversation.opt("id")?.toString().orEmpty(),
                    title = conversation.buildConversationTitle(),
                    subtitle = conversation.buildConversationSubtitle(),
                    badgeText = conversation.buildConversationBadge(),
                    policyNote = "",
                    messages = annotatedMessages,
                    pinnedMessage = pinnedMessage ?: annotatedMessages.firstOrNull { it.isPinned },
                    avatarUrl = conversation.optJSONObject("assignment")
                        ?.optJSONObject("taken_by_user")
                        ?.optString("avatar_url")
                        .sanitizeApiText()
                        .takeIf { it.isNotBlank() },
                    canDeleteConversation = conversation.optBoolean("can_delete", false),
                    hasOlderMessages = conversationPage.hasOlderMessages,
                    oldestLoadedMessageId = conversationPage.oldestMessageId,
                )
            )
        }.getOrElse { error ->
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    private fun markPinnedConversationMessage(
        messages: List<ConversationMessage>,
        pinnedMessage: ConversationMessage?,
    ): List<ConversationMessage> {
        // Only the message whose id matches the pinned id keeps the flag; every other message
        // loses it, even if the server flagged it. For example, pinned id "5" on messages 4, 5, 6,
        // with 4 flagged, leaves only 5 flagged.
        val pinnedId = pinnedMessage?.id?.trim().orEmpty().takeIf { it.isNotBlank() }
        if (pinnedId != null) {
            return messages.map { message ->
                when {
                    message.id == pinnedId -> message.copy(isPinned = true)
                    message.isPinned -> message.copy(isPinned = false)
                    else -> message
                }
            }
        }

        // With no pinned id, every flag is cleared.
        return messages.map { message ->
            if (message.isPinned) message.copy(isPinned = false) else message
        }
    }

    // Functions that fetch direct conversations and channels and that update or extend direct groups.
    // The members below are declared elsewhere in the object and are used here:
    //   fun hasActiveSession(): Boolean
    //   private fun markPinnedConversationMessage(messages: List<ConversationMessage>, pinnedMessage: ConversationMessage?): List<ConversationMessage>
    //   private fun extractRemoteUserId(contactId: String): String?
    //   private fun buildConversationPagePath(basePath: String, beforeMessageId: String?, aroundMessageId: String?, limit: Int): String
    //   private fun buildChannelPostPagePath(basePath: String, beforePostId: String?, aroundPostId: String?, limit: Int): String
    //   private fun parseConversationPage(document: JSONObject, messages: List<ConversationMessage>): ConversationPageResult
    //   private fun parseChannelPostPage(document: JSONObject, messages: List<ConversationMessage>): ConversationPageResult
    //   private fun JSONObject.toConversationMessage(): ConversationMessage?
    //   private fun JSONObject.toChannelPostMessage(): ConversationMessage?
    //   private fun JSONArray.toConversationMessages(): List<ConversationMessage>
    //   private fun JSONArray.toChannelPostMessages(): List<ConversationMessage>
    //   private fun JSONObject.isCompanyScopedPayload(): Boolean
    //   private fun JSONObject.toChannelPreview(): ConversationPreview
    //   private fun JSONObject.buildChannelSubtitle(): String
    //   private fun JSONObject.buildChannelBadge(): String
    //   private fun JSONObject.buildChannelPolicyNote(): String
    //   private fun JSONObject.toDirectConversationPreview(): ConversationPreview
    //   private fun JSONObject.toGroupInfo(): GroupInfo?
    //   private fun JSONObject.toChannelInfo(): ChannelInfo?
    //   private fun JSONObject.buildDirectConversationTitle(): String
    //   private fun JSONObject.buildDirectConversationSubtitle(): String
    //   private fun JSONObject.buildDirectConversationBadge(): String
    //   private fun JSONObject.toUserProfile(): UserProfile
    //   private fun performRequest(method: String, path: String, jsonBody: JSONObject?, requiresAuth: Boolean): HttpResponse
    //   private fun performMultipartRequest(method: String, path: String, textParts: Map<String, String>, attachments: List<OutgoingAttachment>, requiresAuth: Boolean, attachmentFieldName: String): HttpResponse
    //   private fun parseJsonObject(body: String): JSONObject
    //   private fun String?.sanitizeApiText(): String
    //   private fun Throwable.toHumanMessage(): String
    private fun fetchDirectSnapshot(): FluxsResult<HomeSectionSnapshot> {
        // Without a session this returns an error; getHomeSnapshot does not call it then, as it
        // serves local previews instead.
        if (!hasActiveSession()) {
            return FluxsResult.Error("Session is missing. Please sign in again.")
        }

        return runCatching {
            val response = performRequest(
                method = "GET",
                path = "/direct-conversations",
                jsonBody = null,
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Unable to load direct conversations.")
            }

            val items = json.optJSONArray("conversations") ?: JSONArray()
            // Conversations awaiting a reply come first, since true sorts above false when
            // descending. Ties go to the higher unread count, then to the later sortTimestamp, then
            // to title compared as a plain string, descending.
            val conversations = buildList {
                for (index in 0 until items.length()) {
                    // getJSONObject throws for a non-object entry, failing the whole list.
                    val item = items.getJSONObject(index)
                    // Conversations tied to a company are left out of the direct list.
                    if (item.isCompanyScopedPayload()) {
                        continue
                    }
                    add(item.toDirectConversationPreview())
                }
            }
                .sortedWith(
                    compareByDescending<ConversationPreview> { it.awaitingReply }
                        .thenByDescending { it.unreadCount }
                        .thenByDescending { it.sortTimestamp }
                        .thenByDescending { it.title }
                )

            HomeSectionSnapshot(
                previews = conversations,
                totalCount = conversations.size,
                unreadCount = conversations.count { it.awaitingReply },
                hiddenCount = 0,
                availableSites = emptyList()
            )
        }.fold(
            onSuccess = { FluxsResult.Success(it) },
            onFailure = { FluxsResult.Error(it.toHumanMessage()) }
        )
    }

    private fun fetchDirectConversation(
        conversationId: String,
        beforeMessageId: String?,
        aroundMessageId: String?,
        limit: Int
    ): FluxsResult<ConversationDetail> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Session is missing. Please sign in again.")
        }

        return runCatching {
            val response = performRequest(
                method = "GET",
                path = buildConversationPagePath(
                    basePath = "/direct-conversations/$conversationId",
                    beforeMessageId = beforeMessageId,
                    aroundMessageId = aroundMessageId,
                    limit = limit
                ),
                jsonBody = null,
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Unable to open direct conversation.")
            }

            val conversationJson = json.optJSONObject("conversation")
                ?: return FluxsResult.Error("Server did not return conversation payload.")
            val messages = parseConversationPage(
                document = json,
                messages = (json.optJSONArray("messages") ?: JSONArray()).toConversationMessages()
            )
            // Group info is parsed only for type "group" with a group object; otherwise it is
            // null.
            val groupInfo = conversationJson.toGroupInfo()
            val isGroupConversation = conversationJson.optString("type") == "group"
            // A pinned message needs a non-blank id and is forced to pinned.
            val pinnedMessage = conversationJson.optJSONObject("pinned_message")
                ?.toConversationMessage()
                ?.takeIf { it.id.isNotBlank() }
                ?.copy(isPinned = true)
            // Only the pinned message keeps its flag in the page; see
            // markPinnedConversationMessage.
            val resolvedMessages = markPinnedConversationMessage(messages.messages, pinnedMessage)
            // opt("id")?.toString() accepts numeric or string ids, and an absent id gives "". The
            // icon tries the conversation avatar, then the group avatar, then the other user's
            // avatar, and is null when all are blank. canDeleteConversation defaults to true when the key is
            // absent. canEditGroup holds if either the flag or the group info allows managing.
            ConversationDetail(
                channel = ConversationChannel.DIRECT,
                id = conversationJson.opt("id")?.toString() ?: "",
                title = conversationJson.buildDirectConversationTitle(),
                subtitle = conversationJson.buildDirectConversationSubtitle(),
                badgeText = conversationJson.buildDirectConversationBadge(),
                policyNote = "",
                messages = resolvedMessages,
                pinnedMessage = pinnedMessage ?: resolvedMessages.firstOrNull { it.isPinned },
                avatarUrl = conversationJson.optString("avatar_url")
                    .sanitizeApiText()
                    .ifBlank { groupInfo?.avatarUrl ?: "" }
                    .ifBlank {
                        conversationJson.optJSONObject("other_user")
                            ?.optString("avatar_url")
                            .sanitizeApiText()
                    }
                    .takeIf { it.isNotBlank() },
                canDeleteConversation = conversationJson.optBoolean("can_delete", true),
                isGroup = isGroupConversation,
                canEditGroup = conversationJson.optBoolean("can_edit_group") ||
                    groupInfo?.canManage == true,
                groupInfo = groupInfo,
                otherUserProfile = conversationJson.optJSONObject("other_user")?.toUserProfile(),
                hasOlderMessages = messages.hasOlderMessages,
                oldestLoadedMessageId = messages.oldestMessageId
            )
        }.fold(
            onSuccess = { FluxsResult.Success(it) },
            onFailure = { FluxsResult.Error(it.toHumanMessage()) }
        )
    }

    private fun fetchChannelSnapshot(): FluxsResult<HomeSectionSnapshot> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Session is missing. Please sign in again.")
        }

        return runCatching {
            val response = performRequest(
                method = "GET",
                path = "/channels",
                jsonBody = null,
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Unable to load channels.")
            }

            val items = json.optJSONArray("channels") ?: JSONArray()
            // Channels with unread posts come first, then a later sortTimestamp.
            // The last key is the title lowercased with the device locale, so letter case does not
            // split the order.
            val channels = buildList {
                    for (index in 0 until items.length()) {
                        val item = items.getJSONObject(index)
                        // Company-scoped channels are skipped, as in the direct list.
                        if (item.isCompanyScopedPayload()) {
                            continue
                        }
                        add(item.toChannelPreview())
                    }
                }
                .sortedWith(
                    compareByDescending<ConversationPreview> { it.unreadCount > 0 }
                        .thenByDescending { it.sortTimestamp }
                        .thenByDescending { it.title.lowercase(Locale.getDefault()) }
                )

            // Totals from the server's summary win. Without it, the counts come from the filtered
            // list.
            val summary = json.optJSONObject("summary")
            HomeSectionSnapshot(
                previews = channels,
                totalCount = summary?.optInt("total_channels", channels.size) ?: channels.size,
                unreadCount = summary?.optInt(
                    "unread_channels",
                    channels.count { it.unreadCount > 0 }
                ) ?: channels.count { it.unreadCount > 0 },
                hiddenCount = 0,
                availableSites = emptyList()
            )
        }.fold(
            onSuccess = { FluxsResult.Success(it) },
            onFailure = { FluxsResult.Error(it.toHumanMessage()) }
        )
    }

    private fun fetchChannelConversation(
        conversationId: String,
        beforePostId: String?,
        aroundPostId: String?,
        limit: Int
    ): FluxsResult<ConversationDetail> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Session is missing. Please sign in again.")
        }

        return runCatching {
            // Channel paging uses post-based query names, and the around and before ids may both
            // be sent.
            val response = performRequest(
                method = "GET",
                path = buildChannelPostPagePath(
                    basePath = "/channels/$conversationId",
                    beforePostId = beforePostId,
                    aroundPostId = aroundPostId,
                    limit = limit
                ),
                jsonBody = null,
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Unable to open channel.")
            }

            val channelJson = json.optJSONObject("channel")
                ?: return FluxsResult.Error("Server did not return channel payload.")
            // Channel info is parsed only when the payload's type is "channel".
            val channelInfo = channelJson.toChannelInfo()
            val pinnedPost = channelJson.optJSONObject("pinned_post")
                ?.toChannelPostMessage()
                ?.takeIf { it.id.isNotBlank() }
                ?.copy(isPinned = true)
            val messages = parseChannelPostPage(
                document = json,
                messages = (json.optJSONArray("posts") ?: JSONArray()).toChannelPostMessages()
            )
            // Unlike markPinnedConversationMessage, other posts keep the pinned flags the server
            // gave them.
            val resolvedMessages = if (pinnedPost == null) {
                messages.messages
            } else {
                messages.messages.map { message ->
                    if (message.id == pinnedPost.id) {
                        message.copy(isPinned = true)
                    } else {
                        message
                    }
                }
            }
            // canDeleteConversation is always false for channels. canPublish takes channelInfo's value
            // when it parsed, otherwise the raw can_publish flag, which defaults to false.
            ConversationDetail(
                channel = ConversationChannel.CHANNEL,
                id = channelJson.opt("id")?.toString() ?: "",
                title = channelJson.optString("title").sanitizeApiText().ifBlank { "Канал" },
                subtitle = channelJson.buildChannelSubtitle(),
                badgeText = channelJson.buildChannelBadge(),
                policyNote = channelJson.buildChannelPolicyNote(),
                messages = resolvedMessages,
                pinnedMessage = pinnedPost ?: resolvedMessages.firstOrNull { it.isPinned },
                avatarUrl = channelJson.optString("avatar_url").sanitizeApiText().takeIf { it.isNotBlank() },
                canDeleteConversation = false,
                canPublish = channelInfo?.canPublish ?: channelJson.optBoolean("can_publish"),
                channelInfo = channelInfo,
                hasOlderMessages = messages.hasOlderMessages,
                oldestLoadedMessageId = messages.oldestMessageId
            )
        }.fold(
            onSuccess = { FluxsResult.Success(it) },
            onFailure = { FluxsResult.Error(it.toHumanMessage()) }
        )
    }

    fun updateDirectGroup(
        conversationId: String,
        title: String,
        avatar: OutgoingAttachment?,
        removeAvatar: Boolean
    ): FluxsResult<Unit> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        }

        val trimmedTitle = title.trim()
        // A blank title fails locally; the title is trimmed before sending.
        if (trimmedTitle.isBlank()) {
            return FluxsResult.Error("Request failed.")
        }

        return runCatching {
            // With an avatar the update is multipart with string flags. Otherwise it is JSON with
            // a boolean remove_avatar.
            val response = if (avatar != null) {
                performMultipartRequest(
                    method = "POST",
                    path = "/direct-conversations/$conversationId/group",
                    textParts = linkedMapOf(
                        "title" to trimmedTitle,
                        "remove_avatar" to if (removeAvatar) "1" else "0"
                    ),
                    attachments = listOf(avatar.copy(bytes = avatar.bytes.copyOf())),
                    requiresAuth = true,
                    attachmentFieldName = "avatar"
                )
            } else {
                performRequest(
                    method = "POST",
                    path = "/direct-conversations/$conversationId/group",
                    jsonBody = JSONObject()
                        .put("title", trimmedTitle)
                        .put("remove_avatar", removeAvatar),
                    requiresAuth = true
                )
            }
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }

            Unit
        }.fold(
            onSuccess = { FluxsResult.Success(it) },
            onFailure = { FluxsResult.Error(it.toHumanMessage()) }
        )
    }

    fun addDirectGroupMembers(
        conversationId: String,
        memberContactIds: List<String>
    ): FluxsResult<Unit> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        }

        // Contact ids become server user ids and duplicates are removed, as for channel members.
        val memberUserIds = memberContactIds
            .mapNotNull { contactId -> extractRemoteUserId(contactId) }
            .distinct()
        if (memberUserIds.isEmpty()) {
            return FluxsResult.Error("Request failed.")
        }

        return runCatching {
            val response = performRequest(
                method = "POST",
                path = "/direct-conversations/$conversationId/group/members",
                jsonBody = JSONObject()
                    .put("member_user_ids", JSONArray(memberUserIds)),
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Не удалось добавить участников.")
            }

            Unit
        }.fold(
            onSuccess = { FluxsResult.Success(it) },
            onFailure = { FluxsResult.Error(it.toHumanMessage()) }
        )
    }

    fun removeDirectGroupMember(conversationId: String, memberUserId: String): FluxsResult<Unit> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        }
        if (memberUserId.isBlank()) {
            return FluxsResult.Error("Участник не найден.")
        }
        return runCatching {
            // Removing a member is a DELETE with the member id in the path; a blank id fails
            // locally.
            val response = performRequest(
                method = "DELETE",
                path = "/direct-conversations/${conversationId}/group/members/${memberUserId}",
                jsonBody = null,
                requiresAuth = true
            )
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error("Не удалось удалить участника.")
            }
            FluxsResult.Success(Unit)
        }.getOrElse { error ->
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    fun changeDirectGroupAdmin(conversationId: String, memberUserId: String): FluxsResult<Unit> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        }
        if (memberUserId.isBlank()) {
            return FluxsResult.Error("Участник не найден.")
        }
        return runCatching {
            val payload = JSONObject()
                .put("user_id", memberUserId.toInt())
            val response = performRequest(
                method = "POST",
                path = "/direct-conversations/${conversationId}/group/admin",
                jsonBody = payload,
                requiresAuth = true
            )
            val responsePayload = parseJsonObject(response.body)
            if (responsePayload.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }
            FluxsResult.Success(Unit)
        }.getOrElse { error ->
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    fun deleteDirectGroup(conversationId: String): FluxsResult<Unit> {
        if (!hasActiveSession()) {
            return FluxsResult.Error("Сессия отсутствует. Войдите снова.")
        }
        return runCatching {
            val response = performRequest(
                method = "DELETE",
                path = "/direct-conversations/${conversationId}/group",
                jsonBody = null,
                requiresAuth = true
            )
            val payload = parseJsonObject(response.body)
            if (payload.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }
            // After the server confirms, any in-memory preview, messages and contact link under
            // the same id are dropped too.
            deleteDirectConversation(conversationId)
            FluxsResult.Success(Unit)
        }.getOrElse { error ->
            FluxsResult.Error(error.toHumanMessage())
        }
    }

    private fun buildDirectSnapshot(): HomeSectionSnapshot {
        // Same order as the online direct list, except that equal entries are ordered by title
        // ascending. Copies are returned so callers cannot change the stored previews.
        val items = directPreviews
            .sortedWith(
                compareByDescending<ConversationPreview> { it.awaitingReply }
                    .thenByDescending { it.unreadCount }
                    .thenByDescending { it.sortTimestamp }
                    .thenBy { it.title }
            )
            .map { it.copy() }
        // Arguments in order: previews, total, count awaiting a reply, hidden count 0 and no site
        // scopes.
        return HomeSectionSnapshot(
            items,
            items.size,
            items.count { it.awaitingReply },
            0,
            emptyList<SiteScope>()
        )
    }

    private fun appendDirectMessage(
        conversationId: String,
        body: String,
        attachments: List<OutgoingAttachment> = emptyList()
    ) {
        // The message list is created on the first message of a conversation.
        val messages = directMessages.getOrPut(conversationId) { mutableListOf() }
        // Local attachments have no URL and are flagged as images only by a MIME type starting
        // with image/.
        val localAttachments = attachments.map { attachment ->
            MessageAttachment(
                "",
                attachment.fileName,
                attachment.mimeType,
                attachment.sizeBytes,
                attachment.mimeType.startsWith("image/")
            )
        }
        // A message without text is previewed by its first attachment.
        val previewText = body.ifBlank {
            // A message without text is previewed as "[File] " plus the first attachment's name,
            // or as empty text when there is none.
            localAttachments.firstOrNull()?.name?.let { "[File] $it" } ?: ""
        }
        // The local id is "local-" plus the new list size, so the third message gets "local-3".
        // The message is marked as mine with a fixed author and time label.
        messages.add(
            ConversationMessage(
                "local-${messages.size + 1}",
                "You",
                body,
                "Now",
                true,
                attachments = localAttachments
            )
        )
        // The preview shows the new text and marks the chat as awaiting a reply; nothing happens
        // when no preview has this id.
        updateDirectPreview(conversationId) { preview ->
            preview.copy(
                lastMessage = previewText,
                timeLabel = "Now",
                hasMessages = true,
                awaitingReply = true
            )
        }
    }

    private fun deleteDirectConversation(conversationId: String) {
        // Removes the preview and the messages, and unlinks every contact pointing at this id, so
        // opening that contact again offline creates a fresh conversation.
        directPreviews.removeAll { it.id == conversationId }
        directMessages.remove(conversationId)
        for (index in directContacts.indices) {
            val contact = directContacts[index]
            if (contact.conversationId == conversationId) {
                directContacts[index] = contact.copy(conversationId = null)
            }
        }
    }

    private fun deleteDirectMessage(conversationId: String, messageId: String): Boolean {
        val messages = directMessages[conversationId] ?: return false
        // removeAll drops every message with this id. The preview is resynced only when something
        // was removed.
        val removed = messages.removeAll { it.id == messageId }
        if (removed) {
            syncDirectPreviewAfterMessageDelete(conversationId)
        }
        return removed
    }

    private fun addDirectMessageReaction(
        conversationId: String,
        messageId: String,
        emoji: String
    ): ConversationMessage? {
        val messages = directMessages[conversationId] ?: return null
        val messageIndex = messages.indexOfFirst { it.id == messageId }
        if (messageIndex < 0) {
            return null
        }
        // Reactions are ordered as in supportedMessageReactions.
        val reactionOrder = supportedMessageReactions.withIndex().associate { it.value to it.index }
        val message = messages[messageIndex]
        val reactions = message.reactions.toMutableList()
        val reactionIndex = reactions.indexOfFirst { it.emoji == emoji }
        if (reactionIndex >= 0) {
            val reaction = reactions[reactionIndex]
            reactions[reactionIndex] = reaction.copy(
                count = reaction.count + 1,
                myCount = reaction.myCount + 1,
                reactedByMe = true
            )
        } else {
            // A new reaction starts with count 1, myCount 1, reacted by me.
            reactions.add(MessageReaction(emoji, 1, 1, true))
        }
        // Reactions are re-sorted by their place in supportedMessageReactions; unknown emojis go
        // last.
        val updated = message.copy(
            reactions = reactions.sortedBy { reactionOrder[it.emoji] ?: Int.MAX_VALUE }
        )
        messages[messageIndex] = updated
        return updated
    }

    private fun syncDirectPreviewAfterMessageDelete(conversationId: String) {
        updateDirectPreview(conversationId) { preview ->
            val latest = directMessages[conversationId].orEmpty().lastOrNull()
            // With no messages left, the preview returns to its empty state with no unread or
            // pending reply.
            if (latest == null) {
                preview.copy(
                    lastMessage = "Message",
                    timeLabel = "Now",
                    unreadCount = 0,
                    hasMessages = false,
                    awaitingReply = false
                )
            } else {
                // Preview text follows the same rule as in appendDirectMessage.
                val previewText = latest.body.ifBlank {
                    latest.attachments.firstOrNull()?.name?.let { "[File] $it" } ?: ""
                }
                // awaitingReply follows whether the remaining last message is mine.
                preview.copy(
                    lastMessage = previewText,
                    timeLabel = latest.timeLabel,
                    hasMessages = true,
                    awaitingReply = latest.isMine
                )
            }
        }
    }

    private fun updateDirectPreview(
        conversationId: String,
        transform: (ConversationPreview) -> ConversationPreview
    ) {
        // A missing preview is ignored, so the transform only runs on an existing entry.
        val index = directPreviews.indexOfFirst { it.id == conversationId }
        if (index >= 0) {
            directPreviews[index] = transform(directPreviews[index])
        }
    }

    // Keeps the locally known conversation ids and unread counts of the contacts.
    private fun replaceDirectContacts(remoteContacts: List<DirectContact>) {
        // Lookups keyed by contact id are built before the list is cleared, so the old values are
        // still available.
        val knownConversationIds = directContacts.associateBy({ it.id }, { it.conversationId })
        val knownUnreadCounts = directContacts.associateBy({ it.id }, { it.unreadCount })
        directContacts.clear()
        // A conversation id from the server wins over the known one. A known unread count wins
        // over the server's, so server 0 against a known 3 keeps 3.
        directContacts.addAll(
            remoteContacts.map { contact ->
                contact.copy(
                    conversationId = contact.conversationId ?: knownConversationIds[contact.id],
                    unreadCount = knownUnreadCounts[contact.id] ?: contact.unreadCount
                )
            }
        )
    }

    private fun updateContactConversationId(contactId: String, conversationId: String) {
        // Unknown contact ids are ignored.
        val index = directContacts.indexOfFirst { it.id == contactId }
        if (index >= 0) {
            directContacts[index] = directContacts[index].copy(conversationId = conversationId)
        }
    }

    private fun extractRemoteUserId(contactId: String): String? {
        // "user-42" gives "42", "qa" stays "qa", and "user-" gives null. removePrefix only removes
        // a leading prefix.
        return contactId.removePrefix("user-").trim().takeIf { it.isNotBlank() }
    }

    private fun buildConversationPagePath(
        basePath: String,
        beforeMessageId: String?,
        aroundMessageId: String?,
        limit: Int
    ): String {
        // A before id wins over an around id, and the limit is always present. For example,
        // basePath "/direct-conversations/9" with before id 120 and limit 10 gives
        // "/direct-conversations/9?limit=10&before_message_id=120".
        val params = buildList {
            add("limit=$limit")
            if (!beforeMessageId.isNullOrBlank()) {
                add("before_message_id=$beforeMessageId")
            } else if (!aroundMessageId.isNullOrBlank()) {
                add("around_message_id=$aroundMessageId")
            }
        }
        if (params.isEmpty()) {
            return basePath
        }
        return basePath + "?" + params.joinToString("&")
    }

    private fun buildChannelPostPagePath(
        basePath: String,
        beforePostId: String?,
        aroundPostId: String?,
        limit: Int
    ): String {
        // Both ids may be sent, around first. For example, around 50 and before 40 with limit 5
        // give "?limit=5&around_post_id=50&before_post_id=40".
        val params = buildList {
            add("limit=$limit")
            if (!aroundPostId.isNullOrBlank()) {
                add("around_post_id=$aroundPostId")
            }
            if (!beforePostId.isNullOrBlank()) {
                add("before_post_id=$beforePostId")
            }
        }
        if (params.isEmpty()) {
            return basePath
        }
        return basePath + "?" + params.joinToString("&")
    }

    private fun buildConversationSearchPath(basePath: String, query: String, limit: Int): String {
        // Only the query text is URL-encoded, so "hello world" becomes q=hello+world; the limit is
        // appended as a plain number.
        return "$basePath?q=${URLEncoder.encode(query, Charsets.UTF_8.name())}&limit=$limit"
    }

    private fun fetchConversationSearch(
        basePath: String,
        query: String,
        limit: Int
    ): FluxsResult<ConversationSearchPayload> {
        return runCatching {
            val response = performRequest(
                method = "GET",
                path = buildConversationSearchPath(basePath, query, limit),
                jsonBody = null,
                requiresAuth = true
            )
            val json = parseJsonObject(response.body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error("Unable to search conversation.")
            }
            // A missing results array gives no results. has_more defaults to false.
            val results = json.optJSONArray("results") ?: JSONArray()
            val summary = json.optJSONObject("summary")
            ConversationSearchPayload(
                results = results.toConversationSearchResults(),
                hasMore = summary?.optBoolean("has_more", false) ?: false
            )
        }.fold(
            onSuccess = { FluxsResult.Success(it) },
            onFailure = { FluxsResult.Error(it.toHumanMessage()) }
        )
    }

    private fun cacheLatestConversationPage(detail: ConversationDetail) {
        // The latest page is merged with cached history before writing, so older cached messages
        // are not lost.
        FluxsConversationDiskCache.putConversation(
            accountKey = cacheAccountKey(),
            detail = mergeLatestConversationPageWithCache(detail)
        )
    }

    private fun cacheOlderConversationPage(detail: ConversationDetail) {
        // An older page is put in front of what is cached, extending the stored history backwards.
        FluxsConversationDiskCache.putConversation(
            accountKey = cacheAccountKey(),
            detail = mergeOlderConversationPageWithCache(detail)
        )
    }

    private fun mergeLatestConversationPageWithCache(detail: ConversationDetail): ConversationDetail {
        val cached = FluxsConversationDiskCache.getConversation(
            accountKey = cacheAccountKey(),
            channel = detail.channel,
            conversationId = detail.id
        ) ?: return detail
        // The incoming page is taken as oldest-first, so its first message marks where it joins
        // the cached history.
        val oldestIncomingId = detail.messages.firstOrNull()?.id
        val incomingIds = detail.messages.map { it.id }.toSet()
        // Keep cached messages that precede the incoming latest page.
        val mergedMessages = deduplicateConversationMessages(
            (if (!oldestIncomingId.isNullOrBlank()) {
                // Cached messages stop at the oldest incoming id, and ids also present in the
                // incoming page are dropped so the fresh copies are kept. Ids that do not both
                // parse as numbers count as older whenever they differ.
                cached.messages
                    .takeWhile { it.id != oldestIncomingId }
                    .filter { it.id !in incomingIds && isOlderMessageId(it.id, oldestIncomingId) }
            } else {
                emptyList()
            }) + detail.messages
        )
        // Fresh fields win, and cached ones fill gaps. For example, cached [1,2,3,4] and incoming
        // [3,4,5] keep [1,2] from the cache and give [1,2,3,4,5]. hasOlderMessages holds if either
        // side has older messages.
        return detail.copy(
            messages = mergedMessages,
            pinnedMessage = detail.pinnedMessage ?: cached.pinnedMessage,
            channelInfo = detail.channelInfo ?: cached.channelInfo,
            groupInfo = detail.groupInfo ?: cached.groupInfo,
            otherUserProfile = detail.otherUserProfile ?: cached.otherUserProfile,
            hasOlderMessages = cached.hasOlderMessages || detail.hasOlderMessages,
            oldestLoadedMessageId = mergedMessages.firstOrNull()?.id ?: detail.oldestLoadedMessageId ?: cached.oldestLoadedMessageId
        )
    }

    private fun mergeOlderConversationPageWithCache(detail: ConversationDetail): ConversationDetail {
        val cached = FluxsConversationDiskCache.getConversation(
            accountKey = cacheAccountKey(),
            channel = detail.channel,
            conversationId = detail.id
        ) ?: return detail
        // The older page comes first, then the cache, and a duplicate keeps the incoming copy. For
        // example, incoming [1,2,3] and cached [3,4,5] give [1,2,3,4,5] with the fresh 3.
        val mergedMessages = deduplicateConversationMessages(detail.messages + cached.messages)
        return detail.copy(
            messages = mergedMessages,
            pinnedMessage = detail.pinnedMessage ?: cached.pinnedMessage,
            channelInfo = detail.channelInfo ?: cached.channelInfo,
            groupInfo = detail.groupInfo ?: cached.groupInfo,
            otherUserProfile = detail.otherUserProfile ?: cached.otherUserProfile,
            hasOlderMessages = detail.hasOlderMessages,
            oldestLoadedMessageId = mergedMessages.firstOrNull()?.id ?: detail.oldestLoadedMessageId ?: cached.oldestLoadedMessageId
        )
    }

    /**
     * Keeps the first occurrence of each id. In the latest-page merge cached copies of incoming ids
     * are removed beforehand, and in the older-page merge the incoming copy wins.
     */
    private fun deduplicateConversationMessages(messages: List<ConversationMessage>): List<ConversationMessage> {
        // set.add returns false for an id already seen, which filters out later copies while
        // keeping the order.
        val seen = linkedSetOf<String>()
        return messages.filter { message ->
            seen.add(message.id)
        }
    }

    // Numeric ids compare by value; any other differing id counts as older.
    private fun isOlderMessageId(candidateId: String, referenceId: String): Boolean {
        val candidateLong = candidateId.toLongOrNull()
        val referenceLong = referenceId.toLongOrNull()
        // For example, "99" is older than "100" by value, while "a1" against "b2" counts as older
        // only because the two differ.
        return if (candidateLong != null && referenceLong != null) {
            candidateLong < referenceLong
        } else {
            candidateId != referenceId
        }
    }

    private fun sliceConversationMessages(
        allMessages: List<ConversationMessage>,
        limit: Int,
        beforeMessageId: String?
    ): ConversationPageResult {
        // A limit below 1 is treated as 1.
        val safeLimit = limit.coerceAtLeast(1)
        // The page ends just before beforeMessageId. An unknown or blank id ends it at the list's
        // end.
        val endExclusive = if (beforeMessageId.isNullOrBlank()) {
            allMessages.size
        } else {
            allMessages.indexOfFirst { it.id == beforeMessageId }
                .takeIf { it >= 0 }
                ?: allMessages.size
        }
        // For example, 25 messages with the before id at index 20 and limit 10 give start 10, page
        // 10..19, and hasOlderMessages true.
        val start = (endExclusive - safeLimit).coerceAtLeast(0)
        val pageMessages = allMessages.subList(start, endExclusive).map { message ->
            message.copy()
        }
        return ConversationPageResult(
            messages = pageMessages,
            hasOlderMessages = start > 0,
            oldestMessageId = pageMessages.firstOrNull()?.id
        )
    }

    // Centers the page on the target message, shifting it back when it would run past the end.
    private fun sliceConversationMessagesAround(
        allMessages: List<ConversationMessage>,
        limit: Int,
        aroundMessageId: String?
    ): ConversationPageResult {
        val safeLimit = limit.coerceAtLeast(1)
        val targetIndex = allMessages.indexOfFirst { it.id == aroundMessageId }
        if (targetIndex < 0) {
            // An unknown target falls back to the newest page.
            return sliceConversationMessages(allMessages, limit, null)
        }
        // Messages placed before the target: limit 10 gives 4 earlier messages, the target, then 5
        // later ones.
        val before = ((safeLimit - 1) / 2).coerceAtLeast(0)
        // The window is moved back when it would run past the end. For example, 12 messages,
        // target index 10 and limit 5 give a proposed start of 8, an end clamped to 12, and a
        // final start of 7.
        val start = (targetIndex - before)
            .coerceAtLeast(0)
            .let { proposedStart ->
                val endExclusive = (proposedStart + safeLimit).coerceAtMost(allMessages.size)
                (endExclusive - safeLimit).coerceAtLeast(0)
            }
        // With the start above, the page spans 7..11 and still contains the target.
        val endExclusive = (start + safeLimit).coerceAtMost(allMessages.size)
        val pageMessages = allMessages.subList(start, endExclusive).map { message ->
            message.copy()
        }
        return ConversationPageResult(
            messages = pageMessages,
            hasOlderMessages = start > 0,
            oldestMessageId = pageMessages.firstOrNull()?.id
        )
    }

    private fun buildLocalConversationSearchResults(
        messages: List<ConversationMessage>,
        query: String
    ): List<ConversationSearchResult> = messages.asReversed()
        .filter { it.body.contains(query, ignoreCase = true) }
        .map {
            ConversationSearchResult(
                messageId = it.id,
                authorLabel = it.authorLabel,
                excerpt = buildConversationSearchExcerpt(it.body, query),
                timeLabel = it.timeLabel
            )
        }

    private fun buildConversationSearchExcerpt(body: String, query: String): String {
        val normalizedBody = body.trim()
        if (normalizedBody.isBlank()) {
            return ""
        }
        val bodyLower = normalizedBody.lowercase()
        val queryLower = query.trim().lowercase()
        if (queryLower.isBlank()) {
            // A blank query returns the first 180 characters without an ellipsis.
            return normalizedBody.take(180)
        }
        val matchIndex = bodyLower.indexOf(queryLower)
        // With no match, the first 180 characters are returned, with "..." when the body is
        // longer.
        if (matchIndex < 0) {
            return normalizedBody.take(180).let { preview ->
                if (normalizedBody.length > 180) preview.trimEnd() + "..." else preview
            }
        }
        // Up to 90 characters on each side of the match. For example, a match at 200 with a
        // 5-letter query in a 400-character body gives "..." plus characters 110..295 plus "...".
        val start = (matchIndex - 90).coerceAtLeast(0)
        val end = (matchIndex + queryLower.length + 90).coerceAtMost(normalizedBody.length)
        val withPrefix = buildString {
            if (start > 0) append("...")
            append(normalizedBody.substring(start, end).trim())
            if (end < normalizedBody.length) append("...")
        }
        return withPrefix
    }

    private fun parseConversationPage(document: JSONObject, messages: List<ConversationMessage>): ConversationPageResult {
        // Missing pagination means no older messages. The oldest id falls back to the first
        // message.
        val pagination = document.optJSONObject("pagination")
        return ConversationPageResult(
            messages = messages,
            hasOlderMessages = pagination?.optBoolean("has_older_messages", false) ?: false,
            oldestMessageId = pagination?.opt("oldest_message_id")?.toString()?.takeIf { it.isNotBlank() }
                ?: messages.firstOrNull()?.id
        )
    }

    private fun parseChannelPostPage(document: JSONObject, messages: List<ConversationMessage>): ConversationPageResult {
        // Same as parseConversationPage, with the post-named pagination keys.
        val pagination = document.optJSONObject("pagination")
        return ConversationPageResult(
            messages = messages,
            hasOlderMessages = pagination?.optBoolean("has_older_posts", false) ?: false,
            oldestMessageId = pagination?.opt("oldest_post_id")?.toString()?.takeIf { it.isNotBlank() }
                ?: messages.firstOrNull()?.id
        )
    }

    private fun JSONObject.toConversationMessage(): ConversationMessage {
        val sender = optJSONObject("sender")
        val sentByMe = optBoolean("sent_by_me")
        val direction = optString("direction")
        val authorLabel = sender?.optString("name").sanitizeApiText().orEmpty()
        // The author label is my own label when sent_by_me is set, else the sender's name, else a
        // visitor label for direction "visitor", else an operator label.
        val resolvedAuthorLabel = when {
            sentByMe -> "Вы"
            authorLabel.isNotBlank() -> authorLabel
            direction == "visitor" -> "Посетитель"
            else -> "Оператор"
        }
        return ConversationMessage(
            id = opt("id")?.toString().orEmpty(),
            authorLabel = resolvedAuthorLabel,
            body = optString("body").sanitizeApiText(),
            timeLabel = formatTimestamp(optString("created_at")),
            isMine = sentByMe,
            authorAvatarUrl = sender?.optString("avatar_url").sanitizeApiText().takeIf { it.isNotBlank() },
            attachments = toMessageAttachments(),
            canDelete = optBoolean("can_delete", false),
            isRead = optBoolean("is_read"),
            reactions = (optJSONArray("reactions") ?: JSONArray()).toMessageReactions()
        )
    }

    // The first non-blank of four keys, so "title" is used when news_title and newsTitle are
    // blank.
    private fun JSONObject.channelPostNewsTitle(): String =
        listOf("news_title", "newsTitle", "title", "headline")
            .asSequence()
            .map { key -> optString(key).sanitizeApiText() }
            .firstOrNull { !it.isNullOrBlank() }
            .orEmpty()

    private fun JSONObject.toChannelPostMessage(): ConversationMessage {
        val author = optJSONObject("author")
        val authorLabel = author?.optString("name").sanitizeApiText().orEmpty()
        // published_at is preferred, with created_at as the fallback.
        val timestamp = optString("published_at").sanitizeApiText().takeUnless { it.isNullOrBlank() }
            ?: optString("created_at").sanitizeApiText()
        val reactions = (optJSONArray("reactions") ?: JSONArray()).toMessageReactions()
        // Posts are never mine and always read. Reactions, comments and comment posting default to
        // allowed when their keys are missing, and the comment count is clamped at zero.
        return ConversationMessage(
            id = opt("id")?.toString().orEmpty(),
            authorLabel = authorLabel.ifBlank { "Канал" },
            body = optString("body").sanitizeApiText(),
            timeLabel = formatTimestamp(timestamp),
            isMine = false,
            authorAvatarUrl = author?.optString("avatar_url").sanitizeApiText().takeIf { it.isNotBlank() },
            attachments = toMessageAttachments(),
            canDelete = optBoolean("can_delete", false),
            isRead = true,
            reactions = reactions,
            isPinned = optBoolean("is_pinned"),
            canPin = optBoolean("can_pin"),
            canReact = optBoolean("can_react", true),
            canComment = optBoolean("can_comment", true),
            commentsEnabled = optBoolean("comments_enabled", true),
            commentsCount = optInt("comments_count", 0).coerceAtLeast(0),
            canEdit = optBoolean("can_edit", false),
            newsTitle = channelPostNewsTitle(),
            webUrl = optString("web_url").sanitizeApiText(),
            sourceChannelTitle = optJSONObject("source_channel")?.optString("title").sanitizeApiText().orEmpty(),
            canRefreshTelegramMedia = optBoolean("can_refresh_telegram_media", false)
        )
    }

    // Private parsers that turn API JSON into comments, replies, reactions, search results and
    // attachments, plus the helpers that build attachment URLs and read the image flag.
    private const val DEFAULT_API_BASE_URL = "https://api-host.example/api/mobile"

    private fun parseChannelPostCommentsPage(document: JSONObject): ChannelPostCommentsPage {
        // A missing comments array gives an empty page.
        val comments = (document.optJSONArray("comments") ?: JSONArray()).toChannelPostComments()
        val pagination = document.optJSONObject("pagination")

        // Oldest and newest ids fall back to the first and last parsed comments, and the count
        // defaults to the number parsed.
        return ChannelPostCommentsPage(
            comments = comments,
            hasOlderComments = pagination?.optBoolean("has_older_comments", false) == true,
            oldestCommentId = pagination?.opt("oldest_comment_id")?.toString()?.takeIf { it.isNotBlank() }
                ?: comments.firstOrNull()?.id,
            newestCommentId = pagination?.opt("newest_comment_id")?.toString()?.takeIf { it.isNotBlank() }
                ?: comments.lastOrNull()?.id,
            commentsCount = document.optInt("comments_count", comments.size).coerceAtLeast(0),
            canComment = document.optBoolean("can_comment", true),
        )
    }

    private fun JSONObject.toChannelPostComment(): ChannelPostComment {
        val author = optJSONObject("author")
        val authorName = author?.optString("name").sanitizeApiText().orEmpty()
        // created_at is preferred, with updated_at as the fallback.
        val createdAt = optString("created_at").sanitizeApiText()
            .ifBlank { optString("updated_at").sanitizeApiText() }
        val reply = optJSONObject("reply_to")
        val replyAuthor = reply
            ?.optJSONObject("author")
            ?.optString("name")
            .sanitizeApiText()
            .orEmpty()
        val replyId = reply?.opt("")?.toString()?.trim().orEmpty()

        // replyTo is set only when a reply_to object exists and yields a non-blank id.
        return ChannelPostComment(
            id = opt("")?.toString().orEmpty(),
            postId = opt("post_id")?.toString().orEmpty(),
            authorLabel = authorName.ifBlank { "" },
            body = optString("body").sanitizeApiText(),
            timeLabel = formatTimestamp(createdAt),
            authorAvatarUrl = author?.optString("avatar_url").sanitizeApiText().takeIf { it.isNotBlank() },
            canDelete = optBoolean("can_delete", false),
            attachments = toMessageAttachments(),
            reactions = (optJSONArray("reactions") ?: JSONArray()).toMessageReactions(),
            replyTo = if (reply != null && replyId.isNotBlank()) {
                ChannelPostCommentReply(
                    id = replyId,
                    authorLabel = replyAuthor.ifBlank { "" },
                    body = reply.optString("body").sanitizeApiText(),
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
                // A comment that fails to parse is skipped instead of failing the whole page.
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
                // Negative counts are clamped to zero.
                val count = item.optInt("count", 0).coerceAtLeast(0)
                val myCount = item.optInt("my_count", 0).coerceAtLeast(0)
                // Entries with no count, no count of my own and no reaction by me are dropped.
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
                // Entries that fail to parse are skipped, so one bad message does not lose the
                // page.
                runCatching { item.toConversationMessage() }.getOrNull()?.let { add(it) }
            }
        }
    }

    private fun JSONArray.toChannelPostMessages(): List<ConversationMessage> {
        return buildList {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                // The same skip-on-failure rule applies to channel posts.
                runCatching { item.toChannelPostMessage() }.getOrNull()?.let { add(it) }
            }
        }
    }

    // Unlike the list parsers above, a non-object entry throws JSONException here and fails the
    // search.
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
                        authorLabel = if (item.optBoolean("sent_by_me") || senderName.isBlank()) "" else senderName,
                        excerpt = item.optString("excerpt").sanitizeApiText()
                            .ifBlank { item.optString("body").sanitizeApiText() },
                        timeLabel = formatTimestamp(item.optString("created_at")),
                    ),
                )
            }
        }
    }

    private fun JSONObject.toMessageAttachments(): List<MessageAttachment> {
        fun JSONObject.toAttachment(): MessageAttachment? {
            // An attachment without any usable URL is dropped.
            val url = attachmentUrlCandidate()
            if (url.isBlank()) {
                return null
            }
            // The name falls back to file_name, then to a fixed label.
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
            // The first positive size among three keys is used, else 0.
            val fileSize = listOf("size", "size_bytes", "attachment_size")
                .firstNotNullOfOrNull { key -> optLong(key).takeIf { it > 0 } }
                ?: 0L
            // Video is checked first, and an item judged to be video is never flagged as an image.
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

        // The attachments array wins. The single "attachment" object is read only when the array
        // gives nothing.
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
        // Keys in priority order. Each value is made absolute, blanks and duplicates are removed,
        // and the first URL that isTelegramCdnUrl rejects is skipped in favour of the next.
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
        // The URL is trimmed and lowercased before matching.
        val normalized = url.trim().lowercase()
        return normalized.contains("") && normalized.contains(".telesco.pe/")
    }

    private fun absoluteAttachmentUrl(rawUrl: String): String {
        val value = rawUrl.trim()
        if (value.isBlank()) {
            return ""
        }
        return when {
            // A protocol-relative URL gets https, and absolute http or https URLs are kept as they
            // are. Any other value is joined to the site root of DEFAULT_API_BASE_URL with a
            // slash.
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
        // Accepts a boolean, a number (non-zero means true) or the strings "1", "true", "0" and
        // "false" in any case. Anything else is null, so callers go on to the other checks.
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

    private fun JSONObject.parseApiVideoFlag(): Boolean? {
        // Same rules as parseApiImageFlag, read from is_video.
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
        // Compares four type keys exactly with the expected words, ignoring case, so a type of
        // "Photo" matches "photo".
        val expected = expectedValues.map { it.lowercase() }.toSet()
        return listOf("type", "kind", "media_type", "attachment_type")
            .asSequence()
            .map { optString(it).sanitizeApiText().lowercase() }
            .any { expected.contains(it) }
    }

    private fun detectAttachmentIsImage(mimeType: String, url: String, fileName: String): Boolean {
        // The URL may end with a query string after the extension, as in a.jpg?x=1; the file name
        // must end with the extension.
        return mimeType.startsWith("image/", ignoreCase = true) ||
            Regex("""\.(avif|bmp|gif|heic|jpe?g|png|svg|webp)(\?.*)?$""", RegexOption.IGNORE_CASE).containsMatchIn(url) ||
            Regex("""\.(avif|bmp|gif|heic|jpe?g|png|svg|webp)$""", RegexOption.IGNORE_CASE).containsMatchIn(fileName)
    }

    private fun detectAttachmentIsVideo(mimeType: String, url: String, fileName: String): Boolean {
        // Same layout as the image check, with video extensions.
        return mimeType.startsWith("video/", ignoreCase = true) ||
            Regex("""\.(3gp|m4v|mkv|mov|mp4|mpeg|mpg|ogv|webm)(\?.*)?$""", RegexOption.IGNORE_CASE).containsMatchIn(url) ||
            Regex("""\.(3gp|m4v|mkv|mov|mp4|mpeg|mpg|ogv|webm)$""", RegexOption.IGNORE_CASE).containsMatchIn(fileName)
    }

    private fun buildUserSecondaryLine(username: String?, email: String?, phone: String?): String {
        // Username (with "@" in front), email and phone, joined by a bullet, with blanks and
        // duplicates removed.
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
        if (url.isBlank()) {
            return null
        }
        // Same MIME fallback chain as toMessageAttachments.
        val mimeType = optString("mime").sanitizeApiText().ifBlank {
            optString("mime_type").sanitizeApiText().ifBlank {
                optString("attachment_mime").sanitizeApiText().ifBlank {
                    optString("content_type").sanitizeApiText()
                }
            }
        }
        // The name has one more fallback than in toMessageAttachments: original_name.
        val fileName = optString("name").sanitizeApiText().ifBlank {
            optString("file_name").sanitizeApiText().ifBlank {
                optString("original_name").sanitizeApiText().ifBlank {
                    "Attachment"
                }
            }
        }
        val size = optLong("size").takeIf { it > 0 }
            ?: optLong("size_bytes").takeIf { it > 0 }
            ?: optLong("attachment_size").takeIf { it > 0 }
            ?: 0L
        // Same rule: video first, never both video and image.
        val isVideo = parseApiVideoFlag() == true ||
            mediaTypeMatches("video") ||
            detectAttachmentIsVideo(mimeType, url, fileName)
        val isImage = !isVideo && (
            parseApiImageFlag() == true ||
                mediaTypeMatches("photo", "image") ||
                detectAttachmentIsImage(mimeType, url, fileName)
            )
        return MessageAttachment(
            url = url,
            name = fileName,
            mimeType = mimeType,
            sizeBytes = size,
            isImage = isImage,
            isVideo = isVideo,
        )
    }

    private fun JSONArray.firstPreviewAttachment(): MessageAttachment? {
        // Returns the first entry that yields a URL and skips non-objects.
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
        // Any non-empty company object marks the item as company-scoped.
        optJSONObject("company")?.let { companyObj ->
            if (companyObj.length() > 0) {
                return true
            }
        }

        // Otherwise a positive company_id, as a number or a numeric string, marks it. "0", "abc"
        // or a missing key do not.
        val companyIdRaw = opt("company_id")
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
        // The time comes from last_message_at, then updated_at, then created_at.
        val isoTime = optString("last_message_at").sanitizeApiText().ifBlank {
            optString("updated_at").sanitizeApiText().ifBlank {
                optString("created_at").sanitizeApiText()
            }
        }
        val assigneeName = optJSONObject("assignee")?.optString("name").sanitizeApiText().orEmpty()
        val statusLabel = optString("status_label").sanitizeApiText()
        // The subtitle joins company, status and assignee with " - ", leaving out blank parts.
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
        // The id is company and task joined by ':', matching what parseTaskConversationId expects.
        val convId = buildTaskConversationId(companyId, taskId)
        return ConversationPreview(
            id = convId,
            title = optString("title").sanitizeApiText().ifBlank { "Task #$taskId" },
            subtitle = detailsParts.joinToString(" - "),
            badgeText = statusLabel.ifBlank { "Task" },
            lastMessage = optString("last_message_preview").sanitizeApiText().ifBlank {
                optString("description").sanitizeApiText()
            },
            timeLabel = formatTimestamp(isoTime),
            sortTimestamp = parseTimestampMillis(isoTime),
            unreadCount = optInt("unread_count", 0),
            true,
            false,
        )
    }

    private fun JSONObject.toChannelPreview(): ConversationPreview {
        val lastPost = optJSONObject("last_post")
        // The preview text uses last_post_preview, then the last post's body.
        val preview = optString("last_post_preview").sanitizeApiText().ifBlank {
            lastPost?.optString("body").sanitizeApiText().orEmpty()
        }
        // The time uses last_post_at, then the last post's published_at, then its created_at.
        val isoTime = optString("last_post_at").sanitizeApiText().ifBlank {
            lastPost?.optString("published_at").sanitizeApiText().orEmpty().ifBlank {
                lastPost?.optString("created_at").sanitizeApiText().orEmpty()
            }
        }
        val snippetAttachments = lastPost?.toMessageAttachments().orEmpty()
        // The preview picture is the first image with a URL, then any attachment with a URL, then
        // the single attachment object, then the raw array.
        val previewAttachment = snippetAttachments.firstOrNull { it.isImage && it.url.isNotBlank() }
            ?: snippetAttachments.firstOrNull { it.url.isNotBlank() }
            ?: lastPost?.optJSONObject("attachment")?.toPreviewAttachment()
            ?: lastPost?.optJSONArray("attachments")?.firstPreviewAttachment()
        return ConversationPreview(
            id = opt("id")?.toString().orEmpty(),
            title = optString("title").sanitizeApiText().ifBlank { "Канал" },
            subtitle = buildChannelSubtitle(),
            badgeText = buildChannelBadge(),
            lastMessage = preview,
            timeLabel = formatTimestamp(isoTime),
            sortTimestamp = parseTimestampMillis(isoTime),
            unreadCount = optInt("unread_count"),
            true,
            false,
            lastAttachment = previewAttachment,
            avatarUrl = optString("avatar_url").sanitizeApiText().takeIf { it.isNotBlank() },
        )
    }

    private fun JSONObject.toPublicChannelCatalogItem(): PublicChannelCatalogItem {
        val owner = optJSONObject("owner")
        val ownerUsername = owner?.optString("username").sanitizeApiText().takeIf { it.isNotBlank() }
        val ownerEmail = owner?.optString("email").sanitizeApiText()
        val ownerUserId = opt("owner_user_id")?.toString()?.takeIf { it.isNotBlank() }
        // The owner label is the name, then "@username", then the email, then "User #" with the
        // owner id, then the app name.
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
            description = optString("description").sanitizeApiText(),
            avatarUrl = optString("avatar_url").sanitizeApiText().takeIf { it.isNotBlank() },
            ownerLabel = ownerName,
            subscribersCount = optInt("subscribers_count", 0),
            lastPostPreview = optString("last_post_preview").sanitizeApiText(),
            lastPostTimeLabel = formatTimestamp(lastPostAtIso),
            sortTimestamp = parseTimestampMillis(lastPostAtIso),
            isMember = optBoolean("is_member"),
            myRole = optString("my_role").sanitizeApiText().takeIf { it.isNotBlank() },
            canJoin = optBoolean("can_join", !optBoolean("is_member")),
            canLeave = optBoolean("can_leave", false),
        )
    }

    private fun JSONObject.toChannelInviteLink(): ChannelInviteLink {
        val token = optString("token").sanitizeApiText()
        // When no url comes back, one is built from the token. With neither, the url is empty.
        val url = optString("url").sanitizeApiText().ifBlank {
            if (token.isNotBlank()) "https://app.example/join/channel/$token" else ""
        }
        return ChannelInviteLink(
            token = token,
            url = url,
            joinedCount = optInt("joined_count", 0),
            lastJoinedAtLabel = formatTimestamp(optString("last_joined_at").sanitizeApiText()),
        )
    }

    private fun JSONObject.buildChannelSubtitle(): String {
        val description = optString("description").sanitizeApiText()
        // The description wins. Otherwise the subscriber count is shown when positive, else a
        // fixed line.
        if (description.isNotBlank()) {
            return description
        }
        val subscribers = optInt("subscribers_count", 0)
        return if (subscribers > 0) {
            "Подписчиков: $subscribers"
        } else {
            "Канал Fluxs"
        }
    }

    private fun JSONObject.buildChannelBadge(): String {
        return "Канал"
    }

    private fun JSONObject.buildChannelPolicyNote(): String {
        return when {
            // The note depends only on can_publish, defaulting to the read-only text.
            optBoolean("can_publish") -> "Вы можете публиковать посты и вложения прямо из Android."
            else -> "Канал доступен для чтения. Писать сюда могут только owner/admin."
        }
    }

    private fun JSONObject.toDirectConversationPreview(): ConversationPreview {
        val otherUser = optJSONObject("other_user")
        val unreadCount = optInt("unread_count")
        val lastMessagePreview = optString("last_message_preview").sanitizeApiText()
        val lastMessageAt = optString("last_message_at").sanitizeApiText()
        val awaitingReply = optBoolean("awaiting_reply")
        val previewAttachment = optJSONObject("last_attachment")?.toPreviewAttachment()
        return ConversationPreview(
            id = opt("id")?.toString().orEmpty(),
            title = buildDirectConversationTitle(),
            subtitle = buildDirectConversationSubtitle(),
            badgeText = buildDirectConversationBadge(),
            lastMessage = lastMessagePreview,
            timeLabel = formatTimestamp(lastMessageAt),
            sortTimestamp = parseTimestampMillis(lastMessageAt),
            unreadCount = unreadCount,
            hasMessages = !lastMessagePreview.isNullOrBlank() || !lastMessageAt.isNullOrBlank() || previewAttachment != null,
            canDelete = optBoolean("can_delete", true),
            isGroup = optString("type") == "group",
            siteId = otherUser?.opt("id")?.toString(),
            avatarUrl = optString("avatar_url").sanitizeApiText().ifBlank {
                optJSONObject("group")?.optString("avatar_url").sanitizeApiText().ifBlank {
                    otherUser?.optString("avatar_url").sanitizeApiText()
                }.ifBlank { null }
            },
            statusMediaUrl = otherUser?.optString("status_media_url").sanitizeApiText(),
            lastAttachment = previewAttachment,
            awaitingReply = awaitingReply,
        )
    }

    private fun JSONObject.toGroupInfo(): GroupInfo? {
        // Only "group" conversations that have a group object produce info.
        if (optString("type") != "group") return null
        val group = optJSONObject("group") ?: return null
        val adminUserId = group.opt("admin_user_id")?.toString()?.takeIf { it.isNotBlank() }
        val membersArray = group.optJSONArray("members") ?: JSONArray()
        val members = buildList {
            for (index in 0 until membersArray.length()) {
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
                        isAdmin = adminUserId != null && adminUserId == id,
                        username = item.optString("username").sanitizeApiText(),
                        statusLabel = item.optString("status_label").sanitizeApiText(),
                        statusMediaUrl = item.optString("status_media_url").sanitizeApiText(),
                    ),
                )
            }
        }
        return GroupInfo(
            title = group.optString("title").sanitizeApiText().ifBlank {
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

    private fun JSONObject.toChannelInfo(): ChannelInfo? {
        // Only "channel" payloads produce info.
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
            badgeText = buildConversationBadge(),
            lastMessage = lastPreview,
            timeLabel = formatTimestamp(effectiveLastMessageAt),
            sortTimestamp = parseTimestampMillis(effectiveLastMessageAt),
            unreadCount = optInt("unread_by_admin"),
            hasMessages = !lastPreview.isNullOrBlank() || !lastMessageAt.isNullOrBlank() || !firstMessageAt.isNullOrBlank() || previewAttachment != null,
            canDelete = optBoolean("can_delete", true),
            siteId = siteId,
            siteName = siteName,
            siteDomain = siteDomain,
            lastAttachment = previewAttachment,
        )
    }

    private fun JSONObject.buildDirectConversationTitle(): String {
        val explicitTitle = optString("title").sanitizeApiText()
        if (explicitTitle.isNotBlank()) return explicitTitle
        val otherUser = optJSONObject("other_user")
        val name = otherUser?.optString("name").sanitizeApiText()
        val email = otherUser?.optString("email").sanitizeApiText()
        // The title is the explicit title, then the other user's name or email, then a group or
        // dialog word.
        return when {
            name.isNotBlank() -> name
            email.isNotBlank() -> email
            optString("type") == "group" -> "Группа"
            else -> "Диалог"
        }
    }

    private fun JSONObject.buildDirectConversationSubtitle(): String {
        val explicitSubtitle = optString("subtitle").sanitizeApiText()
        if (explicitSubtitle.isNotBlank()) return explicitSubtitle
        val otherUser = optJSONObject("other_user")
        val username = otherUser?.optString("username").sanitizeApiText()
        // The subtitle is the explicit subtitle, then "@username", then the email, which may be
        // empty.
        if (username.isNotBlank()) return "@$username"
        return otherUser?.optString("email").sanitizeApiText()
    }

    private fun JSONObject.buildDirectConversationBadge(): String {
        // Two badge words: one for groups, one for all other types.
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

        // The title is the visitor name, then the lead name, then a visitor label with the chat
        // id, such as one ending "#17" for id 17.
        return "Посетитель #${opt("id")?.toString().orEmpty()}"
    }

    private fun JSONObject.buildConversationSubtitle(): String {
        val site = optJSONObject("site")
        val siteName = site?.optString("name").sanitizeApiText().takeIf { it.isNotBlank() } ?: "Сайт"
        val siteDomain = site?.optString("domain").sanitizeApiText()
        return if (siteDomain.isBlank()) siteName else "$siteName • $siteDomain"
    }

    private fun JSONObject.buildConversationBadge(): String {
        val assignment = optJSONObject("assignment")
        val takenBy = assignment?.optInt("taken_by_user_id") ?: 0
        val isAssignedToMe = assignment?.optBoolean("is_assigned_to_me") == true
        // Order matters. Taken and assigned to me gives "In progress", assigned but not taken
        // gives "Assigned to me", and otherwise unread messages give "Needs reply".
        return when {
            takenBy > 0 && isAssignedToMe -> "In progress"
            isAssignedToMe -> "Assigned to me"
            optInt("unread_by_admin") > 0 -> "Needs reply"
            else -> "Site chat"
        }
    }

    private fun JSONArray?.toFluxsIceServers(): List<FluxsIceServer> {
        if (this == null) return emptyList()
        val result = mutableListOf<FluxsIceServer>()
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            // urls may be an array or a single string. Servers left with no URL are dropped.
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
                // Each object becomes a call payload; non-objects are skipped.
                add(item.toFluxsCallPayload())
            }
        }
    }

    private fun JSONArray?.toFluxsCallEvents(): List<FluxsCallEvent> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                // A missing payload becomes an empty JSON object rather than null.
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

    private fun JSONObject.toFluxsCallPayload(): FluxsCallPayload {
        // Ids are read through opt so numeric values become text. Participants default to an empty
        // list.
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
        // Only imageUrl is nullable; the other fields are empty when absent.
        return LinkPreviewPayload(
            url = optString("url").sanitizeApiText(),
            title = optString("title").sanitizeApiText(),
            description = optString("description").sanitizeApiText(),
            provider = optString("provider").sanitizeApiText(),
            imageUrl = optString("image_url").sanitizeApiText().takeIf { it.isNotBlank() },
            type = optString("type").sanitizeApiText(),
        )
    }

    private fun JSONArray?.toBotCommandCatalog(): List<BotCommandCatalog> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                // One leading slash is removed, so "/start" becomes "start". Blank commands are
                // skipped, and duplicates that differ only in case keep the first.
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
        // The profile fields are all text; bot flags default to false.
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
        // Holds the last I/O error, which is thrown if every base URL fails that way.
        var lastError: Exception? = null
        // return@forEach moves on to the next URL. orderedMobileBaseUrls is read again for each
        // "last URL" check.
        FluxsApiEndpoint.orderedMobileBaseUrls().forEach { baseUrl ->
            FluxsApiEndpoint.logAttempt(baseUrl, path)
            val connection = FluxsApiEndpoint.openMobileConnection(baseUrl, path).apply {
                requestMethod = method
                connectTimeout = 8000
                readTimeout = 20000
                setRequestProperty("Accept", "application/json")
                if (requiresAuth) {
                    // A blank token throws before any network I/O. It is an IllegalStateException,
                    // not an IOException, so it ends the loop with no retry.
                    val token = sessionStore.accessToken
                    if (token.isBlank()) {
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
                // The body is written only when given, closing the writer before the response is
                // read.
                if (jsonBody != null) {
                    BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use { writer ->
                        writer.write(jsonBody.toString())
                    }
                }

                // responseCode sends the request if it has not been sent yet and waits for the
                // reply.
                val status = connection.responseCode
                val stream = if (status in 200..299) {
                    connection.inputStream
                } else {
                    // errorStream is null when an error reply has no body; the body is then empty.
                    connection.errorStream
                }
                // A null stream gives an empty body, which parseJsonObject later rejects.
                val body = stream
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use(BufferedReader::readText)
                    .orEmpty()
                FluxsApiEndpoint.logHttpStatus(baseUrl, path, status, body)

                // 413 is never retried on another URL.
                if (status == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
                    throw IllegalStateException("Request failed.")
                }

                // 401 clears the stored session, and the error is returned without trying other
                // URLs.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    sessionStore.clearSession()
                    throw IllegalStateException("Request failed.")
                }

                // An interception page is retried on the next URL. On the last URL it becomes a
                // fixed error.
                if (FluxsApiEndpoint.looksLikeNetworkBlock(status, connection.contentType, body)) {
                    if (baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                        throw IllegalStateException("Server unavailable: connection appears intercepted.")
                    }
                    FluxsApiEndpoint.logRetry(baseUrl, "blocked-page HTTP $status")
                    return@forEach
                }

                // A retryable status moves on while URLs remain. Any other failure uses the
                // server's JSON message or the status code.
                if (status !in 200..299) {
                    if (FluxsApiEndpoint.isRetryableStatus(status) &&
                        baseUrl != FluxsApiEndpoint.orderedMobileBaseUrls().last()
                    ) {
                        FluxsApiEndpoint.logRetry(baseUrl, "HTTP $status")
                        return@forEach
                    }
                    val serverMessage = runCatching { parseJsonObject(body).optString("message") }
                        .getOrDefault("")
                    throw IllegalStateException(
                        serverMessage.ifBlank { "Server returned status $status." },
                    )
                }

                // The working URL is remembered so later calls can start with it.
                FluxsApiEndpoint.rememberSuccess(baseUrl)
                FluxsApiEndpoint.logSuccess(baseUrl)
                return HttpResponse(statusCode = status, body = body)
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
                // Each attempt's connection is closed, whether it returned, moved on or threw.
                connection.disconnect()
            }
        }

        // Reached only when every URL was skipped or failed.
        throw lastError ?: IllegalStateException("Request failed.")
    }

    private fun performMultipartRequest(
        method: String,
        path: String,
        textParts: Map<String, String>,
        attachments: List<OutgoingAttachment>,
        requiresAuth: Boolean,
        attachmentFieldName: String = "attachments[]",
    ): HttpResponse {
        // One random boundary per call, shared by every retry.
        val boundary = "----Fluxs${UUID.randomUUID()}"
        var lastError: IOException? = null

        FluxsApiEndpoint.orderedMobileBaseUrls().forEach { baseUrl ->
            FluxsApiEndpoint.logAttempt(baseUrl, path)
            val connection = FluxsApiEndpoint.openMobileConnection(baseUrl, path).apply {
                requestMethod = method
                connectTimeout = 8_000
                readTimeout = 20_000
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }
            // The token is checked per attempt; a blank one throws with no retry.
            if (requiresAuth) {
                val token = sessionStore.accessToken
                if (token.isBlank()) {
                    throw IllegalStateException("Request failed.")
                }
                FluxsApiEndpoint.setAuthorizationHeaders(connection, token)
            }
            try {
                // Each text part, then each file, is written with CRLF line ends. The final
                // boundary has two trailing dashes.
                DataOutputStream(connection.outputStream).use { output ->
                    textParts.forEach { (name, value) ->
                        output.writeBytes("--$boundary\r\n")
                        output.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                        output.write(value.toByteArray(Charsets.UTF_8))
                        output.writeBytes("\r\n")
                    }
                    attachments.forEach { attachment ->
                        output.writeBytes("--$boundary\r\n")
                        // The file name is cleaned so it cannot break the header.
                        val safeFileName = multipartSafeFileName(attachment.fileName)
                        output.writeBytes("Content-Disposition: form-data; name=\"$attachmentFieldName\"; filename=\"$safeFileName\"\r\n")
                        // A blank MIME type is sent as application/octet-stream.
                        val mime = attachment.mimeType.ifBlank { "application/octet-stream" }
                        output.writeBytes("Content-Type: $mime\r\n\r\n")
                        output.write(attachment.bytes)
                        output.writeBytes("\r\n")
                    }
                    output.writeBytes("--$boundary--\r\n")
                    output.flush()
                }
                val statusCode = connection.responseCode
                val body = (if (statusCode in 200..299) {
                    connection.inputStream
                } else {
                    // errorStream is null when an error reply has no body; the body is then empty.
                    connection.errorStream
                })?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                FluxsApiEndpoint.logHttpStatus(baseUrl, path, statusCode, body)
                // 413 and 401 are handled as in performRequest.
                if (statusCode == 413) {
                    throw IllegalStateException("Request failed.")
                }
                if (statusCode == 401) {
                    sessionStore.clearSession()
                    throw IllegalStateException("Request failed.")
                }
                // An interception page from the network is retried on the next base URL, if any
                if (FluxsApiEndpoint.looksLikeNetworkBlock(statusCode, connection.contentType, body)) {
                    if (baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                        throw IllegalStateException("Server unavailable: connection appears intercepted.")
                    }
                    FluxsApiEndpoint.logRetry(baseUrl, "blocked-page HTTP $statusCode")
                    return@forEach
                }
                if (statusCode !in 200..299) {
                    // The retry rules are the same as in performRequest.
                    if (FluxsApiEndpoint.isRetryableStatus(statusCode) && baseUrl != FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                        FluxsApiEndpoint.logRetry(baseUrl, "HTTP $statusCode")
                        return@forEach
                    }
                    val message = runCatching { parseJsonObject(body).optString("message") }
                        .getOrNull()
                        .orEmpty()
                    throw IllegalStateException(message.ifBlank { "Server returned status $statusCode." })
                }
                FluxsApiEndpoint.rememberSuccess(baseUrl)
                FluxsApiEndpoint.logSuccess(baseUrl)
                return HttpResponse(statusCode, body)
            } catch (exception: IOException) {
                lastError = exception
                FluxsApiEndpoint.logRetry(baseUrl, "${exception.javaClass.simpleName}: ${exception.message.orEmpty()}")
                if (baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) throw exception
            } finally {
                connection.disconnect()
            }
        }
        throw lastError ?: IllegalStateException("Request failed.")
    }

    private fun multipartSafeFileName(fileName: String, fallback: String = "attachment"): String {
        // Keeps the part after the last slash or backslash, replaces other characters with "_",
        // and trims. For example, "C:\docs\my report (1).pdf" gives "my_report__1_.pdf", cut to 96
        // characters.
        val sanitized = fileName
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .replace(Regex("[\\r\\n\"]"), "_")
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .trim('_', '.', ' ')
            .take(96)
        // A name that ends up blank becomes "attachment".
        return sanitized.ifBlank { fallback }
    }

    private fun parseJsonObject(body: String): JSONObject {
        // A blank body throws. Non-object JSON throws from the parser, and toHumanMessage turns
        // that into the generic text.
        if (body.isBlank()) throw IllegalStateException("Request failed.")
        return JSONObject(body)
    }

    // Manufacturer and model, or the app label when both are blank.
    private fun buildDeviceName(): String =
        listOfNotNull(
            Build.MANUFACTURER?.trim()?.takeIf { it.isNotBlank() },
            Build.MODEL?.trim()?.takeIf { it.isNotBlank() },
        )
            .joinToString(" ")
            .ifBlank { "Fluxs Android" }

    private fun formatTimestamp(rawValue: String?): String =
        if (rawValue.isNullOrBlank()) "" else runCatching {
            // Unparseable text is shown as received.
            OffsetDateTime.parse(rawValue).format(displayFormatter)
        }.getOrElse { rawValue }

    private fun parseTimestampMillis(rawValue: String?): Long =
        if (rawValue.isNullOrBlank()) 0 else runCatching {
            // Blank or unparseable text gives 0, so such items sort last in descending order.
            OffsetDateTime.parse(rawValue).toInstant().toEpochMilli()
        }.getOrDefault(0)

    private fun sanitizeApiText(text: String?): String {
        val trimmed = text?.trim().orEmpty()
        // optString returns "null" for JSON null, and that word in any case becomes empty.
        return if (trimmed.equals("null", ignoreCase = true)) "" else trimmed
    }

    // Distinct JVM name, since this extension and the function above have the same JVM signature.
    @JvmName("sanitizeApiTextExtension")
    private fun String?.sanitizeApiText(): String = sanitizeApiText(this)

    private data class HttpResponse(
        val statusCode: Int,
        val body: String
    )

    private data class TaskConversationIds(
        val companyId: String,
        val taskId: String
    )

    // Turns raw server error text into a short user-facing message.
    private fun sanitizeServerMessage(raw: String): String {
        // Runs of whitespace are collapsed so messages match the checks below.
        val collapsed = raw
            .replace(Regex("\\s+"), " ")
            .trim()
        if (collapsed.isBlank()) return ""

        val lower = collapsed.lowercase(Locale.getDefault())
        // Any mention of 413 or a too-large payload gives the upload-size hint.
        val isTooLarge = lower.contains("413") ||
            lower.contains("payload too large") ||
            lower.contains("request entity too large")
        if (isTooLarge) {
            return "Файл слишком большой для текущих серверных лимитов (413). Проверьте client_max_body_size, upload_max_filesize и post_max_size."
        }
        if (
            lower.contains("call to undefined method") ||
            lower.contains("undefined method")
        ) {
            return "На сервере ещё не обновлён модуль групп. Загрузите свежий backend-файл и очистите кэш."
        }
        // A missing route is a 404 or 405 text that mentions a channels path.
        val hasMissingChannelRoute =
            (lower.contains("404") || lower.contains("not found") || lower.contains("405") || lower.contains("method not allowed")) &&
                lower.contains("/channels/")
        if (hasMissingChannelRoute && lower.contains("/posts/")) {
            return "На сервере ещё нет API удаления поста канала. Обновите backend (routes + ChannelController) и очистите кэш."
        }
        if (hasMissingChannelRoute && lower.contains("/pin")) {
            return "На сервере ещё нет API закрепа постов канала. Обновите backend (routes + ChannelController) и очистите кэш."
        }
        // Markers of Cyrillic UTF-8 text decoded with a single-byte charset.
        if (collapsed.contains("\u0420\u00a0") || collapsed.contains("\u0420\u040b")) {
            return "Сервер вернул сообщение в некорректной кодировке. Проверьте свежесть backend-файлов и кэш."
        }
        // Parser, SQL or stack-trace text is replaced with a general message.
        if (lower.contains("namespace declaration") ||
            lower.contains("sqlstate[") ||
            lower.contains("syntax error") ||
            lower.contains("parseerror") ||
            lower.contains("stack trace") ||
            lower.contains("unexpectedvalueexception") ||
            lower.contains("vendor/laravel") ||
            lower.contains("fatal error") ||
            lower.contains("warning:") ||
            lower.contains("<!doctype") ||
            lower.contains("<html")
        ) {
            return "Сервер вернул техническую ошибку. Проверьте свежесть backend-файлов и очистите кэш приложения/сервера."
        }
        // Otherwise the collapsed server text is shown as it is.
        return collapsed
    }

    private fun Throwable.toHumanMessage(): String {
        return when (this) {
            is IllegalStateException -> {
                val sanitized = sanitizeServerMessage(this.message.orEmpty())
                sanitized.ifBlank { "Не удалось выполнить запрос к серверу. Повторите попытку." }
            }
            is IOException -> "Не удалось загрузить список чатов, отсутствует интернет-соединение."
            else -> "Не удалось выполнить запрос к серверу. Повторите попытку."
        }
    }

    // A plain-function wrapper; the JVM name keeps it apart from the extension.
    @JvmName("toHumanMessageOf")
    private fun toHumanMessage(error: Throwable): String = error.toHumanMessage()

    fun isRetryableConnectionError(message: String): Boolean {
        // Keyword match on the lowercased message. "api" matches any text containing those
        // letters.
        val normalized = message.lowercase(Locale.getDefault())
        return normalized.contains("backend") ||
            normalized.contains("api") ||
            normalized.contains("timeout") ||
            normalized.contains("timed out") ||
            normalized.contains("connection") ||
            normalized.contains("unable to resolve host") ||
            normalized.contains("failed to connect") ||
            normalized.contains("network") ||
            normalized.contains("интернет") ||
            normalized.contains("соединение")
    }

    private fun applyLocalConversationPins(
        channel: ConversationChannel,
        snapshot: HomeSectionSnapshot
    ): HomeSectionSnapshot {
        if (!isReady()) return snapshot

        val pinnedIds = conversationPinnedIds(channel)
        // Nothing changes when nothing is pinned locally or in the snapshot.
        if (pinnedIds.isEmpty() && snapshot.previews.none { it.isPinned }) {
            return snapshot
        }

        // isPinned from the server is replaced by the local set, so local prefs are the only
        // source of pins.
        val pinnedAwarePreviews = snapshot.previews
            .map { preview -> preview.copy(isPinned = pinnedIds.contains(preview.id)) }

        // A stable order: pinned first, the original order within each group. For example, [A,B,C]
        // with C pinned gives [C,A,B].
        return snapshot.copy(
            previews = pinnedAwarePreviews
                .withIndex()
                .sortedWith(
                    compareByDescending<IndexedValue<ConversationPreview>> { it.value.isPinned }
                        .thenBy { it.index }
                )
                .map { it.value }
        )
    }

    private fun conversationPinnedIds(channel: ConversationChannel): Set<String> {
        if (!isReady()) return emptySet()
        // Null from preferences becomes an empty set.
        return conversationPinsPrefs()
            .getStringSet(conversationPinsKey(channel), emptySet())
            .orEmpty()
    }

    private fun conversationPinsPrefs(): SharedPreferences {
        // Private preferences file, shared by all accounts and channels.
        return appContext.getSharedPreferences("fluxs_conversation_pins", Context.MODE_PRIVATE)
    }

    private fun conversationPinsKey(channel: ConversationChannel): String {
        // The key is the account key, a colon and the channel's storage key, so pins stay per
        // account and channel.
        return "${cacheAccountKey()}:${channel.storageKey}"
    }

    private fun cacheAccountKey(): String {
        // Active account id, then user id, then email. It may be empty when all three are blank.
        return sessionStore.activeAccountId
            .ifBlank { sessionStore.userId }
            .ifBlank { sessionStore.userEmail }
    }

    // True only after initialize has set the store.
    private fun isReady(): Boolean = ::sessionStore.isInitialized
}
