package io.alsabex.fluxs

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

/**
 * Calls the replacement server's API as another user would (through the JVM's proxy settings);
 * the reply carries its HTTP status as "http_status". A POST without a body sends "{}".
 */
fun api(token: String?, method: String, path: String, body: JSONObject? = null): JSONObject {
    val connection = URL("https://service.example/api/mobile$path").openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.setRequestProperty("Accept", "application/json")
    token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
    if (body != null || method == "POST") {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.outputStream.use { it.write((body ?: JSONObject()).toString().toByteArray()) }
    }
    val code = connection.responseCode
    val text = (if (code < 400) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
    connection.disconnect()
    return JSONObject(text).put("http_status", code)
}

/** A seeded user's access token. */
fun login(email: String): String =
    api(null, "POST", "/login", JSONObject().put("login", email).put("password", "secret123")).getString("access_token")

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** The chat cards of the home screen's list. */
fun homeCards(activity: Activity): List<View> {
    val container = activity.findViewById<ViewGroup>(R.id.conversationListContainer)
    return (0 until container.childCount).map { container.getChildAt(it) }
}

fun cardTitles(activity: Activity): List<String> =
    homeCards(activity).map { it.findViewById<TextView>(R.id.titleText).text.toString() }

/** The home screen's toolbar action, shown on every tab, opens the settings screen. */
fun openSettingsFromHome(activity: MainActivity) {
    AppProcess.clickText(activity, activity.getString(R.string.home_settings_button_label), activity.findViewById(R.id.toolbar))
    AppProcess.waitUntil(what = "the settings screen") { AppProcess.currentDestination(activity) == R.id.settingsFragment }
}

/** A push as the push service hands it to the app: the delivery intent's extras. */
fun push(vararg data: Pair<String, String>): Intent =
    Intent("com.google.firebase.MESSAGING_EVENT").apply { data.forEach { (key, value) -> putExtra(key, value) } }

/** Starts the app's messaging service with [intent], as the push service does. */
fun deliver(intent: Intent) {
    if (intent.action == "com.google.firebase.MESSAGING_EVENT") {
        // Pushes reach the service that the manifest declares for this action.
        val app = RuntimeEnvironment.getApplication()
        val declared = app.packageManager.queryIntentServices(Intent(intent).setPackage(app.packageName), 0)
        assertEquals(listOf(FluxsMessagingService::class.java.name), declared.map { it.serviceInfo.name })
    }
    Robolectric.buildService(FluxsMessagingService::class.java, intent).create().startCommand(0, 1)
}

/** The one notification shown, once it is there. */
fun awaitNotification(): Notification {
    val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
    AppProcess.waitUntil(what = "the notification") { manager.allNotifications.isNotEmpty() }
    return manager.allNotifications.single()
}

/** A small PNG image. */
fun png(): ByteArray {
    val image = BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 4) for (y in 0 until 4) image.setRGB(x, y, 0xcc4422 + x * 16 + y)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** Another app's files, as a document provider serves them to the system picker's result. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true

    override fun getType(uri: Uri): String? = files[uri.lastPathSegment]?.first

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val name = uri.lastPathSegment.orEmpty()
        return MatrixCursor(columns).apply {
            addRow(columns.map { if (it == OpenableColumns.SIZE) files[name]?.second?.size?.toLong() else name })
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        private const val AUTHORITY = "io.alsabex.fluxs.test.documents"
        private val files = mutableMapOf<String, Pair<String, ByteArray>>()

        /** The file's name and type come from the provider, its content from the resolver's streams. */
        fun add(name: String, type: String, bytes: ByteArray): Uri {
            Robolectric.setupContentProvider(PickedFiles::class.java, AUTHORITY)
            files[name] = type to bytes
            val uri = Uri.parse("content://$AUTHORITY/document/$name")
            shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
            return uri
        }
    }
}

/** Robolectric's recorder writes nothing; this one leaves a recording in the app's output file when stopped. */
@Implements(MediaRecorder::class)
class RecordingMediaRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        File(outputPath).writeBytes(RECORDED)
    }

    companion object {
        val RECORDED = byteArrayOf(0, 0, 0, 0x18) + "ftypM4A voice".toByteArray()
    }
}

/** Robolectric's player plays nothing; this one also notes what each started player was given. */
@Implements(MediaPlayer::class)
class PlayedSounds : ShadowMediaPlayer() {
    @Implementation
    override fun start() {
        super.start()
        started += dataSource
    }

    companion object {
        val started = mutableListOf<DataSource>()
    }
}
