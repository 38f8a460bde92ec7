/*
 * Plays an article's audio and keeps the article's note cards, the seek bar, the controls and a
 * lyrics list in step with a media controller. Every playback state change goes through
 * updatePlaybackState, which decides who owns the current media item and shows or resets the
 * controls. It also starts or stops a once-a-second progress task. Seeks from the bar, the skip
 * buttons and chosen notes all go through seekTo, which moves the bar and selects the note at that
 * time. A tap on the mark button creates a note at the bar position, and a long press opens the
 * lyrics so a line can be chosen for the note. onActivityCreated must run first because it creates
 * audioClient and connects its media browser, and onDestroyView unregisters and disconnects it.
 */
package app.article

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.doOnLayout
import androidx.lifecycle.Observer
import androidx.paging.Config
import androidx.paging.toLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.eldabex.R
import com.eldabex.audio.PlaylistItem
import com.eldabex.model.Event
import com.eldabex.model.Highlight
import com.eldabex.model.Lyrics
import com.eldabex.model.Note
import com.eldabex.page.article.ArticleAudioContainer
import com.eldabex.page.article.audio.AudioCardAdapter
import com.eldabex.page.article.audio.AudioCardDecoration
import com.eldabex.page.article.audio.AudioCardSource
import com.eldabex.page.article.audio.LyricsDataSource
import com.eldabex.raml.model.HElement
import com.eldabex.raml.model.HMedia
import com.eldabex.raml.model.HText
import app.audio.MediaPlayerController
import e.a.mark.MarkInfo
import app.note.mark.MarkInterceptor
import app.note.mark.MarkTarget
import app.net.TimeFormatter
import card.paging.KeyValueStore
import app.lyrics.ui.LyricsAdapter
import app.lyrics.ui.LyricsCardFactory
import app.lyrics.ui.SpacingDecoration
import app.util.findSelfNote
import kotlinx.android.synthetic.main.fragment_article_audio.*
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Acts as the MarkInterceptor for the article cards and as a KeyValueStore of events only so it
 * can receive note selections.
 */
class ArticleAudioFragment : BaseArticleFragment(),
        MarkInterceptor,
        KeyValueStore<Event>, AnkoLogger {
    /**
     * Unknown holds only until the first updatePlaybackState call. None means the controller has
     * no media id, Self means the id equals this article's docId as a string, and Other covers any
     * other id.
     */
    enum class PlayOwner {
        Unknown,
        None,
        Self,
        Other,
    }

    /**
     * A long press on the mark button sets Preparing, which also stops a second long press from
     * reopening the lyrics. hideLyrics puts it back to None.
     */
    enum class MarkMode {
        None,
        Preparing,
        Selecting,
    }

    /**
     * Nothing is stored, so every lookup returns null.
     */
    override fun loadItem(event: String): Event? {
        return null
    }

    /**
     * Only the "noteSelected" key is handled. For a note that isn't already selected, it starts or
     * resumes playback at note.start, depending on who owns the player. It then turns on auto
     * focus and either seeks or just scrolls. Example: with the bar at 12000 and a note starting
     * at 40000, it calls seekTo(40000). With the bar already at 40000, seekTo would change
     * nothing, so it only scrolls.
     */
    override fun saveItem(event: String, model: Event) {
        model as Event
        when (event) {
            "noteSelected" -> {
                val note = model.note
                if (note != null && !isSelectedNote(note)) {
                    // The bar is read before any playback call, so the later comparison uses the
                    // position shown when the note was chosen.
                    val currentPosition = progress.progress
                    val timestamp = note.start
                    when (playOwner) {
                        PlayOwner.None -> {
                            // When nothing owns the player, a new playlist item built from the
                            // event starts at the note. If fromEvent gives null, nothing plays.
                            val item = PlaylistItem.fromEvent(viewModel.event)
                            if (item != null) {
                                item.setPosition(timestamp)
                                audioClient.play(item)
                            }
                        }
                        // A player that is already playing this article is moved by seekTo below.
                        // Only a paused one needs resuming here. Audio owned by another article is
                        // left alone.
                        PlayOwner.Self -> {
                            if (audioClient.playbackState?.state == PlaybackStateCompat.STATE_PAUSED) {
                                audioClient.resume()
                                // seekTo() below moves only a playing player, which this is not yet.
                                audioClient.seekTo(timestamp.toLong())
                            }
                        }
                        else -> { }
                    }
                    // scrollToSelectedNote skips scrolling while auto focus is off, so focus is
                    // turned on before the seek or scroll.
                    setFocusState(true)
                    if (currentPosition != timestamp) {
                        seekTo(timestamp)
                    } else {
                        scrollToSelectedNote()
                    }
                }
            }
        }
    }

    /**
     * Single taps on notes are not consumed.
     */
    override fun onSingleTapNote(target: MarkTarget, note: Note, e: MotionEvent)
            = false

    /**
     * The menu opens only when findSelfNote returns a note. Otherwise false is returned and the
     * long press is not consumed.
     */
    override fun onLongPressNote(target: MarkTarget, note: Note, e: MotionEvent)
            = findSelfNote(note)?.let {
        noteMenu.showMenu(view = target.view(),
                note = it)
        true
    } ?: false

    /**
     * Opens the menu with no note first. Once the view model resolves a note for the touched
     * marks, the card marks are cleared and the note is attached to the menu. The touch is always
     * consumed.
     */
    override fun onMarksTouched(
            target: MarkTarget,
            marks: List<MarkInfo>,
            e: MotionEvent): Boolean {
        noteMenu.showMenu(target.view(), null)
        viewModel.onNoteSelectedBeforeNew(requireContext(), marks) {
            content.clearMarks()
            noteMenu.note = it
        }
        return true
    }

    override fun onCreateView(inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        // The root must be an ArticleAudioContainer, which is given a reference back to this
        // fragment.
        val layout = inflater.inflate(R.layout.fragment_article_audio,
                container,
                false) as ArticleAudioContainer
        layout.fragment = this
        return layout
    }

    /**
     * Non-null exactly while a progress task is scheduled. cancelProgressTask cancels it and
     * clears it.
     */
    private var progressTask: TimerTask? = null
    /**
     * One timer lives as long as the fragment and outlasts view recreation. Only onDestroy cancels
     * it.
     */
    private val progressTimer = Timer()

    /**
     * Treats a motion event as a mark-button gesture only when it lands inside the button. Other
     * events get the default handling.
     */
    val gestureDetector = GestureDetectorCompat(context,
            object : GestureDetector.SimpleOnGestureListener() {
                // Uses raw screen coordinates against the button's screen position, so it doesn't
                // matter which view delivered the event. Edges count as inside. Example: a 48x48
                // button at (100, 500) accepts x from 100 to 148 and y from 500 to 548.
                private fun isOnMarkButton(e: MotionEvent): Boolean {
                    val location = IntArray(2)
                    mark_button.getLocationOnScreen(location)
                    if (e.rawX >= location[0]
                            && e.rawX <= location[0] + mark_button.width
                            && e.rawY >= location[1]
                            && e.rawY <= location[1] + mark_button.height) {
                        if (Log.isLoggable(loggerTag, Log.INFO)) {
                            Log.i(loggerTag, "on mark button")
                        }
                        return true
                    }
                    return false
                }

                override fun onLongPress(e: MotionEvent?) {
                    e ?: return
                    if (isOnMarkButton(e)) {
                        if (Log.isLoggable(loggerTag, Log.INFO)) {
                            Log.i(loggerTag, "long press mark button")
                        }
                        // Opens the lyrics only from None, so holding again while they are open
                        // changes nothing.
                        if (markMode == MarkMode.None) {
                            markMode = MarkMode.Preparing
                            lyrics_container.visibility = View.VISIBLE
                            val start = viewModel.findLyricsItemIndex(
                                    progress.progress.toLong(),
                                    0) ?: 0
                            lyrics_container.scrollToPosition(
                                    if (start > 2) start - 2 else start)
                            lyrics_container.postDelayed(
                                    PreparingStateReset(this@ArticleAudioFragment), 500)
                        }
                    }
                }

                // A tap on the button creates a note at the current bar position right away,
                // without opening the lyrics.
                override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
                    if (e != null && isOnMarkButton(e)) {
                        addNoteMarks(null)
                        return true
                    }
                    return super.onSingleTapConfirmed(e)
                }
            })

    private val controllerCallback = object
        : MediaControllerCompat.Callback() {
        // The state passed in is only logged. The controls are rebuilt from the controller's
        // current metadata and state.
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            info("playback ${audioClient.controller?.metadata} state changed $state")
            updatePlaybackState()
        }
    }
    lateinit var audioClient: MediaPlayerController
    /**
     * True while the user drags the bar. During a drag, changes only refresh the text, and the
     * seek happens once on release.
     */
    private var tracking = false
    /**
     * Computed once as the saved progress fraction times the audio duration. It is used when play
     * starts with no owner. Example: 0.25 of 200000 gives 50000.
     */
    private var startPosition: Int? = null
    var markMode = ArticleAudioFragment.MarkMode.None
    /**
     * Decides whether the note list follows the selected note. goto_focus shows only while this is
     * off and this article is playing.
     */
    private var autoFocus = true
    private var playOwner = ArticleAudioFragment.PlayOwner.Unknown

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Created once per view model, so a recreated view reuses the same card source. That
        // source also serves as noteListener, so note selection goes to it.
        if (viewModel.audioCardFactory == null) {
            val event = viewModel.event!!
            viewModel.audioCardFactory = AudioCardSource.Factory(event)
        }
        viewModel.noteListener = viewModel.audioCardFactory
        // A new controller is made for each view. The callback is registered before the connection
        // starts.
        audioClient = MediaPlayerController(requireActivity())
        audioClient.registerCallback(
                controllerCallback)
        audioClient.mediaBrowser.connect()
        val adapter = AudioCardAdapter.create(this)
        content.addItemDecoration(AudioCardDecoration())
        content.setMarkContext(this)
        content.setAdapter(adapter)
        // The card source is paged in pages of 10 and observed with the fragment as lifecycle
        // owner.
        viewModel.audioCardFactory!!.toLiveData(Config(10)).observe(
                this,
                AdapterUpdateObserver(adapter))
        viewModel.observeNoteEvents(this)
        // Fields outlive the view, so a recreated view keeps the position computed the first time.
        if (startPosition == null) {
            startPosition = (viewModel.event!!.progress
                    * (viewModel.getArticle()?.audioDuration ?: 0)).roundToInt()
        }
        content.addOnScrollListener(
                ArticleScrollListener(this))
        goto_focus.setOnClickListener(GotoFocusClickListener(this))
        // The bar spans 0 to the article's audio duration, or 0 to 0 when there is no article.
        progress.max =
                viewModel.getArticle()?.audioDuration ?: 0
        // The text shows zero against the total until a playback state sets the bar.
        updateProgressText(0)
        updatePlaybackState()
        play.setOnClickListener(
                ControlClickListener(0, this))
        backward.setOnClickListener(
                ControlClickListener(1, this))
        forward.setOnClickListener(
                ControlClickListener(2, this))
        stop.setOnClickListener(
                ControlClickListener(3, this))
        progress.setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int,
                            fromUser: Boolean) {
                        // Only user moves outside a drag seek. Changes made in code, including
                        // those from seekTo, arrive with fromUser false and just refresh the text,
                        // so seekTo doesn't call itself again.
                        if (!tracking && fromUser) {
                            seekTo(progress)
                        } else {
                            updateProgressText(progress)
                        }
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                        tracking = true
                    }

                    // On release, the bar's final value is sought once.
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                        tracking = false
                        val progress = this@ArticleAudioFragment.progress.progress
                        seekTo(progress)
                    }
                })
        viewModel.initialTimestamp = 26349L
        viewModel.progressMarks.observe(viewLifecycleOwner, {
            // Null values are ignored.
            it ?: return@observe
            // The marks are drawn to the bar's height, which it has once laid out.
            progress.doOnLayout { _ -> updateProgressMarks(it) }
        })
        viewModel.loadProgressMarks(requireContext()) {}
        lyrics_container.addItemDecoration(SpacingDecoration(requireContext()))
        // In the lyrics list, only touches on marks do anything. They close the list and create a
        // note at the first mark's time, and the touch is reported as not consumed.
        lyrics_container.setMarkContext(
                object : MarkInterceptor {
                    override fun onSingleTapNote(target: MarkTarget,
                            note: Note,
                            e: MotionEvent)
                            = false

                    override fun onLongPressNote(target: MarkTarget,
                            note: Note, e: MotionEvent)
                            = false

                    override fun onMarksTouched(
                            target: MarkTarget,
                            marks: List<MarkInfo>,
                            e: MotionEvent): Boolean {
                        this@ArticleAudioFragment.onMarksSelected(
                                target,
                                marks)
                        return false
                    }
                })
        // The lyrics adapter is built only on the first delivery. Later deliveries don't reload
        // the list. Its pages are observed with the activity as lifecycle owner.
        viewModel.lyricsLiveData.observe(this, Observer {
            it as Lyrics
            val adapter = lyrics_container.adapter
            if (adapter == null) {
                val lyricsAdapter = LyricsAdapter(LyricsCardFactory(),
                        null)
                lyrics_container.adapter = lyricsAdapter
                LyricsDataSource.Factory(it.content).toLiveData(10).observe(
                        requireActivity(),
                        AdapterUpdateObserver(lyricsAdapter))
            }
        })
        viewModel.loadLyrics(requireContext())
    }

    /**
     * Shows "current/total", both formatted as durations.
     */
    private fun updateProgressText(progress: Int) {
        progress_text
                .text = TimeFormatter.formatDuration(
                progress.toLong()) + "/" + TimeFormatter.formatDuration(
                this.progress.max.toLong())
    }

    /**
     * Does nothing while auto focus is off or no note is selected, which gives position -1.
     * Otherwise the note is placed 20 pixels below the top.
     */
    internal fun scrollToSelectedNote() {
        if (!autoFocus) {
            return
        }
        val position = viewModel.audioCardFactory?.findSelectedNotePosition()
                ?: -1
        if (position < 0) {
            return
        }
        (content.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 20)
    }

    /**
     * Returns early when the state is unchanged. The button for getting back to the note shows
     * only when focus turns off while this article owns the player.
     */
    internal fun setFocusState(current: Boolean) {
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "focus try from $autoFocus to $current")
        }
        if (current == autoFocus) {
            return
        }
        autoFocus = current
        if (!current && playOwner == PlayOwner.Self) {
            goto_focus.visibility = View.VISIBLE
        } else {
            goto_focus.visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view's controller goes with it: a recreated view connects its own. Unregister before
        // disconnecting so no callback reaches a destroyed view.
        cancelProgressTask()
        audioClient.unregisterCallback(controllerCallback)
        audioClient.mediaBrowser.disconnect()
    }

    /**
     * After cancel the timer can't schedule again, so this waits until the fragment itself is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        progressTimer.cancel()
    }

    /**
     * Sets playOwner from the controller's media id and then updates the controls. Example: a
     * media id of "42" with docId 42 gives Self.
     */
    private fun updatePlaybackState() {
        val owner = audioClient.controller?.metadata?.getString(
                MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        playOwner = when {
            owner == null -> PlayOwner.None
            owner == viewModel.docId.toString() -> PlayOwner.Self
            else -> PlayOwner.Other
        }
        when (playOwner) {
            PlayOwner.Self -> {
                val playback = audioClient.playbackState
                when (playback?.state) {
                    // While connecting, the controls show but progress ticks stop.
                    PlaybackStateCompat.STATE_CONNECTING -> {
                        showControls()
                        cancelProgressTask()
                    }
                    PlaybackStateCompat.STATE_PLAYING -> {
                        showControls()
                        play.setImageResource(R.drawable.ic_pause_24px)
                        // One task is scheduled for each stretch of playing. It first runs after 1
                        // second and then every second.
                        if (progressTask == null) {
                            val task = PlaybackProgressTask(this)
                            progressTask = task
                            progressTimer.schedule(task, 1000L, 1000L)
                        }
                        // The bar jumps to the position the player reports.
                        progress.progress = playback!!.position.toInt()
                    }
                    // When paused, the play icon returns, ticks stop, and the bar shows the paused
                    // position.
                    PlaybackStateCompat.STATE_PAUSED -> {
                        showControls()
                        play.setImageResource(R.drawable.ic_play_arrow_24px)
                        cancelProgressTask()
                        progress.progress = playback!!.position.toInt()
                    }
                    else -> resetControls()
                }
            }
            else -> resetControls()
        }
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag,
                    "rebuild player playing ${playOwner} and state ${audioClient.playbackState}")
        }
    }

    private fun cancelProgressTask() {
        progressTask?.cancel()
        progressTask = null
    }

    /**
     * Works only on API 23 and up, where LayerDrawable can add layers and set ids and gravity. It
     * rebuilds the bar's drawable from its first three layers and adds one layer of bubbles when
     * marks is not empty. An empty list therefore also removes any earlier mark layer.
     */
    private fun updateProgressMarks(marks: List<*>) {
        if (Build.VERSION.SDK_INT >= 23) {
            val height = progress.height
            val drawable = if (marks.isNotEmpty()) {
                val frameCount = 30
                // Splits the bar's height into 30 slots. Example: height 600 gives 20 per slot.
                // Slot i is centred at 20i+10 with a 50-pixel circle, so circles overlap when
                // slots are closer than 50.
                val barSize = height.toFloat() / frameCount
                val boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                if (Log.isLoggable(loggerTag, Log.INFO)) {
                    Log.i(loggerTag,
                            "drawable image 50 $height $barSize")
                }
                val bitmap: Bitmap = Bitmap.createBitmap(50, height,
                        Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                for (i in 0 until frameCount) {
                    // One bubble with a random digit per slot along the bar
                    val rect = RectF(0f,
                            (barSize * i) + (barSize / 2) - (50f / 2),
                            50f,
                            (barSize * i) + (barSize / 2) + (50f / 2))
                    if (Log.isLoggable(loggerTag, Log.INFO)) {
                        Log.i(loggerTag, "drawable rect $rect")
                    }
                    val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.GRAY
                    }
                    canvas.drawOval(rect, shadowPaint)
                    val blobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.BLACK
                    }
                    // Insetting the black oval by 2 pixels inside the gray one leaves a 2-pixel
                    // gray ring.
                    canvas.drawOval(RectF(rect.left + 2f, rect.top + 2f,
                            rect.right - 2f, rect.bottom - 2f), blobPaint)
                    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.WHITE
                        strokeWidth = 3f
                        typeface = boldTypeface
                        textSize = 50f * 0.6F
                        textAlign = Paint.Align.CENTER
                    }
                    val fontMetrics = textPaint.fontMetricsInt
                    // Places the baseline so the text's font box is centred vertically in the
                    // circle.
                    val textY = (rect.top + rect.bottom - fontMetrics.bottom
                            - fontMetrics.top) / 2
                    canvas.drawText(Random.nextInt(0, 10).toString(), rect.centerX(), textY.toFloat(),
                            textPaint)
                }
                // The 50-wide strip, as tall as the bar, is turned a quarter turn so it runs along
                // the bar.
                val rotation = Matrix()
                rotation.postRotate(-90f)
                val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height,
                        rotation, true)
                // The rotated copy is a separate bitmap, so the source can be recycled.
                bitmap.recycle()
                BitmapDrawable(Resources.getSystem(), rotated)
            } else {
                null
            }
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "drawable created $drawable")
            }
            // The bar's drawable must be a LayerDrawable with at least three layers. Each layer is
            // copied with its id and gravity.
            val progressDrawable = progress.progressDrawable as LayerDrawable
            val newDrawable = LayerDrawable(arrayOf())
            for (i in 0..2) {
                val index = newDrawable.addLayer(progressDrawable.getDrawable(i))
                newDrawable.setId(index,
                        progressDrawable.getId(i))
                newDrawable.setLayerGravity(index,
                        progressDrawable.getLayerGravity(i))
            }
            // The mark layer gets the id markable and the gravity of the first layer.
            if (drawable != null) {
                val index = newDrawable.addLayer(drawable)
                newDrawable.setId(
                        index,
                        R.id.markable)
                newDrawable.setLayerGravity(index, progressDrawable.getLayerGravity(0))
            }
            // Each call replaces the drawable rather than adding to it, so mark layers don't
            // stack.
            progress.progressDrawable = newDrawable
        }
    }

    /**
     * Closes the lyrics and allows the next long press to open them again.
     */
    private fun hideLyrics() {
        lyrics_container.visibility = View.GONE
        markMode = MarkMode.None
    }

    /**
     * Shows only the play control on a clear background and stops the progress ticks.
     */
    private fun resetControls() {
        controls.setBackgroundResource(android.R.color.transparent)
        play.setImageResource(R.drawable.ic_play_arrow_24px)
        backward.visibility = View.GONE
        forward.visibility = View.GONE
        stop.visibility = View.GONE
        mark_button.visibility = View.GONE
        cancelProgressTask()
    }

    /**
     * The stop button stays hidden here too.
     */
    private fun showControls() {
        controls.setBackgroundResource(R.color.white100)
        backward.visibility = View.VISIBLE
        forward.visibility = View.VISIBLE
        stop.visibility = View.GONE
        mark_button.visibility = View
                .VISIBLE
    }

    /**
     * Moves the player only when this article is playing. Otherwise only the bar and the text
     * follow. Then the note covering that time is selected through noteListener, and the list
     * scrolls to it.
     */
    private fun seekTo(progress: Int) {
        when (playOwner) {
            PlayOwner.Self
            -> if (audioClient.playbackState?.state == PlaybackStateCompat.STATE_PLAYING) {
            audioClient.seekTo(progress.toLong())
        }
            else -> { }
        }
        //We adjust the progress no matter what.
        if (progress != this.progress.progress) {
            this.progress.progress = progress
            updateProgressText(progress)
        }
        //Update the selected note.
        val selectedNote = viewModel.audioCardFactory?.findNoteByTimestamp(progress.toLong())
        if (selectedNote != null && !isSelectedNote(
                        selectedNote)) {
            viewModel.noteListener?.selectNote(selectedNote.id,
                    ItemRefreshFunction(this))
            scrollToSelectedNote()
        }
    }

    /**
     * Null is never selected.
     */
    internal fun isSelectedNote(note: Note?): Boolean {
        note ?: return false
        if (viewModel.isSelectedNote(note.id)) {
            return true
        }
        return false
    }

    /**
     * Uses the first mark's time. An empty list gives null, so the note is made at the bar
     * position.
     */
    internal fun onMarksSelected(target: MarkTarget?,
            marks: List<MarkInfo>) {
        hideLyrics()
        addNoteMarks(marks.firstOrNull()?.timestamp)
    }

    /**
     * With lyrics, it jumps to the next line's start, or -1 when there is none, which leaves the
     * bar alone. Without lyrics, it jumps 30000 forward, capped at max. Example: 100000 with max
     * 120000 goes to 120000, and at 120000 it stays.
     */
    internal fun seekForward() {
        val currentProgress = progress.progress
        val forwardProgress = if (viewModel.hasLyrics()) {
            viewModel.getLyricsItem(
                    currentProgress.toLong(),
                    1)?.start ?: -1
        } else {
            Math.min(currentProgress + 30_000, progress.max)
        }
        if (forwardProgress > currentProgress) {
            seekTo(forwardProgress)
        }
    }

    /**
     * With lyrics, it jumps to the previous line's start, or 0. Without lyrics, it jumps 15000
     * back, floored at 0. Example: 10000 goes to 0, and at 0 nothing moves.
     */
    internal fun seekBackward() {
        val currentProgress = progress.progress
        val backwardProgress = if (viewModel.hasLyrics()) {
            viewModel.getLyricsItem(
                    currentProgress.toLong(),
                    -1)?.start ?: 0
        } else {
            Math.max(currentProgress - 15_000, 0)
        }
        if (backwardProgress < currentProgress) {
            seekTo(backwardProgress)
        }
    }

    /**
     * Builds two highlights for a new note. The first is a time range with a type 3 element
     * holding the audio URL: the lyrics line's start and end, or current to current+15000. The
     * second is a type 0 text element spanning the line's text from 0 to its length. Example: at
     * 40000 with no line, the range is 40000 to 55000 and the text range is 0 to 0 with "".
     */
    private fun addNoteMarks(start: Long?) {
        noteMenu.showMenu(mark_button, null)
        val current = start ?: progress.progress.toLong()
        viewModel.getLyricsItem(current, 0).let {
            val highlights = listOf(Highlight("",
                    it?.start ?: current.toInt(),
                    it?.end ?: (current + 15_000).toInt(),
                    Gson().toJson(HElement().apply {
                        type = 3
                        media = HMedia().apply {
                            source = viewModel.getArticle()?.audioUrl!!
                        }
                    })),
                    Highlight("",
                            0,
                            it?.text?.length ?: 0,
                            Gson().toJson(
                                    HElement().apply {
                                        type = 0
                                        text = HText().apply {
                                            text = it?.text ?: ""
                                        }
                                    }))
            )
            viewModel.info("new note marks is $highlights")
            // The created note is attached to the menu opened above.
            viewModel.createNote(requireContext(), highlights) {
                noteMenu.note = it
            }
        }
    }

    /**
     * Kind 0 is play or pause, 1 is back, 2 is forward and 3 is stop, matching how
     * onActivityCreated registers the buttons.
     */
    private class ControlClickListener(
            private val kind: Int,
            private val fragment: Any) : View.OnClickListener {
        override fun onClick(thisView: View?) {
            when (kind) {
                0 -> {
                    val current = fragment as ArticleAudioFragment
                    // With no owner, play starts at startPosition. If this article is playing, it
                    // pauses. If paused, it resumes, and if the bar was moved meanwhile (seekTo
                    // skipped the player then), it seeks there. Another owner's audio is left
                    // alone.
                    when (current.playOwner) {
                        PlayOwner.None ->
                            PlaylistItem
                                    .fromEvent(
                                            current.viewModel.event)
                                    ?.apply {
                                        setPosition(
                                                current.startPosition ?: 0)
                                        current.audioClient.play(this)
                                    }
                        PlayOwner.Self -> {
                            val playback = current.audioClient.playbackState
                            when (playback?.state) {
                                PlaybackStateCompat.STATE_PLAYING -> {
                                    current.audioClient.pause()
                                }
                                PlaybackStateCompat.STATE_PAUSED -> {
                                    val position = current.audioClient.playbackState?.position
                                    val progress = current.progress.progress.toLong()
                                    current.audioClient.resume()
                                    if (position != progress) {
                                        current.audioClient.seekTo(progress)
                                    }
                                }
                            }
                        }
                        else -> { }
                    }
                }
                1 -> (fragment as ArticleAudioFragment).seekBackward()
                2 -> (fragment as ArticleAudioFragment).seekForward()
                // Stops the player without checking who owns it.
                3 -> {
                    (fragment as ArticleAudioFragment).audioClient.stop()
                }
            }
        }
    }
}
