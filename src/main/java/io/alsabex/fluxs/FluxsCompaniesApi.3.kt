package io.alsabex.fluxs

import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.UUID

import kotlin.text.Charsets

import org.json.JSONObject

// Builds the request bodies for company and offer forms, sanitises API text, and runs
// the multipart and JSON HTTP requests with retries across the mobile base URLs.
object FluxsCompaniesApi {

    /**
     * Insertion order sets the order of the multipart parts. name and inn are always sent, even
     * when blank. Other fields are trimmed and left out when blank.
     */
    private fun companyTextParts(form: CompanyCreationDialogs.CompanyForm): LinkedHashMap<String, String> {
        return linkedMapOf<String, String>().apply {
            put("name", form.name.trim())
            put("inn", form.inn.trim())
            form.legalName.trim().takeIf { it.isNotBlank() }?.let { put("legal_name", it) }
            form.description.trim().takeIf { it.isNotBlank() }?.let { put("description", it) }
            form.addressLine.trim().takeIf { it.isNotBlank() }?.let { put("address_line", it) }
            form.workingHours.trim().takeIf { it.isNotBlank() }?.let { put("working_hours_text", it) }
            form.requisites.trim().takeIf { it.isNotBlank() }?.let { put("requisites_text", it) }
        }
    }

    /**
     * JSON form of companyTextParts, with the same keys and the same blank-field rule.
     */
    private fun companyJsonBody(form: CompanyCreationDialogs.CompanyForm): JSONObject {
        return JSONObject()
            .put("name", form.name.trim())
            .put("inn", form.inn.trim())
            .let { body ->
                body.putIfNotBlank("legal_name", form.legalName)
                body.putIfNotBlank("description", form.description)
                body.putIfNotBlank("address_line", form.addressLine)
                body.putIfNotBlank("working_hours_text", form.workingHours)
                body.putIfNotBlank("requisites_text", form.requisites)
            }
    }

    /**
     * title is always sent. Other fields are trimmed and left out when blank.
     */
    private fun offerTextParts(form: CompanyCreationDialogs.OfferForm): LinkedHashMap<String, String> {
        return linkedMapOf<String, String>().apply {
            put("title", form.title.trim())
            form.description.trim().takeIf { it.isNotBlank() }?.let { put("description", it) }
            form.priceAmount.trim().takeIf { it.isNotBlank() }?.let { put("price_amount", it) }
            form.priceCurrency.trim().takeIf { it.isNotBlank() }?.let { put("price_currency", it) }
            form.ctaLabel.trim().takeIf { it.isNotBlank() }?.let { put("cta_label", it) }
            form.ctaUrl.trim().takeIf { it.isNotBlank() }?.let { put("cta_url", it) }
        }
    }

    private fun offerJsonBody(form: CompanyCreationDialogs.OfferForm): JSONObject {
        return JSONObject()
            .put("title", form.title.trim())
            .let { body ->
                body.putIfNotBlank("description", form.description)
                body.putIfNotBlank("price_amount", form.priceAmount)
                body.putIfNotBlank("price_currency", form.priceCurrency)
                body.putIfNotBlank("cta_label", form.ctaLabel)
                body.putIfNotBlank("cta_url", form.ctaUrl)
            }
    }

    /**
     * Trims the value and skips the key when the result is blank. It returns the receiver so calls
     * can be chained.
     */
    private fun JSONObject.putIfNotBlank(key: String, value: String): JSONObject {
        value.trim().takeIf { it.isNotBlank() }?.let { put(key, it) }
        return this
    }

    /**
     * Null, whitespace, or the literal text "null" in any case all become "". For example " NULL "
     * gives "".
     */
    private fun String?.sanitizeApiText(): String {
        val trimmed = this?.trim().orEmpty()
        return if (trimmed.equals("null", ignoreCase = true)) "" else trimmed
    }

    /**
     * Blank bodies are rejected here with a clear message instead of a JSON parse error.
     */
    private fun parseJsonObject(body: String): JSONObject {
        if (body.isBlank()) {
            throw IllegalStateException("Empty response body.")
        }
        return JSONObject(body)
    }

    private fun performMultipartRequest(
        method: String,
        path: String,
        textParts: Map<String, String>,
        attachment: OutgoingAttachment,
        attachmentFieldName: String,
    ): HttpResponse {
        val token = FluxsRepository.accessToken.trim()
        if (token.isBlank()) {
            throw IllegalStateException("Missing mobile access token.")
        }

        // One boundary per call, reused on every base URL. The random UUID keeps it from appearing
        // inside part values or attachment bytes.
        val boundary = "----Fluxs${UUID.randomUUID()}"
        var lastError: IOException? = null
        FluxsApiEndpoint.orderedMobileBaseUrls().forEach { baseUrl ->
            FluxsApiEndpoint.logAttempt(baseUrl, path)
            val connection = FluxsApiEndpoint.openMobileConnection(baseUrl, path)
            connection.requestMethod = method
            // Wait 8 s to connect and 20 s for each read, per base URL.
            connection.connectTimeout = 8000
            connection.readTimeout = 20000
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            FluxsApiEndpoint.setAuthorizationHeaders(connection, token)
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

            try {
                // Closing the stream ends the body before responseCode is read.
                DataOutputStream(connection.outputStream).use { output ->
                    textParts.forEach { (name, value) ->
                        output.writeBytes("--$boundary\r\n")
                        output.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                        // Values are written as UTF-8 bytes so that non-ASCII text is kept.
                        output.write(value.toByteArray(Charsets.UTF_8))
                        output.writeBytes("\r\n")
                    }

                    output.writeBytes("--$boundary\r\n")
                    output.writeBytes(
                        "Content-Disposition: form-data; name=\"$attachmentFieldName\"; filename=\"${attachment.fileName}\"\r\n",
                    )
                    // A blank MIME type falls back to a generic binary type.
                    output.writeBytes(
                        "Content-Type: ${attachment.mimeType.ifBlank { "application/octet-stream" }}\r\n\r\n",
                    )
                    output.write(attachment.bytes)
                    output.writeBytes("\r\n")
                    // The closing delimiter carries a trailing "--" after the boundary.
                    output.writeBytes("--$boundary--\r\n")
                    output.flush()
                }

                val statusCode = connection.responseCode
                // errorStream can be null when an error response has no body, so this falls back
                // to inputStream.
                val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream
                val body = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }

                // A 401 is handled before the blocked-page check. The IllegalStateException is not
                // an IOException, so it escapes the catch and no other base URL is tried. The
                // finally block still disconnects.
                if (statusCode == 401) {
                    FluxsRepository.logout()
                    throw IllegalStateException("Session expired.")
                }

                if (FluxsApiEndpoint.looksLikeNetworkBlock(statusCode, connection.contentType, body)) {
                    // A blocked page on the last base URL ends the call. On earlier URLs the next
                    // one is tried.
                    if (baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                        throw IllegalStateException("Server unavailable: connection appears intercepted.")
                    }
                    FluxsApiEndpoint.logRetry(baseUrl, "blocked-page HTTP $statusCode")
                    // Inside forEach this acts as continue and moves on to the next base URL.
                    return@forEach
                }

                if (statusCode !in 200..299) {
                    // Non-retryable statuses fail at once. Retryable ones fail only on the last
                    // base URL. A body that is not JSON, or that has no message, gives the generic
                    // text with the status code.
                    if (!FluxsApiEndpoint.isRetryableStatus(statusCode) || baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                        val message = runCatching { parseJsonObject(body).optString("message") }.getOrNull().orEmpty()
                        throw IllegalStateException(
                            message.ifBlank { "Companies API request failed with status $statusCode." },
                        )
                    }
                    FluxsApiEndpoint.logRetry(baseUrl, "HTTP $statusCode")
                    return@forEach
                }

                FluxsApiEndpoint.rememberSuccess(baseUrl)
                FluxsApiEndpoint.logSuccess(baseUrl)
                return HttpResponse(statusCode, body)
            } catch (error: IOException) {
                lastError = error
                FluxsApiEndpoint.logRetry(baseUrl, "${error.javaClass.simpleName}: ${error.message.orEmpty()}")
                // An I/O failure on the last base URL is rethrown as-is. On earlier URLs it is
                // logged and the next one is tried.
                if (baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                    throw error
                }
            } finally {
                connection.disconnect()
            }
        }

        // Every branch on the last base URL returns or throws, so this is normally reached only
        // when the list is empty. lastError is then null.
        throw lastError ?: IllegalStateException("Companies API request failed.")
    }

    private fun performRequest(method: String, path: String, jsonBody: JSONObject?): HttpResponse {
        val token = FluxsRepository.accessToken.trim()
        if (token.isBlank()) {
            throw IllegalStateException("Missing mobile access token.")
        }

        var lastError: Exception? = null
        for (baseUrl in FluxsApiEndpoint.orderedMobileBaseUrls()) {
            FluxsApiEndpoint.logAttempt(baseUrl, path)
            val connection = FluxsApiEndpoint.openMobileConnection(baseUrl, path)
            connection.requestMethod = method
            connection.connectTimeout = 8000
            connection.readTimeout = 20000
            connection.setRequestProperty("Accept", "application/json")
            FluxsApiEndpoint.setAuthorizationHeaders(connection, token)
            // doOutput and Content-Type are set only when there is a body, so body-less methods
            // send no payload.
            if (jsonBody != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }

            try {
                if (jsonBody != null) {
                    connection.outputStream.use { output ->
                        output.write(jsonBody.toString().toByteArray(Charsets.UTF_8))
                    }
                }

                val statusCode = connection.responseCode
                val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream
                val body = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }

                if (statusCode == 401) {
                    FluxsRepository.logout()
                    throw IllegalStateException("Session expired.")
                }

                if (FluxsApiEndpoint.looksLikeNetworkBlock(statusCode, connection.contentType, body)) {
                    if (baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                        throw IllegalStateException("Server unavailable: connection appears intercepted.")
                    }
                    FluxsApiEndpoint.logRetry(baseUrl, "blocked-page HTTP $statusCode")
                    continue
                }

                if (statusCode !in 200..299) {
                    // Same failure rule as the multipart path, with a generic message when the
                    // body has no usable message.
                    if (!FluxsApiEndpoint.isRetryableStatus(statusCode) || baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                        val message = runCatching { parseJsonObject(body).optString("message") }.getOrNull().orEmpty()
                        throw IllegalStateException(message.ifBlank { "Companies API request failed with status $statusCode." })
                    }
                    FluxsApiEndpoint.logRetry(baseUrl, "HTTP $statusCode")
                    continue
                }

                FluxsApiEndpoint.rememberSuccess(baseUrl)
                FluxsApiEndpoint.logSuccess(baseUrl)
                return HttpResponse(statusCode, body)
            } catch (error: IOException) {
                lastError = error
                FluxsApiEndpoint.logRetry(baseUrl, "${error.javaClass.simpleName}: ${error.message.orEmpty()}")
                if (baseUrl == FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                    throw error
                }
            } finally {
                connection.disconnect()
            }
        }

        throw lastError ?: IllegalStateException("Companies API request failed.")
    }

}
