package io.alsabex.fluxs

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * Decides whether this device shares its location with the family: it does while the signed-in
 * user is a child in an active family link and location access is granted and switched on. The
 * sharing itself runs in FluxsFamilyLocationService, a foreground service. When sharing is due but
 * impossible, the device reports why (no permission, location off) so the parent sees it.
 */
object FluxsFamilyLocationManager {
    private const val logTag = "FluxsFamilyLocation"
    private const val activeLinkStatus = "active"
    const val statusActive = "active"
    const val statusNoPermission = "no_permission"
    const val statusLocationOff = "location_off"

    /**
     * bootstrap runs on every screen change; the dashboard is asked again at most this often.
     */
    private const val dashboardRefreshIntervalMs = 5L * 60L * 1000L

    @Volatile
    private var dashboardRequestRunning = false

    @Volatile
    private var lastDashboardAppliedAt = 0L

    @Volatile
    private var lastReportedStatus: String? = null

    private val statusExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "fluxs-family-status").apply { isDaemon = true }
    }

    @Volatile
    private var sessionStore: FluxsSessionStore? = null

    /**
     * Starts sharing at once when the stored state says this user is a tracked child, then asks
     * the server for the current links when the last answer is old.
     */
    fun bootstrap(context: Context) {
        val appContext = context.applicationContext
        FluxsRepository.initialize(appContext)
        if (!FluxsRepository.hasActiveSession()) {
            stopService(appContext)
            return
        }
        syncSharing(appContext, sessionStore(appContext).familyTrackingActive)
        refreshDashboardIfDue(appContext)
    }

    /**
     * Takes the links from a fresh dashboard: an active link in which this user is the child
     * turns sharing on; none turns it off.
     */
    fun applyDashboard(context: Context, dashboard: FluxsFamilyApi.FamilyDashboard) {
        val appContext = context.applicationContext
        lastDashboardAppliedAt = SystemClock.elapsedRealtime()
        val tracked = dashboard.childLinks.any { link -> link.status == activeLinkStatus }
        sessionStore(appContext).familyTrackingActive = tracked
        syncSharing(appContext, tracked)
    }

    /**
     * Stops sharing and forgets the state, for example on logout or an account switch. The next
     * bootstrap asks the server again.
     */
    fun stop(context: Context) {
        val appContext = context.applicationContext
        sessionStore(appContext).familyTrackingActive = false
        lastDashboardAppliedAt = 0L
        lastReportedStatus = null
        stopService(appContext)
    }

    fun hasLocationPermission(context: Context): Boolean {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
            isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    fun hasFineLocationPermission(context: Context): Boolean =
        isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * Before Android 10 the ordinary location permission also covers the background.
     */
    fun hasBackgroundLocationPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return hasLocationPermission(context)
        }
        return isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return false
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }

    /**
     * Sends a state without a location fix. The same state is sent once until another one is
     * reported; a failed send is tried again on the next change check.
     */
    fun reportStatus(context: Context, status: String) {
        if (lastReportedStatus == status) {
            return
        }
        lastReportedStatus = status
        val report = FluxsFamilyApi.FamilyLocationReport(
            status = status,
            latitude = null,
            longitude = null,
            accuracyMeters = null,
            provider = "",
            batteryLevel = batteryLevel(context.applicationContext),
            recordedAt = isoTimestamp(System.currentTimeMillis()),
        )
        statusExecutor.execute {
            val result = FluxsFamilyApi.sendLocation(report)
            if (result is FluxsResult.Error) {
                Log.w(logTag, "Family status report failed: ${result.message}")
                if (lastReportedStatus == status) {
                    lastReportedStatus = null
                }
            }
        }
    }

    /**
     * Called by the service once it shares fixes, so a later failure state is reported again.
     */
    fun onSharingActive() {
        lastReportedStatus = statusActive
    }

    /**
     * The battery charge in percent, or null when the device can't tell.
     */
    fun batteryLevel(context: Context): Int? {
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            ?: return null
        val level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        return level.takeIf { it in 0..100 }
    }

    fun isoTimestamp(epochMillis: Long): String {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault())
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }

    private fun syncSharing(appContext: Context, tracked: Boolean) {
        when {
            !tracked -> {
                lastReportedStatus = null
                stopService(appContext)
            }
            !hasLocationPermission(appContext) -> {
                stopService(appContext)
                reportStatus(appContext, statusNoPermission)
            }
            !isLocationEnabled(appContext) -> {
                stopService(appContext)
                reportStatus(appContext, statusLocationOff)
            }
            else -> startService(appContext)
        }
    }

    private fun refreshDashboardIfDue(appContext: Context) {
        if (dashboardRequestRunning) {
            return
        }
        val lastApplied = lastDashboardAppliedAt
        if (lastApplied != 0L && SystemClock.elapsedRealtime() - lastApplied < dashboardRefreshIntervalMs) {
            return
        }
        dashboardRequestRunning = true
        thread(name = "fluxs-family-bootstrap", isDaemon = true) {
            try {
                val result = FluxsFamilyApi.getDashboard()
                // A logout while the request ran leaves nothing to apply.
                if (result is FluxsResult.Success && FluxsRepository.hasActiveSession()) {
                    applyDashboard(appContext, result.value)
                }
            } finally {
                dashboardRequestRunning = false
            }
        }
    }

    private fun startService(appContext: Context) {
        val intent = Intent(appContext, FluxsFamilyLocationService::class.java)
        // Starting a foreground service is refused while the app is in the background on newer
        // Android; the next bootstrap from the foreground starts it then.
        runCatching { ContextCompat.startForegroundService(appContext, intent) }
            .onFailure { error -> Log.w(logTag, "Family location service did not start: ${error.message}") }
    }

    private fun stopService(appContext: Context) {
        runCatching { appContext.stopService(Intent(appContext, FluxsFamilyLocationService::class.java)) }
    }

    private fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun sessionStore(appContext: Context): FluxsSessionStore {
        sessionStore?.let { return it }
        return synchronized(this) {
            sessionStore ?: FluxsSessionStore(appContext).also { sessionStore = it }
        }
    }
}
