// The host's part of starting the app, run by the README's start command: Robolectric creates
// FrappuccinoApp from the manifest and launches LauncherActivity, beside the stand-in server, with
// the intent given as -Dstart (nothing: MAIN; a URL or content:// file: VIEW; "text:…": SEND).
// It runs the main looper, follows the screens the app starts, prints the text of the last one and
// saves it as target/start.png. Its name keeps it out of the plain test run. It adds the media
// host's parts that Robolectric lacks, as the audio test does, so an audio article opens its player.
package com.eldabex.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.eldabex.page.base.LauncherActivity
import com.eldabex.standin.StandInServer
import com.eldabex.support.RelayedMediaController
import com.eldabex.support.RelayedMediaSession
import com.eldabex.support.RelayedTransportControls
import com.eldabex.support.bindAudioService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RelayedMediaSession::class, RelayedMediaController::class, RelayedTransportControls::class])
class StartApp {
    /**
     * orEmpty treats a missing property like an empty one, and setClass makes every case an
     * explicit intent to LauncherActivity. For example, text:hello sends an EXTRA_TEXT of hello,
     * since removePrefix strips only the leading text:.
     */
    private fun intentAsked(): Intent {
        val app = RuntimeEnvironment.getApplication()
        val asked = System.getProperty("start").orEmpty()
        return when {
            asked.isEmpty() -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            asked.startsWith("text:") -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, asked.removePrefix("text:"))
            else -> Intent(Intent.ACTION_VIEW, Uri.parse(asked))
        }.setClass(app, LauncherActivity::class.java)
    }

    /**
     * Collects non-blank texts depth-first in child order, and skips a whole subtree once any view
     * on the path is not VISIBLE.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        val server = StandInServer().start()
        // Bound before any activity is built, so the service is there when an audio article's
        // player starts.
        bindAudioService()
        // The device's decoder, in its plainest form: whichever clip the app names plays ten minutes.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        try {
            // The first screen is built from the asked intent and made visible so that it lays out
            // and can be drawn.
            var activity: Activity = Robolectric.buildActivity(LauncherActivity::class.java, intentAsked()).setup().visible().get()
            while (true) {
                // Real time for the network threads, looper time for the app's delays.
                repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
                // The loop ends after the first three-second round (30 passes of 100 ms) in which
                // the current screen starts nothing; otherwise each started intent is built into
                // its own activity and followed.
                val next = shadowOf(activity).nextStartedActivity ?: break
                // Only the started component's class name picks the activity; the whole intent is
                // passed on as its launch intent.
                val screen = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
                activity = Robolectric.buildActivity(screen, next).setup().visible().get()
            }
            val root = activity.window.decorView
            println("Screen: ${activity.javaClass.name}")
            texts(root).forEach { println(it) }
            // coerceAtLeast(1) keeps createBitmap from being asked for a zero size if the decor
            // view was never laid out.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // PNG is lossless, so the quality of 100 has no effect.
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved target/start.png")
        } finally {
            // Stopped in finally so that a failing screen still releases the server.
            server.stop()
        }
    }
}
