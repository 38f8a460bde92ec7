/*
 * Shows one article either as a native reader list, paged from the view model's detail factory
 * into a RecyclerView, or as its web page in a WebView, and switches between the two by sliding
 * the list off or back onto the screen. onActivityCreated must run first: it leaves when the view
 * model has no event, and otherwise creates the factory, picks the starting view, binds menus,
 * observers and the adapter, and restores the saved scroll position. As a KeyValueStore, the
 * fragment answers string event keys through loadItem and saveItem: language mode, pending video,
 * the playing audio element, image previews and the end of the article. Audio uses one lazily
 * built MediaPlayer guarded by an audio focus request. Read progress is reported from whichever
 * view is visible, and an error complaint is sent on the network pool.
 */
package app.article

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import androidx.paging.toLiveData
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import com.eldabex.model.Article
import com.eldabex.model.Event
import com.eldabex.model.Note
import com.eldabex.model.Renderable
import com.eldabex.page.article.raml.ArticleCardAdapter
import com.eldabex.page.article.raml.ArticleDetailSource
import com.eldabex.page.article.raml.ArticleItemDecoration
import com.eldabex.page.fragment.FragmentDetailActivity
import com.eldabex.raml.model.HElement
import app.config.AppConfigHolder
import app.action.ArticleReadManager
import app.article.ArticleNoteViewModel
import app.action.FavoriteImageClickListener
import app.action.MarkActionManager
import app.analytics.AnalyticsTracker
import app.deeplink.DeepLinkRouter
import app.net.initWebSettings
import app.net.bindDynamicToolbar
import app.net.openDarkMode
import app.net.visibleOrNull
import app.net.toStringOrEmpty
import e.a.mark.MarkInfo
import app.note.mark.MarkInterceptor
import app.note.mark.MarkTarget
import app.share.dialog.PopupWindowHolder
import app.ui.theme.ThemeHelper
import app.util.bindMarkState
import app.util.getNoteByType
import app.util.toggleFavorite
import app.util.updateFavoriteState
import app.account2.AccountManager
import app.note.NoteManager
import card.paging.KeyValueStore
import kotlinx.android.synthetic.main.fragment_article_raml.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.info
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.warn

class ArticleFragment : BaseArticleFragment(), MarkInterceptor, KeyValueStore<Renderable>, AnkoLogger {

    /**
     * System display metrics give the full screen height in pixels, not this window's height; the
     * value is read once on first use.
     */
    private val screenHeight by lazy { Resources.getSystem().displayMetrics.heightPixels.toFloat() }
    /**
     * Lazy because the theme dimension needs the activity, which exists only after the fragment is
     * attached.
     */
    private val actionBarSize by lazy {
        ThemeHelper.instance.getThemeDimensionPx(requireActivity(), android.R.attr.actionBarSize).toFloat()
    }

    /**
     * Moves the reader list above the top edge by a screen height plus the action bar plus 2 px,
     * so none of it can show. Example: a 1920 px screen and a 168 px bar give -2090.
     */
    private val hiddenTranslation
        get() = -(screenHeight + actionBarSize + 2F)

    /**
     * Created on first access, with listener objects that hold this fragment; onDestroy stops it
     * through playAudioElement(null) and then releases it.
     */
    val mediaPlayer by lazy {
        MediaPlayer().apply {
            setOnPreparedListener(PreparedListener(this@ArticleFragment))
            setOnCompletionListener(CompletionListener(this@ArticleFragment))
            setOnErrorListener(PlaybackErrorListener(this@ArticleFragment))
        }
    }

    /**
     * Written by saveItem("playVideo") and handed back unchanged by loadItem("playVideo").
     */
    private var pendingVideoElement: HElement? = null
    /**
     * The audio element last passed to playAudioElement, or null after a stop; saveItem compares
     * each new request with it to decide between play, pause and switch.
     */
    private var currentElement: HElement? = null
    /**
     * Every focus state other than a full gain pauses, so transient losses and ducking pause too.
     * The adapter is then refreshed so that play and pause controls redraw from
     * loadItem("playAudio").
     */
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { state ->
        info { "article audio focus state was changed $state" }
        if (state == AudioManager.AUDIOFOCUS_GAIN) {
            mediaPlayer.start()
        } else {
            mediaPlayer.pause()
        }

        refreshAdapter()
    }

    /**
     * Lazy, so it is built only when loadWebView first sets the touch listener.
     */
    private val gestureDetector by lazy {
        GestureDetectorCompat(context, ArticleGestureListener(ArticleGestureOwner(this)))
    }

    /**
     * Built once when a playback starts and kept for later tracks; it is abandoned and cleared
     * only when playback is stopped with a null element.
     */
    private var audioFocusRequert: AudioFocusRequestCompat? = null
    /**
     * saveItem resumes a paused player only while this is true. playAudioElement clears it before
     * each new prepare and on stop, so a tap during preparation cannot start a player that is not
     * yet prepared.
     */
    var audioResumable = false

    /** The first mark message for this article, replayed on observing, has been passed over. */
    var unusedFlag = false

    /**
     * Runs at most once per fragment instance; webLoaded is set at the end, so later calls return
     * before touching the WebView again.
     */
    @SuppressLint("JavascriptInterface", "ClickableViewAccessibility")
    fun loadWebView(needHint: Boolean) {
        if (webLoaded) {
            return
        }

        web_view?.openDarkMode(true)

        web_view.initWebSettings()

        // The fragment is exposed to page scripts as window.LOAD_HTML; only methods marked
        // @JavascriptInterface, here outputContentHtml, can be called from the page.
        web_view.addJavascriptInterface(this, "LOAD_HTML")

        web_view.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                info { "request finish $url" }
                // After each finished page load, injected script sends the html element's inner
                // markup to outputContentHtml, which only logs it.
                view?.loadUrl("javascript:window.LOAD_HTML.outputContentHtml(document.getElementsByTagName('html')[0].innerHTML);")
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                e: WebResourceError?
            ) {
                super.onReceivedError(view, request, e)
                info { "request error ${request?.url}" }
                // This onReceivedError overload and WebResourceError.getErrorCode exist from API
                // 23, so older devices never send this event.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (e?.errorCode == 404) {
                        reportWebContentError()
                    }
                }
            }

            // Returning true stops the WebView from loading the request itself, and nothing else
            // here handles it, so links with other schemes go nowhere.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                info { "request start ${request?.url}" }
                // A missing or empty URL is left to the WebView's default handling.
                if (request?.url?.toString().isNullOrEmpty()) {
                    return false
                }

                // only plain web links are loaded inside the web view
                return request?.url?.scheme != "http" && request?.url?.scheme != "https"
            }
        }
        web_view.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String) {
                info { "[log][$lineNumber][$sourceID] $message" }
            }
        }

        // The detector's listener consumes no touch, so every touch still reaches the WebView.
        web_view.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
        }

        // View.setOnScrollChangeListener exists only from API 23, so below that the web page never
        // reports progress while scrolling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            web_view.setOnScrollChangeListener { _, _, _, _, _ ->
                updateReadProgress()
            }
        }

        // Transparent, so the themed background shows while the page has not yet drawn.
        web_view?.setBackgroundColor(0)

        // Both branches load the same URL; needHint only adds the snackbar that offers the reader
        // view.
        if (needHint) {
            web_view?.loadUrl(viewModel.getArticle()?.webUrl)
            showReadModeSnackbar()
        } else {
            web_view?.loadUrl(viewModel.getArticle()?.webUrl)
        }

        // Made visible here as well, because this method can run while the reader view is chosen
        // and only layout decides which view covers the other.
        web_view?.visibility = View.VISIBLE
        webLoaded = true
    }

    private var webLoaded = false

    var snackbar: Snackbar? = null

    /**
     * Falls back to LANGUAGE_MODE_BOTH when no mode has been stored yet.
     */
    fun getLanguageMode(): Int {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        return prefs.getInt(LANGUAGE_MODE_KEY, LANGUAGE_MODE_BOTH)
    }

    /**
     * Returns false for any value other than the three mode constants, so saveItem then neither
     * stores the mode nor rebuilds the menu. Chinese mode filters with type 1 and English with
     * type 0; see ElementVisibilityFilter for which elements each passes.
     */
    private fun switchLanguageMode(mode: Int): Boolean {
        when (mode) {
            LANGUAGE_MODE_BOTH -> viewModel.articleDetailFactory?.showAllElements()
            LANGUAGE_MODE_CHINESE -> applyHideFilter(1)
            LANGUAGE_MODE_ENGLISH -> applyHideFilter(0)
            else -> return false
        }

        info { "switch mode to $mode" }

        // The whole list is redrawn because a change of filter can alter any number of positions.
        recycler_view.adapter?.notifyDataSetChanged()

        return true
    }

    private fun applyHideFilter(type: Int) {
        // A new filter is built on every call, so its paragraph counter starts again from zero
        // each time the mode changes.
        viewModel.articleDetailFactory?.hideElements(ElementVisibilityFilter(type))
    }

    /**
     * Called after every audio state change so the controls reread loadItem("playAudio").
     */
    fun refreshAdapter() {
        recycler_view.adapter?.notifyDataSetChanged()
    }

    /** Reports how far the shown view, web page or reader list, is scrolled, as a fraction of its height. */
    private fun updateReadProgress() {
        // Reports nothing without a docId. In the web view, scrollY is in pixels while
        // contentHeight is in CSS pixels, so it is scaled by density: scrollY 1500, contentHeight
        // 1000 and density 3 give 0.5. In the list, offset 600 and range 2400 give 0.25. The
        // coerceAtLeast guards keep an empty page or list from dividing by zero.
        val docId = viewModel.getArticle()?.docId ?: return
        val progress = if (web_view?.visibility == View.VISIBLE) {
            web_view.run { scrollY / (contentHeight * resources.displayMetrics.density).coerceAtLeast(1F) }
        } else {
            recycler_view.run { computeVerticalScrollOffset() / computeVerticalScrollRange().coerceAtLeast(1).toFloat() }
        }
        // Clamped to 0..1, because scrolling past the edges can push the raw ratio outside that
        // range.
        ArticleReadManager.instance.reportProgress(docId, progress.coerceIn(0F, 1F))
    }

    /**
     * Opens the note menu at once, then creates the note asynchronously from the marks turned into
     * highlights. Returning true tells the caller that the touch was consumed.
     */
    override fun onMarksTouched(target: MarkTarget, marks: List<MarkInfo>, event: MotionEvent): Boolean {
        noteMenu.showMenu(
            target.view(),
            null,
            event,
            when {
                // The menu is for a plain note with no marks, a text note when the first mark
                // lies on an element whose type is not 1 (an image), and an image note otherwise.
                // This relies on sourceFactory being set in onActivityCreated.
                marks.isEmpty() -> Note.NOTE_TYPE_PLAIN
                // positionToElement works on the first mark only, so a selection that spans
                // several element types is typed by its first element.
                viewModel.articleDetailFactory!!.positionToElement(marks.first().position).type != 1 -> Note.NOTE_TYPE_TEXT
                else -> Note.NOTE_TYPE_IMAGE
            }
        )
        viewModel.createNote(
            requireContext(),
            viewModel.articleDetailFactory!!.marksToHighlights(marks)
        ) {
            // The created note stays on the menu only for 200 ms and is then cleared, posted
            // through the list view's handler.
            noteMenu.note = it
            recycler_view.postDelayed({
                noteMenu.note = null
            }, 200L)
        }

        return true
    }

    /**
     * The content id is sent as an empty string when there is no article or docId.
     */
    private fun reportWebContentError() {
        AnalyticsTracker.instance.sendEvent(
            "error.wechatWebContent",
            mapOf("contentId" to viewModel.getArticle()?.docId?.toString().orEmpty())
        )
    }

    /**
     * For "languageMode", the stored mode becomes an Event whose type is the menu item id written
     * as a string, which saveItem parses back with toInt. Example: a stored 2 yields
     * R.id.language_english_mode, and any unknown value yields the multi-language item. For
     * "playAudio", a paused or stopped player returns null, so only a playing element reads as
     * active.
     */
    override fun loadItem(event: String): Renderable? {
        return when (event) {
            "languageMode" -> {
                val mode = getLanguageMode()
                Event(when (mode) {
                    LANGUAGE_MODE_CHINESE -> R.id.language_chinese_mode
                    LANGUAGE_MODE_ENGLISH -> R.id.language_english_mode
                    else -> R.id.language_multi_mode
                }.toString())
            }
            "playVideo" -> pendingVideoElement
            "playAudio" -> if (mediaPlayer.isPlaying) currentElement else null
            else -> null
        }
    }

    /**
     * Null until the preference is first read; toggleNativeMode overwrites it, so a choice that is
     * not persisted still holds for this fragment.
     */
    private var cachedNativeMode: Boolean? = null

    private fun isNativeMode(): Boolean {
        // A fetched article has no other form, so it is always treated as native whatever the
        // stored preference says.
        if (viewModel.getArticle()?.isFetched == true) {
            return true
        }

        if (cachedNativeMode == null) {
            cachedNativeMode = PreferenceManager.getDefaultSharedPreferences(activity)
                    .getBoolean(READ_MODE_CACHE_KEY, false)
        }

        return cachedNativeMode!!
    }

    /**
     * The model's runtime type must match the key: Event for "languageMode" and HElement for the
     * audio, video and image keys; any other type throws ClassCastException. Unknown keys are
     * ignored.
     */
    override fun saveItem(event: String, model: Renderable) {
        when (event) {
            "languageMode" -> {
                val mode = when ((model as Event).type.toInt()) {
                    R.id.language_chinese_mode -> LANGUAGE_MODE_CHINESE
                    R.id.language_english_mode -> LANGUAGE_MODE_ENGLISH
                    else -> LANGUAGE_MODE_BOTH
                }

                // The preference and the menu change only when the mode was actually applied.
                if (!switchLanguageMode(mode)) {
                    return
                }

                val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
                prefs.edit().putInt(LANGUAGE_MODE_KEY, mode).apply()

                activity?.invalidateOptionsMenu()
            }
            "playAudio" -> {
                val element = model as HElement
                // Three cases follow: with nothing current the element starts; the same item
                // toggles between pause and resume; a different item replaces the current one
                // through a fresh prepare.
                if (currentElement == null) {
                    playAudioElement(element)
                } else if (currentElement!!.isSameItem(element)) {
                    if (mediaPlayer.isPlaying) {
                        mediaPlayer.pause()
                    } else if (audioResumable) {
                        mediaPlayer.start()
                    }
                } else {
                    playAudioElement(element)
                }
                refreshAdapter()
            }
            "playVideo" -> pendingVideoElement = model as HElement
            "previewImage" -> {
                // Images of an article that needs payment open no preview.
                if (viewModel.event?.needPay == true) {
                    return
                }

                val element = model as HElement
                // docId!! throws when the event has no docId; the preview gets the notes merged
                // for this element's id.
                FragmentDetailActivity.start(
                    requireContext(),
                    element,
                    viewModel.event?.docId!!,
                    Note.mergeFromNotes(element.notes, element.id),
                    articleShowType = 2
                )
            }
            "finishArticle" -> onArticleFinished()
            else -> {}
        }
    }

    /**
     * A null element stops playback: focus is abandoned, audioResumable is cleared and the player
     * stops. For a non-null element, currentElement is set first, whatever the focus outcome, and
     * the player is loaded only when focus is granted.
     */
    fun playAudioElement(element: HElement?) {
        info { "article audio was changed $element" }

        currentElement = element

        val media = element?.media
        if (element == null) {
            info("session on stop")
            if (audioFocusRequert != null) {
                AudioManagerCompat.abandonAudioFocusRequest(
                    requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager,
                    audioFocusRequert!!
                )
                audioFocusRequert = null
            }
            audioResumable = false
            mediaPlayer.stop()
        } else {
            if (audioFocusRequert == null) {
                // Requests a full, permanent gain for music-type media. Focus changes are
                // delivered on the main looper, so audioFocusListener can touch the player and the
                // adapter directly.
                audioFocusRequert = AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                    .setOnAudioFocusChangeListener(
                        audioFocusListener,
                        Handler(Looper.getMainLooper())
                    )
                    .setAudioAttributes(
                        AudioAttributesCompat.Builder()
                        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                        .build()
                    )
                    .build()
            }

            if (AudioManagerCompat.requestAudioFocus(
                    requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager,
                    audioFocusRequert!!
                ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
            ) {
                audioResumable = false
                // reset() returns the player to the Idle state from any state, such as playing or
                // completed, because setDataSource is allowed only in Idle; prepareAsync then
                // prepares off the calling thread.
                mediaPlayer.reset()
                mediaPlayer.setDataSource(media?.source)
                mediaPlayer.prepareAsync()
            }
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Without an event nothing below can work, so the activity is closed and setup stops here.
        if (viewModel.event == null) {
            warn { "article was clear" }
            activity?.finish()
            return
        }

        // The factory is kept in the view model and built only once, so it survives recreation of
        // the fragment; noteListener is pointed at it each time.
        if (viewModel.articleDetailFactory == null) {
            viewModel.articleDetailFactory = ArticleDetailSource.Factory(viewModel.event!!)
        }
        viewModel.noteListener = viewModel.articleDetailFactory

        if (viewModel.event?.isRead != true) {
            ArticleReadManager.instance.update(viewModel.docId, true, null)
        }

        // A stored language mode is applied only to articles that support several languages.
        if (viewModel.getArticle()?.supportMultiLanguage == true) {
            switchLanguageMode(getLanguageMode())
        }

        if (AppConfigHolder.isBottomBarMode()) {
            appBar?.apply {
                inflateMenu(R.menu.menu_article_bottom)
                visibility = View.VISIBLE
                menu.findItem(R.id.favorite)?.run {
                    updateFavoriteState(viewModel.getArticle()?.docId!!)
                }

                setOnMenuItemClickListener(MenuItemClickListener(this@ArticleFragment))

                // 60 dp of bottom padding keeps the end of the content clear of the bottom bar.
                view?.apply {
                    setPadding(
                        paddingLeft,
                        paddingTop,
                        paddingRight,
                        ThemeHelper.instance.dpToPx(60).toInt()
                    )
                }
            }
        }

        // Four cases: link content always uses the web view, with a notice that no reader view
        // exists; fetched articles use only the reader list; a stored native choice shows the list
        // but still loads the page behind it; otherwise the page is shown together with the
        // read-mode hint.
        if (viewModel.hasLinkContent()) {
            showWebView(false)
            loadWebView(false)
            makeSnackbar("这篇文章无法切换至阅读视图。", Snackbar.LENGTH_LONG).show()
        } else if (viewModel.getArticle()?.isFetched == true) {
            showReaderView(false)
        } else if (isNativeMode()) {
            showReaderView(false)
            loadWebView(false)
        } else {
            showWebView(false)
            loadWebView(true)
        }

        // Only unfetched articles show their address in the toolbar chip: host, path and query,
        // with the scheme and any fragment dropped.
        if (viewModel.getArticle()?.isFetched != true) {
            var url = viewModel.getArticle()?.webUrl

            if (!url.isNullOrEmpty()) {
                val uri = Uri.parse(url)

                url = uri.host + uri.path.toStringOrEmpty() + if (uri.query.isNullOrEmpty()) "" else "?${uri.query}"
            }

            activity?.findViewById<Toolbar>(R.id.toolbar)?.let { toolbar ->
                val navBar = toolbar.findViewById<Chip>(R.id.nav_bar)
                navBar.visibility = View.VISIBLE
                navBar.text = url
            }

            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            // The tip appears once; the key stores the time of the first showing and is only
            // checked for presence.
            if (!prefs.contains(PREF_KEY_NUX_DOC_WEB)) {
                showNuxTip(
                    R.drawable.doc_nux_1,
                    Gravity.TOP or Gravity.END
                )
                prefs.edit().putLong(
                    PREF_KEY_NUX_DOC_WEB,
                    System.currentTimeMillis()
                ).apply()
            }
        }

        if (AppConfigHolder.isFullMode()) {
            action_mark.run {
                bindMarkState(viewModel.docId, false)
                setOnClickListener(FavoriteImageClickListener(this, viewModel.docId))
            }
        } else {
            action_mark.visibility = View.GONE
        }

        // Any note message rebuilds the options menu, so note-dependent items are prepared again.
        NoteManager.instance.messages.observe(viewLifecycleOwner, Observer {
            activity?.invalidateOptionsMenu()
        })
        MarkActionManager.instance.messages.observe(viewLifecycleOwner, ArticleMarkObserver(this))

        val adapter = ArticleCardAdapter
            .create(this)

        recycler_view.run {
            setAdapter(adapter)
            addItemDecoration(ArticleItemDecoration(requireContext()))
        }

        recycler_view.setMarkContext(this)

        // Pages of 10 items, observed with the fragment itself as lifecycle owner rather than the
        // view lifecycle.
        viewModel.articleDetailFactory!!.toLiveData(pageSize = 10)
            .observe(this, AdapterSubmitObserver(adapter))

        viewModel.observeNoteEvents(this)

        activity
            ?.findViewById<Toolbar>(R.id.toolbar)
            ?.run {
                recycler_view.bindDynamicToolbar(this, true)
            }

        // offset reached after restoring the saved reading progress
        var startOffset: Int? = null
        // Only a progress strictly between 0 and 1 is restored: 0 needs no scroll and 1 is treated
        // as not needing alignment.
        val progress = viewModel.event?.progress
        val needAlign = progress?.run {
            this > 0F && this < 1F
        } == true

        if (needAlign) {
            // After 200 ms the list scrolls by the same fraction of its range: a range of 5000 and
            // progress 0.3 give 1500 px. startOffset is set only after the scrollBy, so while it
            // is null no scroll, including this restoring one, is reported.
            recycler_view.postDelayed({
                recycler_view?.let {
                    it.scrollBy(0, (it.computeVerticalScrollRange() * progress!!).toInt())
                    startOffset = it.computeVerticalScrollOffset()
                }
            }, 200L)
        } else {
            startOffset = 0
        }

        // Progress is reported only once startOffset is non-null, immediately when nothing needs
        // restoring.
        recycler_view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (startOffset != null) {
                    updateReadProgress()
                }
            }
        })
        if (viewModel.event?.needPay == true) {

        }

        // The callback is a no-op, so only the view model's side effects of loading note groups
        // matter here.
        viewModel.fetchNoteGroup(requireContext(), NoOpAction)
    }

    override fun onBackPressed(): Boolean {
        // Back navigation walks the web history only when the page is the active view or the
        // article is link content.
        if (!isNativeMode() || viewModel.hasLinkContent()) {
            val history = web_view.copyBackForwardList()

            if (history.size < 1) {
                return false
            }

            val startHistory = history.getItemAtIndex(0)
            // a local start page does not count as history
            val offset = if (startHistory.url.startsWith("file:")) 1 else 0
            info { "history ${history.currentIndex} $offset" }
            if (history.currentIndex > offset) {
                web_view.goBack()
                return true
            }
        }

        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Fetched articles get the reader menu; all others get the web menu, which also holds
        // items such as change_mode and open_in_browser.
        if (viewModel.getArticle()?.isFetched == true) {
            inflater.inflate(R.menu.menu_article, menu)
        } else {
            inflater.inflate(R.menu.menu_article_web, menu)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without this, the fragment's options menu callbacks are not called.
        setHasOptionsMenu(true)

        return inflater.inflate(R.layout.fragment_article_raml, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping first abandons audio focus; the player is released after that and must not be
        // used again.
        playAudioElement(null)
        mediaPlayer.release()
    }

    @Suppress("DEPRECATION")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.open_in_browser -> openInBrowser()
            R.id.favorite -> {
                item.toggleFavorite(
                    requireContext(),
                    viewModel.getArticle()?.docId!!
                )
                requireActivity().invalidateOptionsMenu()
                true
            }
            R.id.share -> {
                shareArticle()
                true
            }
            R.id.change_mode -> {
                // Link content cannot switch, so only the notice is shown and the mode stays as it
                // is.
                if (viewModel.hasLinkContent()) {
                    makeSnackbar("这篇文章无法切换至阅读视图。", Snackbar.LENGTH_LONG).show()
                } else {
                    toggleNativeMode()
                }
                true
            }
            R.id.report_error -> {
                reportFeedback()
                true
            }
            R.id.switch_notes -> {
                // When notes are hidden, only the current user's notes are passed on, with their
                // replies removed; notesLiveData keeps the full list, so switching back on
                // restores every note.
                notesVisible = notesVisible.not()
                activity?.invalidateOptionsMenu()
                if (notesVisible) {
                    viewModel.onNotesLoaded(viewModel.notesLiveData.value.orEmpty())
                } else {
                    viewModel.onNotesLoaded(viewModel.notesLiveData.value.orEmpty().filter {
                        it.uid == AccountManager.instance.getUid()
                    }.map {
                        it.copy(replies = emptyList())
                    })
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        // In other than full mode the favorite item is forced visible and its state is read for
        // the current docId; the !! throws without an article.
        if (!AppConfigHolder.isFullMode()) {
            val item = menu.findItem(R.id.favorite)
            item?.run {
                isVisible = true
                val docId = viewModel.getArticle()?.docId!!
                updateFavoriteState(docId)
            }
        }

        menu.findItem(R.id.report_error)?.run {
            isVisible = AppConfigHolder.isFullMode()
        }

        menu.findItem(R.id.change_mode)?.run {
            // The icon shows whether native mode is in effect, which for fetched articles is
            // always the selected icon.
            setIcon(if (isNativeMode()) {
                R.drawable.ic_chrome_reader_mode_selected
            } else {
                R.drawable.ic_chrome_reader_mode_unselected
            })

            val modeIcon = icon
            if (viewModel.hasLinkContent() && modeIcon != null) {
                val drawable = DrawableCompat.wrap(modeIcon)
                // mutate gives this icon its own state, so the gray tint does not change other
                // users of the same drawable resource.
                modeIcon.mutate()
                drawable.setTint(ThemeHelper.instance.resolveAttrData(requireContext(), R.attr.gray20))
                setIcon(modeIcon)
            }
        }

        menu.findItem(R.id.switch_notes)?.run {
            isVisible = AppConfigHolder.isFullMode()
        }

        menu.findItem(R.id.switch_notes)?.run {
            isChecked = notesVisible
        }

        menu.findItem(R.id.open_in_browser)?.run {
            isVisible = viewModel.getArticle()?.run {
                copyrightType == Article.COPYRIGHT_ORIGINAL || copyrightType == Article.COPYRIGHT_PREMIUM
            } != true
        }

        // In bottom-bar mode share and favorite are hidden from the top menu.
        if (AppConfigHolder.isBottomBarMode()) {
            menu.findItem(R.id.share)?.isVisible = false
            menu.findItem(R.id.favorite)?.isVisible = false
        }
    }

    /**
     * Called by page script through the interface named in loadWebView; the WebView calls such
     * methods on a thread of its own, not the UI thread, so this method must not touch views.
     */
    @JavascriptInterface
    fun outputContentHtml(html: String) {
        info { "content is $html" }
    }

    fun showReaderView(needHint: Boolean) {
        // Returns early when detached, since the view and preference calls below need an activity.
        if (activity == null) {
            return
        }

        if (needHint) {
            // Slides the list from its hidden offset back to 0 over 200 ms, and hides the web view
            // only when the slide ends so that no empty gap shows during the motion.
            ObjectAnimator.ofFloat(
                recycler_view,
                "translationY",
                0f
            )
                .also { it.duration = 200 }
                .also {
                    it.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {
                        }

                        override fun onAnimationEnd(animation: Animator?) {
                            web_view?.visibility = View.GONE
                        }

                        override fun onAnimationCancel(animation: Animator?) {
                        }

                        override fun onAnimationStart(animation: Animator?) {
                        }

                    })
                }
                .also { it.start() }

        } else {
            web_view?.visibility = View.GONE
            recycler_view?.translationY = 0f
        }

        // The read-mode hint belongs to the web view, so it is dismissed and dropped, and
        // showReadModeSnackbar will build a new one.
        snackbar?.dismiss()
        snackbar = null

        // The reader tip is shown once, and only in full mode.
        if (activity != null && AppConfigHolder.isFullMode()) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            if (!prefs.contains(PREF_KEY_NUX_DOC_RAML)) {
                showNuxTip(
                    R.drawable.doc_nux_2,
                    Gravity.CENTER_VERTICAL
                )
                prefs.edit().putLong(
                   PREF_KEY_NUX_DOC_RAML,
                    System.currentTimeMillis()
                ).apply()
            }
        }
    }

    fun showWebView(needHint: Boolean) {
        // The web view becomes visible before the list moves away, so it is already behind the
        // list as the list slides up.
        web_view.visibility = View.VISIBLE

        if (needHint) {
            ObjectAnimator.ofFloat(
                recycler_view,
                "translationY",
                hiddenTranslation
            )
                .also { it.duration = 200 }
                .also { it.start() }

        } else {
            recycler_view.run {
                translationY = hiddenTranslation
            }
        }
    }

    private fun toggleNativeMode() {
        // Inverts the effective mode. The choice is stored in preferences only for transcoded
        // articles; otherwise it lives in cachedNativeMode for this fragment alone.
        val value = !isNativeMode()
        if (viewModel.getArticle()?.isTranscode == true) {
            PreferenceManager
                .getDefaultSharedPreferences(activity)
                .edit()
                .putBoolean(READ_MODE_CACHE_KEY, value)
                .apply()
        }

        cachedNativeMode = value

        if (cachedNativeMode == true) {
            showReaderView(true)
        } else {
            showWebView(true)
        }

        activity?.invalidateOptionsMenu()

        // Reads isNativeMode again after the change, so the event names the mode now in effect.
        AnalyticsTracker.instance.trackItem(
            if (isNativeMode()) "opened_native_mode"
            else "closed_native_mode",
            "article",
            viewModel.getArticle()?.docId.toStringOrEmpty()
        )
    }

    fun showReadModeSnackbar() {
        // The snackbar is built once and reused until showReaderView clears it; its action toggles
        // to reader mode and then shows a toast.
        if (snackbar == null) {
            snackbar = makeSnackbar("进入阅读视图，可以使用笔记功能。", Snackbar.LENGTH_INDEFINITE)
                .setAction("切换阅读视图") {
                    toggleNativeMode()
                    Toast.makeText(requireActivity(), "我们记住了你的选择，可以从顶部菜单中切换", Toast.LENGTH_SHORT).show()
                }
        }
        snackbar?.show()
    }

    fun makeSnackbar(text: String, @BaseTransientBottomBar.Duration duration: Int): Snackbar {
        // Anchored above the mark button when it is visible, otherwise above a visible appBar, and
        // otherwise at the bottom of the fragment's view.
        val anchor = action_mark.visibleOrNull() ?: if (appBar?.visibility == View.VISIBLE) {
            appBar
        } else {
            null
        }

        return Snackbar.make(requireView(), text, duration)
            .setAnchorView(anchor)
            .apply {
                val context = requireContext()

                ((view as ViewGroup).getChildAt(0) as SnackbarContentLayout)
                    .messageView.setTextColor(ThemeHelper.instance.resolveAttrData(context, R.attr.colorOnSecondary))

                ((view as ViewGroup).getChildAt(0) as SnackbarContentLayout)
                    .actionView.setTextColor(ThemeHelper.instance.resolveAttrData(context, R.attr.colorOnSecondary))

                view.backgroundTintList = ColorStateList.valueOf(
                    ThemeHelper.instance.resolveAttrData(
                        context,
                        R.attr.colorSecondary
                    )
                )
            }
    }

    /**
     * Only notes of type 3 are handled here; returning false for every other type lets the caller
     * handle the tap.
     */
    override fun onSingleTapNote(target: MarkTarget, note: Note, event: MotionEvent): Boolean {
        if (note.noteType != 3) {
            return false
        }

        AnalyticsTracker.instance.trackItem(
            "tapped_marks",
            "article",
            viewModel.getArticle()?.docId.toStringOrEmpty()
        )

        FragmentDetailActivity.startWithNoteId(
            requireContext(),
            note.id,
            note.noteType,
            2
        )

        return true
    }

    override fun onLongPressNote(target: MarkTarget, note: Note, event: MotionEvent): Boolean {
        // Returns false when getNoteByType yields nothing, so no menu is shown and the press is
        // not consumed.
        note.getNoteByType()?.also { noteMenu.showMenu(target.view(), it, event) } ?: return false
        return true
    }

    private fun onArticleFinished() {
        // arguments!! and the "id" key are required here; without arguments this throws.
        info { "user finish read this article ${arguments!!.getLong("id")}" }
        // Progress is reported on every finish event, while the finished_item event is sent at
        // most once per fragment, guarded by active.
        updateReadProgress()

        if (active) {
            return
        }

        AnalyticsTracker.instance.trackItem(
            "finished_item",
            "article",
            arguments!!.getLong("id").toString()
        )

        active = true
    }

    private var notesVisible = true

    /**
     * One holder per fragment; its popup is built on the first tip and reused for later ones with
     * a new image and gravity.
     */
    private var popupHolder: PopupWindowHolder? = null

    private fun showNuxTip(resId: Int, gravity: Int) {
        if (popupHolder == null) {
            popupHolder = PopupWindowHolder(requireActivity())
        }

        popupHolder?.let { holder ->
            if (holder.popupWindow == null) {
                // A full-screen, focusable popup; tapping anywhere on its content dismisses it.
                val content = LayoutInflater.from(holder.activity).inflate(R.layout.dialog_nux, null) as ViewGroup
                content.onClick {
                    holder.popupWindow?.dismiss()
                }
                holder.popupWindow = PopupWindow(
                    content,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    true
                )
            }

            holder.popupWindow?.contentView?.apply {
                // Gives the content layout params when it has none, so that the gravity below has
                // somewhere to be set.
                if (layoutParams == null) {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                }

                val params = layoutParams
                if (params is FrameLayout.LayoutParams) {
                    params.gravity = gravity
                } else if (params is LinearLayout.LayoutParams) {
                    params.gravity = gravity
                }

                findViewById<ImageView>(R.id.image).setImageResource(resId)

                // Shown at the top-left of the first child of the activity's content frame, which
                // serves only as the window token.
                holder.popupWindow?.showAtLocation(
                    (holder.activity.findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0),
                    Gravity.START or Gravity.TOP,
                    0,
                    0
                )
            }
        }
    }

    companion object {
        /**
         * These keys and mode values are stored in shared preferences, so changing them loses or
         * misreads values saved earlier.
         */
        private const val READ_MODE_CACHE_KEY = "in-read-mode"
        private const val LANGUAGE_MODE_CHINESE = 1
        private const val LANGUAGE_MODE_ENGLISH = 2
        private const val LANGUAGE_MODE_BOTH = 0
        private const val LANGUAGE_MODE_KEY = "language-mode"
        private const val PREF_KEY_NUX_DOC_RAML = "nux_doc_raml"
        private const val PREF_KEY_NUX_DOC_WEB = "nux_doc_web"
    }

    // keeps every element that is not a paragraph and every other paragraph
    private inner class ElementVisibilityFilter(private val type: Int) : (HElement, Int) -> Boolean {

        /**
         * Counts type-0 elements in the order they are passed to invoke; each filter instance
         * counts from zero.
         */
        private var count = 0

        override fun invoke(element: HElement, position: Int): Boolean {
            // Any element of type other than 0 passes. For type-0 elements the counter is raised
            // first, so with type 1 the 1st, 3rd and 5th pass, and with type 0 the 2nd, 4th and
            // 6th pass.
            return 0 != element.type || ++count % 2 == type
        }

    }

    /**
     * Passed where a completion callback is required but nothing needs to happen.
     */
    private object NoOpAction : () -> Unit {
        override fun invoke() {
        }
    }

    private fun reportFeedback() {
        // A complaint against this document, with an empty target id when the article or docId is
        // missing.
        val request = ApiRequest.Builder("/v2/spam.user.complaint").apply {
            setParams(
                mapOf(
                    "target_type" to "doc",
                    "target_id" to viewModel.getArticle()?.docId.toStringOrEmpty()
                )
            )
        }.build()
        // Checked on the network pool before the request and again after it, so a result is
        // dropped when the fragment is gone by then.
        val poolContext = PoolContext(this)

        GlobalScope.launch(Pool.UI) {
            val result = withContext(Pool.NET) {
                if (!poolContext.alive) {
                    return@withContext null
                }

                (if (request.method == Method.GET) {
                    // A GET sends no body. A non-successful response is closed and mapped to a
                    // failed ApiResult, and any exception, including a JSON parse failure, becomes
                    // a failed ApiResult too.
                    try {
                        Request.Builder().url(request.buildUrl()).build().run {
                            val httpRequest = this
                            request.requestClient.newCall(this).execute().run {
                                request.info("get request finish, $httpRequest -> $this")
                                if (this.isSuccessful) {
                                    if (this.isSuccessful) {
                                        ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(
                                            body?.string()!!
                                        )!!
                                    } else {
                                        ApiResult().apply {
                                            ok = false
                                            this.error = ErrorInfo("request_error", "网络错误")
                                        }
                                    }
                                } else {
                                    this.close()
                                    ApiResult().apply {
                                        ok = false
                                        this.error = ErrorInfo("network_error", "无法访问服务")
                                    }
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        request.error("get request error", e)
                        ApiResult().apply {
                            ok = false
                            this.error = ErrorInfo("network_error", "请求异常")
                        }
                    }
                } else {
                    try {
                        // With a request body, a multipart form is sent with that body as the
                        // "file" part plus every parameter as a text part; without one, the
                        // parameters are sent as a plain urlencoded form.
                        Request.Builder()
                            .post(request.body?.let {
                                val builder = MultipartBody.Builder()
                                builder.setType(MultipartBody.FORM)
                                builder.addFormDataPart("file", "file", it)
                                request.params?.entries?.forEach { entry ->
                                    builder.addFormDataPart(entry.key, entry.value)
                                }
                                builder.build()
                            } ?: run {
                                val builder = FormBody.Builder()

                                request.params?.entries?.forEach { entry ->
                                    builder.add(entry.key, entry.value)
                                }

                                builder.build()
                            })
                            .url(request.buildUrl())
                            .build()
                            .run {
                                val httpRequest = this
                                request
                                    .requestClient
                                    .newCall(this)
                                    .execute()
                                    .run {
                                        request.info("post request finish, $httpRequest -> $this")

                                        if (!this.isSuccessful) {
                                            this.close()
                                            ApiResult().apply {
                                                ok = false
                                                this.error = ErrorInfo(
                                                    "network_error",
                                                    "无法访问服务"
                                                )
                                            }
                                        } else if (!this.isSuccessful) {
                                            ApiResult().apply {
                                                ok = false
                                                this.error = ErrorInfo(
                                                    "request_error",
                                                    "网络错误"
                                                )
                                            }
                                        } else {
                                            ApiResult
                                                .jsonParser
                                                .adapter(ApiResult::class.java)
                                                .fromJson(body?.string()!!)!!
                                        }
                                    }
                            }
                    } catch (e: Throwable) {
                        request.error("post request error", e)
                        ApiResult().apply {
                            ok = false
                            this.error = ErrorInfo("network_error", "请求异常")
                        }
                    }
                }).run {
                    // Null here means the fragment was gone either before or after the call, and
                    // the UI step then does nothing.
                    if (poolContext.alive) this else null
                }
            }

            if (result != null) {
                try {
                    // Any failure in this block, such as requireActivity on a detached fragment,
                    // is caught and only printed; a toast is shown only when the result is ok.
                    poolContext.get() as Fragment
                    if (result.ok) {
                        Toast.makeText(requireActivity(), "举报已提交", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun openInBrowser(): Boolean {
        // The tap is tracked even when there is no URL to open.
        AnalyticsTracker.instance.trackItem(
            "opened_original_link",
            "article",
            viewModel.getArticle()?.docId.toStringOrEmpty()
        )

        // Returns true in both cases, so the menu item always counts as handled.
        if (viewModel.getArticle()?.webUrl.isNullOrEmpty()) {
            return true
        }

        DeepLinkRouter.openUrl(requireContext(), viewModel.getArticle()?.webUrl ?: "", true)

        return true
    }
}
