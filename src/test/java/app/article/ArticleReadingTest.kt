/*
 * Robolectric tests of the article reader, opened from deep links of fixed article ids against a
 * StandInServer. In these tests, 1001 has native paragraphs, notes, an audio card and a topic
 * card; 1002 opens on the web first; 1004 is a story in a WebView; 1005 is members-only; 404 is
 * not found. Paragraphs are matched by their whole text among the reader's current children.
 * Sign-in decides what a long press does. Notes come from NoteManager or from the reader and are
 * checked in server.notes, while menu actions go through onOptionsItemSelected or the bottom bar.
 * Each step that depends on loading waits with awaitMain.
 */
package app.article

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.text.Spanned
import android.text.style.LineBackgroundSpan
import com.eldabex.page.fragment.FragmentDetailActivity
import com.eldabex.support.signInAsPro
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.eldabex.page.note.NewNoteActivity
import com.google.android.material.bottomappbar.BottomAppBar
import androidx.fragment.app.Fragment
import app.deeplink.DeepLinkRouter
import app.note.NoteManager
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.model.Annotation
import com.eldabex.model.Highlight
import com.eldabex.R
import com.eldabex.page.account.LoginActivity
import com.eldabex.page.article.ArticleActivity
import com.eldabex.raml.ui.MarkableRecyclerView
import com.eldabex.raml.ui.MarkableTextView
import com.eldabex.standin.StandInServer
import com.eldabex.support.awaitMain
import com.eldabex.support.findText
import com.eldabex.support.findView
import com.eldabex.support.longPress
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import com.eldabex.support.signIn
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp")
class ArticleReadingTest {
    private lateinit var server: StandInServer
    /**
     * The full text of paragraph p2 in article 1001; a long press on it marks its first sentence.
     */
    private val second = "清晨的街道很安静。咖啡馆刚刚开门，店员在擦拭吧台。我们坐在窗边，看着行人走过。"

    @Before
    fun start() {
        server = StandInServer().start()
    }

    @After
    fun stop() = server.stop()

    /**
     * Builds and shows ArticleActivity from the deep link; the !! fails when the link resolves to
     * no intent.
     */
    private fun open(docId: Long): ArticleActivity {
        val intent = DeepLinkRouter("qingmang://article/$docId").resolveIntent(RuntimeEnvironment.getApplication())!!
        return Robolectric.buildActivity(ArticleActivity::class.java, intent).setup().visible().get()
    }

    /**
     * Null until the reader is inflated, so waits can poll it.
     */
    private fun ArticleActivity.reader(): MarkableRecyclerView? = findViewById(R.id.recycler_view)

    /**
     * The !! assumes a fragment is already in the container, so call this only after the activity
     * is set up.
     */
    private fun ArticleActivity.fragment(): Fragment = supportFragmentManager.findFragmentById(R.id.container)!!

    /**
     * Only views currently among the reader's children are searched, and a match needs the whole
     * text to be equal, so a paragraph not bound to a view yet gives null.
     */
    private fun MarkableRecyclerView.paragraph(text: String): MarkableTextView? =
        (0 until childCount).mapNotNull { getChildAt(it).findViewById<MarkableTextView>(R.id.text) }.firstOrNull { it.text.toString() == text }

    /** Presses the start of [view] for a second, through the reader as a finger would. */
    private fun MarkableRecyclerView.longPress(view: View) = longPress(this, view)

    @Test
    fun aDeepLinkOpensTheArticleInTheNativeReader() {
        val activity = open(1001)
        // The second paragraph shows that the article has loaded, so the first is checked without
        // another wait.
        awaitMain { activity.reader()?.paragraph(second) != null }
        assertTrue(activity.reader()!!.paragraph("秋天的第一杯咖啡。它来得正是时候！") != null)
        // Opening sends exactly one pool.article.events request for the doc.
        assertEquals("1001", server.callsTo("/v2/pool.article.events").single().params["doc_id"])
    }

    @Test
    fun anUnknownArticleShowsTheServersReason() {
        val activity = open(404)
        // Waits for any tip text, then compares it with the server's message for the missing
        // article.
        awaitMain { activity.findViewById<TextView>(R.id.tip)?.text?.isNotEmpty() == true }
        assertEquals("文章没有找到", activity.findViewById<TextView>(R.id.tip).text.toString())
    }

    @Test
    fun aTranscodedArticleOpensOnTheWebAndSwitchesToTheReader() {
        val activity = open(1002)
        val web = { activity.findViewById<WebView>(R.id.web_view) }
        // Article 1002 starts in a WebView, so the wait is for its first loaded URL.
        awaitMain { web() != null && shadowOf(web()).lastLoadedUrl != null }
        assertEquals("https://example.com/articles/1002", shadowOf(web()).lastLoadedUrl)
        // change_mode switches to the reader: the WebView is hidden and a native paragraph
        // appears.
        activity.fragment().onOptionsItemSelected(RoboMenuItem(R.id.change_mode))
        awaitMain { web().visibility == View.GONE && activity.reader()?.paragraph("走过一条老街。") != null }
    }

    @Test
    fun onTheWebPageAScrollTakesTheReadModeHintAwayAndALongPressBringsItBack() {
        val activity = open(1002)
        val web = { activity.findViewById<WebView>(R.id.web_view) }
        awaitMain { web() != null && shadowOf(web()).lastLoadedUrl != null }
        val fragment = activity.fragment() as ArticleFragment
        // Opening on the web shows the read-mode snackbar at once.
        assertTrue(fragment.snackbar!!.isShownOrQueued)
        val down = SystemClock.uptimeMillis()
        // All events share one down time, so they form one gesture; moving from y 600 to 300
        // scrolls the page.
        fun touch(action: Int, y: Float) = web().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 100F, y, 0))
        touch(MotionEvent.ACTION_DOWN, 600F)
        touch(MotionEvent.ACTION_MOVE, 300F)
        touch(MotionEvent.ACTION_UP, 300F)
        // After the scroll the fragment's snackbar is null.
        assertEquals(null, fragment.snackbar)
        // A down held for a second before an up at the same point is the long press that brings
        // the hint back.
        touch(MotionEvent.ACTION_DOWN, 600F)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        touch(MotionEvent.ACTION_UP, 600F)
        assertTrue(fragment.snackbar!!.isShownOrQueued)
        assertTrue(findText(fragment.snackbar!!.view, "进入阅读视图，可以使用笔记功能。") != null)
    }

    @Test
    fun markingAnArticleWithTheUsersNotesOffersToOpenThem() {
        signIn(server)
        var result: ApiResult? = null
        // A note on p2, characters 0 to 9, is created before the article opens, so it already
        // exists when the reader loads.
        NoteManager.instance.createNote(docId = 1001, marks = listOf(Highlight("p2", 0, 9, "{}")), caller = Caller(RuntimeEnvironment.getApplication()) { result = it })
        awaitMain { result != null }
        val activity = open(1001)
        awaitMain { activity.reader()?.paragraph(second) != null }
        // The reader passes over the first mark message for its article; the later ones keep its button in step.
        repeat(3) { n ->
            activity.fragment().onOptionsItemSelected(RoboMenuItem(R.id.favorite))
            // The three favorite taps go mark, unmark, mark, and n / 2 + 1 gives 1, 1, 2: n 0
            // waits for one markArticle, n 1 for one unmarkArticle, n 2 for a second markArticle.
            awaitMain { server.callsTo(if (n == 1) "/v2/note.unmarkArticle" else "/v2/note.markArticle").size == n / 2 + 1 }
        }
        var offer: View? = null
        // The offer is found by its text anywhere in the window and kept for the click below.
        awaitMain { findText(activity.window.decorView, "添加笔记")?.also { offer = it } != null }
        // After the last mark, the floating mark button shows the marked icon.
        assertEquals(R.drawable.ic_icon_marked, shadowOf(activity.findViewById<FloatingActionButton>(R.id.action_mark).drawable).createdFromResId)
        offer!!.performClick()
        // The offer starts a page whose url holds the id of the single note created above.
        assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra("url")!!.contains("notes/${server.notes.single()["id"].asString}"))
    }

    @Test
    fun aSignedInLongPressMarksTheSentenceAsANoteOnTheParagraph() {
        signIn(server)
        val activity = open(1001)
        awaitMain { activity.reader()?.paragraph(second) != null }
        // A signed-in long press saves a note on the paragraph, so the wait is for the paragraph
        // to list notes.
        activity.reader()!!.longPress(activity.reader()!!.paragraph(second)!!)
        awaitMain { activity.reader()?.paragraph(second)?.notes?.isNotEmpty() == true }
        // The saved mark is on p2, from 0 to the length of the first sentence.
        val mark = server.notes.single()["marks"].asJsonArray.single().asJsonObject
        assertEquals("p2", mark["id"].asString)
        assertEquals(0 to "清晨的街道很安静。".length, mark["start"].asInt to mark["end"].asInt)
        // Opened again, the paragraph shows the saved mark, and a tap on the mark opens it.
        val again = open(1001)
        awaitMain { again.reader()?.paragraph(second)?.notes?.isNotEmpty() == true }
        val text = again.reader()!!.paragraph(second)!!.text as Spanned
        // The paragraph's text carries at least one LineBackgroundSpan for the mark.
        assertTrue(text.getSpans(0, text.length, LineBackgroundSpan::class.java).isNotEmpty())
        val paragraph = again.reader()!!.paragraph(second)!!
        // A bare UP at 0,0 is passed straight to onSingleTapNote, with no hit testing; it must
        // return true and start FragmentDetailActivity with the note's id as noteId.
        val tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0F, 0F, 0)
        assertTrue((again.fragment() as ArticleFragment).onSingleTapNote(paragraph, paragraph.notes.single(), tap))
        val detail = shadowOf(again).nextStartedActivity
        assertEquals(FragmentDetailActivity::class.java.name, detail.component?.className)
        assertEquals(server.notes.single()["id"].asLong, detail.getLongExtra("noteId", 0))
    }

    @Test
    fun aLongPressOnTheUsersMarkOffersDeleteWhichRemovesTheNote() {
        signIn(server)
        val activity = open(1001)
        awaitMain { activity.reader()?.paragraph(second) != null }
        activity.reader()!!.longPress(activity.reader()!!.paragraph(second)!!)
        awaitMain { activity.reader()?.paragraph(second)?.notes?.isNotEmpty() == true }
        // The first touch after a mark only clears the selection; the next long press lands on the note.
        repeat(2) { activity.reader()!!.longPress(activity.reader()!!.paragraph(second)!!) }
        // The delete choice sits in the application's latest PopupWindow, not in a dialog.
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(menu.isShowing)
        menu.contentView.findViewById<View>(R.id.delete_note).performClick()
        awaitMain { activity.reader()?.paragraph(second)?.notes?.isEmpty() == true }
        // Deleting clears the paragraph's notes and removes the note from the server.
        assertTrue(server.notes.isEmpty())
    }

    @Test
    fun anothersNoteUnderAParagraphTakesALikeAndOpensItsReplies() {
        // One user leaves an annotated note on p2, then a second user opens the article and sees
        // it as another user's card.
        signIn(server, "13800000001")
        var result: ApiResult? = null
        NoteManager.instance.createNote(docId = 1001, marks = listOf(Highlight("p2", 0, 9, "{}")), annotation = Annotation(text = "好句子"),
            caller = Caller(RuntimeEnvironment.getApplication()) { result = it })
        awaitMain { result != null }
        signIn(server, "13800000002")
        val activity = open(1001)
        var card: View? = null
        // The card is the parent of the view holding the annotation text, and it is kept for the
        // clicks below.
        awaitMain { findText(activity.window.decorView, "好句子")?.also { card = it.parent as View } != null }
        card!!.findViewById<View>(R.id.like_bar).performClick()
        // A like raises likedNumber on the server to 1, and the card's count shows the same.
        awaitMain { server.notes.single()["likedNumber"]?.asInt == 1 }
        assertEquals("1", card!!.findViewById<TextView>(R.id.like_count).text.toString())
        card!!.findViewById<View>(R.id.reply_bar).performClick()
        val id = server.notes.single()["id"].asString
        // Replies open a url ending in the note's replies path with from=native.
        assertTrue(shadowOf(activity).nextStartedActivity.getStringExtra("url")!!.endsWith("notes/$id/replies?from=native"))
    }

    @Test
    fun anAudioCardInTheArticlePlaysItsClipAndASecondTapPausesIt() {
        // The host's player knows the clip's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://example.com/audio/1001-p5.mp3"), ShadowMediaPlayer.MediaInfo(90_000, 0))
        val activity = open(1001)
        // Reads the play button's drawable resource, or null while the reader or button is
        // missing, so it can be polled.
        val icon = { activity.reader()?.let { r -> findView(r) { it.id == R.id.play_btn } as FloatingActionButton? }?.let { shadowOf(it.drawable).createdFromResId } }
        awaitMain { icon() == R.drawable.ic_play_arrow_24px }
        // Each tap toggles the card: the pause icon shows while the clip plays, then the play icon
        // comes back.
        activity.reader()!!.let { r -> findView(r) { it.id == R.id.play_btn }!!.performClick() }
        awaitMain { icon() == R.drawable.ic_pause_24px }
        activity.reader()!!.let { r -> findView(r) { it.id == R.id.play_btn }!!.performClick() }
        awaitMain { icon() == R.drawable.ic_play_arrow_24px }
    }

    @Test
    fun aSignedOutLongPressAsksForLogin() {
        val activity = open(1001)
        awaitMain { activity.reader()?.paragraph(second) != null }
        // Signed out, a long press starts LoginActivity and saves no note.
        activity.reader()!!.longPress(activity.reader()!!.paragraph(second)!!)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(server.notes.isEmpty())
    }

    @Test
    fun theBottomBarCarriesTheArticlesNoteFavouriteAndShare() {
        signIn(server)
        val activity = open(1001)
        awaitMain { activity.reader()?.paragraph(second) != null }
        // performIdentifierAction runs each bottom-bar item as if it were tapped.
        val bar = activity.findViewById<BottomAppBar>(R.id.app_bar_bottom)
        assertEquals(View.VISIBLE, bar.visibility)
        bar.menu.performIdentifierAction(R.id.favorite, 0)
        awaitMain { server.callsTo("/v2/note.markArticle").isNotEmpty() }
        // After markArticle, the favorite item's icon becomes ic_icon_marked.
        assertEquals(R.drawable.ic_icon_marked, shadowOf(bar.menu.findItem(R.id.favorite).icon).createdFromResId)
        bar.menu.performIdentifierAction(R.id.comment, 0)
        // comment starts NewNoteActivity at once, while share shows a DialogFragment.
        assertEquals(NewNoteActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        bar.menu.performIdentifierAction(R.id.share, 0)
        awaitMain { activity.supportFragmentManager.fragments.any { it is DialogFragment } }
    }

    @Test
    fun aTopicCardInTheArticleShowsItsTopic() {
        val activity = open(1001)
        // The topic card is found by its title text inside the reader.
        awaitMain { activity.reader()?.let { findText(it, "早上喝什么") } != null }
    }

    @Test
    fun aSignedInReaderOpensAStoryAndMarksIt() {
        signIn(server)
        val activity = open(1004)
        val web = { activity.findViewById<WebView>(R.id.web_view) }
        awaitMain { web() != null && shadowOf(web()).lastLoadedUrl != null }
        // For a signed-in reader the story URL carries a token query parameter.
        assertTrue(shadowOf(web()).lastLoadedUrl.startsWith("https://example.com/stories/1004?token="))
        // On a story the mark button is an ImageView; tapping it sends markArticle and then shows
        // the marked icon.
        activity.findViewById<ImageView>(R.id.mark_button).performClick()
        awaitMain { server.callsTo("/v2/note.markArticle").isNotEmpty() }
        assertEquals(R.drawable.ic_icon_marked, shadowOf(activity.findViewById<ImageView>(R.id.mark_button).drawable).createdFromResId)
    }

    @Test
    fun aMemberArticleIsOpenToAProMemberAndAsksOthersToBuyIt() {
        signIn(server, "13800000002")
        // A user without membership sees the purchase prompt.
        val other = open(1005)
        awaitMain { findText(other.window.decorView, "本文章是会员专属，请购买后查看") != null }
        // signInAsPro switches to a pro member, and the same article then opens in the reader with
        // no prompt.
        signInAsPro(server)
        val member = open(1005)
        awaitMain { member.reader()?.paragraph("手冲之前，先把滤纸用热水冲一遍。") != null }
        assertEquals(null, findText(member.window.decorView, "本文章是会员专属，请购买后查看"))
    }

    @Test
    fun favouriteAndReportReachTheServer() {
        signIn(server)
        val activity = open(1001)
        awaitMain { activity.reader()?.paragraph(second) != null }
        // Both actions are sent with no wait between them, and the single wait covers both
        // requests.
        activity.fragment().onOptionsItemSelected(RoboMenuItem(R.id.favorite))
        activity.fragment().onOptionsItemSelected(RoboMenuItem(R.id.report_error))
        awaitMain { server.callsTo("/v2/note.markArticle").isNotEmpty() && server.callsTo("/v2/spam.user.complaint").isNotEmpty() }
        // The complaint's target_id is the article id.
        assertEquals("1001", server.callsTo("/v2/spam.user.complaint").single().params["target_id"])
    }
}
