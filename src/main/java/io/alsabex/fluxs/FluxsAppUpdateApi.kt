/*
 * Fetches the Android release description from the update server and turns it into a
 * FluxsAppUpdateRelease wrapped in FluxsResult. fetchAndroidRelease calls performGetWithFallback,
 * which tries the update base URL first and then each mobile API base URL in FluxsApiEndpoint's
 * current order. The first URL that answers is recorded through FluxsApiEndpoint. performGet makes
 * one GET and throws on an intercepted page or a non-2xx status, so the loop moves on to the next
 * URL. Any exception from the fetch or the parsing ends as FluxsResult.Error rather than reaching
 * the caller.
 */
package io.alsabex.fluxs

import java.io.BufferedReader
import java.io.IOException
import org.json.JSONObject

object FluxsAppUpdateApi {
    private const val connectTimeoutMs = 8_000
    private const val readTimeoutMs = 20_000

    // Update checks are disabled for this build channel, so the base URL is empty.
    private val updatesBaseUrl: String
        get() = "".trim().removeSuffix("/")

    fun fetchAndroidRelease(): FluxsResult<FluxsAppUpdateRelease> {
        val baseUrl = updatesBaseUrl
        // With a blank base URL, an error comes back without any network request.
        if (baseUrl.isBlank()) {
            return FluxsResult.Error("Для этого канала проверка APK-обновлений отключена.")
        }
        // A missing or non-positive version code becomes null. The published timestamp arrives in
        // seconds and is multiplied by 1000 to give milliseconds. A blank title or file name gets
        // a default. Malformed JSON or any other exception becomes an Error carrying its message,
        // or a generic text when the message is blank.
        return runCatching {
            val raw = performGetWithFallback(baseUrl, "/app-update/android")
            val json = JSONObject(raw)
            FluxsAppUpdateRelease(
                title = json.optString("title").trim().ifBlank { "Fluxs Android" },
                versionCode = json.optLong("version_code", 0L).takeIf { it > 0L },
                versionName = json.optString("version_name").trim().takeIf { it.isNotBlank() },
                available = json.optBoolean("available", false),
                downloadUrl = json.optString("download_url").trim().takeIf { it.isNotBlank() },
                publishedAtMillis = json.optLong("published_at_timestamp", 0L) * 1_000L,
                fileName = json.optString("file_name").trim().ifBlank { "fluxs-android-prod.apk" },
                sizeBytes = json.optLong("size_bytes", 0L),
                sha256 = json.optString("sha256").trim().takeIf { it.isNotBlank() },
                notes = json.optString("notes").trim().takeIf { it.isNotBlank() },
                fingerprint = json.optString("fingerprint").trim().takeIf { it.isNotBlank() },
            )
        }.fold(
            onSuccess = { FluxsResult.Success(it) },
            onFailure = {
                FluxsResult.Error(
                    it.message.orEmpty().ifBlank { "Не удалось проверить обновление приложения." },
                )
            },
        )
    }

    private fun performGetWithFallback(
        primaryBaseUrl: String,
        path: String,
    ): String {
        val primary = primaryBaseUrl.removeSuffix("/")
        // The update URL is removed from the mobile list so it is not tried twice; for example,
        // with the mirror active the order is update URL, mirror, primary, mirror2, and so on.
        val baseUrls = listOf(primary) + FluxsApiEndpoint.orderedMobileBaseUrls()
            .filter { it != primary }
        var lastError: IOException? = null
        for (baseUrl in baseUrls) {
            try {
                FluxsApiEndpoint.logAttempt(baseUrl, path)
                val raw = performGet(baseUrl, path)
                // rememberSuccess ignores any URL outside its mobile list, so a success on the
                // update URL does not change the active endpoint.
                FluxsApiEndpoint.rememberSuccess(baseUrl)
                FluxsApiEndpoint.logSuccess(baseUrl)
                return raw
            } catch (error: IOException) {
                // Both IOException and IllegalStateException (an intercepted page or a bad status)
                // move on to the next URL, and on the last URL the error is rethrown; only
                // IOExceptions are kept in lastError.
                lastError = error
                FluxsApiEndpoint.logRetry(baseUrl, "${error.javaClass.simpleName}: ${error.message.orEmpty()}")
                if (baseUrl == baseUrls.last()) {
                    throw error
                }
            } catch (error: IllegalStateException) {
                FluxsApiEndpoint.logRetry(baseUrl, "${error.javaClass.simpleName}: ${error.message.orEmpty()}")
                if (baseUrl == baseUrls.last()) {
                    throw error
                }
            }
        }
        throw lastError ?: IllegalStateException("Unable to check app update.")
    }

    private fun performGet(
        baseUrl: String,
        path: String,
    ): String {
        // Options are set on the connection before responseCode, which is what sends the request.
        val connection = FluxsApiEndpoint.openMobileConnection(baseUrl, path).apply {
            requestMethod = "GET"
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            setRequestProperty("Accept", "application/json")
        }
        return try {
            // Connect and read failures surface here as IOException and go up to the fallback
            // loop.
            val statusCode = connection.responseCode
            val stream = if (statusCode in 200..299) {
                connection.inputStream
            } else {
                // errorStream is null for an error status with no body, and the body is then empty.
                connection.errorStream
            }
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            // The interception check runs before the status check, so a 403 HTML page is reported
            // as interception rather than as a status code.
            if (FluxsApiEndpoint.looksLikeNetworkBlock(
                    statusCode = statusCode,
                    contentType = connection.contentType,
                    body = body,
                )
            ) {
                throw IllegalStateException("Update server unavailable: connection appears intercepted.")
            }
            if (statusCode !in 200..299) {
                throw IllegalStateException("Сервер обновлений вернул код $statusCode.")
            }
            body
        } finally {
            // Runs even when reading or a check throws, so the connection is always released.
            connection.disconnect()
        }
    }
}
