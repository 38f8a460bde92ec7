/*
 * Robolectric tests of the audio article player, opened from the deep link of article 1003 against
 * a StandInServer. The player is an ArticleAudioFragment that waits for lyrics from the server,
 * drives a playback service through audioClient and, when signed in, turns taps and long presses
 * into notes that reach server.notes. The Relayed shadows in Config stand in for the session,
 * controller and transport controls, and ShadowMediaPlayer is given the clip length, so play
 * states and seeks can be waited for on the main looper. Positions are in milliseconds, and the
 * lyric line starts seen here are 0, 30,000 and 60,000.
 */
package app.article

import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import app.deeplink.DeepLinkRouter
import com.eldabex.R
import com.eldabex.model.Event
import com.eldabex.model.Note
import com.eldabex.page.article.ArticleActivity
import com.eldabex.standin.StandInServer
import com.eldabex.support.RelayedMediaController
import com.eldabex.support.RelayedMediaSession
import com.eldabex.support.RelayedTransportControls
import com.eldabex.support.awaitMain
import com.eldabex.support.bindAudioService
import com.eldabex.support.signIn
import android.os.Looper
import android.os.SystemClock
import com.eldabex.raml.ui.MarkableRecyclerView
import com.eldabex.support.findText
import com.eldabex.support.longPress
import android.view.MotionEvent
import java.time.Duration
import kotlinx.android.synthetic.main.fragment_article_audio.progress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2000dp", shadows = [RelayedMediaSession::class, RelayedMediaController::class, RelayedTransportControls::class])
class ArticleAudioTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = StandInServer().start()
        // The host's part: binding to the player service reaches it, and its player knows the clip's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://example.com/audio/1003.mp3"), ShadowMediaPlayer.MediaInfo(120_000, 0))
        // Both must be set before openPlayer builds the activity; the media info gives the 120,000
        // ms clip that the progress bar's max reflects.
        bindAudioService()
    }

    @After
    fun stop() = server.stop()

    /** Opens the audio article 1003 from its deep link and waits for its player with the lyrics loaded. */
    private fun openPlayer(): ArticleAudioFragment {
        // The !! fails at once if the deep link resolves to no intent.
        val intent = DeepLinkRouter("qingmang://article/1003").resolveIntent(RuntimeEnvironment.getApplication())!!
        val activity = Robolectric.buildActivity(ArticleActivity::class.java, intent).setup().visible().get()
        // Cast with as?, so the wait keeps polling while another fragment or none is in the
        // container.
        val fragment = { activity.supportFragmentManager.findFragmentById(R.id.container) as? ArticleAudioFragment }
        // Waits for both a view and loaded lyrics, because the skips in these tests move by lyric
        // lines.
        awaitMain { fragment()?.view != null && fragment()!!.viewModel.hasLyrics() }
        return fragment()!!
    }

    @Test
    fun anAudioArticleOpensInThePlayerAndSkipsByLyricLines() {
        val player = openPlayer()
        assertEquals(120_000, player.progress.max)
        player.requireView().findViewById<View>(R.id.forward).performClick()
        // Before anything plays, forward and backward move the progress bar from line to line: 0
        // to 30,000, then 60,000, and back to 30,000.
        assertEquals(30_000, player.progress.progress)
        player.requireView().findViewById<View>(R.id.forward).performClick()
        assertEquals(60_000, player.progress.progress)
        player.requireView().findViewById<View>(R.id.backward).performClick()
        assertEquals(30_000, player.progress.progress)
        // The lyrics were fetched once, for doc 1003.
        assertEquals("1003", server.callsTo("/v2/article.lyrics").single().params["doc_id"])
    }

    @Test
    fun playReachesThePlayerServiceAndASeekMovesItToTheNextLyricLine() {
        val player = openPlayer()
        // A lambda, so each check reads the latest playback state.
        val state = { player.audioClient.playbackState?.state }
        player.requireView().findViewById<View>(R.id.play).performClick()
        awaitMain { state() == PlaybackStateCompat.STATE_PLAYING }
        // The service's metadata carries the article id as its media id.
        assertEquals("1003", player.audioClient.controller!!.metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
        player.requireView().findViewById<View>(R.id.forward).performClick()
        // While playing, forward seeks the service itself; the wait is on the service's position,
        // and the bar then shows the same 30,000.
        awaitMain { player.audioClient.playbackState!!.position == 30_000L }
        assertEquals(30_000, player.progress.progress)
        // The play button toggles, so a second click pauses.
        player.requireView().findViewById<View>(R.id.play).performClick()
        awaitMain { state() == PlaybackStateCompat.STATE_PAUSED }
    }

    @Test
    fun aNoteChosenWhileTheAudioIsPausedPlaysFromTheNotesTime() {
        val player = openPlayer()
        val state = { player.audioClient.playbackState?.state }
        player.requireView().findViewById<View>(R.id.play).performClick()
        awaitMain { state() == PlaybackStateCompat.STATE_PLAYING }
        player.requireView().findViewById<View>(R.id.play).performClick()
        awaitMain { state() == PlaybackStateCompat.STATE_PAUSED }
        // saveItem under the noteSelected key hands the fragment the event; a note starting at
        // 60,000 ms must seek there and resume from pause.
        player.saveItem("noteSelected", Event(note = Note(id = 9, start = 60_000)))
        awaitMain { state() == PlaybackStateCompat.STATE_PLAYING && player.audioClient.playbackState!!.position == 60_000L }
    }

    @Test
    fun aRemovedNoteGivesWayToItsFirstSimilarOneAndARemovedSimilarOneLeavesItsList() {
        // The card factory is driven directly with notes, so no server call is involved.
        val cards = openPlayer().viewModel.audioCardFactory!!
        cards.onNotesLoaded(listOf(Note(id = 1, similarNotes = listOf(Note(id = 2), Note(id = 3)))))
        // Removing note 1 promotes its first similar note, 2, which takes the rest of the list,
        // note 3, as its own similar notes.
        cards.onNoteRemoved(Note(id = 1))
        assertEquals(listOf(2L), cards.notes.map { it.id })
        assertEquals(listOf(3L), cards.notes.single().similarNotes.map { it.id })
        // Removing 3, which is only a similar note, takes it out of 2's list and leaves 2 as the
        // only note.
        cards.onNoteRemoved(Note(id = 3))
        assertEquals(emptyList<Long>(), cards.notes.single().similarNotes.map { it.id })
    }

    @Test
    fun aPlayersGoneViewHearsNoMoreOfThePlaybackAndItsNewViewHearsItOnce() {
        val player = openPlayer()
        player.requireView().findViewById<View>(R.id.play).performClick()
        awaitMain { player.audioClient.playbackState?.state == PlaybackStateCompat.STATE_PLAYING }
        // The transport controls are taken before detaching, so playback can be driven while the
        // fragment has no view.
        val controls = player.audioClient.controller!!.transportControls
        player.parentFragmentManager.beginTransaction().detach(player).commitNow()
        controls.pause()
        // Draining the looper lets the pause reach every listener while the view is gone, before
        // it is attached again.
        shadowOf(Looper.getMainLooper()).idle()
        player.parentFragmentManager.beginTransaction().attach(player).commitNow()
        // After reattaching, the new view must pick up the paused state.
        awaitMain { player.audioClient.playbackState?.state == PlaybackStateCompat.STATE_PAUSED }
        // The new view hears a change once, through its own connection alone.
        ShadowLog.clear()
        controls.play()
        awaitMain { player.audioClient.playbackState?.state == PlaybackStateCompat.STATE_PLAYING }
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one state changed log under the fragment's tag; a second one would come from the
        // view that was detached.
        assertEquals(1, ShadowLog.getLogsForTag(player.loggerTag).count { "state changed" in it.msg })
    }

    /** Opens the player signed in and plays the article: the mark button shows while it plays. */
    private fun openPlayingSignedIn(): View {
        // Signed in first, because marks are saved as notes on the server.
        signIn(server)
        val player = openPlayer()
        player.requireView().findViewById<View>(R.id.play).performClick()
        awaitMain { player.audioClient.playbackState?.state == PlaybackStateCompat.STATE_PLAYING }
        return player.requireView()
    }

    @Test
    fun aTapOnTheMarkButtonNotesTheLyricLineAtThatTime() {
        val page = openPlayingSignedIn()
        // The button's screen position; both touches land 2 px inside its top-left corner.
        val at = IntArray(2).also { page.findViewById<View>(R.id.mark_button).getLocationOnScreen(it) }
        val down = SystemClock.uptimeMillis()
        // DOWN and UP share one down time with no pause between them, so they form a tap rather
        // than a long press.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            page.dispatchTouchEvent(MotionEvent.obtain(down, down, it, at[0] + 2F, at[1] + 2F, 0))
        }
        // Idling the looper for a second lets delayed touch handling run before the wait for the
        // note.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        awaitMain { server.notes.isNotEmpty() }
        val marks = server.notes.single()["marks"].asJsonArray.map { it.asJsonObject }
        // A tap at the start of playback gives two ranges: the first line's audio range 0 to
        // 29,000 ms, then a text range over that line's full length.
        assertEquals(listOf(0 to 29_000, 0 to "早上好。".length), marks.map { it["start"].asInt to it["end"].asInt })
    }

    @Test
    fun aLyricLineMarkedFromTheListIsNotedAtItsOwnTime() {
        // While the first line plays, a long press on the mark button opens the lyrics.
        val page = openPlayingSignedIn()
        longPress(page, page.findViewById(R.id.mark_button))
        val lyrics = page.findViewById<MarkableRecyclerView>(R.id.lyrics_container)
        var line: View? = null
        // The matching line view is kept from inside the wait, so the long press lands on that
        // same view.
        awaitMain { findText(lyrics, "祝你一天愉快。")?.also { line = it } != null }
        longPress(lyrics, line!!)
        awaitMain { server.notes.isNotEmpty() }
        val note = server.notes.single()
        val marks = note["marks"].asJsonArray.map { it.asJsonObject }
        // The audio range is the chosen line's own 60,000 to 120,000 ms, not the playing time near
        // 0, and it is followed by the line's text range.
        assertEquals(listOf(60_000 to 120_000, 0 to "祝你一天愉快。".length), marks.map { it["start"].asInt to it["end"].asInt })
        // An audio range makes a timeline note.
        assertEquals(4, note["noteType"].asInt)
    }
}
