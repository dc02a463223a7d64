package io.alsabex.fluxs

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.util.Locale

object FluxsRepository {
    private data class HttpResponse(
        val statusCode: Int,
        val body: String
    )

    private data class TaskConversationIds(
        val companyId: String,
        val taskId: String
    )

    private lateinit var appContext: Context
    private lateinit var sessionStore: FluxsSessionStore

    // Turns raw server error text into a short user-facing message.
    private fun sanitizeServerMessage(raw: String): String {
        val collapsed = raw
            .replace(Regex("\\s+"), " ")
            .trim()
        // A blank result makes toHumanMessage use its generic fallback.
        if (collapsed.isBlank()) return ""

        val lower = collapsed.lowercase(Locale.getDefault())
        // Checked before every other rule, so any text containing "413" is reported as too large.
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
        return collapsed
    }

    /**
     * Only IllegalStateException messages go through the sanitizer. IOException always maps to the
     * fixed no-connection text.
     */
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

    /**
     * Substring match on the lowercased text. The IOException message from toHumanMessage contains
     * "интернет", so it counts as retryable.
     */
    fun isRetryableConnectionError(message: String): Boolean {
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
        // Skip the copy and sort only when no pins exist on either side; a server-pinned preview
        // with no local pins still has to be unpinned.
        if (pinnedIds.isEmpty() && snapshot.previews.none { it.isPinned }) {
            return snapshot
        }

        // The local pin set replaces any isPinned flag from the server, so a preview not stored
        // locally comes out unpinned.
        val pinnedAwarePreviews = snapshot.previews
            .map { preview -> preview.copy(isPinned = pinnedIds.contains(preview.id)) }

        // Stable reorder: pinned previews move to the top, and the index tiebreak keeps the server
        // order within the pinned and unpinned groups.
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
        return conversationPinsPrefs()
            .getStringSet(conversationPinsKey(channel), emptySet())
            .orEmpty()
    }

    private fun conversationPinsPrefs(): SharedPreferences {
        return appContext.getSharedPreferences("fluxs_conversation_pins", Context.MODE_PRIVATE)
    }

    private fun conversationPinsKey(channel: ConversationChannel): String {
        return "${cacheAccountKey()}:${channel.storageKey}"
    }

    /**
     * Pins are scoped per account, falling back from the active account id to userId, then
     * userEmail. If all are blank, the key starts with ":".
     */
    private fun cacheAccountKey(): String {
        return sessionStore.getActiveAccountId()
            .ifBlank { sessionStore.userId }
            .ifBlank { sessionStore.userEmail }
    }

    /**
     * Only sessionStore is checked; appContext is expected to be initialised together with it.
     */
    private fun isReady(): Boolean = ::sessionStore.isInitialized

}
