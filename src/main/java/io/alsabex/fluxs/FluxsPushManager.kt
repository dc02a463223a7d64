package io.alsabex.fluxs

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.concurrent.thread

/**
 * Obtains this installation's push token and hands it to the repository, which keeps it and
 * registers it for the signed-in account (POST /device-tokens, provider "fcm").
 */
object FluxsPushManager {
    private const val logTag = "FluxsPush"

    fun warmUp(context: Context) {
        val appContext = context.applicationContext
        val messaging = runCatching {
            FirebaseApp.initializeApp(appContext)
            FirebaseMessaging.getInstance()
        }.getOrElse { error ->
            Log.w(logTag, "Push is unavailable: ${error.message}")
            return
        }
        messaging.token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(logTag, "Push token request failed: ${task.exception?.message}")
                return@addOnCompleteListener
            }
            val token = task.result?.trim().orEmpty()
            if (token.isBlank()) {
                return@addOnCompleteListener
            }
            // The listener runs on the main thread, and caching the token also registers it over
            // the network.
            thread(name = "fluxs-push-token", isDaemon = true) {
                FluxsRepository.initialize(appContext)
                FluxsRepository.cachePushToken(token)
            }
        }
    }
}
