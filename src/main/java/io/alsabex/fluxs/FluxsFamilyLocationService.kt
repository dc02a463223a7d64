package io.alsabex.fluxs

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The foreground service that shares a child's location with the family: it listens to the
 * device's location providers and sends each fix with FluxsFamilyApi.sendLocation. Started and
 * stopped by FluxsFamilyLocationManager.
 */
class FluxsFamilyLocationService : Service() {
    private val uploadExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "fluxs-family-location-upload").apply { isDaemon = true }
    }
    private var locationManager: LocationManager? = null
    private var listening = false

    /**
     * elapsedRealtime of the last fix handed to the upload, 0 before the first one or after a
     * failed send.
     */
    @Volatile
    private var lastUploadAt = 0L

    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            uploadLocation(location)
        }

        override fun onProviderDisabled(provider: String) {
            // With every provider off there is nothing to share: the parent is told and the
            // service ends. The manager starts it again once location is back on.
            if (!FluxsFamilyLocationManager.isLocationEnabled(this@FluxsFamilyLocationService)) {
                FluxsFamilyLocationManager.reportStatus(
                    this@FluxsFamilyLocationService,
                    FluxsFamilyLocationManager.statusLocationOff
                )
                stopSelf()
            }
        }

        override fun onProviderEnabled(provider: String) = Unit
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground comes first: a service started with startForegroundService must call
        // it promptly even when it then stops.
        if (!enterForeground()) {
            stopSelf()
            return START_NOT_STICKY
        }
        FluxsRepository.initialize(applicationContext)
        if (!FluxsRepository.hasActiveSession()) {
            stopSelf()
            return START_NOT_STICKY
        }
        if (!FluxsFamilyLocationManager.hasLocationPermission(this)) {
            FluxsFamilyLocationManager.reportStatus(this, FluxsFamilyLocationManager.statusNoPermission)
            stopSelf()
            return START_NOT_STICKY
        }
        startLocationUpdates()
        return START_STICKY
    }

    override fun onDestroy() {
        stopLocationUpdates()
        uploadExecutor.shutdown()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun enterForeground(): Boolean {
        ensureChannel()
        val openIntent = Intent(this, SplashActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val contentIntent = PendingIntent.getActivity(
            this,
            notificationId,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_fluxs)
            .setContentTitle(getString(R.string.family_service_notification_title))
            .setContentText(getString(R.string.family_service_notification_text))
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
        val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        } else {
            0
        }
        // Android 14 refuses a location service without location permission, and newer Android
        // refuses a start from the background.
        return runCatching {
            ServiceCompat.startForeground(this, notificationId, notification, serviceType)
        }.onFailure { error ->
            Log.w(logTag, "Family location service could not enter the foreground: ${error.message}")
        }.isSuccess
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            channelId,
            getString(R.string.family_service_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.family_service_channel_description)
            setShowBadge(false)
            setSound(null, null)
        }
        // Creating an existing channel again only updates its name and description.
        manager.createNotificationChannel(channel)
    }

    private fun startLocationUpdates() {
        if (listening) {
            return
        }
        val manager = getSystemService(LOCATION_SERVICE) as? LocationManager
        if (manager == null) {
            stopSelf()
            return
        }
        // GPS needs the precise permission; with the approximate one only the network provider
        // is used.
        val candidates = buildList {
            if (FluxsFamilyLocationManager.hasFineLocationPermission(this@FluxsFamilyLocationService)) {
                add(LocationManager.GPS_PROVIDER)
            }
            add(LocationManager.NETWORK_PROVIDER)
        }
        val providers = candidates.filter { provider ->
            provider in manager.allProviders && runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false)
        }
        if (providers.isEmpty()) {
            FluxsFamilyLocationManager.reportStatus(this, FluxsFamilyLocationManager.statusLocationOff)
            stopSelf()
            return
        }

        try {
            providers.forEach { provider ->
                manager.requestLocationUpdates(
                    provider,
                    updateIntervalMs,
                    0f,
                    locationListener,
                    Looper.getMainLooper()
                )
            }
            locationManager = manager
            listening = true
            // The newest known fix goes out at once, so the parent does not wait for the first
            // update.
            providers
                .mapNotNull { provider -> manager.getLastKnownLocation(provider) }
                .maxByOrNull { location -> location.time }
                ?.let(::uploadLocation)
        } catch (error: SecurityException) {
            // The permission was taken back between the check and the request.
            manager.removeUpdates(locationListener)
            FluxsFamilyLocationManager.reportStatus(this, FluxsFamilyLocationManager.statusNoPermission)
            stopSelf()
        }
    }

    private fun stopLocationUpdates() {
        if (!listening) {
            return
        }
        runCatching { locationManager?.removeUpdates(locationListener) }
        listening = false
        locationManager = null
    }

    private fun uploadLocation(location: Location) {
        val now = SystemClock.elapsedRealtime()
        // Two providers may deliver fixes moments apart; one of them is enough.
        val lastUpload = lastUploadAt
        if (lastUpload != 0L && now - lastUpload < minUploadIntervalMs) {
            return
        }
        lastUploadAt = now
        val report = FluxsFamilyApi.FamilyLocationReport(
            status = FluxsFamilyLocationManager.statusActive,
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = if (location.hasAccuracy()) location.accuracy else null,
            provider = location.provider.orEmpty(),
            batteryLevel = FluxsFamilyLocationManager.batteryLevel(applicationContext),
            recordedAt = FluxsFamilyLocationManager.isoTimestamp(
                location.time.takeIf { it > 0L } ?: System.currentTimeMillis()
            ),
        )
        if (uploadExecutor.isShutdown) {
            return
        }
        uploadExecutor.execute {
            when (val result = FluxsFamilyApi.sendLocation(report)) {
                is FluxsResult.Success -> FluxsFamilyLocationManager.onSharingActive()
                is FluxsResult.Error -> {
                    Log.w(logTag, "Family location upload failed: ${result.message}")
                    // The next fix is sent without waiting for the interval.
                    if (lastUploadAt == now) {
                        lastUploadAt = 0L
                    }
                }
            }
        }
    }

    private companion object {
        const val logTag = "FluxsFamilyLocation"
        const val channelId = "fluxs_family_location"
        val notificationId = channelId.hashCode()
        const val updateIntervalMs = 60_000L
        const val minUploadIntervalMs = 30_000L
    }
}
