/*
 * Shows one highlighted fragment of an article (a zoomable image or a quoted text) together with
 * the note attached to it, the users who marked it and a link back to its article. Callers open it
 * through the companion helpers, which pack either a serialized element or a note id into the
 * intent extras. onCreate reads those extras back through lazy properties and takes one of two
 * paths: it binds an element straight away, or it fetches the note's event and then its similar
 * notes. Both requests launch coroutines that write the shared fields articleEvent, relativeNote
 * and highlights and then rebind the views from them.
 */
package com.eldabex.page.fragment

import java.io.IOException
import kotlinx.coroutines.withContext
import com.eldabex.api.fetch
import com.eldabex.api.NotesResponse
import com.eldabex.api.EventsResponse
import com.eldabex.api.ApiResult
import app.detail.actions.MarkClickAction
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import app.action.ShareHelper
import app.net.hideAsModal
import app.net.isAsModal
import app.net.setAsModal
import app.util.AppHelpers

import com.alexvasilkov.gestures.Settings
import com.alexvasilkov.gestures.views.GestureFrameLayout
import com.bumptech.glide.Glide
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.gson.Gson
import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.card.event.NoteInlineCard
import com.eldabex.model.Event
import com.eldabex.model.Highlight
import com.eldabex.model.Note
import com.eldabex.page.article.ArticleActivity
import com.eldabex.raml.model.HElement

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * The activity's screen state lives in articleEvent, relativeNote and highlights; the bind methods
 * only read them, so each must be assigned before its bind call.
 */
class FragmentDetailActivity : AppCompatActivity(), AnkoLogger {

    companion object {
        /**
         * Null arguments are left out of the extras, so the readers in the activity fall back to
         * their defaults. The element is stored as a Gson JSON string and the note as a
         * parcelable, matching how onCreate reads each one back.
         */
        fun createIntent(
            context: Context,
            element: HElement? = null,
            docId: Long? = null,
            noteId: Long? = null,
            noteType: Int? = null,
            note: Note? = null,
            articleShowType: Int = 1,
        ): Intent {
            val intent = context.intentFor<FragmentDetailActivity>()
            element?.let {
                intent.putExtra("element", Gson().toJson(element))
            }
            docId?.let {
                intent.putExtra("docId", it)
            }
            note?.let {
                intent.putExtra("note", it)
            }
            noteId?.let {
                intent.putExtra("noteId", it)
            }
            noteType?.let {
                intent.putExtra("noteType", it)
            }
            // articleShowType is always written here, defaulting to 1, so the reader's default of
            // 2 applies only to intents built some other way.
            intent.putExtra("articleShowType", articleShowType)
            return intent
        }

        /**
         * The parameter order differs from createIntent, which takes noteId before note; the call
         * below passes its arguments in createIntent's order.
         */
        fun start(
            context: Context,
            element: HElement? = null,
            docId: Long? = null,
            note: Note? = null,
            noteId: Long? = null,
            noteType: Int? = null,
            articleShowType: Int = 1,
        ) {
            val intent =
                createIntent(context, element, docId, noteId, noteType, note, articleShowType)
            // Every intent from this helper is flagged modal, so the fade transition runs whenever
            // the caller is an Activity.
            intent.setAsModal()
            context.startActivity(intent)
            if (intent.isAsModal() && context is Activity) {
                context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }

        /**
         * Named arguments are needed here because start's positional order places note before
         * noteId.
         */
        fun startWithNoteId(
            context: Context,
            noteId: Long,
            noteType: Int,
            articleShowType: Int,
        ) {
            start(
                context, noteId = noteId, noteType = noteType, articleShowType = articleShowType
            )
        }
    }

    /**
     * Both the back key and the toolbar's navigation icon end up here, so modal dismissal is
     * handled in one place.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        // dismiss as modal.
        if (intent.isAsModal()) {
            hideAsModal()
        }
    }

    /**
     * Read on each access; 3 makes the reference row close this screen, and 2 hides the row
     * entirely.
     */
    private val articleShowType: Int
        get() = this.intent?.getIntExtra("articleShowType", 2) ?: 2

    /**
     * A missing extra and an id of 0 both become null, so a note id of 0 never triggers a load.
     */
    private val noteIdLazy = lazy {
        this.intent?.getLongExtra("noteId", 0)?.let {
            if (it == 0L) null else it
        }
    }
    private val noteId: Long? by noteIdLazy

    /**
     * -1 is the "absent" marker and becomes null; onCreate compares the result with 3 to choose
     * the theme.
     */
    private val noteTypeLazy = lazy {
        this.intent?.getIntExtra("noteType", -1)?.let {
            when (it) {
                -1 -> null
                else -> it
            }
        }
    }

    /**
     * Parses the JSON written by createIntent; a missing or empty extra gives null instead of
     * calling Gson.
     */
    private val elementLazy = lazy {
        val elementStr = this.intent?.getStringExtra("element")
        if (!elementStr.isNullOrEmpty()) {
            Gson().fromJson(elementStr, HElement::class.java)
        } else {
            null
        }
    }
    private val element: HElement? by elementLazy

    /**
     * Yields 0 when the extra is absent, because getLongExtra supplies that default.
     */
    internal val docIdLazy = lazy {
        this.intent?.getLongExtra("docId", 0)
    }

    internal var articleEvent: Event? = null
    internal var relativeNote: Note? = null
    internal var highlights: List<Highlight>? = null
    /**
     * Non-null only when AppHelpers.isSelfNote accepts relativeNote, and bindMarks uses that to
     * choose the marked icon.
     */
    internal val myNoteId: Long?
        get() = if (relativeNote != null && AppHelpers.isSelfNote(relativeNote!!)) relativeNote?.id else null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Example: no element and noteType 3 selects the default theme, and any other combination
        // selects the dark one. The theme is set before super.onCreate so that it applies to the
        // inflated views.
        val useSimpleTheme = element == null && noteTypeLazy.value == 3
        setTheme(
            if (useSimpleTheme) R.style.Theme_Frappuccino_Default
            else R.style.Theme_Frappuccino_Theme_Dark
        )
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_detail_activity)

        // set the top bar as top toolbar
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            // 和返回键等效
            onBackPressed()
        }
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // A note id takes priority over an element. With neither present, nothing is bound beyond
        // the mark bar.
        if (noteId != null) {
            loadNote(noteId!!)
        } else if (element != null) {
            element?.let {
                val highlight = Highlight.fromElement(it)
                highlight?.let { h ->
                    highlights = listOf(h)
                }
            }
            // articleEvent is never set on this path, so bindReference hides the reference row.
            bindFragment()
            bindReference()
        }

        // Read after both branches so that the following bindMarks can show the passed note's mark
        // users.
        relativeNote = intent?.getParcelableExtra("note")

        bindMarks(false)

        // Only the note-id path has an id to query similar notes with.
        if (noteId != null) {
            // load similar notes
            loadSimilarNotes()
        }

        // MarkClickAction receives this activity, presumably so that it can call back into the
        // internal members such as mergeMyNote and bindMarks.
        findViewById<ExtendedFloatingActionButton>(R.id.mark).onClick {
            MarkClickAction(this@FragmentDetailActivity)(this, it)
        }

        // 点击空白区域可以关闭
        findViewById<ConstraintLayout>(R.id.content).setOnTouchListener { _, event ->
            val imageContainer = findViewById<View>(R.id.image_container)
            val quote = findViewById<View>(R.id.quote)
            // isTouchOnView is true for a press outside a visible view, so a tap on the blank area
            // beside the shown image or quote closes the screen. A hidden view always gives false.
            if (isTouchOnView(imageContainer, event) || isTouchOnView(quote, event)) {
                onBackPressed()
            }
            // Returning false leaves the touch unconsumed, so the views under it still receive the
            // event.
            false
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_fragment_detail, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.share -> {
                info("start to share")
                // Without a note, the first highlight is shared as an image, using an empty
                // content id when there is no highlight. With a note, the note is wrapped in a
                // note event and shared.
                if (relativeNote == null) {
                    ShareHelper.showShareDialog(
                        this,
                        "image",
                        contentId = highlights?.firstOrNull()?.id ?: "",
                        imageUrl = highlights?.firstOrNull()?.element?.image?.source
                    )
                } else {
                    ShareHelper.shareNote(
                        context = this,
                        noteEvent = Event(type = "note", note = relativeNote)
                    )
                }
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AppHelpers.markScreenResumed(this)
    }

    /**
     * Every caller sets highlights first. Only the first highlight's element decides the layout:
     * type 1 shows the image and type 0 shows the quote; any other type binds nothing.
     */
    internal fun bindFragment() {
        val highlightsVal = highlights
        if (highlightsVal.isNullOrEmpty()) {
            return
        }
        // parse the content of highlights that have no element yet
        highlightsVal.forEach {
            // Parsing fills in element, which the type check and the quote slicing below both
            // read.
            if (it.element == null) it.parseContentToElement()
        }

        val element = highlights?.first()!!.element

        // Falls back to id 0 when no article event has been loaded, for example on the element
        // path.
        val articleRef = "/articles/${articleEvent?.article?.docId ?: 0L}"

        when (element?.type) {
            1 -> {
                // element is non-null here because its type matched.
                AppHelpers.markScreenShown(this, ref = "$articleRef/images/${element!!.id}/")
                // The image branch requires the element to carry an image; otherwise the non-null
                // assertion throws.
                val img = element.image!!
                findViewById<ConstraintLayout>(R.id.content).apply {
                    findViewById<GestureFrameLayout>(R.id.image_container).apply {
                        visibility = View.VISIBLE
                        // zoom and pan settings of the image container
                        controller.settings
                            .setMaxZoom(2f)
                            .setDoubleTapZoom(-1f)
                            .setPanEnabled(true)
                            .setZoomEnabled(true)
                            .setDoubleTapEnabled(true)
                            .setRotationEnabled(false)
                            .setRestrictRotation(false)
                            .setOverscrollDistance(0f, 0f)
                            .setOverzoomFactor(2f)
                            .setFillViewport(false)
                            .setFitMethod(Settings.Fit.INSIDE)
                            .setGravity(Gravity.CENTER)
                    }
                    findViewById<ImageView>(R.id.image).apply {
                        val imgUrl = img.source
                        // A long press offers the same image share as the menu, but with an empty
                        // content id.
                        Glide.with(this@FragmentDetailActivity).load(imgUrl).into(this)
                        this.setOnLongClickListener {
                            ShareHelper.showShareDialog(
                                this@FragmentDetailActivity,
                                "image",
                                contentId = "",
                                imageUrl = img.source
                            )
                            true
                        }
                    }
                    // The caption is hidden rather than left blank when the image has no title.
                    findViewById<TextView>(R.id.caption).apply {
                        if (img.title.isNullOrEmpty()) {
                            visibility = View.GONE
                        } else {
                            text = img.title
                            visibility = View.VISIBLE
                        }
                    }
                }
            }
            // Unlike the image branch, the quote gathers text from every highlight, not just the
            // first one.
            0 -> {
                AppHelpers.markScreenShown(this, ref = "$articleRef/quotes/${element!!.id}/")
                val slices = arrayListOf<String>()
                for (highlight in highlightsVal) {
                    highlight.element?.let {
                        it.text?.let { text ->
                            val newText = text.text
                            if (newText != null) {
                                // start and end index into the element's full text. Example: the
                                // text "abcdef" with start 1 and end 4 gives "bcd".
                                val slice = newText.substring(highlight.start, highlight.end)
                                slices.add(slice)
                            }
                        }
                    }
                }
                findViewById<ConstraintLayout>(R.id.content).apply {
                    findViewById<TextView>(R.id.quote).apply {
                        // The slices are separated by a blank line, in highlight order.
                        text = slices.joinToString("\n\n")
                        visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    // refresh the mark button and the users who marked this note.
    internal fun bindMarks(manualChanged: Boolean = false) {
        // Depends on relativeNote, so it must be called again after any change to that field.
        val isMarked = myNoteId != null
        val mark = findViewById<ExtendedFloatingActionButton>(R.id.mark)
        mark.setIconResource(if (isMarked) R.drawable.ic_icon_marked else R.drawable.ic_icon_mark)
        // The icon animates only for a change the user caused, such as mergeMyNote, and not on a
        // plain refresh.
        if (manualChanged) {
            if (mark.icon is AnimatedVectorDrawable) {
                (mark.icon as AnimatedVectorDrawable?)?.start()
            }
        }

        val view = findViewById<ConstraintLayout>(R.id.app_bar_bottom)
        val note = relativeNote
        // With no note the user list is empty, so the title below becomes "".
        val users = note?.toMarkUsers() ?: emptyList()
        info("has mark users ${users.size}")
        NoteInlineCard.addMarkUsersToView(view.findViewById<LinearLayout>(R.id.mark_users), users)
        // With more than one user, the first name is shown with the note's adjustCount instead of
        // the list size. With exactly one user, only that name is shown.
        view.findViewById<TextView>(R.id.mark_title).text = when {
            users.isEmpty() -> ""
            users.size > 1 -> "${users[0].name} 等 ${note?.adjustCount} 人马克了"
            else -> "${users[0].name} 马克了"
        }
    }

    // put the current user's note in front, keeping the previous note and its similar ones.
    internal fun mergeMyNote(note: Note) {
        // Example: a previous note A with count 2 and similar notes [B, C] becomes the list [A',
        // B, C], where A' has no similar notes and count 0. The new note then gets hasSimilar true
        // and count 3.
        val notes = arrayListOf<Note>()
        val count = relativeNote?.count ?: 0
        if (relativeNote != null) {
            notes.addAll(relativeNote!!.similarNotes)
            // A is stripped so that the nested list doesn't repeat its own similar notes or count.
            notes.add(0, relativeNote!!.copy(similarNotes = emptyList(), count = 0))
        }
        relativeNote = note.copy(
            hasSimilar = notes.size > 0,
            similarNotes = notes,
            count = count + 1
        )
        bindMarks(true)
    }

    // true when a press starts outside of the visible view.
    internal fun isTouchOnView(view: View, event: MotionEvent): Boolean {
        // Only ACTION_DOWN is tested, so moves and releases never count as an outside touch.
        if (view.visibility == View.VISIBLE && event.action == MotionEvent.ACTION_DOWN) {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            val rect = Rect(
                location[0],
                location[1],
                location[0] + view.measuredWidth,
                location[1] + view.measuredHeight
            )
            // The rect is in screen coordinates, to match rawX and rawY. Example: a view at
            // (100,200) measuring 300×400 covers x from 100 to 400 and y from 200 to 600, so a
            // press at (50,250) returns true.
            return !rect.contains(event.rawX.toInt(), event.rawY.toInt())
        }
        return false
    }

    /**
     * Called with no argument on success. An error message is shown only when it is non-empty.
     */
    internal fun stopLoading(error: String? = null) {
        if (!error.isNullOrEmpty()) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
        }
    }

    /** The note's own load, which the similar notes wait for so that neither loses the other. */
    private var noteLoad: Job? = null

    // load note detail data.
    private fun loadNote(noteId: Long) {
        // The note id is sent as text in note_ids, and only the first returned event is used.
        val eventRequest = ApiRequest.Builder().apply {
            setMethod(Method.GET)
            setPath("/v2/note.events")
            setParams(mapOf("note_ids" to "$noteId"))
        }.build()
        val context = PoolContext(this)

        // The Job is kept so that loadSimilarNotes can wait for this load to finish.
        noteLoad = GlobalScope.launch(Pool.UI) {
            try {
                // An empty or missing event list gives null, which clears the note and highlights
                // before the rebind.
                val event = fetchOrThrow<EventsResponse>(eventRequest).events.orEmpty().firstOrNull()
                articleEvent = event
                relativeNote = event?.note
                highlights = event?.highlights
                bindFragment()
                bindReference()
                bindMarks()
                stopLoading()
            } catch (e: Exception) {
                // The exception's message is shown as a toast; for a failed fetch that is the
                // server's error description.
                stopLoading(e.message)
            }
        }
    }

    // load notes similar to this one.
    private fun loadSimilarNotes() {
        val eventRequest = ApiRequest.Builder().apply {
            setMethod(Method.GET)
            setPath("/v2/note.similarNotes")
            setParams(mapOf("note_id" to "${noteId!!}"))
        }.build()
        val context = PoolContext(this)

        // Launched in onCreate right after loadNote, so the two requests can run at the same time.
        GlobalScope.launch(Pool.UI) {
            try {
                val notes = fetchOrThrow<NotesResponse>(eventRequest).notes.orEmpty()
                // Waits for the note load so that the copy below starts from the fetched note;
                // otherwise that load would overwrite the similar notes, or this copy would run on
                // an empty note.
                noteLoad?.join()
                relativeNote =
                    relativeNote?.copy(similarNotes = notes)
                bindMarks()
            } catch (e: Exception) {
                // Failures are only logged, leaving the note's earlier similar notes in place.
                e.printStackTrace()
            }
        }
    }

    /**
     * The row is shown only when an article event with an article exists and articleShowType isn't
     * 2.
     */
    private fun bindReference() {
        findViewById<LinearLayout>(R.id.reference)
            .let { page ->
                if (articleShowType != 2 && articleEvent?.article != null) {
                    // The "from" line appears only when the event carries originalListInfo.
                    page.findViewById<TextView>(R.id.headline).apply {
                        text = articleEvent?.article?.title
                    }
                    page.findViewById<TextView>(R.id.from).apply {
                        if (articleEvent?.originalListInfo == null) {
                            visibility = View.GONE
                        } else {
                            text = "from ${articleEvent?.originalListInfo?.name}"
                            visibility = View.VISIBLE
                        }
                    }
                    // ref shown
                    page.visibility = View.VISIBLE
                    // bind the event of jump to article detail page.
                    page.onClick {
                        // With show type 3 the tap closes this screen rather than opening the
                        // article.
                        if (articleShowType == 3) {
                            finish()
                        } else {
                            startActivity(ArticleActivity.createIntent(
                                this@FragmentDetailActivity,
                                id = articleEvent?.docId!!,
                                listId = articleEvent?.contextListInfo?.listId
                            ))
                        }
                    }
                } else {
                    // ref not shown
                    page.visibility = View.GONE
                }
            }
    }
}

/** [request]'s response, fetched off the main thread; a failed one throws with the server's message. */
private suspend inline fun <reified T : ApiResult> fetchOrThrow(request: ApiRequest): T =
    withContext(Pool.NET) { request.fetch<T>() }.let { it as? T ?: throw IOException(it.error?.desc) }
