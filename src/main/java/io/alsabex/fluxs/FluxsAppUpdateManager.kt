/*
 * Checks a remote release of the Android build, decides whether it is newer than the installed
 * package, and walks the user through download and install dialogs. checkForUpdates fetches on a
 * background thread. handleRelease then runs on the UI thread: it reconciles stored state,
 * compares versions, and shows either an install dialog for an APK already on disk or a download
 * dialog. downloadRelease streams the APK to app-specific storage on a worker thread and posts
 * throttled progress to the dialog. The file is then validated and handed to the system installer
 * through a FileProvider URI. Two AtomicBoolean guards and a private SharedPreferences file are
 * shared by every call in the process.
 */
package io.alsabex.fluxs

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.text.format.Formatter
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread

/**
 * As a singleton object, the in-flight flags and preference keys below are shared by every
 * activity that calls into it, so one activity's check or download blocks another's.
 */
object FluxsAppUpdateManager {
    private const val apkMimeType = "application/vnd.android.package-archive"
    private const val prefsName = "fluxs_app_update"
    /**
     * Written when the user cancels the download dialog. It suppresses automatic prompts for that
     * fingerprint only, and storeReadyRelease removes it once an APK is saved.
     */
    private const val keySkippedFingerprint = "skipped_fingerprint"
    /**
     * This key and keyReadyApkPath are written together by storeReadyRelease and removed together
     * by clearReadyRelease. resolveReadyApk needs both to be non-blank.
     */
    private const val keyReadyFingerprint = "ready_fingerprint"
    private const val keyReadyApkPath = "ready_apk_path"
    /**
     * Both timeouts apply only to the HttpURLConnection opened in downloadReleaseFile.
     */
    private const val connectTimeoutMs = 15_000
    private const val readTimeoutMs = 60_000

    /**
     * Set by compareAndSet before the check thread starts and cleared on the UI thread when the
     * result arrives, so at most one fetch runs at a time.
     */
    private val checkInFlight = AtomicBoolean(false)
    /**
     * Besides guarding downloadRelease, the download dialog's buttons read this flag so that
     * cancelling or re-tapping does nothing while bytes are being written.
     */
    private val downloadInFlight = AtomicBoolean(false)

    /**
     * A null or blank versionName is shown as "unknown". The date is the package's lastUpdateTime
     * in the default locale's short date and time format.
     */
    fun describeInstalledBuild(context: Context): String {
        val packageManager = context.packageManager
        val info = packageManager.getPackageInfoCompat(context.packageName)
        val versionName = info.versionName?.trim().orEmpty().ifBlank { "unknown" }
        val installedAt = DateFormat
            .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            .format(Date(info.lastUpdateTime))
        return context.getString(R.string.app_update_installed_version_value, versionName, installedAt)
    }

    /**
     * userInitiated decides whether quiet outcomes such as "already latest" or a network error are
     * reported at all. When onStatus is given, it receives every status and toasts are suppressed,
     * as deliverStatus shows.
     */
    fun checkForUpdates(
        activity: AppCompatActivity,
        userInitiated: Boolean = false,
        onStatus: ((String) -> Unit)? = null,
    ) {
        // With self-update disabled, automatic checks return silently. Manual checks try the
        // public install page and fall back to an "unavailable" status shown as a toast.
        if (!FluxsDistribution.isSelfUpdateEnabled()) {
            if (!userInitiated) return
            if (FluxsDistribution.canOpenPublicInstallPage() && FluxsDistribution.openPublicInstallPage(activity)) {
                deliverStatus(
                    activity,
                    onStatus,
                    status = activity.getString(FluxsDistribution.manualUpdateOpenedStatusResId()),
                    showToast = false,
                )
                return
            }
            deliverStatus(
                activity,
                onStatus,
                status = activity.getString(FluxsDistribution.manualUpdateUnavailableStatusResId()),
                showToast = true,
            )
            return
        }
        // A second call while a check is running starts no new fetch. Manual callers still get the
        // "checking" status so their request is acknowledged.
        if (!checkInFlight.compareAndSet(false, true)) {
            if (userInitiated) {
                deliverStatus(
                    activity,
                    onStatus,
                    status = activity.getString(R.string.app_update_checking_status),
                    showToast = false,
                )
            }
            return
        }

        if (userInitiated) {
            deliverStatus(
                activity,
                onStatus,
                status = activity.getString(R.string.app_update_checking_status),
                showToast = false,
            )
        }

        // The fetch runs off the main thread. Its result is posted back with runOnUiThread because
        // dialogs and views must be touched on the UI thread.
        thread(name = "fluxs-app-update-check") {
            val result = FluxsAppUpdateApi.fetchAndroidRelease()
            activity.runOnUiThread {
                // The flag is cleared before the lifecycle check, so an activity that finished
                // during the fetch does not leave the guard stuck at true.
                checkInFlight.set(false)
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread

                when (result) {
                    is FluxsResult.Success -> handleRelease(activity, result.value, userInitiated, onStatus)
                    is FluxsResult.Error -> if (userInitiated) {
                        deliverStatus(activity, onStatus, status = result.message, showToast = true)
                    }
                }
            }
        }
    }

    /**
     * The order of steps matters. Stale ready records are purged first, then availability and
     * version are checked, then a stored APK is preferred over asking to download, and finally the
     * skip preference is consulted.
     */
    private fun handleRelease(
        activity: AppCompatActivity,
        release: FluxsAppUpdateRelease,
        userInitiated: Boolean,
        onStatus: ((String) -> Unit)?,
    ) {
        val packageManager = activity.packageManager
        val installedInfo = packageManager.getPackageInfoCompat(activity.packageName)
        val installedLastUpdateTime = installedInfo.lastUpdateTime
        val installedVersionCode = installedInfo.getVersionCodeCompat()
        // Runs before resolveReadyApk so that a stored APK for another fingerprint, or for a
        // version already installed, is deleted instead of being offered.
        clearStaleReadyRelease(activity, release, installedVersionCode, installedLastUpdateTime)
        // Computed before the availability checks, so a mismatched or missing ready file is
        // cleared even when the release turns out not to be downloadable.
        val readyApk = resolveReadyApk(activity, release)

        // A release with no download URL is reported the same way as being up to date.
        if (!release.available || release.downloadUrl.isNullOrBlank()) {
            if (userInitiated) {
                deliverStatus(activity, onStatus, status = activity.getString(R.string.app_update_latest_status), showToast = false)
            }
            return
        }

        // For example, a remote versionCode of 42 against an installed 41 counts as newer. With no
        // positive remote versionCode, publish time is compared with install time instead.
        if (!isNewerThanInstalled(release, installedVersionCode, installedLastUpdateTime)) {
            if (userInitiated) {
                deliverStatus(activity, onStatus, status = activity.getString(R.string.app_update_latest_status), showToast = false)
            }
            return
        }

        // A verified ready APK goes straight to the install dialog and is not subject to the skip
        // check below.
        if (readyApk != null) {
            showInstallDialog(activity, release, readyApk, userInitiated, onStatus)
            return
        }

        val skippedFingerprint = prefs(activity).getString(keySkippedFingerprint, null)
        // A skip only silences automatic checks, so a manual check always shows the dialog. A null
        // fingerprint never matches, so such releases are never skipped.
        if (!userInitiated && skippedFingerprint != null && skippedFingerprint == release.fingerprint) {
            return
        }

        showDownloadDialog(activity, release, userInitiated, onStatus)
    }

    /**
     * Both buttons are registered with null listeners and then replaced in the show listener.
     * Clicks on them therefore do not auto-dismiss the dialog, which lets it stay open to show
     * download progress and errors.
     */
    private fun showDownloadDialog(
        activity: AppCompatActivity,
        release: FluxsAppUpdateRelease,
        userInitiated: Boolean,
        onStatus: ((String) -> Unit)?,
    ) {
        // Converts dp to pixels. For example, at density 2.0 the horizontal padding is 48 px and
        // the vertical spacing is 28 px.
        val density = activity.resources.displayMetrics.density
        val horizontalPadding = (24 * density).toInt()
        val topPadding = (8 * density).toInt()
        val bottomPadding = (4 * density).toInt()
        val verticalSpacing = (14 * density).toInt()

        val message = TextView(activity).apply {
            text = buildReleaseMessage(activity, release)
            textSize = 15f
        }
        // Starts hidden and indeterminate. updateDownloadDialogProgress reveals it and switches to
        // a percentage once the total size is known.
        val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            isIndeterminate = true
            this.progress = 0
            visibility = View.GONE
        }
        val progressLabel = TextView(activity).apply {
            textSize = 13f
            visibility = View.GONE
        }
        val contentView = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(horizontalPadding, topPadding, horizontalPadding, bottomPadding)
            addView(
                message,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ),
            )
            addView(
                progress,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = verticalSpacing
                },
            )
            addView(
                progressLabel,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    topMargin = verticalSpacing / 2
                },
            )
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.app_update_dialog_title))
            .setView(contentView)
            .setPositiveButton(R.string.app_update_download_button, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        // Bundles the dialog and its views so that the progress and failure updaters can reach
        // them from later UI-thread callbacks.
        val handle = UpdateDownloadDialogHandle(
            dialog = dialog,
            messageView = message,
            progressBar = progress,
            progressTextView = progressLabel,
        )

        // getButton is used inside the show listener because the buttons only exist once the
        // dialog has been shown.
        dialog.setOnShowListener {
            dialog.setCanceledOnTouchOutside(true)
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton?.setOnClickListener {
                // A repeated tap while a download runs only reports that it is running.
                if (downloadInFlight.get()) {
                    deliverStatus(
                        activity,
                        onStatus,
                        status = activity.getString(R.string.app_update_download_running_status),
                        showToast = true,
                    )
                    return@setOnClickListener
                }
                // Locks the dialog and shows zero progress at once, before downloadRelease starts
                // its worker thread.
                updateDownloadDialogProgress(
                    activity = activity,
                    dialogHandle = handle,
                    downloadedBytes = 0L,
                    totalBytes = release.sizeBytes,
                )
                downloadRelease(activity, release, onStatus, dialogHandle = handle)
            }
            val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            negativeButton?.setOnClickListener {
                // Cancel is ignored during a download. The progress updater also disables this
                // button and blocks outside-touch cancel.
                if (downloadInFlight.get()) return@setOnClickListener
                // Declining stores the fingerprint so later automatic checks do not prompt for the
                // same release.
                release.fingerprint?.let { fingerprint ->
                    prefs(activity).edit().putString(keySkippedFingerprint, fingerprint).apply()
                }
                if (userInitiated) {
                    deliverStatus(
                        activity,
                        onStatus,
                        status = activity.getString(R.string.app_update_postponed_status),
                        showToast = false,
                    )
                }
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * The builder's default buttons dismiss the dialog. Install passes through
     * installDownloadedRelease, which checks the file, the permission and the archive again before
     * launching the installer.
     */
    private fun showInstallDialog(
        activity: AppCompatActivity,
        release: FluxsAppUpdateRelease,
        apkFile: File,
        userInitiated: Boolean,
        onStatus: ((String) -> Unit)?,
    ) {
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.app_update_ready_title))
            .setMessage(buildReleaseMessage(activity, release))
            .setPositiveButton(R.string.app_update_install_button) { _, _ ->
                installDownloadedRelease(activity, apkFile, onStatus)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ ->
                if (userInitiated) {
                    deliverStatus(
                        activity,
                        onStatus,
                        status = activity.getString(R.string.app_update_postponed_status),
                        showToast = false,
                    )
                }
            }
            .show()
    }

    /**
     * On success the ready record is stored before the installer is launched. If the user backs
     * out of installation, the next check finds the file and shows the install dialog instead of
     * downloading again.
     */
    private fun downloadRelease(
        activity: AppCompatActivity,
        release: FluxsAppUpdateRelease,
        onStatus: ((String) -> Unit)?,
        dialogHandle: UpdateDownloadDialogHandle? = null,
    ) {
        // Rejects a second concurrent download. The flag is released only in the UI-thread
        // callback below.
        if (!downloadInFlight.compareAndSet(false, true)) {
            deliverStatus(
                activity,
                onStatus,
                status = activity.getString(R.string.app_update_download_running_status),
                showToast = true,
            )
            return
        }

        deliverStatus(activity, onStatus, activity.getString(R.string.app_update_downloading_status), showToast = false)
        dialogHandle?.let {
            updateDownloadDialogProgress(
                activity = activity,
                dialogHandle = it,
                downloadedBytes = 0L,
                totalBytes = release.sizeBytes,
            )
        }

        thread(name = "fluxs-app-update-download") {
            // Exceptions thrown by downloadReleaseFile, including its error() messages, become the
            // failure branch, and their messages are shown as status text.
            val result = runCatching {
                downloadReleaseFile(
                    context = activity.applicationContext,
                    release = release,
                    onProgress = { downloadedBytes, totalBytes ->
                        activity.runOnUiThread {
                            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                            dialogHandle?.let {
                                updateDownloadDialogProgress(
                                    activity = activity,
                                    dialogHandle = it,
                                    downloadedBytes = downloadedBytes,
                                    totalBytes = totalBytes,
                                )
                            }
                        }
                    },
                )
            }
            activity.runOnUiThread {
                // Cleared before the lifecycle check so a later download is not blocked after the
                // activity goes away.
                downloadInFlight.set(false)
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread

                // The steps run in this order: record the file as ready, close the progress
                // dialog, then start installation.
                result.onSuccess { apkFile ->
                    storeReadyRelease(activity, release, apkFile)
                    dialogHandle?.dialog?.dismiss()
                    installDownloadedRelease(activity, apkFile, onStatus)
                }.onFailure { error ->
                    clearReadyRelease(activity)
                    dialogHandle?.let {
                        updateDownloadDialogFailure(
                            activity = activity,
                            dialogHandle = it,
                            errorMessage = error.message.orEmpty().ifBlank {
                                activity.getString(R.string.app_update_download_failed_status)
                            },
                        )
                    }
                    deliverStatus(
                        activity,
                        onStatus,
                        status = error.message.orEmpty().ifBlank {
                            activity.getString(R.string.app_update_download_failed_status)
                        },
                        showToast = true,
                    )
                }
            }
        }
    }

    /**
     * Runs on the worker thread. Each failure is raised through error() as an
     * IllegalStateException carrying a user-facing message.
     */
    private fun downloadReleaseFile(
        context: Context,
        release: FluxsAppUpdateRelease,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): File {
        val downloadUrl = release.downloadUrl
            ?: error("Ссылка на обновление не найдена.")
        // Uses the app-specific external files directory under an "updates" subfolder.
        val updatesDir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates")
        if (!updatesDir.exists()) {
            updatesDir.mkdirs()
        }
        // The name joins the release's file name with its fingerprint. The same release therefore
        // maps to the same file, while different releases do not overwrite each other.
        val targetFile = File(
            updatesDir,
            buildTargetFileName(release),
        )
        // An existing file is reused when no size is known or its length equals sizeBytes. It is
        // still checked against the hash and as an archive, and deleted if either check fails.
        if (targetFile.exists() && (release.sizeBytes <= 0L || targetFile.length() == release.sizeBytes)) {
            validateApkHash(release, targetFile)?.let { hashWarning ->
                targetFile.delete()
                error(hashWarning)
            }
            validateApkArchive(context, targetFile)?.let { warning ->
                targetFile.delete()
                error(warning)
            }
            return targetFile
        }

        val connection = (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            setRequestProperty("Accept", "application/vnd.android.package-archive,application/octet-stream,*/*")
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                error("Сервер обновлений вернул код $code.")
            }
            // FileOutputStream truncates any partial file left under the same name before writing.
            connection.inputStream.use { input ->
                FileOutputStream(targetFile).use { output ->
                    val totalBytes = listOf(connection.contentLengthLong, release.sizeBytes)
                        .firstOrNull { it > 0L }
                        ?: -1L
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var downloadedBytes = 0L
                    // The starting values force the first chunk to be reported: -1 differs from
                    // any known percent, and a timestamp of 0 passes the 180 ms test.
                    var lastReportedPercent = -1
                    var lastReportedAt = 0L
                    while (true) {
                        val bytesRead = input.read(buffer)
                        if (bytesRead < 0) break
                        if (bytesRead == 0) continue
                        output.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead
                        if (onProgress != null) {
                            // For example, 2500000 of 5000000 bytes gives 50. With an unknown
                            // total the percent stays -1, so only the 180 ms interval triggers
                            // reports.
                            val percent = if (totalBytes > 0L) {
                                ((downloadedBytes * 100L) / totalBytes).toInt().coerceIn(0, 100)
                            } else {
                                -1
                            }
                            // Report only when the percentage changes or at least every 180 ms.
                            val now = System.currentTimeMillis()
                            if (percent != lastReportedPercent || now - lastReportedAt >= 180L) {
                                onProgress(downloadedBytes, totalBytes)
                                lastReportedPercent = percent
                                lastReportedAt = now
                            }
                        }
                    }
                    output.flush()
                    // One final report after the loop ensures the dialog shows the last byte
                    // count, even if the throttle skipped it.
                    onProgress?.invoke(downloadedBytes, totalBytes)
                }
            }

            // Checked after both streams are closed, so the file length is final. The check only
            // applies when the release declares a size.
            if (release.sizeBytes > 0L && targetFile.length() != release.sizeBytes) {
                targetFile.delete()
                error("Файл обновления скачался не полностью. Повторите попытку.")
            }
        } finally {
            // Runs whether the request fails on status, I/O or the size check.
            connection.disconnect()
        }

        // A freshly downloaded file gets only the hash check here. The archive check for it
        // happens later in installDownloadedRelease.
        validateApkHash(release, targetFile)?.let { hashWarning ->
            targetFile.delete()
            error(hashWarning)
        }
        return targetFile
    }

    /**
     * Preconditions are checked in order: the file exists, then (on Android 8 and later) this app
     * may request installs, then the archive parses and matches this package. Only then is
     * ACTION_INSTALL_PACKAGE started with a content URI.
     */
    private fun installDownloadedRelease(
        activity: AppCompatActivity,
        apkFile: File,
        onStatus: ((String) -> Unit)?,
    ) {
        if (!apkFile.exists()) {
            clearReadyRelease(activity)
            deliverStatus(
                activity,
                onStatus,
                status = activity.getString(R.string.app_update_missing_file_status),
                showToast = true,
            )
            return
        }

        // Without the install permission, the user is sent to this app's unknown-sources setting
        // and the method returns. The ready record is kept, so the next check offers the install
        // dialog again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}"),
                ),
            )
            deliverStatus(
                activity,
                onStatus,
                status = activity.getString(R.string.app_update_unknown_sources_status),
                showToast = true,
            )
            return
        }

        // An invalid or foreign archive clears the ready record, which also deletes the file.
        validateApkArchive(activity, apkFile)?.let { warning ->
            clearReadyRelease(activity)
            deliverStatus(
                activity,
                onStatus,
                status = warning,
                showToast = true,
            )
            return
        }

        // The authority is the package name plus ".fileprovider", and it must match the
        // FileProvider configured for the app.
        val apkUri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apkFile,
        )
        val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            setDataAndType(apkUri, apkMimeType)
            // The URI is also placed in ClipData so that the read-permission grant flag covers it.
            clipData = ClipData.newRawUri("fluxs-update", apkUri)
            putExtra(Intent.EXTRA_RETURN_RESULT, true)
            putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Failure to start the installer, such as no activity handling the intent, is reported as
        // status text instead of propagating.
        runCatching {
            activity.startActivity(installIntent)
        }.onSuccess {
            deliverStatus(
                activity,
                onStatus,
                status = activity.getString(R.string.app_update_install_prompted_status),
                showToast = false,
            )
        }.onFailure { error ->
            deliverStatus(
                activity,
                onStatus,
                status = error.message.orEmpty().ifBlank {
                    activity.getString(R.string.app_update_install_failed_status)
                },
                showToast = true,
            )
        }
    }

    /**
     * Returns null when the release has no expected hash or the hash matches, and a message
     * otherwise. The expected value is trimmed and lowercased. The actual value is lowercase hex,
     * two digits per byte, so byte 0x0A becomes "0a".
     */
    private fun validateApkHash(
        release: FluxsAppUpdateRelease,
        apkFile: File,
    ): String? {
        val expected = release.sha256?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (expected.isBlank()) return null

        val digest = MessageDigest.getInstance("SHA-256")
        apkFile.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        val actual = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        if (actual == expected) return null
        return "APK checksum mismatch. Download the update again."
    }

    /**
     * Returns null when the file exists, is non-empty, parses as a package and has the same
     * package name as the running app. Otherwise it returns a message describing the first failed
     * check.
     */
    private fun validateApkArchive(
        context: Context,
        apkFile: File,
    ): String? {
        if (!apkFile.exists() || apkFile.length() <= 0L) {
            return context.getString(R.string.app_update_missing_file_status)
        }

        val packageInfo = context.packageManager.getPackageArchiveInfoCompat(apkFile.absolutePath)
        if (packageInfo == null) {
            return "Invalid APK package. Download the update again."
        }
        if (packageInfo.packageName != context.packageName) {
            return "APK package mismatch: ${packageInfo.packageName ?: "-"}."
        }
        return null
    }

    /**
     * The 1 s margin absorbs small clock differences. With no versionCode, a release published 500
     * ms after installation is not newer, while one published 1500 ms after is.
     */
    private fun isNewerThanInstalled(
        release: FluxsAppUpdateRelease,
        installedVersionCode: Long,
        installedAtMillis: Long,
    ): Boolean {
        val remoteVersionCode = release.versionCode
        if (remoteVersionCode != null && remoteVersionCode > 0L) {
            return remoteVersionCode > installedVersionCode
        }
        return release.publishedAtMillis > installedAtMillis + 1_000L
    }

    /**
     * The date part is always included. Size is added only when positive and notes only when not
     * blank, with parts separated by an empty line.
     */
    private fun buildReleaseMessage(
        context: Context,
        release: FluxsAppUpdateRelease,
    ): String {
        val parts = mutableListOf<String>()
        parts += context.getString(R.string.app_update_release_date_label, formatReleaseDate(release.publishedAtMillis))
        if (release.sizeBytes > 0L) {
            parts += context.getString(
                R.string.app_update_release_size_label,
                Formatter.formatShortFileSize(context, release.sizeBytes),
            )
        }
        release.notes?.takeIf { it.isNotBlank() }?.let { notes ->
            parts += context.getString(R.string.app_update_release_notes_label, notes.trim())
        }
        return parts.joinToString(separator = "\n\n")
    }

    private fun formatReleaseDate(timestamp: Long): String {
        // Non-positive timestamps are shown as "-".
        if (timestamp <= 0L) return "-"
        return DateFormat
            .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            .format(Date(timestamp))
    }

    /**
     * Characters outside letters, digits, dot, underscore and hyphen become underscores. For
     * example, fileName "Fluxs app.apk" with fingerprint "v1:abc" gives "Fluxs_app-v1_abc.apk". A
     * blank fingerprint falls back to publishedAtMillis.
     */
    private fun buildTargetFileName(release: FluxsAppUpdateRelease): String {
        val safeFingerprint = release.fingerprint.orEmpty().ifBlank {
            release.publishedAtMillis.toString()
        }.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val safeFileName = release.fileName.orEmpty().ifBlank {
            "fluxs-android-prod.apk"
        }.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return if (safeFileName.endsWith(".apk", ignoreCase = true)) {
            "${safeFileName.removeSuffix(".apk")}-$safeFingerprint.apk"
        } else {
            "$safeFileName-$safeFingerprint.apk"
        }
    }

    /**
     * Returns the stored file only if both keys are set, the release has a non-blank fingerprint
     * equal to the stored one, and the file still exists. Any mismatch clears the record and
     * deletes the stored file.
     */
    private fun resolveReadyApk(
        context: Context,
        release: FluxsAppUpdateRelease,
    ): File? {
        val readyFingerprint = prefs(context).getString(keyReadyFingerprint, null)
        val readyPath = prefs(context).getString(keyReadyApkPath, null)
        if (readyFingerprint.isNullOrBlank() || readyPath.isNullOrBlank()) {
            return null
        }
        val expectedFingerprint = release.fingerprint
        if (expectedFingerprint.isNullOrBlank() || readyFingerprint != expectedFingerprint) {
            clearReadyRelease(context)
            return null
        }
        val file = File(readyPath)
        if (!file.exists()) {
            clearReadyRelease(context)
            return null
        }
        return file
    }

    /**
     * A different fingerprint clears the record. With a matching or null release fingerprint, the
     * record is cleared only when the release is no longer newer than the installed build, for
     * example after it was installed.
     */
    private fun clearStaleReadyRelease(
        context: Context,
        release: FluxsAppUpdateRelease,
        installedVersionCode: Long,
        installedAtMillis: Long,
    ) {
        val readyFingerprint = prefs(context).getString(keyReadyFingerprint, null)
        if (readyFingerprint.isNullOrBlank()) {
            return
        }
        val currentFingerprint = release.fingerprint
        if (currentFingerprint != null && readyFingerprint != currentFingerprint) {
            clearReadyRelease(context)
            return
        }
        if (!isNewerThanInstalled(release, installedVersionCode, installedAtMillis)) {
            clearReadyRelease(context)
        }
    }

    /**
     * Also removes the skip, so a release the user chose to download is not suppressed later.
     */
    private fun storeReadyRelease(
        context: Context,
        release: FluxsAppUpdateRelease,
        apkFile: File,
    ) {
        prefs(context).edit()
            .putString(keyReadyFingerprint, release.fingerprint)
            .putString(keyReadyApkPath, apkFile.absolutePath)
            .remove(keySkippedFingerprint)
            .apply()
    }

    /**
     * The file is deleted before the keys are removed. Any exception from the delete is swallowed,
     * so the keys are always cleared.
     */
    private fun clearReadyRelease(context: Context) {
        val existingPath = prefs(context).getString(keyReadyApkPath, null)
        if (!existingPath.isNullOrBlank()) {
            runCatching { File(existingPath).delete() }
        }
        prefs(context).edit()
            .remove(keyReadyFingerprint)
            .remove(keyReadyApkPath)
            .apply()
    }

    /**
     * Does nothing once the dialog is closed. Otherwise it locks the buttons and cancellation for
     * the download, and resets the label colour in case a previous failure set it to the danger
     * colour.
     */
    private fun updateDownloadDialogProgress(
        activity: AppCompatActivity,
        dialogHandle: UpdateDownloadDialogHandle,
        downloadedBytes: Long,
        totalBytes: Long,
    ) {
        val dialog = dialogHandle.dialog
        if (!dialog.isShowing) return

        dialogHandle.progressBar.visibility = View.VISIBLE
        dialogHandle.progressTextView.visibility = View.VISIBLE
        dialogHandle.progressTextView.setTextColor(dialogHandle.messageView.currentTextColor)

        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        positiveButton?.isEnabled = false
        negativeButton?.isEnabled = false
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        if (totalBytes > 0L) {
            // For example, 1250000 of 5000000 bytes gives 25 and a label like "1.2 MB / 5.0 MB
            // (25%)".
            val percent = ((downloadedBytes * 100L) / totalBytes)
                .toInt()
                .coerceIn(0, 100)
            dialogHandle.progressBar.isIndeterminate = false
            dialogHandle.progressBar.progress = percent
            dialogHandle.progressTextView.text = "${
                Formatter.formatShortFileSize(activity, downloadedBytes.coerceAtLeast(0L))
            } / ${Formatter.formatShortFileSize(activity, totalBytes)} ($percent%)"
        } else {
            dialogHandle.progressBar.isIndeterminate = true
            dialogHandle.progressTextView.text = activity.getString(R.string.app_update_downloading_status)
        }
    }

    /**
     * Hides the progress bar, shows the error in the danger colour and re-enables both buttons and
     * cancellation, so the user can retry or close.
     */
    private fun updateDownloadDialogFailure(
        activity: AppCompatActivity,
        dialogHandle: UpdateDownloadDialogHandle,
        errorMessage: String,
    ) {
        val dialog = dialogHandle.dialog
        if (!dialog.isShowing) return

        dialogHandle.progressBar.visibility = View.GONE
        dialogHandle.progressBar.progress = 0
        dialogHandle.progressBar.isIndeterminate = true
        dialogHandle.progressTextView.visibility = View.VISIBLE
        dialogHandle.progressTextView.text = errorMessage
        dialogHandle.progressTextView.setTextColor(activity.getColor(R.color.fluxs_danger))

        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        positiveButton?.isEnabled = true
        negativeButton?.isEnabled = true
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
    }

    /**
     * Uses the application context so that every caller reads and writes the same preferences
     * file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * The callback takes precedence. A toast appears only when showToast is true and no callback
     * was given.
     */
    private fun deliverStatus(
        activity: AppCompatActivity,
        onStatus: ((String) -> Unit)?,
        status: String,
        showToast: Boolean,
    ) {
        onStatus?.invoke(status)
        if (showToast && onStatus == null) {
            Toast.makeText(activity, status, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * On Android P and later, longVersionCode also carries the major version in its high bits.
     * Older releases have only the int versionCode.
     */
    private fun PackageInfo.getVersionCodeCompat(): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            longVersionCode
        } else {
            @Suppress("DEPRECATION")
            versionCode.toLong()
        }

    /**
     * Android 13 and later take flags as PackageInfoFlags, while older releases take an int. Both
     * pass 0, requesting no extra data.
     */
    private fun android.content.pm.PackageManager.getPackageInfoCompat(packageName: String): PackageInfo =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getPackageInfo(packageName, android.content.pm.PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            getPackageInfo(packageName, 0)
        }

    private fun android.content.pm.PackageManager.getPackageArchiveInfoCompat(archivePath: String): PackageInfo? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getPackageArchiveInfo(archivePath, android.content.pm.PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            getPackageArchiveInfo(archivePath, 0)
        }

    /**
     * Holds the dialog and the three views that the progress and failure updaters change after the
     * dialog has been built.
     */
    private data class UpdateDownloadDialogHandle(
        val dialog: AlertDialog,
        val messageView: TextView,
        val progressBar: ProgressBar,
        val progressTextView: TextView,
    )
}
