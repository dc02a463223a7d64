package io.alsabex.fluxs

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives pushes and token changes from the push service. Both callbacks run on a background
 * thread, so the token can be registered over the network here.
 */
class FluxsMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        FluxsRepository.initialize(applicationContext)
        FluxsRepository.cachePushToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        FluxsRepository.initialize(applicationContext)
        val data = message.data
        // The notification part wins; data-only pushes carry the text as data keys.
        val title = message.notification?.title?.trim().orEmpty()
            .ifBlank { data["title"]?.trim().orEmpty() }
            .ifBlank { getString(R.string.push_default_title) }
        val body = message.notification?.body?.trim().orEmpty()
            .ifBlank { data["body"]?.trim().orEmpty() }
            .ifBlank { data["message"]?.trim().orEmpty() }
            .ifBlank { getString(R.string.push_default_body) }

        if (leadsToCompany(data)) {
            FluxsSectionBadgeStore.addCompanyNotification(applicationContext)
        }
        FluxsNotificationCenter.showMessage(applicationContext, title, body, data)
    }

    /**
     * True for a push whose tap opens a company (MainActivity's company route): it names a
     * company but neither a call nor a conversation.
     */
    private fun leadsToCompany(data: Map<String, String>): Boolean {
        val routeIntent = Intent().apply {
            for ((key, value) in data) {
                if (key.isNotBlank() && value.isNotBlank()) {
                    putExtra(key, value)
                }
            }
        }
        FluxsNotificationCenter.normalizeRouteExtras(routeIntent)
        return routeIntent.getStringExtra(FluxsNotificationCenter.extraCompanyId).orEmpty().isNotBlank() &&
            routeIntent.getStringExtra(FluxsNotificationCenter.extraCallId).orEmpty().isBlank() &&
            routeIntent.getStringExtra(FluxsNotificationCenter.extraConversationId).orEmpty().isBlank()
    }
}
