package io.alsabex.fluxs

import android.os.Build
import java.io.DataOutputStream
import java.io.IOException
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONObject

object FluxsRepository {
    private lateinit var sessionStore: FluxsSessionStore
    /**
     * Month abbreviations are rendered in Russian.
     */
    private val displayFormatter = DateTimeFormatter.ofPattern("dd MMM, HH:mm", Locale.forLanguageTag("ru"))

    private fun performMultipartRequest(
        method: String,
        path: String,
        textParts: Map<String, String>,
        attachments: List<OutgoingAttachment>,
        requiresAuth: Boolean,
        attachmentFieldName: String,
    ): HttpResponse {
        // One boundary per call, reused on every retry. A random UUID makes it unlikely to appear
        // inside a part's bytes.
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
            if (requiresAuth) {
                val token = sessionStore.getAccessToken()
                if (token.isBlank()) {
                    throw IllegalStateException("Request failed.")
                }
                FluxsApiEndpoint.setAuthorizationHeaders(connection, token)
            }
            try {
                // writeBytes keeps only the low byte of each char, so header lines must stay
                // ASCII. Text values are written as UTF-8 bytes instead.
                DataOutputStream(connection.outputStream).use { output ->
                    textParts.forEach { (name, value) ->
                        output.writeBytes("--$boundary\r\n")
                        output.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                        output.write(value.toByteArray(Charsets.UTF_8))
                        output.writeBytes("\r\n")
                    }
                    attachments.forEach { attachment ->
                        output.writeBytes("--$boundary\r\n")
                        // Quotes, CR/LF and non-ASCII are replaced so the filename cannot break
                        // the header line.
                        val safeFileName = multipartSafeFileName(attachment.fileName)
                        output.writeBytes("Content-Disposition: form-data; name=\"$attachmentFieldName\"; filename=\"$safeFileName\"\r\n")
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
                    // errorStream can be null, for example when there is no error body, so the
                    // input stream is used as a fallback.
                    connection.errorStream ?: connection.inputStream
                }).bufferedReader(Charsets.UTF_8).use { it.readText() }
                FluxsApiEndpoint.logHttpStatus(baseUrl, path, statusCode, body)
                // 413 and 401 are never retried on another base URL. 401 also drops the stored
                // session.
                if (statusCode == 413) {
                    throw IllegalStateException("Request failed.")
                }
                if (statusCode == 401) {
                    sessionStore.clearSession()
                    throw IllegalStateException("Request failed.")
                }
                // An interception page from the network is retried on the next base URL, if any
                if (FluxsApiEndpoint.looksLikeNetworkBlock(statusCode, connection.contentType, body)) {
                    // On the last base URL an interception page is fatal. Earlier ones move on to
                    // the next URL.
                    if (baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                        throw IllegalStateException("Server unavailable: connection appears intercepted.")
                    }
                    FluxsApiEndpoint.logRetry(baseUrl, "blocked-page HTTP $statusCode")
                    return@forEach
                }
                if (statusCode !in 200..299) {
                    if (FluxsApiEndpoint.isRetryableStatus(statusCode) && baseUrl != FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                        FluxsApiEndpoint.logRetry(baseUrl, "HTTP $statusCode")
                        return@forEach
                    }
                    // A blank or non-JSON body yields an empty message, so the generic status text
                    // is used.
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
                // IOExceptions on earlier URLs are swallowed and the next URL is tried.
                if (baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) throw exception
            } finally {
                connection.disconnect()
            }
        }
        // Reached only when no iteration returned or threw, for example with an empty URL list.
        throw lastError ?: IllegalStateException("Request failed.")
    }

    /**
     * "C:\\docs\\my \"report\".pdf" becomes "my__report_.pdf". "../.." trims to empty, so the
     * fallback is used. The result is capped at 96 chars.
     */
    private fun multipartSafeFileName(fileName: String, fallback: String = "attachment"): String {
        val sanitized = fileName
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .replace(Regex("[\\r\\n\"]"), "_")
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .trim('_', '.', ' ')
            .take(96)
        return sanitized.ifBlank { fallback }
    }

    private fun parseJsonObject(body: String): JSONObject {
        if (body.isBlank()) throw IllegalStateException("Request failed.")
        return JSONObject(body)
    }

    private fun buildDeviceName(): String =
        listOfNotNull(
            Build.MANUFACTURER?.trim()?.takeIf { it.isNotBlank() },
            Build.MODEL?.trim()?.takeIf { it.isNotBlank() },
        )
            .joinToString(" ")
            .ifBlank { "Fluxs Android" }

    /**
     * Blank input gives "", and an unparseable value is returned unchanged.
     */
    private fun formatTimestamp(rawValue: String?): String =
        if (rawValue.isNullOrBlank()) "" else runCatching {
            OffsetDateTime.parse(rawValue).format(displayFormatter)
        }.getOrElse { rawValue }

    /**
     * Missing or unparseable timestamps map to 0.
     */
    private fun parseTimestampMillis(rawValue: String?): Long =
        if (rawValue.isNullOrBlank()) 0 else runCatching {
            OffsetDateTime.parse(rawValue).toInstant().toEpochMilli()
        }.getOrDefault(0)

    private fun sanitizeApiText(text: String?): String {
        val trimmed = text?.trim().orEmpty()
        // A literal "null" from the API is treated as absent.
        return if (trimmed.equals("null", ignoreCase = true)) "" else trimmed
    }
}
