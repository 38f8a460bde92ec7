/*
 * Drives FragmentDetailActivity, opened through a note's deep link, against a test server holding
 * notes created in-process by NoteManager. The tests clone and then remove another user's mark
 * with the mark button, and open the marked article from the reference view. They also count the
 * others who marked the same span. The last test saves a note's video from the share sheet: the
 * save screen polls until the server has a video, then hands a download to DownloadManager.
 */
package com.eldabex.page.fragment

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import app.share.dialog.ShareDialog
import com.eldabex.page.share.SaveNoteVideoActivity
import com.eldabex.support.findText
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import java.time.Duration
import android.widget.TextView
import app.deeplink.DeepLinkRouter
import app.note.NoteManager
import com.eldabex.R
import com.eldabex.api.Caller
import com.eldabex.api.ApiResult
import com.eldabex.model.Highlight
import com.eldabex.standin.StandInServer
import com.eldabex.support.awaitMain
import com.eldabex.support.signIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MarkDetailTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer().start()
    }

    @After
    fun stop() = server.stop()

    /** [phone]'s user marks the first sentence of the second paragraph of article 1001. */
    private fun markAs(phone: String) {
        // Signs in first so the note is created for this account; the wait below finishes each
        // creation before any later sign-in.
        signIn(server, phone)
        var result: ApiResult? = null
        // Every call sends this same Highlight, so any two users' notes here mark the same span.
        NoteManager.instance.createNote(docId = 1001, marks = listOf(Highlight("p2", 0, 9, "{}")),
            caller = Caller(RuntimeEnvironment.getApplication()) { result = it })
        awaitMain { result != null }
    }

    private fun open(noteId: Long): FragmentDetailActivity {
        val intent = DeepLinkRouter("qingmang://mark/$noteId?type=3").resolveIntent(RuntimeEnvironment.getApplication())
        return Robolectric.buildActivity(FragmentDetailActivity::class.java, intent).setup().get()
    }

    private fun FragmentDetailActivity.markTitle() = findViewById<TextView>(R.id.mark_title).text.toString()

    @Test
    fun theMarkButtonClonesAnothersMarkAndThenRemovesTheCopy() {
        markAs("13800000001")
        signIn(server, "13800000002")
        // The second user opens the first user's note, the only one on the server so far.
        val activity = open(server.notes.single()["id"].asLong)
        awaitMain { activity.markTitle().endsWith("马克了") }
        activity.findViewById<View>(R.id.mark).performClick()
        // Pressing mark adds a second note copying the first, so the title counts two and both
        // notes' marks match.
        awaitMain { activity.markTitle().endsWith("等 2 人马克了") }
        assertEquals(server.notes[0]["marks"], server.notes[1]["marks"])
        activity.findViewById<View>(R.id.mark).performClick()
        // A second press deletes the copy, leaving one note and a title without the count.
        awaitMain { server.notes.size == 1 && !activity.markTitle().contains("等") }
    }

    @Test
    fun aMarksArticleOpensFromItsDetail() {
        markAs("13800000001")
        val activity = open(server.notes.single()["id"].asLong)
        awaitMain { activity.findViewById<View>(R.id.reference).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.reference).performClick()
        awaitMain { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(1001L, shadowOf(activity).nextStartedActivity.getLongExtra("id", 0))
    }

    @Test
    fun aMarksDetailCountsTheOthersWhoMarkedTheSameSentence() {
        markAs("13800000001")
        markAs("13800000002")
        // Taken as the note made by the second markAs call.
        val mine = server.notes.last()["id"].asLong
        val activity = open(mine)
        awaitMain { server.callsTo("/v2/note.similarNotes").isNotEmpty() && activity.findViewById<TextView>(R.id.mark_title).text.endsWith("等 2 人马克了") }
        // The events request must name only this note's id.
        assertEquals(mine.toString(), server.callsTo("/v2/note.events").single().params["note_ids"])
    }

    @Test
    fun aNotesVideoIsSavedFromItsShareSheetOnceTheServiceHasMadeIt() {
        markAs("13800000001")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = open(server.notes.single()["id"].asLong)
        awaitMain { activity.markTitle().endsWith("马克了") }
        activity.onOptionsItemSelected(RoboMenuItem(R.id.share))
        awaitMain { activity.supportFragmentManager.fragments.any { it is ShareDialog && it.view != null } }
        val sheet = activity.supportFragmentManager.fragments.first { it is ShareDialog }.requireView()
        // Walks up from the label to the first ancestor with a click listener, as the label itself
        // need not be the clickable view.
        generateSequence(findText(sheet, "保存视频")) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        var started: Intent? = null
        awaitMain { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        val save = Robolectric.buildActivity(SaveNoteVideoActivity::class.java, started).setup().get()
        awaitMain { server.callsTo("/v2/note.video.create").isNotEmpty() }
        // The service is still making the video; the screen asks again every three seconds.
        server.noteVideo = byteArrayOf(0)
        // Each pass moves looper time by one second, so a three-second poll fires within three
        // passes.
        awaitMain { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); save.isFinishing }
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The download must point at the server root's video path named by the note id.
        assertEquals("https://${server.root}/videos/${server.notes.single()["id"].asString}.mp4", shadowOf(downloads.getRequest(0)).uri.toString())
    }
}
