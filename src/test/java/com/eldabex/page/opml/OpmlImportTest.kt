/*
 * Tests importing feeds through ImporterActivity, reached either by opening an OPML file with
 * LauncherActivity or by an import deep link carrying a feed address. A pro user's chosen rows are
 * subscribed, and feeds under a parent outline are grouped in a category named after it. A user
 * without pro is sent to UnlockActivity. A file that is not OPML ends the import with a failure
 * toast. The tall-window qualifiers let all rows lay out at once.
 */
package com.eldabex.page.opml

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.net.request.ImporterFragment
import app.deeplink.DeepLinkRouter
import com.eldabex.R
import com.eldabex.page.account.UnlockActivity
import com.eldabex.page.base.LauncherActivity
import com.eldabex.standin.StandInServer
import com.eldabex.support.awaitMain
import com.eldabex.support.findText
import com.eldabex.support.signIn
import com.eldabex.support.signInAsPro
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
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class OpmlImportTest {
    private lateinit var server: StandInServer
    private val file = Uri.parse("content://files.example/feeds.opml")
    /**
     * Two feeds nest under one parent outline and a third sits at the top level; the tests pick
     * the two nested ones.
     */
    private val opml = """<?xml version="1.0"?><opml version="2.0"><body>
        <outline text="咖啡"><outline text="晨报" xmlUrl="https://feeds.example/morning.xml"/>
        <outline text="烘焙" xmlUrl="https://feeds.example/roast.xml"/></outline>
        <outline text="杂谈" xmlUrl="https://feeds.example/misc.xml"/></body></opml>"""

    @Before
    fun start() {
        server = StandInServer().start()
    }

    @After
    fun stop() = server.stop()

    /** Confirms the import of the chosen feeds, as the action bar's save and the dialog's continue do. */
    private fun importChosen(activity: ImporterActivity) {
        // The import is driven through the ImporterFragment in the container: its action mode
        // appears once rows are chosen, save opens a confirm dialog, and the wait ends when the
        // state reaches Result.
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as ImporterFragment
        awaitMain { fragment.actionMode != null }
        fragment.actionMode!!.menu.performIdentifierAction(R.id.save, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitMain { fragment.state == ImporterFragment.UploadState.Result }
    }

    /** Opens [content] as a file handed to the app, the way a file manager would. */
    private fun openFile(content: String): ImporterActivity {
        // The content resolver returns these bytes for the fixed Uri, so the app reads the file
        // without any storage.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStream(file, content.byteInputStream())
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, Intent(Intent.ACTION_VIEW, file)).setup().get()
        return Robolectric.buildActivity(ImporterActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().visible().get()
    }

    @Test
    fun aProUserSubscribesToTwoFeedsOfAnOpmlFileInTheirCategory() {
        signInAsPro(server)
        val activity = openFile(opml)
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Three rows, one per feed; the parent outline gets no row of its own.
        awaitMain { list.childCount == 3 }
        fun row(title: String) = (0 until list.childCount).map { list.getChildAt(it) }.first { findText(it, title) != null }
        row("晨报").performClick()
        row("烘焙").performClick()
        importChosen(activity)
        // The rows keep the names of the lists they subscribed.
        awaitMain { findText(list, "晨报") != null && findText(list, "烘焙") != null }
        val uid = server.subscriptions.keys.single()
        assertEquals(setOf("https://feeds.example/morning.xml", "https://feeds.example/roast.xml"),
            server.subscriptions.getValue(uid).map { id -> server.feeds.entries.single { it.value == id }.key }.toSet())
        val category = server.categories.values.single()
        assertEquals("咖啡", category.name)
        // The category holds exactly the lists just subscribed.
        assertEquals(server.subscriptions.getValue(uid), category.lists)
    }

    @Test
    fun aUserWithoutProIsSentToUnlockFirst() {
        signIn(server)
        val activity = openFile(opml)
        assertEquals(UnlockActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // No list loads: the activity starts the unlock screen and finishes itself at once.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aFileThatIsNotOpmlFailsTheImport() {
        signInAsPro(server)
        val activity = openFile("just some notes")
        awaitMain { activity.isFinishing }
        assertEquals("导入失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFeedAddressOpenedWithTheImportLinkIsListedAndSubscribed() {
        signInAsPro(server)
        // The feed address rides in the url query parameter of the import link.
        val link = DeepLinkRouter("https://reader.example/import?url=https://feeds.example/morning.xml")
        val activity = Robolectric.buildActivity(ImporterActivity::class.java, link.resolveIntent(RuntimeEnvironment.getApplication())).setup().visible().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        awaitMain { list.childCount == 1 }
        list.getChildAt(0).performClick()
        importChosen(activity)
        assertEquals("https://feeds.example/morning.xml", server.feeds.keys.single())
        // The one new feed is the one subscription.
        assertEquals(setOf(server.feeds.values.single()), server.subscriptions.values.single())
    }
}
