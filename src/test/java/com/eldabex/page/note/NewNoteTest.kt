/*
 * Covers note creation against a test server with a user signed in. NewNoteActivity saves text, a
 * picked photo or a picked video on article 1001, and refuses to save when nothing was entered.
 * Text shared through LauncherActivity becomes a note via AddNoteActivity, or shows a message when
 * there is nothing to note. The media tests feed picker results straight into the activity and
 * compare the saved bytes with what the server received as uploads.
 */
package com.eldabex.page.note

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.eldabex.R
import com.eldabex.page.base.LauncherActivity
import com.eldabex.standin.StandInServer
import com.eldabex.support.awaitMain
import com.eldabex.support.signIn
import com.google.android.material.bottomappbar.BottomAppBar
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class NewNoteTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer().start()
        // Sign-in happens in setup because the composer tests save notes as a user.
        signIn(server)
    }

    @After
    fun stop() = server.stop()

    /**
     * NewNoteActivity.start is called from a plain activity and its recorded intent is replayed,
     * so the composer gets exactly the extras start puts in.
     */
    private fun composer(): NewNoteActivity {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        NewNoteActivity.start(from, docId = 1001)
        return Robolectric.buildActivity(NewNoteActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    @Test
    fun aTextNoteIsSavedOnTheArticle() {
        val activity = composer()
        activity.findViewById<TextInputEditText>(R.id.text_annotation).setText("好喝")
        activity.findViewById<TextView>(R.id.action_main).performClick()
        awaitMain { activity.isFinishing }
        val note = server.notes.single()
        assertEquals(1001L, note["docId"].asLong)
        assertEquals("好喝", note["annotation"].asJsonObject["text"].asString)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoNoteUploadsThePictureAndSavesItOnTheArticle() {
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "cup.png")
        // A 4 by 3 RGB image written by ImageIO, so the file is a valid PNG of known size.
        ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", photo)
        val activity = composer()
        activity.findViewById<BottomAppBar>(R.id.app_bar_bottom).menu.performIdentifierAction(R.id.upload_photo, 0)
        // The picker the menu action started is answered directly with OK and the file's Uri.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        activity.findViewById<TextView>(R.id.action_main).performClick()
        awaitMain { activity.isFinishing }
        val image = server.notes.single()["annotation"].asJsonObject["images"].asJsonArray.single().asJsonObject
        assertEquals(4 to 3, image["width"].asInt to image["height"].asInt)
        // The upload key is the last path segment of the saved image url; the bytes stored under
        // it must equal the file's.
        val key = image["url"].asString.substringAfterLast('/')
        assertTrue(photo.readBytes().contentEquals(server.uploads.getValue(key)))
    }

    @Test
    fun aVideoNoteUploadsTheClipAndSavesItOnTheArticle() {
        val clip = File(RuntimeEnvironment.getApplication().cacheDir, "pour.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val activity = composer()
        activity.findViewById<BottomAppBar>(R.id.app_bar_bottom).menu.performIdentifierAction(R.id.upload_video, 0)
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The video picker's result carries paths in an EXTRA_VIDEO_PATH string list rather than a
        // data Uri.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra("EXTRA_VIDEO_PATH", arrayListOf(clip.path)))
        activity.findViewById<TextView>(R.id.action_main).performClick()
        awaitMain { activity.isFinishing }
        val video = server.notes.single()["annotation"].asJsonObject["videos"].asJsonArray.single().asJsonObject
        assertTrue(clip.readBytes().contentEquals(server.uploads.getValue(video["url"].asString.substringAfterLast('/'))))
    }

    @Test
    fun anEmptyNoteIsRefused() {
        val activity = composer()
        activity.findViewById<TextView>(R.id.action_main).performClick()
        awaitMain { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("还未发表任何内容", ShadowToast.getTextOfLatestToast())
        // Refused means nothing reached the server and the composer stays open.
        assertTrue(server.notes.isEmpty() && !activity.isFinishing)
    }

    /** Shares [text] with the app, as another app's share sheet does, and opens the screen it leads to. */
    private fun share(text: String): AddNoteActivity {
        // A SEND intent goes to the launcher, which forwards it; the forwarded intent is what
        // opens AddNoteActivity.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup().get()
        return Robolectric.buildActivity(AddNoteActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
    }

    @Test
    fun sharedTextWithALinkBecomesANoteOnThatArticle() {
        val activity = share("值得一读 https://example.com/articles/1001")
        awaitMain { activity.isFinishing }
        assertEquals("已记为笔记", ShadowToast.getTextOfLatestToast())
        val note = server.notes.single()
        // The link's id becomes docId, while the whole shared text, link included, is kept as the
        // note text.
        assertEquals(1001L, note["docId"].asLong)
        assertEquals("值得一读 https://example.com/articles/1001", note["annotation"].asJsonObject["text"].asString)
    }

    @Test
    fun sharedTextWithNothingToNoteSaysSo() {
        val activity = share("")
        assertEquals("没有可以记下的内容", activity.findViewById<TextView>(R.id.message).text.toString())
        assertTrue(server.notes.isEmpty())
    }
}
