package io.alsabex.fluxs

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import java.lang.reflect.Modifier
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * What a fresh start of the app's process means under Robolectric, and the app's start as the
 * launcher does it. Robolectric keeps one class loader for all tests, so the app's singletons
 * would otherwise carry the previous test's context and session.
 */
object AppProcess {
    private val singletonsWithState = listOf(
        FluxsRepository::class.java, FluxsApiEndpoint::class.java, FluxsConversationDiskCache::class.java,
        FluxsFamilyLocationManager::class.java, FluxsShareBridge::class.java,
        com.google.firebase.FirebaseApp::class.java, com.google.firebase.messaging.FirebaseMessaging::class.java,
    )

    private val launched = mutableListOf<ActivityController<*>>()

    /** Ends the activities of the finished test, as the end of its process would. */
    fun finishAll() {
        launched.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
        // AppCompat keeps every live activity's delegate and recreates them on a night-mode or
        // locale change: a finished test's activities must not come back in the next one.
        runCatching {
            val field = androidx.appcompat.app.AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates")
            field.isAccessible = true
            (field.get(null) as MutableCollection<*>).clear()
        }
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
            androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        )
    }

    fun reset() {
        for (type in singletonsWithState) {
            for (field in type.declaredFields) {
                val modifiers = field.modifiers
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) continue
                field.isAccessible = true
                field.set(null, defaultValue(field.type))
            }
        }
        // The disk cache's in-memory copies start empty in a new process.
        for (name in listOf("hotHomeSnapshots", "hotConversations")) {
            val field = FluxsConversationDiskCache::class.java.getDeclaredField(name).apply { isAccessible = true }
            (field.get(null) as MutableMap<*, *>).clear()
        }
    }

    private fun defaultValue(type: Class<*>): Any? = when (type) {
        java.lang.Boolean.TYPE -> false
        java.lang.Long.TYPE -> 0L
        java.lang.Integer.TYPE -> 0
        else -> null
    }

    /** Starts SplashActivity as the launcher does and returns the MainActivity it hands on to. */
    fun launch(intent: Intent = launcherIntent()): ActivityController<MainActivity> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val next = shadowOf(splash.get()).nextStartedActivity
            ?: throw AssertionError("SplashActivity started nothing")
        splash.destroy()
        return Robolectric.buildActivity(MainActivity::class.java, next).setup().also {
            launched += it
            idle()
        }
    }

    fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName("io.alsabex.fluxs", SplashActivity::class.java.name)

    /** Lets the main looper run what is due, including results of the app's background threads. */
    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper until [condition] holds (the app's network calls run on threads). */
    fun waitUntil(timeoutMs: Long = 30_000, what: String = "condition", condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            idle(50)
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun currentFragment(activity: MainActivity): Fragment? {
        val host = activity.supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment
        return host.childFragmentManager.primaryNavigationFragment
    }

    fun currentDestination(activity: MainActivity): Int? {
        val host = activity.supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment_content_main) as NavHostFragment
        return host.navController.currentDestination?.id
    }

    /** Starts the app and signs in through the login screen; returns MainActivity on the home screen. */
    fun launchSignedIn(email: String = "anna@example.com", password: String = "secret123"): MainActivity {
        val activity = launch().get()
        activity.findViewById<android.widget.EditText>(R.id.loginField).setText(email)
        activity.findViewById<android.widget.EditText>(R.id.passwordField).setText(password)
        activity.findViewById<View>(R.id.signInButton).performClick()
        waitUntil(what = "the home screen") {
            currentDestination(activity) == R.id.homeFragment &&
                activity.findViewById<View>(R.id.loadingIndicator)?.visibility != View.VISIBLE
        }
        return activity
    }

    /** The shown view under [root] whose text is [text] (or contains it, with [partial]). */
    fun findText(root: View, text: String, partial: Boolean = false): TextView? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && (if (partial) text in root.text.toString() else root.text.toString() == text)) return root
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) findText(root.getChildAt(i), text, partial)?.let { return it }
        }
        return null
    }

    /** Waits for a shown view with [text] under [root] (the activity's window) and clicks it (or its clickable parent). */
    fun clickText(activity: android.app.Activity, text: String, root: View = activity.window.decorView) {
        var found: View? = null
        waitUntil(what = "'$text' on screen") { findText(root, text).also { found = it } != null }
        generateSequence(found) { it.parent as? View }.first { it.isClickable }.performClick()
        idle()
    }

    /** The texts of every shown TextView under [root], in layout order. */
    fun shownTexts(root: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) out += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return out
    }
}
