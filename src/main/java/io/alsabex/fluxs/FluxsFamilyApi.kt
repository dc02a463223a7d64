package io.alsabex.fluxs

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the family module of the mobile API: links between a parent and a child, and the
 * child's shared location. Every public call returns a FluxsResult and never throws, because all
 * failures are turned into FluxsResult.Error.
 */
object FluxsFamilyApi {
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

    fun getDashboard(): FluxsResult<FamilyDashboard> =
        request("GET", "/family", null, "Could not load family links.") { json ->
            FluxsResult.Success(
                FamilyDashboard(
                    parentLinks = json.optJSONArray("parent_links").toLinkSummaries(),
                    pendingChildInvites = json.optJSONArray("pending_child_invites").toLinkSummaries(),
                    childLinks = json.optJSONArray("child_links").toLinkSummaries()
                )
            )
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
    ): FluxsResult<FamilyLinkSummary> = request(method, path, payload, fallbackError) { json ->
        json.optJSONObject("link")?.toLinkSummary()?.let { FluxsResult.Success(it) }
            ?: FluxsResult.Error("Family link payload is missing in response.")
    }

    private fun requestStatusOnly(
        method: String,
        path: String,
        payload: JSONObject?,
        fallbackError: String
    ): FluxsResult<Unit> = request(method, path, payload, fallbackError) { FluxsResult.Success(Unit) }

    /**
     * Sends one request through FluxsBotsApi's transport (the same failover over the mobile API's
     * URLs). A reply without status "ok" gives the server's message, or the caller's fallback text
     * when it is blank; [read] turns an "ok" reply into the result.
     */
    private fun <T> request(
        method: String,
        path: String,
        payload: JSONObject?,
        fallbackError: String,
        read: (JSONObject) -> FluxsResult<T>
    ): FluxsResult<T> {
        if (!FluxsRepository.hasActiveSession()) {
            return FluxsResult.Error("Family module requires an active session.")
        }

        return try {
            val json = FluxsBotsApi.parseJsonObject(FluxsBotsApi.performRequest(method, path, payload, apiName = "Family").body)
            if (json.optString("status") != "ok") {
                return FluxsResult.Error(json.optString("message").sanitizeApiText().ifBlank { fallbackError })
            }
            read(json)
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
}
