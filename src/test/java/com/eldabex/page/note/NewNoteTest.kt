package com.eldabex.page.note

import android.app.Activity
import android.widget.TextView
import com.eldabex.R
import com.eldabex.standin.StandInServer
import com.eldabex.support.awaitMain
import com.eldabex.support.signIn
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NewNoteTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer().start()
        signIn(server)
    }

    @After
    fun stop() = server.stop()

    private fun composer(): NewNoteActivity {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        NewNoteActivity.start2(from, docId = 1001)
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
    fun anEmptyNoteIsRefused() {
        val activity = composer()
        activity.findViewById<TextView>(R.id.action_main).performClick()
        awaitMain { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("还未发表任何内容", ShadowToast.getTextOfLatestToast())
        assertTrue(server.notes.isEmpty() && !activity.isFinishing)
    }
}
