/*
 * Drives the app step by step through Robolectric. It launches the activity, then optionally signs
 * in, opens a chat and sends a message. Each step is gated by a system property, and the run stops
 * at the first one that is empty. After each step, AppProcess.waitUntil holds until the
 * destination and its content have settled, and then show records the screen. findText finds the
 * clickable or awaited views by their exact visible text.
 */
package io.alsabex.fluxs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (tools/start.sh), not a test: runs the app as the launcher does, against the
 * replacement server, and for each step writes a PNG of the screen to target/screens/ and prints
 * the texts it shows. Optional steps, from system properties: fluxs.login and fluxs.password sign
 * in, fluxs.chat opens the chat of that title from the home screen, fluxs.message sends it there.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule val server = FluxsServer()

    @Test
    fun start() {
        val activity = AppProcess.launch().get()
        show(activity, "start")
        val login = System.getProperty("fluxs.login").orEmpty()
        if (login.isEmpty()) return
        activity.findViewById<android.widget.EditText>(R.id.loginField).setText(login)
        activity.findViewById<android.widget.EditText>(R.id.passwordField)
            .setText(System.getProperty("fluxs.password").orEmpty())
        activity.findViewById<View>(R.id.signInButton).performClick()
        AppProcess.waitUntil(what = "the home screen") {
            AppProcess.currentDestination(activity) == R.id.homeFragment &&
                activity.findViewById<View>(R.id.loadingIndicator)?.visibility != View.VISIBLE
        }
        show(activity, "home")
        val chat = System.getProperty("fluxs.chat").orEmpty()
        if (chat.isEmpty()) return
        val card = findText(activity.window.decorView, chat)
            ?: throw AssertionError("no chat titled '$chat' on the home screen")
        // The match is the title's TextView, so the walk climbs its parents to the
        // conversationCard that takes the click; first throws if no ancestor has that id.
        generateSequence(card) { it.parent as? View }.first { it.id == R.id.conversationCard }.performClick()
        AppProcess.waitUntil(what = "the chat") {
            AppProcess.currentDestination(activity) == R.id.conversationFragment &&
                (activity.findViewById<RecyclerView>(R.id.messageScroll)?.adapter?.itemCount ?: 0) > 0
        }
        show(activity, "chat")
        val message = System.getProperty("fluxs.message").orEmpty()
        if (message.isEmpty()) return
        activity.findViewById<android.widget.EditText>(R.id.messageInput).setText(message)
        activity.findViewById<View>(R.id.sendButton).performClick()
        AppProcess.waitUntil(what = "the sent message") {
            // findText returns the first depth-first match, so this holds only once that first
            // visible match is a message bodyText.
            findText(activity.window.decorView, message)?.let { it.id == R.id.bodyText } == true
        }
        show(activity, "sent")
    }

    private fun findText(root: View, text: String): View? {
        // isShown skips views that are hidden themselves or sit under a hidden ancestor, and only
        // the whole text is compared.
        if (root is android.widget.TextView && root.text.toString() == text && root.isShown) return root
        if (root is android.view.ViewGroup) {
            for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        }
        return null
    }

    private fun show(activity: MainActivity, step: String) {
        AppProcess.idle(300)
        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("user.dir"), "target/screens/$step.png")
        out.parentFile.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $step: $out")
        AppProcess.shownTexts(root).forEach { println("   $it") }
    }
}
