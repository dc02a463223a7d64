package io.alsabex.fluxs

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the family module of the mobile API: links between a parent and a child, and the
 * child's shared location. Every public call returns a FluxsResult and never throws, because all
 * failures are turned into FluxsResult.Error.
 */
object FluxsFamilyApi {
    private const val connectTimeoutMs = 8_000
    private const val readTimeoutMs = 20_000

    /**
     * A user of a link, as the family screens show them.
     */
    data class FamilyPerson(
        val name: String,
        val email: String,
    )

    data class FamilyMonitoringSnapshot(
        val status: String,
        val statusLabel: String,
        val accuracyLabel: String,
        val batteryLabel: String,
        val lastSeenLabel: String,
        val providerLabel: String,
        val openExternalUrl: String?,
        val latitude: Double?,
        val longitude: Double?,
        val recordedAt: String,
        val recordedAtHuman: String,
    )

    data class FamilyHistoryPoint(
        val id: String,
        val recordedAt: String,
        val recordedAtHuman: String,
        val status: String,
        val statusLabel: String,
        val latitude: Double?,
        val longitude: Double?,
        val coordinatesLabel: String,
        val accuracyMeters: Number?,
        val providerLabel: String,
    )

    data class FamilyLinkSummary(
        val id: String,
        val status: String,
        val child: FamilyPerson,
        val parent: FamilyPerson?,
        val monitoring: FamilyMonitoringSnapshot,
        val isParentView: Boolean,
        val mapWebApiKey: String,
        val history: List<FamilyHistoryPoint>,
        val routeToday: List<FamilyHistoryPoint>,
    )

    /**
     * parentLinks: the caller's children; pendingChildInvites: invites waiting for the caller to
     * accept as a child; childLinks: accepted links in which the caller's location is shared.
     */
    data class FamilyDashboard(
        val parentLinks: List<FamilyLinkSummary>,
        val pendingChildInvites: List<FamilyLinkSummary>,
        val childLinks: List<FamilyLinkSummary>,
    )

    /**
     * What the child's device reports. Without a location fix (no permission, location off)
     * latitude, longitude and accuracy are null and provider is blank.
     */
    data class FamilyLocationReport(
        val status: String,
        val latitude: Double?,
        val longitude: Double?,
        val accuracyMeters: Float?,
        val provider: String,
        val batteryLevel: Int?,
        val recordedAt: String,
    )

    fun getDashboard(): FluxsResult<FamilyDashboard> {
        if (!FluxsRepository.hasActiveSession()) {
            return FluxsResult.Error("Family module requires an active session.")
        }

        return try {
            val json = parseJsonObject(performRequest("GET", "/family", null).body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error(json.optString("message").sanitizeApiText().ifBlank { "Could not load family links." })
            }
            FluxsResult.Success(
                FamilyDashboard(
                    parentLinks = json.optJSONArray("parent_links").toLinkSummaries(),
                    pendingChildInvites = json.optJSONArray("pending_child_invites").toLinkSummaries(),
                    childLinks = json.optJSONArray("child_links").toLinkSummaries()
                )
            )
        } catch (error: Throwable) {
            FluxsResult.Error(error.message ?: "Could not load family links.")
        }
    }

    fun createLink(childEmail: String): FluxsResult<FamilyLinkSummary> {
        val payload = JSONObject().put("child_email", childEmail.trim())
        return requestLink("POST", "/family/links", payload, "Could not add the child.")
    }

    fun acceptLink(linkId: String): FluxsResult<FamilyLinkSummary> {
        // Sends an empty JSON object, so this POST still carries "{}" with a JSON content type.
        return requestLink("POST", "/family/links/${encodePathSegment(linkId)}/accept", JSONObject(), "Could not accept the invite.")
    }

    fun revokeLink(linkId: String): FluxsResult<Unit> {
        return requestStatusOnly("DELETE", "/family/links/${encodePathSegment(linkId)}", null, "Could not remove the link.")
    }

    fun getLocation(linkId: String): FluxsResult<FamilyLinkSummary> {
        return requestLink("GET", "/family/links/${encodePathSegment(linkId)}/location", null, "Could not load the location.")
    }

    /**
     * Sends the child's current state to every active link in which the caller is the child.
     */
    fun sendLocation(report: FamilyLocationReport): FluxsResult<Unit> {
        val payload = JSONObject()
            .put("status", report.status)
            .put("latitude", report.latitude ?: JSONObject.NULL)
            .put("longitude", report.longitude ?: JSONObject.NULL)
            .put("accuracy_meters", report.accuracyMeters?.toDouble() ?: JSONObject.NULL)
            .put("provider", report.provider)
            .put("battery_level", report.batteryLevel ?: JSONObject.NULL)
            .put("recorded_at", report.recordedAt)
        return requestStatusOnly("POST", "/family/location", payload, "Could not send the location.")
    }

    private fun requestLink(
        method: String,
        path: String,
        payload: JSONObject?,
        fallbackError: String
    ): FluxsResult<FamilyLinkSummary> {
        if (!FluxsRepository.hasActiveSession()) {
            return FluxsResult.Error("Family module requires an active session.")
        }

        return try {
            val json = parseJsonObject(performRequest(method, path, payload).body)
            if (json.optString("status") != "ok") {
                // Prefers the server's message and uses the caller's fallback text when it is
                // blank.
                return FluxsResult.Error(json.optString("message").sanitizeApiText().ifBlank { fallbackError })
            }
            val link = json.optJSONObject("link")?.toLinkSummary()
                ?: return FluxsResult.Error("Family link payload is missing in response.")
            FluxsResult.Success(link)
        } catch (error: Throwable) {
            FluxsResult.Error(error.message ?: fallbackError)
        }
    }

    private fun requestStatusOnly(
        method: String,
        path: String,
        payload: JSONObject?,
        fallbackError: String
    ): FluxsResult<Unit> {
        if (!FluxsRepository.hasActiveSession()) {
            return FluxsResult.Error("Family module requires an active session.")
        }

        return try {
            val json = parseJsonObject(performRequest(method, path, payload).body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error(json.optString("message").sanitizeApiText().ifBlank { fallbackError })
            }
            FluxsResult.Success(Unit)
        } catch (error: Throwable) {
            FluxsResult.Error(error.message ?: fallbackError)
        }
    }

    private fun JSONArray?.toLinkSummaries(): List<FamilyLinkSummary> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                // Entries that are not JSON objects are skipped silently.
                optJSONObject(index)?.let { add(it.toLinkSummary()) }
            }
        }
    }

    private fun JSONObject.toLinkSummary(): FamilyLinkSummary {
        return FamilyLinkSummary(
            id = opt("id")?.toString().orEmpty(),
            status = optString("status").sanitizeApiText(),
            child = optJSONObject("child")?.toPerson() ?: FamilyPerson(name = "", email = ""),
            parent = optJSONObject("parent")?.toPerson(),
            monitoring = (optJSONObject("monitoring") ?: JSONObject()).toMonitoringSnapshot(),
            isParentView = optBoolean("is_parent_view", false),
            mapWebApiKey = optString("map_web_api_key").sanitizeApiText(),
            history = optJSONArray("history").toHistoryPoints(),
            routeToday = optJSONArray("route_today").toHistoryPoints()
        )
    }

    private fun JSONObject.toPerson(): FamilyPerson {
        return FamilyPerson(
            name = optString("name").sanitizeApiText(),
            email = optString("email").sanitizeApiText()
        )
    }

    private fun JSONObject.toMonitoringSnapshot(): FamilyMonitoringSnapshot {
        return FamilyMonitoringSnapshot(
            status = optString("status").sanitizeApiText(),
            statusLabel = optString("status_label").sanitizeApiText(),
            accuracyLabel = optString("accuracy_label").sanitizeApiText(),
            batteryLabel = optString("battery_label").sanitizeApiText(),
            lastSeenLabel = optString("last_seen_label").sanitizeApiText(),
            providerLabel = optString("provider_label").sanitizeApiText(),
            openExternalUrl = optString("open_external_url").sanitizeApiText().ifBlank { null },
            latitude = optNullableDouble("latitude"),
            longitude = optNullableDouble("longitude"),
            recordedAt = optString("recorded_at").sanitizeApiText(),
            recordedAtHuman = optString("recorded_at_human").sanitizeApiText()
        )
    }

    private fun JSONArray?.toHistoryPoints(): List<FamilyHistoryPoint> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                optJSONObject(index)?.let { item ->
                    add(
                        FamilyHistoryPoint(
                            id = item.opt("id")?.toString().orEmpty().sanitizeApiText(),
                            recordedAt = item.optString("recorded_at").sanitizeApiText(),
                            recordedAtHuman = item.optString("recorded_at_human").sanitizeApiText(),
                            status = item.optString("status").sanitizeApiText(),
                            statusLabel = item.optString("status_label").sanitizeApiText(),
                            latitude = item.optNullableDouble("latitude"),
                            longitude = item.optNullableDouble("longitude"),
                            coordinatesLabel = item.optString("coordinates_label").sanitizeApiText(),
                            accuracyMeters = item.optNullableNumber("accuracy_meters"),
                            providerLabel = item.optString("provider_label").sanitizeApiText()
                        )
                    )
                }
            }
        }
    }

    /**
     * Null for a missing key, JSON null, or a value that is not a finite number.
     */
    private fun JSONObject.optNullableDouble(key: String): Double? {
        if (!has(key) || isNull(key)) return null
        return optDouble(key).takeIf { it.isFinite() }
    }

    /**
     * Whole numbers stay whole, so an accuracy of 12 is shown as "12", not "12.0".
     */
    private fun JSONObject.optNullableNumber(key: String): Number? {
        val value = optNullableDouble(key) ?: return null
        return if (value % 1.0 == 0.0 && kotlin.math.abs(value) < 1e15) value.toLong() else value
    }

    private fun encodePathSegment(value: String): String =
        URLEncoder.encode(value.trim(), Charsets.UTF_8.name()).replace("+", "%20")

    private fun String?.sanitizeApiText(): String {
        // Maps null, blank and the literal text "null" (any case, after trimming) to "".
        return this?.trim().orEmpty().takeUnless { it.equals("null", ignoreCase = true) }.orEmpty()
    }

    private data class HttpResponse(
        val statusCode: Int,
        val body: String
    )

    private fun parseJsonObject(body: String): JSONObject {
        // Turns an empty body into a clear error instead of a JSON parse failure.
        if (body.isBlank()) {
            throw IllegalStateException("Empty response body.")
        }
        return JSONObject(body)
    }

    private fun performRequest(
        method: String,
        path: String,
        jsonBody: JSONObject?
    ): HttpResponse {
        // Checked before any connection is opened. A blank token never reaches the network.
        val accessToken = FluxsRepository.accessToken.trim()
        if (accessToken.isBlank()) {
            throw IllegalStateException("Missing mobile access token.")
        }
        val baseUrls = FluxsApiEndpoint.orderedMobileBaseUrls()
        var lastError: Throwable? = null

        // Try each base URL in turn; fall back to the next one on I/O errors, blocked pages or retryable statuses.
        for (baseUrl in baseUrls) {
            FluxsApiEndpoint.logAttempt(baseUrl, path)
            val connection = FluxsApiEndpoint.openMobileConnection(baseUrl, path).apply {
                requestMethod = method
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                setRequestProperty("Accept", "application/json")
                FluxsApiEndpoint.setAuthorizationHeaders(this, accessToken)
                if (jsonBody != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }

            try {
                if (jsonBody != null) {
                    connection.outputStream.use { stream ->
                        stream.write(jsonBody.toString().toByteArray(Charsets.UTF_8))
                    }
                }

                val statusCode = connection.responseCode
                // errorStream can be null for some non-2xx replies. In that case the body is read
                // from inputStream.
                val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream
                val body = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }

                // A 401 ends the session and stops at once; no other base URL is tried.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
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
                    if (FluxsApiEndpoint.isRetryableStatus(statusCode) && baseUrl != FluxsApiEndpoint.orderedMobileBaseUrls().last()) {
                        FluxsApiEndpoint.logRetry(baseUrl, "HTTP $statusCode")
                        continue
                    }

                    // Uses the server's "message" when the body is JSON and carries one.
                    val errorMessage = runCatching {
                        parseJsonObject(body).optString("message").takeIf { it.isNotBlank() }
                    }.getOrNull()
                    throw IllegalStateException(errorMessage ?: "Family API request failed with status $statusCode.")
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
                // Runs on every path, including continue and throw, so each attempt closes its own
                // connection.
                connection.disconnect()
            }
        }

        throw lastError ?: IllegalStateException("Family API request failed.")
    }
}
