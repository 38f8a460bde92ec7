package com.eldabex.page.fragment

import android.view.View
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
        signIn(server, phone)
        var result: ApiResult? = null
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
        val activity = open(server.notes.single()["id"].asLong)
        awaitMain { activity.markTitle().endsWith("马克了") }
        activity.findViewById<View>(R.id.mark).performClick()
        awaitMain { activity.markTitle().endsWith("等 2 人马克了") }
        assertEquals(server.notes[0]["marks"], server.notes[1]["marks"])
        activity.findViewById<View>(R.id.mark).performClick()
        awaitMain { server.notes.size == 1 && !activity.markTitle().contains("等") }
    }

    @Test
    fun aMarksDetailCountsTheOthersWhoMarkedTheSameSentence() {
        markAs("13800000001")
        markAs("13800000002")
        val mine = server.notes.last()["id"].asLong
        val activity = open(mine)
        awaitMain { server.callsTo("/v2/note.similarNotes").isNotEmpty() && activity.findViewById<TextView>(R.id.mark_title).text.endsWith("等 2 人马克了") }
        assertEquals(mine.toString(), server.callsTo("/v2/note.events").single().params["note_ids"])
    }
}
