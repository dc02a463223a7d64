/*
 * Keeps track of which mobile API base URL last worked and gives callers an ordered list of base
 * URLs to try one after another. init loads a remembered URL from shared preferences once. Callers
 * walk orderedMobileBaseUrls, open each with openMobileConnection, and report a working one to
 * rememberSuccess, which updates the in-memory choice and persists it. The active URL also steers
 * preferredMediaUrl, which moves links on the primary host onto the matching mirror host. The
 * remaining helpers set auth headers, write logs, and classify responses as retryable or as an
 * intercepted page.
 */
package io.alsabex.fluxs

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

object FluxsApiEndpoint {
    private const val logTag = "FluxsApiEndpoint"
    private const val endpointPrefsName = "fluxs_endpoint"
    private const val keyActiveEndpoint = "active_mobile_base_url"
    private const val mirror2Host = "mirror2.service.example"
    private const val mirrorHost = "mirror.service.example"
    const val mirror2ServerIp = "203.0.113.2"
    const val mirrorServerIp = "203.0.113.1"
    const val primaryMobileBaseUrl = "https://service.example/api/mobile"
    const val mirrorMobileBaseUrl = "https://mirror.service.example/api/mobile"
    const val mirror2MobileBaseUrl = "https://mirror2.service.example/api/mobile"
    const val trProxyMobileBaseUrl = "https://tr.service.example/mobile-proxy.php"
    private const val mirrorIpMobileBaseUrl = "https://203.0.113.1/api/mobile"
    private const val mirror2IpMobileBaseUrl = "https://203.0.113.2/api/mobile"
    /**
     * Sets the fallback order when the primary is active, and is also the allow-list that init and
     * rememberSuccess check, so a URL outside it never becomes active.
     */
    private val mobileBaseUrls = listOf(
        primaryMobileBaseUrl,
        mirrorMobileBaseUrl,
        mirror2MobileBaseUrl,
        trProxyMobileBaseUrl,
        mirrorIpMobileBaseUrl,
        mirror2IpMobileBaseUrl,
    )
    const val connectTimeoutMs = 8_000
    const val readTimeoutMs = 20_000

    /**
     * Stays null until init runs; while it is null, rememberSuccess changes only the in-memory
     * value and nothing is persisted.
     */
    @Volatile
    private var endpointPrefs: SharedPreferences? = null

    /**
     * Volatile so a success recorded on one thread is seen by the others; it stays on the primary
     * until init restores a remembered URL or a success is recorded.
     */
    @Volatile
    private var activeMobileBaseUrl: String = primaryMobileBaseUrl

    /**
     * The check outside the lock skips locking after the first call, and the check inside stops
     * two racing callers from both loading prefs; only the first context's application context is
     * kept.
     */
    fun init(context: Context) {
        if (endpointPrefs != null) {
            return
        }
        synchronized(this) {
            if (endpointPrefs == null) {
                endpointPrefs = context.applicationContext.getSharedPreferences(
                    endpointPrefsName,
                    Context.MODE_PRIVATE,
                )
                val remembered = endpointPrefs?.getString(keyActiveEndpoint, null)
                // A stored value that is no longer in mobileBaseUrls is ignored, leaving the
                // primary active.
                if (remembered != null && remembered in mobileBaseUrls) {
                    activeMobileBaseUrl = remembered
                }
            }
        }
    }

    fun endpointLabel(baseUrl: String): String = when (baseUrl) {
        primaryMobileBaseUrl -> "primary"
        mirrorMobileBaseUrl -> "mirror"
        mirror2MobileBaseUrl -> "mirror2"
        trProxyMobileBaseUrl -> "tr-proxy"
        mirrorIpMobileBaseUrl -> "mirror-ip"
        mirror2IpMobileBaseUrl -> "mirror2-ip"
        else -> "unknown"
    }

    fun activeEndpointLabel(): String = endpointLabel(activeMobileBaseUrl)

    fun preferredMediaUrl(url: String): String {
        val active = activeMobileBaseUrl
        if (active == primaryMobileBaseUrl) {
            return url
        }
        val host = when (active) {
            mirrorMobileBaseUrl,
            mirrorIpMobileBaseUrl -> mirrorHost
            mirror2MobileBaseUrl,
            mirror2IpMobileBaseUrl -> mirror2Host
            // The proxy endpoint serves media through the first mirror's host.
            trProxyMobileBaseUrl -> mirrorHost
            else -> return url
        }
        // A malformed url makes URL throw, and getOrDefault then returns the input unchanged.
        return runCatching {
            val parsed = URL(url)
            if (!parsed.host.equals("service.example", ignoreCase = true)) {
                url
            } else {
                // parsed.port is -1 when the URL has no port, so no port is added to the rebuilt
                // URL.
                URL(parsed.protocol, host, parsed.port, parsed.file).toString()
            }
        }.getOrDefault(url)
    }

    /**
     * Puts the active URL first and keeps the rest in their fixed order; for example, with mirror2
     * active the order is mirror2, primary, mirror, tr proxy, mirror IP, mirror2 IP.
     */
    fun orderedMobileBaseUrls(): List<String> {
        val active = activeMobileBaseUrl.takeIf { it in mobileBaseUrls } ?: primaryMobileBaseUrl
        return listOf(active) + mobileBaseUrls.filter { it != active }
    }

    fun rememberSuccess(baseUrl: String) {
        if (baseUrl !in mobileBaseUrls) {
            return
        }
        // Prefs are written only when the choice changes, so repeated successes on one endpoint
        // cost no write; apply is asynchronous, and any exception from editing is swallowed.
        val changed = activeMobileBaseUrl != baseUrl
        activeMobileBaseUrl = baseUrl
        if (changed) {
            runCatching {
                endpointPrefs?.edit()
                    ?.putString(keyActiveEndpoint, baseUrl)
                    ?.apply()
            }
        }
    }

    /**
     * Returns a connection that is not yet connected, so callers can still set the method,
     * timeouts and headers. For the two IP endpoints, the Host header names the mirror so the
     * server routes the request.
     */
    fun openMobileConnection(baseUrl: String, path: String): HttpURLConnection {
        val url = URL("$baseUrl$path")
        val connection = url.openConnection() as HttpURLConnection
        val requiredHost = when (baseUrl) {
            mirrorIpMobileBaseUrl -> mirrorHost
            mirror2IpMobileBaseUrl -> mirror2Host
            else -> null
        }
        if (requiredHost != null) {
            connection.setRequestProperty("Host", requiredHost)
            if (connection is HttpsURLConnection) {
                // IP endpoints present the mirror's certificate, so verify against the mirror host name.
                val defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
                connection.hostnameVerifier = HostnameVerifier { _, session ->
                    defaultVerifier.verify(requiredHost, session)
                }
            }
        }
        // Base URLs outside the known set are sent with the label "unknown".
        connection.setRequestProperty("X-Fluxs-Endpoint", endpointLabel(baseUrl))
        return connection
    }

    fun logAttempt(baseUrl: String, path: String) {
        Log.i(logTag, "Trying mobile API endpoint: $baseUrl$path")
    }

    fun logSuccess(baseUrl: String) {
        Log.i(logTag, "Mobile API endpoint succeeded: $baseUrl")
    }

    fun logRetry(baseUrl: String, reason: String) {
        Log.w(logTag, "Mobile API endpoint failed, retrying next endpoint: $baseUrl; reason=$reason")
    }

    fun setAuthorizationHeaders(connection: HttpURLConnection, token: String) {
        val value = "Bearer $token"
        connection.setRequestProperty("Authorization", value)
        connection.setRequestProperty("X-Fluxs-Authorization", value)
    }

    /**
     * Only the gateway statuses 502, 503 and 504 count as retryable; every other error status does
     * not.
     */
    fun isRetryableStatus(statusCode: Int): Boolean = statusCode == 502 || statusCode == 503 || statusCode == 504

    fun logHttpStatus(
        baseUrl: String,
        path: String,
        statusCode: Int,
        body: String,
    ) {
        if (statusCode in 200..299) {
            return
        }
        // Masks any access_token value, collapses whitespace runs to one space and keeps at most
        // 180 characters, so a token in an error body stays out of the log and the entry stays on
        // one line.
        val sanitizedBody = body
            .replace(Regex(""""access_token"\s*:\s*"[^"]+""""), """"access_token":"[redacted]"""")
            .replace(Regex("\\s+"), " ")
            .take(180)
        Log.w(logTag, "Mobile API endpoint HTTP status: $statusCode url=$baseUrl$path body=$sanitizedBody")
    }

    /**
     * Only status 200 or 403 can qualify. A JSON content type, or a body starting with { or [,
     * rules the response out; otherwise an HTML content type or HTML markers in the first 512
     * characters mark it. For example, 403 with text/html gives true, and 200 with
     * application/json gives false whatever the body.
     */
    fun looksLikeNetworkBlock(
        statusCode: Int,
        contentType: String?,
        body: String,
    ): Boolean {
        if (statusCode != 200 && statusCode != 403) {
            return false
        }
        val normalizedContentType = contentType.orEmpty().lowercase()
        if ("application/json" in normalizedContentType) {
            return false
        }
        val normalizedBody = body.trimStart().take(512).lowercase()
        if (normalizedBody.startsWith("{") || normalizedBody.startsWith("[")) {
            return false
        }
        return "text/html" in normalizedContentType ||
            normalizedBody.startsWith("<!doctype") ||
            normalizedBody.startsWith("<html") ||
            normalizedBody.contains("<head") ||
            normalizedBody.contains("<body") ||
            normalizedBody.contains("<title")
    }
}
