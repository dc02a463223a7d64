/*
 * Keeps conversation data as opaque text payloads in a local SQLite table, keyed by account, cache
 * type, channel and conversation id. The public get/put pairs for home snapshots and single
 * conversations all map onto getPayload and putPayload, which turn that key into a one-row lookup
 * or a replace-on-conflict insert. Home snapshots use an empty conversation id, so each account
 * and channel holds at most one. Every write stamps the row with the current time, which
 * getEntriesForAccount uses to list an account's rows newest first.
 */
package io.alsabex.fluxs

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

internal class FluxsConversationLocalDatabase(
    context: Context,
) : SQLiteOpenHelper(context.applicationContext, databaseName, null, databaseVersion) {

    override fun onCreate(db: SQLiteDatabase) {
        // The four-column primary key makes each account, type, channel and conversation
        // combination unique, which is what lets putPayload overwrite a row instead of adding a
        // duplicate.
        db.execSQL(
            """
            CREATE TABLE $tableName (
                $columnAccountKey TEXT NOT NULL,
                $columnCacheType TEXT NOT NULL,
                $columnChannel TEXT NOT NULL,
                $columnConversationId TEXT NOT NULL DEFAULT '',
                $columnPayload TEXT NOT NULL,
                $columnUpdatedAt INTEGER NOT NULL,
                PRIMARY KEY($columnAccountKey, $columnCacheType, $columnChannel, $columnConversationId)
            )
            """.trimIndent(),
        )
        // Serves getEntriesForAccount, which filters on the account key alone rather than the full
        // primary key.
        db.execSQL("CREATE INDEX idx_conversation_cache_account ON $tableName($columnAccountKey)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * The empty conversation id is the fixed slot for an account's home snapshot on a channel;
     * returns null when nothing is stored.
     */
    fun getHomeSnapshot(accountKey: String, channel: ConversationChannel): String? =
        getPayload(accountKey, cacheTypeHome, channel.storageKey, "")

    fun putHomeSnapshot(
        accountKey: String,
        channel: ConversationChannel,
        payload: String,
    ) = putPayload(accountKey, cacheTypeHome, channel.storageKey, "", payload)

    /**
     * Each conversation is stored separately under its own id, next to the home snapshot for the
     * same account and channel.
     */
    fun getConversation(
        accountKey: String,
        channel: ConversationChannel,
        conversationId: String,
    ): String? = getPayload(accountKey, cacheTypeConversation, channel.storageKey, conversationId)

    fun putConversation(
        accountKey: String,
        channel: ConversationChannel,
        conversationId: String,
        payload: String,
    ) = putPayload(accountKey, cacheTypeConversation, channel.storageKey, conversationId, payload)

    fun getEntriesForAccount(accountKey: String): List<FluxsConversationCacheEntry> {
        val results = mutableListOf<FluxsConversationCacheEntry>()
        // Rows come back newest first by updated_at; an account with no rows yields an empty list.
        readableDatabase.query(
            tableName,
            arrayOf(columnCacheType, columnChannel, columnConversationId, columnPayload),
            "$columnAccountKey = ?",
            arrayOf(accountKey),
            null,
            null,
            "$columnUpdatedAt DESC",
        ).use { cursor ->
            val cacheTypeIndex = cursor.getColumnIndexOrThrow(columnCacheType)
            val channelIndex = cursor.getColumnIndexOrThrow(columnChannel)
            val conversationIdIndex = cursor.getColumnIndexOrThrow(columnConversationId)
            val payloadIndex = cursor.getColumnIndexOrThrow(columnPayload)
            while (cursor.moveToNext()) {
                results += FluxsConversationCacheEntry(
                    cacheType = cursor.getString(cacheTypeIndex),
                    channel = cursor.getString(channelIndex),
                    conversationId = cursor.getString(conversationIdIndex),
                    payload = cursor.getString(payloadIndex),
                )
            }
        }
        return results
    }

    companion object {
        /**
         * These strings are written to cache_type and come back unchanged in
         * FluxsConversationCacheEntry.cacheType, so callers can tell the two kinds of row apart.
         */
        const val cacheTypeHome = "home"
        const val cacheTypeConversation = "conversation"

        private const val databaseName = "fluxs_conversation_cache.db"
        private const val databaseVersion = 1
        private const val tableName = "conversation_cache"
        private const val columnAccountKey = "account_key"
        private const val columnCacheType = "cache_type"
        private const val columnChannel = "channel"
        private const val columnConversationId = "conversation_id"
        private const val columnPayload = "payload"
        private const val columnUpdatedAt = "updated_at"
    }

    /**
     * All four key parts must match exactly; since they form the primary key, at most one row can
     * match and the limit of 1 only stops the scan early.
     */
    private fun getPayload(
        accountKey: String,
        cacheType: String,
        channel: String,
        conversationId: String,
    ): String? =
        readableDatabase.query(
            tableName,
            arrayOf(columnPayload),
            "$columnAccountKey = ? AND $columnCacheType = ? AND $columnChannel = ? AND $columnConversationId = ?",
            arrayOf(accountKey, cacheType, channel, conversationId),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            cursor.getString(cursor.getColumnIndexOrThrow(columnPayload))
        }

    private fun putPayload(
        accountKey: String,
        cacheType: String,
        channel: String,
        conversationId: String,
        payload: String,
    ) {
        // CONFLICT_REPLACE removes the row that has the same key and inserts the new one, so a put
        // both replaces the payload and refreshes updated_at.
        writableDatabase.insertWithOnConflict(
            tableName,
            null,
            ContentValues().apply {
                put(columnAccountKey, accountKey)
                put(columnCacheType, cacheType)
                put(columnChannel, channel)
                put(columnConversationId, conversationId)
                put(columnPayload, payload)
                // Wall-clock milliseconds; getEntriesForAccount sorts on this value, so a change
                // to the system clock can reorder entries.
                put(columnUpdatedAt, System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }
}
