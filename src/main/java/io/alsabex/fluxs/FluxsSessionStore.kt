/*
 * Keeps the signed-in user's session and a list of remembered accounts in private
 * SharedPreferences. The active account lives in flat keys read by the properties below, while
 * every remembered account is also serialized as one JSON array. saveSession and switchAccount
 * rewrite that array first and then copy the chosen account into the flat keys through
 * applyAccount; clearSession drops the active entry and either promotes the newest remaining one
 * or removes the flat keys. storedAccounts falls back to an account built from the flat keys when
 * the array is empty, so every mutation reads it before writing. Writes go through apply(), which
 * updates the in-memory values at once and saves to disk in the background.
 */
package io.alsabex.fluxs

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class FluxsSessionStore(context: Context) {
    /**
     * The application context is also handed to the chat image cache when a session is cleared.
     */
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Reads return an empty string when the key is missing; in the shown code the flat keys are
     * written only by applyAccount and cleared by clearSession.
     */
    var accessToken: String
        get() = preferences.getString(KEY_ACCESS_TOKEN, "").orEmpty()
        private set(value) {
            preferences.edit().putString(KEY_ACCESS_TOKEN, value).apply()
        }

    var userName: String
        get() = preferences.getString(KEY_USER_NAME, "").orEmpty()
        private set(value) {
            preferences.edit().putString(KEY_USER_NAME, value).apply()
        }

    var userId: String
        get() = preferences.getString(KEY_USER_ID, "").orEmpty()
        private set(value) {
            preferences.edit().putString(KEY_USER_ID, value).apply()
        }

    var userEmail: String
        get() = preferences.getString(KEY_USER_EMAIL, "").orEmpty()
        private set(value) {
            preferences.edit().putString(KEY_USER_EMAIL, value).apply()
        }

    var userPhone: String
        get() = preferences.getString(KEY_USER_PHONE, "").orEmpty()
        private set(value) {
            preferences.edit().putString(KEY_USER_PHONE, value).apply()
        }

    var userAvatarUrl: String
        get() = preferences.getString(KEY_USER_AVATAR_URL, "").orEmpty()
        private set(value) {
            preferences.edit().putString(KEY_USER_AVATAR_URL, value).apply()
        }

    /**
     * The three feature flags default to true when absent, the same defaults readStoredAccounts
     * uses for entries lacking them.
     */
    var siteChatEnabled: Boolean
        get() = preferences.getBoolean(KEY_SITE_CHAT_ENABLED, true)
        private set(value) {
            preferences.edit().putBoolean(KEY_SITE_CHAT_ENABLED, value).apply()
        }

    var directMessagesEnabled: Boolean
        get() = preferences.getBoolean(KEY_DIRECT_MESSAGES_ENABLED, true)
        private set(value) {
            preferences.edit().putBoolean(KEY_DIRECT_MESSAGES_ENABLED, value).apply()
        }

    var familyLocationEnabled: Boolean
        get() = preferences.getBoolean(KEY_FAMILY_LOCATION_ENABLED, true)
        private set(value) {
            preferences.edit().putBoolean(KEY_FAMILY_LOCATION_ENABLED, value).apply()
        }

    /**
     * Defaults to false, and applyAccount resets it to false on every save or switch, so tracking
     * never carries over from one account to another.
     */
    var familyTrackingActive: Boolean
        get() = preferences.getBoolean(KEY_FAMILY_TRACKING_ACTIVE, false)
        set(value) {
            preferences.edit().putBoolean(KEY_FAMILY_TRACKING_ACTIVE, value).apply()
        }

    /**
     * Survives clearSession, which rewrites this key instead of removing it.
     */
    var lastLoginEmail: String
        get() = preferences.getString(KEY_LAST_LOGIN_EMAIL, "").orEmpty()
        set(value) {
            preferences.edit().putString(KEY_LAST_LOGIN_EMAIL, value).apply()
        }

    /**
     * No account operation touches this key, so it outlives saves, switches and clears.
     */
    var devicePushToken: String
        get() = preferences.getString(KEY_DEVICE_PUSH_TOKEN, "").orEmpty()
        set(value) {
            preferences.edit().putString(KEY_DEVICE_PUSH_TOKEN, value).apply()
        }

    /**
     * applyAccount and clearSession remove this key, so after any account change it reads as empty
     * while devicePushToken keeps its value.
     */
    var lastSyncedPushToken: String
        get() = preferences.getString(KEY_LAST_SYNCED_PUSH_TOKEN, "").orEmpty()
        set(value) {
            preferences.edit().putString(KEY_LAST_SYNCED_PUSH_TOKEN, value).apply()
        }

    val activeAccountId: String
        get() = preferences.getString(KEY_ACTIVE_ACCOUNT_ID, "").orEmpty().ifBlank {
            buildAccountId(userId = userId, email = userEmail)
        }

    // Falls back to the single session kept in the plain keys when no account list was stored yet.
    val storedAccounts: List<FluxsStoredAccount>
        get() = readStoredAccounts().takeIf { it.isNotEmpty() } ?: legacyAccount()?.let(::listOf).orEmpty()

    /**
     * Only checks that a token is present; it does not validate the token.
     */
    fun hasSession(): Boolean = accessToken.isNotBlank()

    fun saveSession(
        accessToken: String,
        userId: String,
        userName: String,
        userEmail: String,
        userPhone: String,
        userAvatarUrl: String,
        lastLoginEmail: String,
        siteChatEnabled: Boolean,
        directMessagesEnabled: Boolean,
        familyLocationEnabled: Boolean,
    ) {
        // Unlike activeAccountId and legacyAccount, the id falls back to lastLoginEmail when
        // userEmail is blank.
        val activeAccount = FluxsStoredAccount(
            accountId = buildAccountId(userId = userId, email = userEmail.ifBlank { lastLoginEmail }),
            accessToken = accessToken,
            userId = userId,
            userName = userName,
            userEmail = userEmail,
            userPhone = userPhone,
            userAvatarUrl = userAvatarUrl,
            siteChatEnabled = siteChatEnabled,
            directMessagesEnabled = directMessagesEnabled,
            familyLocationEnabled = familyLocationEnabled,
            lastActiveAt = System.currentTimeMillis(),
        )
        // Keep only the most recently active entry per account id.
        val merged = (storedAccounts + activeAccount)
            .filter { it.accountId.isNotBlank() }
            .groupBy { it.accountId }
            .mapNotNull { (_, candidates) -> candidates.maxByOrNull(FluxsStoredAccount::lastActiveAt) }
            .sortedByDescending(FluxsStoredAccount::lastActiveAt)

        // The list is written before the flat keys. When no array existed, storedAccounts supplied
        // the legacy flat session, so saving also moves it into the list. Example: with A at 5 and
        // B at 3, saving A at 9 stores [A(9), B(3)]. If userId and both emails are blank, the new
        // entry is filtered out of the list but still applied below.
        writeStoredAccounts(merged)
        applyAccount(account = activeAccount, rememberedEmail = lastLoginEmail)
    }

    /**
     * Returns false and writes nothing when the id is not remembered.
     */
    fun switchAccount(accountId: String): Boolean {
        val target = storedAccounts.firstOrNull { it.accountId == accountId } ?: return false
        // Stamping the current time makes the target sort first in the rewritten list.
        val updatedAccount = target.copy(lastActiveAt = System.currentTimeMillis())
        val reordered = (storedAccounts.filterNot { it.accountId == accountId } + updatedAccount)
            .sortedByDescending(FluxsStoredAccount::lastActiveAt)
        writeStoredAccounts(reordered)
        // The remembered login email becomes the target account's own email.
        applyAccount(account = updatedAccount, rememberedEmail = updatedAccount.userEmail)
        return true
    }

    /**
     * The default is read when the call starts, before any key is changed.
     */
    fun clearSession(rememberedEmail: String = lastLoginEmail) {
        // A failure while clearing the image cache is swallowed so sign-out still proceeds.
        runCatching { FluxsChatImageCache.clearAll(appContext) }
        // Captured before any write, because activeAccountId may derive its value from the flat
        // keys.
        val currentAccountId = activeAccountId
        val remainingAccounts = storedAccounts
            .filterNot { it.accountId == currentAccountId }
            .sortedByDescending(FluxsStoredAccount::lastActiveAt)
        // When nothing remains, an empty array is stored; storedAccounts would then rebuild the
        // removed account from the flat token, which is why the flat keys are removed below.
        writeStoredAccounts(remainingAccounts)
        val nextAccount = remainingAccounts.firstOrNull()
        // The newest remaining account becomes active with its own email remembered; the
        // rememberedEmail argument is not used in this branch.
        if (nextAccount != null) {
            applyAccount(account = nextAccount, rememberedEmail = nextAccount.userEmail)
            return
        }
        // The device push token and the now-empty account array are left in place.
        preferences.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USER_NAME)
            .remove(KEY_USER_EMAIL)
            .remove(KEY_USER_PHONE)
            .remove(KEY_USER_AVATAR_URL)
            .remove(KEY_SITE_CHAT_ENABLED)
            .remove(KEY_DIRECT_MESSAGES_ENABLED)
            .remove(KEY_FAMILY_LOCATION_ENABLED)
            .remove(KEY_FAMILY_TRACKING_ACTIVE)
            .remove(KEY_LAST_SYNCED_PUSH_TOKEN)
            .remove(KEY_ACTIVE_ACCOUNT_ID)
            .putString(KEY_LAST_LOGIN_EMAIL, rememberedEmail)
            .apply()
    }

    /**
     * A single editor makes all these keys change together rather than leaving a mix of two
     * accounts. Tracking is forced off and the synced push token is dropped for every newly
     * applied account.
     */
    private fun applyAccount(account: FluxsStoredAccount, rememberedEmail: String) {
        preferences.edit()
            .putString(KEY_ACCESS_TOKEN, account.accessToken)
            .putString(KEY_USER_ID, account.userId)
            .putString(KEY_USER_NAME, account.userName)
            .putString(KEY_USER_EMAIL, account.userEmail)
            .putString(KEY_USER_PHONE, account.userPhone)
            .putString(KEY_USER_AVATAR_URL, account.userAvatarUrl)
            .putString(KEY_LAST_LOGIN_EMAIL, rememberedEmail)
            .putString(KEY_ACTIVE_ACCOUNT_ID, account.accountId)
            .putBoolean(KEY_SITE_CHAT_ENABLED, account.siteChatEnabled)
            .putBoolean(KEY_DIRECT_MESSAGES_ENABLED, account.directMessagesEnabled)
            .putBoolean(KEY_FAMILY_LOCATION_ENABLED, account.familyLocationEnabled)
            .putBoolean(KEY_FAMILY_TRACKING_ACTIVE, false)
            .remove(KEY_LAST_SYNCED_PUSH_TOKEN)
            .apply()
    }

    /**
     * Returns null without a token. lastActiveAt 0 means any real entry with the same id wins the
     * merge in saveSession.
     */
    private fun legacyAccount(): FluxsStoredAccount? {
        val token = accessToken
        if (token.isBlank()) return null
        return FluxsStoredAccount(
            accountId = buildAccountId(userId = userId, email = userEmail),
            accessToken = token,
            userId = userId,
            userName = userName,
            userEmail = userEmail,
            userPhone = userPhone,
            userAvatarUrl = userAvatarUrl,
            siteChatEnabled = siteChatEnabled,
            directMessagesEnabled = directMessagesEnabled,
            familyLocationEnabled = familyLocationEnabled,
            lastActiveAt = 0L,
        )
    }

    /**
     * Malformed JSON yields an empty list, which makes storedAccounts fall back to the flat
     * session. Non-object items are skipped, and missing string fields read as empty, so entries
     * without an id or token are dropped.
     */
    private fun readStoredAccounts(): List<FluxsStoredAccount> {
        val raw = preferences.getString(KEY_STORED_ACCOUNTS, "").orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val account = FluxsStoredAccount(
                        accountId = item.optString("account_id"),
                        accessToken = item.optString("access_token"),
                        userId = item.optString("user_id"),
                        userName = item.optString("user_name"),
                        userEmail = item.optString("user_email"),
                        userPhone = item.optString("user_phone"),
                        userAvatarUrl = item.optString("user_avatar_url"),
                        siteChatEnabled = item.optBoolean("site_chat_enabled", true),
                        directMessagesEnabled = item.optBoolean("direct_messages_enabled", true),
                        familyLocationEnabled = item.optBoolean("family_location_enabled", true),
                        lastActiveAt = item.optLong("last_active_at", 0L),
                    )
                    if (account.accountId.isNotBlank() && account.accessToken.isNotBlank()) {
                        add(account)
                    }
                }
            }.sortedByDescending(FluxsStoredAccount::lastActiveAt)
        }.getOrDefault(emptyList())
    }

    /**
     * Replaces the whole array each time. The field names must match those read in
     * readStoredAccounts or entries will be dropped or lose values on the next read.
     */
    private fun writeStoredAccounts(accounts: List<FluxsStoredAccount>) {
        val array = JSONArray()
        accounts.forEach { account ->
            array.put(
                JSONObject()
                    .put("account_id", account.accountId)
                    .put("access_token", account.accessToken)
                    .put("user_id", account.userId)
                    .put("user_name", account.userName)
                    .put("user_email", account.userEmail)
                    .put("user_phone", account.userPhone)
                    .put("user_avatar_url", account.userAvatarUrl)
                    .put("site_chat_enabled", account.siteChatEnabled)
                    .put("direct_messages_enabled", account.directMessagesEnabled)
                    .put("family_location_enabled", account.familyLocationEnabled)
                    .put("last_active_at", account.lastActiveAt),
            )
        }
        preferences.edit().putString(KEY_STORED_ACCOUNTS, array.toString()).apply()
    }

    private fun buildAccountId(userId: String, email: String): String {
        return userId.trim().ifBlank { email.trim().lowercase() }
    }

    /**
     * Flat keys share names with the JSON fields, but they live at different levels and do not
     * collide.
     */
    companion object {
        private const val PREFS_NAME = "fluxs_session"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_USER_PHONE = "user_phone"
        private const val KEY_USER_AVATAR_URL = "user_avatar_url"
        private const val KEY_SITE_CHAT_ENABLED = "site_chat_enabled"
        private const val KEY_DIRECT_MESSAGES_ENABLED = "direct_messages_enabled"
        private const val KEY_FAMILY_LOCATION_ENABLED = "family_location_enabled"
        private const val KEY_FAMILY_TRACKING_ACTIVE = "family_tracking_active"
        private const val KEY_LAST_LOGIN_EMAIL = "last_login_email"
        private const val KEY_DEVICE_PUSH_TOKEN = "device_push_token"
        private const val KEY_LAST_SYNCED_PUSH_TOKEN = "last_synced_push_token"
        private const val KEY_STORED_ACCOUNTS = "stored_accounts"
        private const val KEY_ACTIVE_ACCOUNT_ID = "active_account_id"
    }
}
