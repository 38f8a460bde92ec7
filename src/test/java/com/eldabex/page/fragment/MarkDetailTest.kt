package com.eldabex.page.fragment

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

    @Test
    fun aMarksDetailCountsTheOthersWhoMarkedTheSameSentence() {
        markAs("13800000001")
        markAs("13800000002")
        val mine = server.notes.last()["id"].asLong
        val intent = DeepLinkRouter("qingmang://mark/$mine?type=3").resolveIntent(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(FragmentDetailActivity::class.java, intent).setup().get()
        awaitMain { server.callsTo("/v2/note.similarNotes").isNotEmpty() && activity.findViewById<TextView>(R.id.mark_title).text.endsWith("等 2 人马克了") }
        assertEquals(mine.toString(), server.callsTo("/v2/note.events").single().params["note_ids"])
    }
}
