package io.alsabex.fluxs

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The unread badges of the home sections and the companies tab, kept in preferences so they
 * survive a restart. The home screens write the conversation counts; company pushes add to the
 * companies count until a companies screen is opened. Listeners may be called from any thread.
 */
object FluxsSectionBadgeStore {
    private const val preferencesName = "fluxs_section_badges"
    private const val siteChatKey = "site_chat"
    private const val directKey = "direct"
    private const val channelsKey = "channels"
    private const val companiesKey = "companies"

    fun interface BadgeListener {
        fun onBadgesChanged(counts: FluxsSectionBadgeCounts)
    }

    private val listeners = CopyOnWriteArraySet<BadgeListener>()
    private val lock = Any()

    fun addListener(listener: BadgeListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: BadgeListener) {
        listeners.remove(listener)
    }

    fun snapshot(context: Context): FluxsSectionBadgeCounts {
        val preferences = preferences(context)
        return FluxsSectionBadgeCounts(
            siteChat = preferences.getInt(siteChatKey, 0),
            direct = preferences.getInt(directKey, 0),
            channels = preferences.getInt(channelsKey, 0),
            companies = preferences.getInt(companiesKey, 0),
        )
    }

    /**
     * Replaces the three conversation counts and keeps the companies count. Listeners hear of it
     * only when a count changed.
     */
    fun replaceConversationCounts(context: Context, siteChat: Int, direct: Int, channels: Int) {
        update(context) { current ->
            current.copy(
                siteChat = siteChat.coerceAtLeast(0),
                direct = direct.coerceAtLeast(0),
                channels = channels.coerceAtLeast(0),
            )
        }
    }

    /**
     * Counts one more company notification (a push that leads to a company).
     */
    fun addCompanyNotification(context: Context) {
        update(context) { current -> current.copy(companies = current.companies + 1) }
    }

    /**
     * Called when a companies screen is shown: the company notifications count as seen.
     */
    fun clearCompanyNotifications(context: Context) {
        update(context) { current -> current.copy(companies = 0) }
    }

    private fun update(context: Context, change: (FluxsSectionBadgeCounts) -> FluxsSectionBadgeCounts) {
        val updated: FluxsSectionBadgeCounts
        synchronized(lock) {
            val current = snapshot(context)
            updated = change(current)
            if (updated == current) {
                return
            }
            preferences(context)
                .edit()
                .putInt(siteChatKey, updated.siteChat)
                .putInt(directKey, updated.direct)
                .putInt(channelsKey, updated.channels)
                .putInt(companiesKey, updated.companies)
                .apply()
        }
        listeners.forEach { listener -> listener.onBadgesChanged(updated) }
    }

    private fun preferences(context: Context) =
        context.applicationContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
}
