/*
 * Posts message and incoming-call notifications, keeps their Android channels matched to the
 * chosen sound, and cancels them again. showMessage first ensures the channels exist. It then
 * classifies the payload as a call or a message and builds tap intents, plus a full-screen intent
 * for calls, whose extras go through normalizeRouteExtras. It derives the notification id from the
 * normalized channel and conversation. clearConversationNotification recomputes that same id from
 * a channel and conversation id, so it can cancel the notification later. normalizeRouteExtras
 * maps the different key spellings of push payloads onto the fixed extra* keys, and it is public
 * so any intent can be given this route format.
 */
package io.alsabex.fluxs

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlin.random.Random

object FluxsNotificationCenter {
    /**
     * These ids are matched in the cancel filters. The message channel's id is messageChannelId
     * followed by a key of its sound, so each sound gets a channel of its own.
     */
    const val messageChannelId = "fluxs_messages_sound_v3"
    const val callChannelId = "fluxs_calls_v2"

    /**
     * Canonical route keys that normalizeRouteExtras writes and that resolveMessageNotificationId
     * reads back.
     */
    const val extraChannel = "fluxs_push_channel"
    const val extraConversationId = "fluxs_push_conversation_id"
    const val extraCompanyId = "fluxs_push_company_id"
    const val extraCallId = "fluxs_push_call_id"

    fun showMessage(context: Context, title: String, body: String, data: Map<String, String> = emptyMap()) {
        ensureChannel(context)
        // The channels are ensured before this check, so they exist even when posting is refused;
        // without the Android 13 permission the call returns without posting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // A non-blank call_id alone makes it a call, e.g. {"call_id":" 42 "} with no type.
        val isIncomingCall = data["type"] == "fluxs_call" || data["call_id"]?.trim()?.isNotBlank() == true
        val openIntent = Intent(
            context,
            if (isIncomingCall) FluxsCallActivity::class.java else SplashActivity::class.java
        ).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            applyNotificationExtras(data)
        }
        // The id doubles as the PendingIntent request code. A later message in the same
        // conversation gets the same id, so it replaces the shown notification, and
        // FLAG_UPDATE_CURRENT refreshes the earlier intent's extras. Unroutable payloads get a
        // random id, so those stack instead.
        val notificationId = resolveMessageNotificationId(data)
        val contentIntent = PendingIntent.getActivity(
            context,
            notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // This must resolve to the same sound that ensureChannel just used, or channelId names a
        // channel it did not create.
        val soundUri = FluxsSoundSettings.resolveSoundUri(context)
        val channelId = if (isIncomingCall) callChannelId else messageChannelIdFor(soundUri)
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_fluxs)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setPriority(if (isIncomingCall) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)
            .setCategory(if (isIncomingCall) NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setColor(0xFFF26A21.toInt())

        if (isIncomingCall) {
            val fullScreenIntent = Intent(context, FluxsCallActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                applyNotificationExtras(data)
            }
            // Both pending intents target FluxsCallActivity with the same extras, so a separate
            // request code keeps them from being treated as one; at Int.MAX_VALUE the +1 wraps to
            // Int.MIN_VALUE.
            val fullScreenPendingIntent = PendingIntent.getActivity(
                context,
                notificationId + 1,
                fullScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Ongoing call notifications cannot be swiped away; clearCallNotifications removes
            // them.
            builder
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setOngoing(true)
        }

        // Before Android O the sound is set on the notification itself instead of the channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Calls ring with the default ringtone and vibrate, mirroring the call channel's
            // settings on newer systems.
            if (isIncomingCall) {
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            } else if (soundUri != null) {
                builder.setDefaults(0)
                builder.setSound(soundUri)
            } else {
                builder.setSilent(true)
            }
        } else if (!isIncomingCall && soundUri == null) {
            // On O and later the channel carries the sound, and a message with no chosen sound is
            // still flagged silent, as in the pre-O branch.
            builder.setSilent(true)
        }

        val notification = builder.build()
        // Notifying with an id that is already shown replaces that notification.
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    /**
     * The id must equal the one resolveMessageNotificationId produced, so the storage key must be
     * what resolveChannelStorageKey returns and the id must be the normalized one, e.g.
     * "companyId:taskId" for tasks. Blank ids return early.
     */
    fun clearConversationNotification(context: Context, channel: ConversationChannel, conversationId: String) {
        val normalizedConversationId = conversationId.trim()
        if (normalizedConversationId.isBlank()) return

        val manager = NotificationManagerCompat.from(context)
        val notificationId = messageNotificationId(channel.storageKey, normalizedConversationId)
        manager.cancel(notificationId)

        // Only this conversation's notification is cancelled on the message channel; those of
        // other conversations stay.
        context.getSystemService(NotificationManager::class.java)?.let { systemManager ->
            systemManager.activeNotifications
                .filter {
                    // The prefix match covers every sound-suffixed message channel; before O there
                    // are no channels, so the category is checked instead.
                    it.id == notificationId && if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        it.notification.channelId.orEmpty().startsWith(messageChannelId)
                    } else {
                        it.notification.category == Notification.CATEGORY_MESSAGE
                    }
                }
                .forEach { systemManager.cancel(it.id) }
        }
    }

    /**
     * Cancels every notification on the call channel regardless of id, since ongoing call
     * notifications are never auto-cancelled.
     */
    fun clearCallNotifications(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.let { systemManager ->
            systemManager.activeNotifications
                .filter {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        it.notification.channelId == callChannelId
                    } else {
                        it.notification.category == Notification.CATEGORY_CALL
                    }
                }
                .forEach { systemManager.cancel(it.id) }
        }
    }

    /**
     * Call after the sound setting changes: ensureChannel creates the channel for the new sound
     * and deletes the old one.
     */
    fun refreshSoundChannel(context: Context) {
        ensureChannel(context)
    }

    /**
     * Each value is the first trimmed, non-blank extra among the listed aliases, in order.
     * Canonical keys are only added or overwritten, never removed. A null intent is ignored.
     */
    fun normalizeRouteExtras(intent: Intent?) {
        intent ?: return

        val callId = firstIntentString(intent, extraCallId, "call_id", "callId")
        if (callId.isNotBlank()) {
            intent.putExtra(extraCallId, callId)
            // The call id and its conversation id are also copied under the fluxs.extra.* keys.
            intent.putExtra("fluxs.extra.CALL_ID", callId)
            val callConversationId = firstIntentString(intent, "conversation_id", "conversationId")
                .takeIf { it.isNotBlank() }
            if (callConversationId != null) {
                intent.putExtra("fluxs.extra.CALL_CONVERSATION_ID", callConversationId)
            }
        }

        val companyId = firstIntentString(intent, extraCompanyId, "company_id", "companyId")
        if (companyId.isNotBlank()) {
            intent.putExtra(extraCompanyId, companyId)
        }

        val taskId = firstIntentString(intent, "task_id", "taskId")
        // "type" serves both as the last channel alias and as the type hint. E.g.
        // {"type":"task_message","company_id":"3","task_id":"7"} gives TASK and conversation
        // "3:7".
        val channel = resolveChannelStorageKey(
            rawChannel = firstIntentString(intent, extraChannel, "channel", "thread_type", "type"),
            rawType = firstIntentString(intent, "type", "push_type"),
            hasChannelId = firstIntentString(intent, "channel_id", "channelId").isNotBlank()
        )
        val conversationId = when {
            channel == ConversationChannel.TASK.storageKey -> {
                val explicitConversationId = firstIntentString(intent, extraConversationId, "conversation_id", "conversationId")
                if (explicitConversationId.isNotBlank()) {
                    explicitConversationId
                } else if (companyId.isNotBlank() && taskId.isNotBlank()) {
                    "$companyId:$taskId"
                } else {
                    taskId
                }
            }
            // For channel posts, channel_id stands in as the conversation id when no conversation
            // key is present.
            channel == ConversationChannel.CHANNEL.storageKey -> {
                firstIntentString(intent, extraConversationId, "conversation_id", "conversationId", "channel_id", "channelId")
            }
            else -> {
                firstIntentString(
                    intent,
                    extraConversationId,
                    "conversation_id",
                    "conversationId",
                    "chat_conversation_id",
                    "chatConversationId"
                )
            }
        }

        // The pair is written only when both parts are known, so a partial route leaves no
        // canonical pair and the notification id falls back to random.
        if (channel.isNotBlank() && conversationId.isNotBlank()) {
            intent.putExtra(extraChannel, channel)
            intent.putExtra(extraConversationId, conversationId)
        }
    }

    /**
     * Copies data into a throwaway Intent with the same blank filter as applyNotificationExtras,
     * so the id follows the same route that the tap intent carries.
     */
    private fun resolveMessageNotificationId(data: Map<String, String>): Int {
        val routeExtras = Intent().apply {
            for ((key, value) in data) {
                if (key.isNotBlank() && value.isNotBlank()) {
                    putExtra(key, value)
                }
            }
        }
        normalizeRouteExtras(routeExtras)

        val channel = routeExtras.getStringExtra(extraChannel).orEmpty()
        val conversationId = routeExtras.getStringExtra(extraConversationId).orEmpty()
        return if (channel.isNotBlank() && conversationId.isNotBlank()) {
            messageNotificationId(channel, conversationId)
        } else {
            Random.nextInt()
        }
    }

    private fun messageNotificationId(channel: String, conversationId: String): Int {
        // String.hashCode is fixed by its definition, so the same channel and conversation give
        // the same id in any process.
        return "$channel:$conversationId".hashCode()
    }

    private fun Intent.applyNotificationExtras(data: Map<String, String>) {
        for ((key, value) in data) {
            if (key.isNotBlank() && value.isNotBlank()) {
                putExtra(key, value)
            }
        }
        // Normalization runs after the copy, so the canonical keys are derived from the raw
        // payload keys.
        normalizeRouteExtras(this)
    }

    private fun firstIntentString(intent: Intent, vararg keys: String): String {
        for (key in keys) {
            val value = intent.getStringExtra(key)?.trim().orEmpty()
            if (value.isNotBlank()) return value
        }
        // An empty string means no alias had a usable value; callers test it with isNotBlank.
        return ""
    }

    // Explicit channel names win over hints found in the push type.
    private fun resolveChannelStorageKey(rawChannel: String, rawType: String, hasChannelId: Boolean): String {
        // Matching ignores case and surrounding spaces. Within the type hints the order decides:
        // "task_channel" gives TASK, and "group" anywhere gives DIRECT. hasChannelId is used only
        // when nothing else matched; an empty result means unroutable.
        val channel = rawChannel.trim().lowercase()
        val type = rawType.trim().lowercase()
        return when {
            channel in setOf("site", "site_chat", "site-chat", "chat", "visitor_chat", "visitor-chat") ->
                ConversationChannel.SITE_CHAT.storageKey
            channel in setOf("direct", "direct_message", "direct-message", "group", "group_message", "group-message") ->
                ConversationChannel.DIRECT.storageKey
            channel in setOf("channel", "channels", "channel_post", "channel-post") ->
                ConversationChannel.CHANNEL.storageKey
            channel in setOf("task", "tasks", "company_task", "company-task", "task_message", "task-message") ->
                ConversationChannel.TASK.storageKey
            type.contains("site_chat") ||
                type.contains("visitor_chat") -> ConversationChannel.SITE_CHAT.storageKey
            type.contains("direct") ||
                type.contains("group") -> ConversationChannel.DIRECT.storageKey
            type.contains("task") -> ConversationChannel.TASK.storageKey
            type.contains("channel") ||
                hasChannelId -> ConversationChannel.CHANNEL.storageKey
            else -> ""
        }
    }

    /**
     * E.g. a null sound gives "fluxs_messages_sound_v3_silent". Every id keeps the
     * messageChannelId prefix, which the cancel and cleanup filters rely on.
     */
    private fun messageChannelIdFor(soundUri: Uri?): String =
        messageChannelId + "_" + (soundUri?.toString()?.hashCode()?.let(Integer::toHexString) ?: "silent")

    private fun ensureCallChannel(manager: NotificationManager) {
        val existing = manager.getNotificationChannel(callChannelId)
        // The call channel is kept only if it is still at least high importance and has a sound;
        // otherwise it is deleted and created again.
        val hasCallChannel = existing != null && existing.importance >= NotificationManager.IMPORTANCE_HIGH && existing.sound != null
        if (hasCallChannel) return
        if (existing != null) {
            manager.deleteNotificationChannel(callChannelId)
        }

        val callChannel = NotificationChannel(
            callChannelId,
            "Fluxs calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Incoming Fluxs calls"
            enableVibration(true)
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }
        manager.createNotificationChannel(callChannel)
    }

    // Channel settings are immutable once created, and a deleted id that is created again comes
    // back with its old settings. So a changed sound gets a new channel under an id that names the
    // sound, and the message channels of other sounds are deleted.
    private fun ensureChannel(context: Context) {
        // Channels exist only from Android O on; older systems take the sound from the
        // notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        ensureCallChannel(manager)

        val soundUri = FluxsSoundSettings.resolveSoundUri(context)
        val desiredSoundKey = soundUri?.toString().orEmpty()
        val channelId = messageChannelIdFor(soundUri)
        val currentChannel = manager.getNotificationChannel(channelId)
        val currentSoundKey = currentChannel?.sound?.toString().orEmpty()
        val currentShouldVibrate = currentChannel?.shouldVibrate() == true
        // A missing channel fails this check, and so does one whose importance is not exactly
        // HIGH, whose sound differs, or that does not vibrate.
        if (currentChannel?.importance == NotificationManager.IMPORTANCE_HIGH &&
            currentSoundKey == desiredSoundKey &&
            currentShouldVibrate
        ) {
            return
        }
        // Deletes every message channel, including a mismatched one under the current id, so only
        // the one created below remains.
        manager.notificationChannels
            .filter { it.id.startsWith(messageChannelId) }
            .forEach { manager.deleteNotificationChannel(it.id) }

        val channel = NotificationChannel(
            channelId,
            context.getString(R.string.push_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = context.getString(R.string.push_channel_description)
            enableVibration(true)
            if (soundUri != null) {
                setSound(
                    soundUri,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            } else {
                // A null sound makes the channel silent, matching the "silent" id suffix.
                setSound(null, null)
            }
        }
        manager.createNotificationChannel(channel)
    }
}
