package io.alsabex.fluxs

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

object FluxsRepository {
    private lateinit var appContext: Context
    private lateinit var sessionStore: FluxsSessionStore
    private const val connectTimeoutMs: Int = 8000
    private const val conversationPageSize: Int = 10
    private const val conversationPinsPrefsName: String = "fluxs_conversation_pins"
    private const val readTimeoutMs: Int = 20000
    private const val mobileBaseUrl: String = "https://api.example/api/mobile"

    // NOTE: 支持的消息表情回应
    val supportedMessageReactions: List<String> = listOf(
        "\u2764\ufe0f", "\ud83e\udde1", "\ud83d\udc9b", "\ud83d\udc9a", "\ud83d\udc99", "\ud83d\udc9c",
        "\ud83d\ude02", "\ud83e\udd23", "\ud83d\ude0d", "\ud83d\ude2e", "\ud83d\ude22", "\ud83d\ude21",
        "\ud83d\udc4d", "\ud83d\udc4e", "\ud83d\udc4f", "\ud83d\ude4f", "\ud83d\udd25", "\ud83c\udf89",
        "\ud83d\udcaf", "\ud83e\udd1d", "\ud83e\udd14", "\ud83d\udc4c", "\ud83e\udd73",
    )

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

    private val seedDirectContacts: List<DirectContact> = listOf(
        DirectContact("nadia", "Nadia Orlova", "Product manager", "In catalog", "direct-nadia"),
        DirectContact("pavel", "Pavel Kuznetsov", "Owner", "In catalog", "direct-pavel"),
        DirectContact("qa", "Support QA", "Quality checks", "In catalog", "direct-qa"),
    )

    /**
     * Each seed entry is copied, so the working list can change without touching
     * seedDirectContacts.
     */
    private val directContacts: MutableList<DirectContact> =
        seedDirectContacts.map { it.copy() }.toMutableList()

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
        // The application context is kept rather than the caller's, so a passed Activity is not
        // held by this object.
        val applicationContext = context.applicationContext
        FluxsApiEndpoint.init(applicationContext)

        // Repeat calls keep the first context and session store. Only the endpoint setup runs
        // again each time.
        if (!::appContext.isInitialized) {
            appContext = applicationContext
        }
        if (!::sessionStore.isInitialized) {
            sessionStore = FluxsSessionStore(applicationContext)
            // The disk cache is set up once, together with the session store, so it is never
            // initialised twice.
            FluxsConversationDiskCache.initialize(applicationContext)
        }
    }

    // NOTE: 查询会话数据是否有保存
    fun hasActiveSession(): Boolean = isReady() && sessionStore.hasSession()

    // NOTE: 获取当前app的版本
    private fun currentAppVersion(): String {
        // This returns "unknown" if called before initialize, instead of touching the
        // uninitialised context.
        if (!::appContext.isInitialized) {
            return "unknown"
        }

        // Any failure looking up the package info yields "unknown" instead of throwing.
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
        return when {
            // longVersionCode exists only from API 28. Older devices use the int versionCode.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> packageInfo.longVersionCode
            else -> packageInfo.versionCode.toLong()
        }
    }

    /**
     * Before initialize this returns an empty string rather than throwing on the lateinit store.
     */
    val rememberedEmail: String
        get() = if (isReady()) sessionStore.lastLoginEmail else ""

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
        // The account key is read on the calling thread, so the prewarm targets the account that
        // was active when this was called. The daemon flag keeps this thread from holding the
        // process open.
        Thread({
            FluxsConversationDiskCache.prewarm(accountKey)
        }, "fluxs-conversation-cache-prewarm").apply {
            isDaemon = true
            start()
        }
    }

    val storedAccounts: List<FluxsStoredAccount>
        get() = if (isReady()) sessionStore.getStoredAccounts() else emptyList()

    val activeAccountId: String
        get() = if (isReady()) sessionStore.activeAccountId else ""

    // NOTE: 切换账号
    fun switchAccount(accountId: String): Boolean {
        // NOTE: 未初始化时不切换账号
        if (!isReady()) {
            return false
        }
        if (sessionStore.switchAccount(accountId)) {
            // The stored device token is pushed again so the newly active account is registered
            // for pushes.
            syncPendingPushToken()
            return true
        }
        return false
    }

    // NOTE: 获取本地的会话数据
    fun getCurrentSession(): FluxsSession? {
        // This returns null when not logged in or not initialised.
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

    // NOTE: 清除本地缓存会话数据
    fun logout() {
        // NOTE: 未初始化时不清除
        if (!isReady()) {
            return
        }

        sessionStore.clearSession()
        // Sync runs only if a session still exists after clearing, so the device token gets
        // registered for that session.
        if (sessionStore.hasSession()) {
            syncPendingPushToken()
        }
    }

    fun cachePushToken(token: String) {
        // NOTE: 未初始化时不缓存 push token
        if (!isReady()) {
            return
        }

        val normalizedToken = token.trim()
        if (normalizedToken.isBlank()) {
            return
        }

        // The token is stored even when nobody is logged in. Login, an account switch or a later
        // call can then sync it.
        sessionStore.devicePushToken = normalizedToken
        if (hasActiveSession()) {
            syncPendingPushToken()
        }
    }

    // NOTE: 同步 push token 到服务器
    fun syncPendingPushToken(): FluxsResult<Unit> {
        // NOTE: 未初始化时直接返回成功
        if (!isReady()) {
            // "Nothing to sync" counts as success: not initialised, no session, or a blank token.
            return FluxsResult.Success(Unit)
        }

        if (!hasActiveSession()) {
            return FluxsResult.Success(Unit)
        }

        val pushToken = sessionStore.devicePushToken.trim()
        if (pushToken.isBlank()) {
            return FluxsResult.Success(Unit)
        }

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
            // Any status other than "ok", including a missing one, is a failure, and the last
            // synced token is left unchanged.
            if (response.optString("status") != "ok") {
                return FluxsResult.Error("Request failed.")
            }
            // The token is marked as synced only after the server accepts it.
            sessionStore.lastSyncedPushToken = pushToken
            FluxsResult.Success(Unit)
        } catch (throwable: Throwable) {
            FluxsResult.Error(throwable.toHumanMessage())
        }
    }

    fun authenticate(login: String, password: String): FluxsResult<FluxsSession> {
        val payload = JSONObject()
            .put("login", login)
            .put("password", password)
            .put("device_name", "Fluxs Android")
            .put("device_platform", "android")
            .put("app_version", currentAppVersion())

        return performAuth("/login", payload, login)
    }

    fun oauthRedirectUrl(provider: String): String {
        // Matching ignores case. Any unknown provider falls back to the yandex route.
        val path = when (provider.lowercase()) {
            "yandex" -> "/auth/yandex/redirect"
            "vk" -> "/auth/vk/redirect"
            else -> "/auth/yandex/redirect"
        }
        // The mobile API suffix is removed so the redirect path sits on the host root. For
        // example, "VK" gives "<root>/auth/vk/redirect?client=android".
        val baseRoot = mobileBaseUrl.substringBefore("/api/mobile")
        return "$baseRoot$path?client=android"
    }

    fun importOAuthSession(payload: JSONObject): FluxsResult<FluxsSession> {
        return try {
            // A missing user object or email gives an empty email rather than an error.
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

        return performRegistrationStart(payload, email)
    }

    fun verifyRegistration(email: String, code: String): FluxsResult<FluxsSession> {
        val payload = JSONObject()
            .put("email", email)
            .put("code", code)
            .put("device_name", "Fluxs Android")
            .put("device_platform", "android")
            .put("app_version", currentAppVersion())

        return performAuth("/register/verify", payload, email)
    }

    fun resendRegistrationCode(email: String): FluxsResult<FluxsRegistrationChallenge> {
        val payload = JSONObject().put("email", email)
        // Resending uses the same start flow as registration, only on a different path.
        return performRegistrationStart(payload, email, path = "/register/resend-code")
    }

}
