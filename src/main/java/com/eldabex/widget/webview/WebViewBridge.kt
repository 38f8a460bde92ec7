/*
 * Connects an Android WebView to its page in both directions. The WebViewClient answers font
 * requests with cached app fonts and hybrid-host requests with bundled assets, and the other
 * requests go to the network. Each @JavascriptInterface method gets a JSON options string from the
 * page. Gson parses it into a payload, run or runOnUI calls the action, and execute sends the
 * payload's success, fail and complete callbacks back through evaluateJavascript. Manager
 * LiveData, clipboard changes and audio state reach the page through observer lists that the page
 * fills with observe(). Callers construct the bridge and call register() once, which the
 * companion's register does, before the page loads.
 */
package com.eldabex.widget.webview

import org.jetbrains.anko.AnkoLogger

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import app.config.AppConfigHolder
import app.account2.AccountManager
import app.action.ArticleReadManager
import app.analytics.AnalyticsTracker
import app.note.NoteManager
import app.action.FollowActionManager
import app.action.LikeActionManager
import app.action.MarkActionManager
import app.action.ShareHelper
import app.action.SubscriptionAction
import app.intercom.IntercomManager
import app.deeplink.DeepLinkRouter
import app.ui.theme.ThemeHelper
import com.google.gson.Gson
import com.picker.photo.widget.PhotoPicker
import app.util.AppHelpers
import com.eldabex.model.Note
import com.eldabex.R
import com.eldabex.model.Event
import io.intercom.android.sdk.Intercom
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * The webView's context must be a LifecycleOwner, because register() and the owner getter cast it
 * directly and the cast throws otherwise. webViewContext supplies the fragment, activity and
 * pull-down refresh hooks, and each use of it is skipped when it is null.
 */
class WebViewBridge(
    private val webView: WebView,
    private val webViewContext: WebViewContext? = null
) : AnkoLogger {

    private val context: Context
        get() {
            return webView.context
        }

    /**
     * The LiveData observers and the destroy cleanup are tied to the lifecycle of this cast
     * context.
     */
    private val owner: LifecycleOwner
        get() {
            return webView.context as LifecycleOwner
        }

    override val loggerTag: String
        get() = AnkoLogger.getTag(WebViewBridge::class.java)

    /**
     * Holds the WebView's pending file-chooser callback from onShowFileChooser until
     * onFileSelected hands it the chosen URIs and clears it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    private val gson = Gson()

    /**
     * Holds the page's back-handling callback, set by startBlockBack and cleared by stopBlockBack.
     * While it has a non-empty callback, fireBackAction reports the back press as taken.
     */
    private var backActionBlock: Observer? = null

    /**
     * Each list holds the page's callbacks for one event name, added by observe() on the UI
     * thread. The LiveData observers in register() walk these lists on the main thread, so an
     * added callback is not removed again for the bridge's lifetime.
     */
    private val accountObservers = mutableListOf<Observer>()

    private val markObservers = mutableListOf<Observer>()

    private val subscriptionObservers = mutableListOf<Observer>()

    private val followObservers = mutableListOf<Observer>()

    private val likeObservers = mutableListOf<Observer>()

    private val articleReadObservers = mutableListOf<Observer>()

    private val pullDownRefreshObservers = mutableListOf<Observer>()

    private val audioStateObservers = mutableListOf<Observer>()

    private val clipboardObservers = mutableListOf<Observer>()

    private fun createWebViewClient() = object: WebViewClient() {
        // Serves requests to the hybrid host from the bundled assets.
        private fun parseAsLocalResource(request: WebResourceRequest?): WebResourceResponse? {
            // With hybrid mode off, nothing is served locally and the request falls through to the
            // network.
            if (!AppConfigHolder.config.isHybridEnabled) {
                return null
            }
            val url = request?.url ?: return null
            try {
                // Only the hybrid host is served from assets, and any other host returns null. An
                // asset that cannot be opened makes open() throw IOException, which is logged, and
                // null is returned so the WebView loads it normally.
                if (url.host == "hybrid.feedreader.example") {
                    val contentType: String
                    val path: String
                    // Despite its name, this holds the position of the last dot in the whole path,
                    // not only in the file name. For "/_app/main.js" it is 9, so the extension is
                    // "js". The content type is whatever MimeTypeMap gives for that extension, or
                    // text/html when it gives none. A path with no dot, such as "/article/12",
                    // gets the asset "server/index.html".
                    val slashIndex = url.path?.lastIndexOf(".")
                    if (slashIndex != null && slashIndex >= 0) {
                        path = "server${url.path}"
                        contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            url.path!!.substring(slashIndex + 1)
                        ) ?: "text/html"
                    } else {
                        path = "server/index.html"
                        contentType = "text/html"
                    }

                    // Every "/_" becomes "/", so "server/_app/main.js" opens the asset
                    // "server/app/main.js".
                    val finalPath: String = path.replace("/_", "/")
                    if (Log.isLoggable(loggerTag, Log.INFO)) {
                        Log.i(loggerTag, "redirect resource from $url to $finalPath, mime type is $contentType" +
                                " encoding is UTF8")
                    }
                    return WebResourceResponse(contentType, "UTF8",
                        context.assets.open(finalPath)
                    )
                }
            } catch (e: IOException) {
                if (Log.isLoggable(loggerTag, Log.WARN)) {
                    Log.w(loggerTag, "load $url failed, $e")
                }

                return null
            }

            return null
        }

        // Builds a 200 response around the font's bytes from the companion cache. The wildcard
        // Access-Control-Allow-Origin header lets pages from any origin use the font. An
        // IOException from reading the resource yields null, so the request goes on to
        // parseAsLocalResource and then the network.
        private fun openAsLocalFile(fileId: Int): WebResourceResponse? {
            try {
                if (Log.isLoggable(loggerTag, Log.INFO)) {
                    Log.i(loggerTag, "replace local font start")
                }
                return WebResourceResponse(
                    "font/ttf", "UTF8", 200, "OK",
                    mapOf("Access-Control-Allow-Origin" to "*"),
                    loadResource(context, fileId).inputStream()
                )
            } catch (e: IOException) {
                if (Log.isLoggable(loggerTag, Log.INFO)) {
                    Log.i(loggerTag, "replace local font failed $e")
                }
                return null
            }

        }

        // Replaces font files requested from android_res/font with the bundled fonts.
        private fun replaceAsLocalFile(request: WebResourceRequest?): WebResourceResponse? {
            // Only URLs containing "android_res/font" are handled here. The text after the last
            // "/" picks the font, so ".../android_res/font/text-bold" is answered with
            // noto_medium. An unknown name gives null.
            return when {
                request?.url?.toString()?.contains("android_res/font") == true -> {
                    val urlString = request.url.toString()
                    val name = urlString.split("/").last()
                    when (name) {
                        "noto-light.ttf", "text-light" -> {
                            if (Log.isLoggable(loggerTag, Log.INFO)) {
                                Log.i(loggerTag, "replace font noto light")
                            }
                            openAsLocalFile(R.font.noto_light)
                        }
                        "noto-normal.ttf", "text-normal" -> {
                            if (Log.isLoggable(loggerTag, Log.INFO)) {
                                Log.i(loggerTag, "replace font noto normal")
                            }
                            openAsLocalFile(R.font.noto_normal)
                        }
                        "noto-medium.ttf", "text-bold" -> {
                            if (Log.isLoggable(loggerTag, Log.INFO)) {
                                Log.i(loggerTag, "replace font noto medium")
                            }
                            openAsLocalFile(R.font.noto_medium)
                        }
                        "fzxbs.ttf", "display-normal", "FZYDZHJW.ttf", "FZYDTHJW.ttf" -> {
                            if (Log.isLoggable(loggerTag, Log.INFO)) {
                                Log.i(loggerTag, "replace font fzxbs")
                            }
                            openAsLocalFile(R.font.qingmang_display_light)
                        }
                        "FZYDCHJW.ttf", "display-bold" -> {
                            if (Log.isLoggable(loggerTag, Log.INFO)) {
                                Log.i(loggerTag, "replace font fzxbs")
                            }
                            openAsLocalFile(R.font.qingmang_display_bold)
                        }
                        else -> {
                            null
                        }
                    }
                }
                else -> {
                    return null
                }
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Trust is decided again on every page start from that page's own URL. The flag is
            // written here on the UI thread and read by bridge methods on the JavaScript thread,
            // so it is volatile.
            pageTrusted = isOwnPage(url)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Posting defers onPageFinishedAction to a later pass of the view's message queue
            // instead of running it inside the callback.
            view?.post(onPageFinishedAction)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            if (Log.isLoggable(loggerTag, Log.WARN)) {
                Log.w(loggerTag, "network error $error")
            }
        }


        @SuppressLint("ResourceType")
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "resource url is ${request?.url?.toString()}")
            }

            // Font substitution is tried before hybrid assets, and when both return null the
            // default handler lets the WebView fetch the resource itself.
            val result = replaceAsLocalFile(request) ?: parseAsLocalResource(request)

            return result ?: super.shouldInterceptRequest(view, request)
        }
    }

    private fun createWebChromeClient() = object: WebChromeClient() {
        override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String) {
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "[log][$lineNumber][$sourceID] $message")
            }
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "choose photo mode ${fileChooserParams?.mode}")
            }
            // Returning false tells the WebView the chooser was not handled, because the picker
            // needs a fragment to show from.
            if (webViewContext?.fragment() == null) {
                return false
            }
            // A multiple-selection request opens the picker with config.mode set to 2. Any other
            // request, including null params, opens a picker with the camera enabled.
            if (fileChooserParams != null && fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                PhotoPicker.Builder(webViewContext!!.fragment()!!).apply {
                    config.mode = 2
                }.show()
            } else {
                PhotoPicker.Builder(webViewContext!!.fragment()!!).apply {
                    enableCamera()
                }.show()
            }

            // The callback is kept only after a picker was shown. A later chooser replaces it and
            // overwrites any callback that was not yet answered.
            this@WebViewBridge.filePathCallback = filePathCallback

            return true
        }


    }

    /**
     * Runs through audioPlayerLazy, so the MediaPlayer is built on first use. That first use is
     * playAudio inside runOnUI, on the UI thread. The listeners update the shared audio fields and
     * then recompute the id the page sees.
     */
    private val createAudioPlayer = {
        val oldPlayer = MediaPlayer()
        oldPlayer.setOnPreparedListener {
            audioIsPrepared = true
            // Started first, so the page hears that this audio plays.
            oldPlayer.start()
            computePlayingAudioId()
        }

        oldPlayer.setOnCompletionListener {
            oldPlayer.stop()
            oldPlayer.reset()
            // A reset player is prepared again before it plays the same audio.
            audioPlaying = null
            audioIsPrepared = false
            computePlayingAudioId()
        }

        oldPlayer
    }

    /**
     * The audio the page last asked to play. It is kept while paused, so a later playAudio with
     * the same id resumes instead of reloading.
     */
    private var audioPlaying: AudioData? = null

    /**
     * False from setDataSource until onPrepared and again after completion or a reset. While it is
     * false, a current audio counts as playing.
     */
    private var audioIsPrepared = false

    /**
     * Changes here reach the audioStateObservers through the observer in register(). The value is
     * the id the page sees as playing, or null.
     */
    private val audioPlayingId = MutableLiveData<String?>(null)

    /**
     * Keeping the Lazy object lets the destroy handler check isInitialized(), so it never creates
     * a player just to release it.
     */
    private val audioPlayerLazy = lazy(createAudioPlayer)

    private val audioPlayer: MediaPlayer by audioPlayerLazy

    /** Whether the page shown is one of the app's own, which alone may read the account or navigate. */
    @Volatile
    private var pageTrusted = false

    /**
     * Gives the id when audio is set and is either playing or still preparing. Otherwise it gives
     * null, so paused or finished audio reads as stopped. Writing LiveData.value must happen on
     * the main thread, and every call here comes from UI-thread code or the player's listeners.
     */
    private fun computePlayingAudioId() {
        audioPlayingId.value =
                    if (audioPlaying != null && (audioPlayer.isPlaying || !audioIsPrepared)) {
                        audioPlaying!!.id
                    } else {
                        null
                    }
    }

    /**
     * Does nothing unless a chooser is pending. Passing null still answers the WebView, as a
     * cancelled choice, and frees the slot for the next chooser.
     */
    fun onFileSelected(uris: Array<Uri>?) {
        if (filePathCallback == null) {
            return
        }

        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "user choose files $uris")
        }

        filePathCallback!!.onReceiveValue(uris)

        filePathCallback = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun register() {
        webView.webViewClient = createWebViewClient()
        webView.webChromeClient = createWebChromeClient()

        // JavaScript must run for the "wx" interface and the callbacks. File access and mixed
        // content are turned off, and DOM storage is on for the page's own storage.
        webView.settings.javaScriptEnabled = true
        webView.settings.userAgentString = "Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.135 Mobile Safari/537.36 feedreader"
        webView.settings.allowFileAccess = false
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.domStorageEnabled = true
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        // Exposes this object's @JavascriptInterface methods to the page as the global "wx". The
        // WebView calls them on its own background thread, not the UI thread.
        webView.addJavascriptInterface(this, "wx")

        val info = AccountManager.instance.accountInfo

        // Sends "added" when logged in and "removed" otherwise. The id is the uid's text, and when
        // no user is present it is the string "null".
        info.observe(owner, {
            for (observer in accountObservers) {
                execute(observer.callback, Message(observer.event,
                    if (it != null && it.isLogin) "added" else "removed"
                    , it?.user?.uid.toString(), it?.let { accountInfo -> Event(user = accountInfo.user) }))
            }
        })

        val markedStatus = MarkActionManager.instance
        markedStatus.messages.observe(owner, {
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "user marked $it")
            }
            // Looks up the status by docId, but the message carries the message's id. Messages
            // without a docId are ignored.
            it?.docId?.let { docId ->
                val status = markedStatus.getStatus(docId)
                markObservers.forEach { observer ->
                    execute(observer.callback, Message(observer.event,
                        if (status) "added" else "removed", it.id))
                }
            }
        })

        val subscribeStatus = SubscriptionAction.instance
        subscribeStatus.messages.observe(owner, {
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "user subscribed $it")
            }
            it?.id?.let { id ->
                val status = subscribeStatus.getStatus(id)
                subscriptionObservers.forEach { observer ->
                    execute(observer.callback, Message(observer.event,
                        if (status) "added" else "removed", it.id))
                }
            }
        })

        val followStatus = FollowActionManager.instance
        followStatus.messages.observe(owner, {
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "user followed $it")
            }
            // The id arrives as text and is converted with toLong() before the status lookup. A
            // non-numeric id throws NumberFormatException inside the observer.
            it?.id?.let { id ->
                val status = followStatus.getStatus(id.toLong())
                followObservers.forEach { observer ->
                    execute(observer.callback, Message(observer.event,
                        if (status) "added" else "removed", it.id))
                }
            }
        })

        val likeActionManager = LikeActionManager.instance
        likeActionManager.messages.observe(owner, {
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "user liked $it")
            }
            it?.id?.let { id ->
                val status = likeActionManager.getStatus(id.toLong())
                likeObservers.forEach { observer ->
                    execute(observer.callback, Message(observer.event,
                        if (status) "added" else "removed", it.id))
                }
            }
        })

        val articleReadManager = ArticleReadManager.instance
        articleReadManager.messages.observe(owner, {
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "user read article $it")
            }
            it?.id?.let { id ->
                val status = articleReadManager.getStatus(id.toLong())
                articleReadObservers.forEach { observer ->
                    execute(observer.callback, Message(observer.event,
                        if (status) "added" else "removed", it.id))
                }
            }
        })

        // Each refresh signal from the host is passed to the page as "added". Nothing is
        // registered when webViewContext or its observer is null.
        webViewContext?.pullDownRefreshObserver?.observe(owner, {
            pullDownRefreshObservers.forEach { observer ->
                execute(observer.callback, Message(observer.event, "added"))
            }
        })

        // Reads the id back through getPlayingAudioIdSync, so a null value is sent as an empty id
        // with "removed", and any other id as "added".
        audioPlayingId.observe(owner, {
            audioStateObservers.forEach { observer ->
                val id = getPlayingAudioIdSync()
                execute(observer.callback,
                    Message(observer.event, if (id.isEmpty()) "removed" else "added", id))
            }
        })

        // Any change to the primary clip sends "updated" with no content. The page calls
        // getClipboardData to read the content.
        val clipboardListener = ClipboardManager.OnPrimaryClipChangedListener {
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "clipboard was updated")
            }
            clipboardObservers.forEach { observer ->
                execute(observer.callback, Message(observer.event, "updated"))
            }
        }
        (
                context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .addPrimaryClipChangedListener(clipboardListener)

        // The screen's end lets go of the clipboard listener and the page's audio player.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .removePrimaryClipChangedListener(clipboardListener)
                // The same cast context is used to remove the listener, so it is the same
                // ClipboardManager it was added to.
                if (audioPlayerLazy.isInitialized()) audioPlayer.release()
            }
        })
    }

    /**
     * A page is trusted only over https and only on the DeepLinkRouter base host or a fixed set of
     * hosts. For example, an http URL on an allowed host and a null URL both give false.
     */
    private fun isOwnPage(url: String?): Boolean {
        val uri = Uri.parse(url ?: return false)
        return uri.scheme == "https" && uri.host in listOf(Uri.parse(DeepLinkRouter.baseUrl).host,
            "reader.example", "www.reader.example", "hybrid.feedreader.example")
    }

    /**
     * Takes the first clip item whose text is non-empty. For items with texts "" and "hi" the
     * result is "hi". With no clip, or when every item's text is null, the result is null, which
     * execute sends as "{}".
     */
    private fun parseClipData(): ParsedClipData? {
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        var text: CharSequence? = null
        val primaryClip = clipboardManager.primaryClip
        if (primaryClip != null) {
            for (index in 0 until primaryClip.itemCount) {
                val item = primaryClip.getItemAt(index)
                // Empty text is replaced as the loop goes on. If every item is empty, "" still
                // counts as non-null below and is returned with its extracted URL.
                if (text.isNullOrEmpty()) {
                    text = item.text
                }
            }
        }

        if (text != null) {
            return ParsedClipData(text.toString(), AppHelpers.extractUrl(text))
        }

        return null
    }

    /**
     * The same options JSON is parsed twice, once as the Note the manager receives and once as the
     * Payload that holds the callbacks.
     */
    private fun changeNote(operation: com.eldabex.model.Message.Operation, options: String) {
        val noteNode = gson.fromJson(options, Note::class.java)
        val action = changeNoteAction(operation, noteNode)
        run(gson.fromJson(options, Payload::class.java), action)
    }

    /**
     * Builds a call such as cb('{...}') from the message's Gson JSON, or cb('{}') when the message
     * is null, and posts it to run on the WebView's thread. A null callback name sends nothing.
     */
    private fun execute(callback: String?, message: Any? = null) {
        if (callback == null) {
            return
        }
        var script = "$callback("

        script += "'" + (message?.let { gson.toJson(it) } ?: "{}") + "'"

        script += ")"

        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "callback script is $script message is $message")
        }

        webView.post {
            webView.evaluateJavascript(script, null)
        }
    }

    /**
     * JavaScript calls arrive off the UI thread. This moves the whole run, with its callbacks,
     * onto the WebView's thread for work that touches views, the player or the observer lists.
     */
    private fun runOnUI(node: Payload, action: () -> Any?) {
        webView.post {
            run(node, action)
        }
    }

    /**
     * The action's return value becomes the success message. If it throws, success is skipped and
     * fail gets {"error": the exception text}. Complete is always sent last, whichever way the
     * action ended.
     */
    private fun run(node: Payload, action: () -> Any?) {
        try {
            execute(node.success, action())
        } catch (e: Exception) {
            execute(node.fail, mapOf("error" to e.toString()))
        } finally {
            execute(node.complete)
        }
    }

    /**
     * Ends the screen holding the WebView. A context of any other type leaves it open.
     */
    private fun finish() {
        when (val ctx = webView.context) {
            is Activity -> ctx.finish()
            is Fragment -> ctx.activity?.finish()
        }
    }

    @JavascriptInterface
    fun navigateBack() {
        runOnUI(Payload()) {
            webViewContext?.activity()?.onBackPressed()
        }
    }

    @JavascriptInterface
    fun getUserInfoSync(): String {
        val info = AccountManager.instance.accountInfo.value
        // A logged-out user, missing info or an untrusted page gets the fixed empty-token string,
        // and the account is not read.
        if (info == null || !info.isLogin || !pageTrusted) {
            return "{token:''}"
        }

        // Works on a copy of the user, so the token, membership, first organization and default
        // avatar set here do not change the stored account user.
        val response =  info.user!!.copy().also {
            it.token = info.token
            it.hasPermission = info.membership?.isPro ?: false
            it.membership = info.membership
            it.organization = info.user?.organizations?.firstOrNull()
            if (info.user != null && !info.user!!.hasAvatar) {
                it.avatar = "http://statics01.feedreader.example/default_avatar_black.svg"
            }
        }.let {
            gson.toJson(it)
        }

        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "get user info $response, has permission ${AccountManager.instance.isPro()}")
        }

        return response
    }

    @JavascriptInterface
    fun navigateTo(options: String) {
        val payload = gson.fromJson(options, Navigation::class.java)
        run(payload) {
            navigateTo(payload)
        }
    }

    private fun navigateTo(payload: Navigation) {
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "navigate to ${payload.url}")
        }
        // Untrusted pages return before routing. Run still reports success with Kotlin's Unit,
        // since nothing was thrown.
        if (!pageTrusted) return
        DeepLinkRouter(payload.url).open(context)
    }

    @JavascriptInterface
    fun sendFeedback(options: String) {
        val feedback = gson.fromJson(options, Feedback::class.java)
        run(feedback, sendFeedbackAction(feedback))
    }

    @JavascriptInterface
    fun observe(options: String) {
        val observer = gson.fromJson(options, Observer::class.java)
        // The list changes happen on the UI thread, where the LiveData observers iterate these
        // lists. An unknown event name adds nothing but still sends success and complete.
        runOnUI(observer) {
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "observe ${observer.event}, and callback ${observer.callback}")
            }
            when(observer.event) {
                "onUserChanged" -> {
                    accountObservers.add(observer)
                }
                "onUserMarked" -> {
                    markObservers.add(observer)
                }
                "onUserSubscribed" -> {
                    subscriptionObservers.add(observer)
                }
                "onUserFollowed" -> {
                    followObservers.add(observer)
                }
                "onUserLiked" -> {
                    likeObservers.add(observer)
                }
                "onUserReadArticle" -> {
                    articleReadObservers.add(observer)
                }
                "onPullDownRefresh" -> {
                    pullDownRefreshObservers.add(observer)
                }
                "onPlayingAudioUpdated" -> {
                    audioStateObservers.add(observer)
                }
                "onClipboardChanged" -> {
                    clipboardObservers.add(observer)
                }
                else -> {
                }
            }
        }
    }

    @JavascriptInterface
    fun startBlockBack(options: String) {
        // Uses the Observer shape so the page supplies both the event name and the callback that
        // fireBackAction will call.
        val payload = gson.fromJson(options, Observer::class.java)
        run(payload) {
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "start block back")
            }
            backActionBlock = payload
        }
    }

    @JavascriptInterface
    fun stopBlockBack() {
        run(Payload()) {
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "stop block back")
            }
            backActionBlock = null
        }
    }

    /**
     * Returns false when no page callback is set, so the caller goes on with the normal back
     * action. Otherwise it sends the page an "updated" message and returns true, to show the back
     * press was handed over.
     */
    fun fireBackAction(): Boolean {
        if (backActionBlock?.callback.isNullOrEmpty()) {
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "non block back")
            }
            return false
        }

        // A missing event name falls back to "onUserBackAction", and the callback stays set until
        // stopBlockBack clears it.
        execute(backActionBlock?.callback, Message(backActionBlock?.event ?: "onUserBackAction", "updated"))

        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "has block back")
        }
        return true
    }

    @JavascriptInterface
    fun updateNote(options: String) {
        changeNote(com.eldabex.model.Message.Operation.UPDATED, options)
    }

    @JavascriptInterface
    fun addNote(options: String) {
        changeNote(com.eldabex.model.Message.Operation.ADDED, options)
    }

    @JavascriptInterface
    fun removeNote(options: String) {
        changeNote(com.eldabex.model.Message.Operation.REMOVED, options)
    }

    @JavascriptInterface
    fun share(options: String) {
        val data = gson.fromJson(options, ShareData::class.java)

        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "share by $data")
        }

        run(data) {
            ShareHelper.showShareDialog(context, data.type, data.id, data.title,
                data.desc, data.image, listId = data.listId, pubId = data.publicationId)
        }
    }

    @JavascriptInterface
    fun reportPageShow(options: String) {
        val data = gson.fromJson(options, PageShow::class.java)

        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "web page shown $data")
        }

        run(data) {
            webViewContext?.activity()?.let {
                AppHelpers.markScreenShown(it, data.name)
            }
        }
    }

    @JavascriptInterface
    fun setPageName(options: String) {
        val data = gson.fromJson(options, PageShow::class.java)

        run(data, setPageNameAction(data))
    }

    @JavascriptInterface
    fun reportAnalytics(options: String) {
        val data = gson.fromJson(options, AnalyticsData::class.java)

        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "web log $data $options")
        }

        run(data, reportAnalyticsAction(data))
    }

    @JavascriptInterface
    fun updateMarked(options: String) {
        val data = gson.fromJson(options, KeyBoolean::class.java)

        run(data, updateMarkedAction(data))
    }

    @JavascriptInterface
    fun updateSubscribed(options: String) {
        val data = gson.fromJson(options, KeyBoolean::class.java)

        run(data, updateSubscribedAction(data))
    }

    @JavascriptInterface
    fun updateFollowed(options: String) {
        val data = gson.fromJson(options, KeyBoolean::class.java)

        run(data, updateFollowedAction(data))
    }

    @JavascriptInterface
    fun updateLiked(options: String) {
        val data = gson.fromJson(options, KeyBoolean::class.java)

        run(data, updateLikedAction(data))
    }

    @JavascriptInterface
    fun updateArticleRead(options: String) {
        val data = gson.fromJson(options, KeyBoolean::class.java)

        run(data, updateArticleReadAction(data))
    }

    @JavascriptInterface
    fun getUnreadMessageCountSync(): Int {
        val intercomManager = IntercomManager.instance
        val accountManager = AccountManager.instance

        // Logged-out users always get 0. Otherwise the Intercom identity is synced before the
        // client's unread count is read.
        return if (!accountManager.isLogin) {
            0
        } else {
            intercomManager.syncIdentity()
            Intercom.client().unreadConversationCount
        }
    }

    @JavascriptInterface
    fun openMessageList(options: String) {
        val payload = gson.fromJson(options, Payload::class.java)

        run(payload, openMessageListAction())
    }

    @JavascriptInterface
    fun isDarkModeSync(): Boolean {
        val themeHelper = ThemeHelper.instance

        return themeHelper.hasThemeAttr(context, R.attr.isDarkMode)
    }

    @JavascriptInterface
    fun startPullDownRefresh(options: String) {
        val payload = gson.fromJson(options, Payload::class.java)

        run(payload) {
            webViewContext?.startPullDownRefresh()
        }
    }

    @JavascriptInterface
    fun stopPullDownRefresh(options: String) {
        val payload = gson.fromJson(options, Payload::class.java)

        run(payload) {
            webViewContext?.stopPullDownRefresh()
        }
    }

    @JavascriptInterface
    fun getClipboardData(options: String) {
        val payload = gson.fromJson(options, Payload::class.java)

        run(payload) {
            parseClipData()
        }
    }

    @JavascriptInterface
    fun showToast(options: String) {
        val payload = gson.fromJson(options, Toast::class.java)

        run(payload) {
            // Only a duration of 2000 or more picks the long toast. For example, 1500 and a
            // missing duration both show the short one.
            if (payload.duration != null && payload.duration >= 2000) {
                android.widget.Toast.makeText(context, payload.title, android.widget.Toast.LENGTH_LONG)
                    .apply {
                        show()
                        show()
                    }
            } else {
                android.widget.Toast.makeText(context, payload.title, android.widget.Toast.LENGTH_SHORT)
                    .apply {
                        show()
                        show()
                    }
            }
        }
    }

    @JavascriptInterface
    fun redirectTo(options: String) {
        val payload = gson.fromJson(options, Navigation::class.java)
        // The navigation is started before the current screen finishes. finish() runs even when an
        // untrusted page made navigateTo do nothing.
        run(payload) {
            navigateTo(payload)
            finish()
        }
    }

    @JavascriptInterface
    fun playAudio(options: String) {
        val payload = gson.fromJson(options, AudioData::class.java)
        runOnUI(payload) {
            // Repeating the current id only resumes a prepared, paused player. If it is still
            // preparing, the prepared listener will start it.
            if (audioPlaying != null && audioPlaying!!.id == payload.id) {
                if (audioIsPrepared && !audioPlayer.isPlaying) {
                    audioPlayer.start()
                }
            } else {
                // A new id resets the player and loads it asynchronously. Until onPrepared fires,
                // audioIsPrepared is false and the id already counts as playing.
                audioPlaying = payload
                audioIsPrepared = false
                audioPlayer.reset()
                audioPlayer.setDataSource(payload.url)
                audioPlayer.prepareAsync()
            }

            computePlayingAudioId()
        }
    }

    @JavascriptInterface
    fun stopAudio(options: String) {
        val payload = gson.fromJson(options, Payload::class.java)
        runOnUI(payload) {
            // With no current audio, the stop changes no state and publishes no new id.
            if (audioPlaying != null) {
                // Audio still preparing is dropped entirely, and reset() keeps the prepared
                // listener from starting it.
                if (!audioIsPrepared) {
                    audioPlaying = null
                    audioIsPrepared = false
                    audioPlayer.reset()
                } else if (audioPlayer.isPlaying) {
                    // A playing, prepared track is only paused and stays as audioPlaying.
                    // computePlayingAudioId then gives null, and playAudio with the same id
                    // resumes it.
                    audioPlayer.pause()
                }

                computePlayingAudioId()
            }
        }
    }

    @JavascriptInterface
    fun getPlayingAudioIdSync(): String {
        return audioPlayingId.value ?: ""
    }

    /** A page that has loaded ends a pull-down refresh. */
    private val onPageFinishedAction = Runnable { webViewContext?.stopPullDownRefresh() }

    // What the page's state calls do, each run with its payload's callbacks.

    private fun changeNoteAction(operation: com.eldabex.model.Message.Operation, note: Note): () -> Any? =
        { NoteManager.instance.onNoteMessage(operation, note) }

    private fun sendFeedbackAction(feedback: Feedback): () -> Any? =
        { IntercomManager.instance.openMessageComposer(feedback.message) }

    private fun openMessageListAction(): () -> Any? = { IntercomManager.instance.openMessageComposer(null) }

    private fun setPageNameAction(data: PageShow): () -> Any? = { AnalyticsTracker.instance.setScreenName(data.name) }

    private fun reportAnalyticsAction(data: AnalyticsData): () -> Any? =
        { AnalyticsTracker.instance.sendEvent(data.event, data.params) }

    private fun updateMarkedAction(data: KeyBoolean): () -> Any? =
        { MarkActionManager.instance.updateStatus(data.key.toLong(), data.value) }

    private fun updateSubscribedAction(data: KeyBoolean): () -> Any? =
        { SubscriptionAction.instance.updateStatus(data.key, data.value) }

    private fun updateFollowedAction(data: KeyBoolean): () -> Any? =
        { FollowActionManager.instance.updateStatus(data.key.toLong(), data.value) }

    private fun updateLikedAction(data: KeyBoolean): () -> Any? =
        { LikeActionManager.instance.updateStatus(data.key.toLong(), data.value) }

    private fun updateArticleReadAction(data: KeyBoolean): () -> Any? =
        { ArticleReadManager.instance.updateStatus(data.key.toLong(), data.value) }

    companion object {
        /**
         * A process-wide cache of raw resource bytes keyed by resource id, shared by every bridge.
         * Entries are never removed.
         */
        private val localResourceFiles = mutableMapOf<Int, ByteArray>()
        /**
         * Reads a resource only on a cache miss and stores the copied bytes, so later font
         * requests skip the resource read.
         */
        fun loadResource(context: Context, resourceId: Int): ByteArray {
            return localResourceFiles[resourceId] ?: let {
                val output = ByteArrayOutputStream()
                context.resources.openRawResource(resourceId).copyTo(output)
                val value = output.toByteArray()
                localResourceFiles[resourceId] = value

                value
            }
        }

        @SuppressLint("ResourceType")
        fun preload(context: Context) {
            val start = System.currentTimeMillis()
            // Warms the cache with the five fonts that replaceAsLocalFile serves, so the first
            // page's font requests are answered from memory.
            arrayOf(R.font.qingmang_display_light, R.font.qingmang_display_bold,
                R.font.noto_light, R.font.noto_normal, R.font.noto_medium).forEach {
                loadResource(context, it)
            }
            val logTag = AnkoLogger.getTag(WebViewBridge::class.java)
            if (Log.isLoggable(logTag, Log.INFO)) {
                Log.i(logTag, "preload resource take ${System.currentTimeMillis() - start}ms")
            }
        }

        /**
         * Builds a bridge and registers it in one step, which keeps register() from being skipped.
         * The instance is returned so the host can call onFileSelected and fireBackAction.
         */
        fun register(webView: WebView, webViewContext: WebViewContext? = null): WebViewBridge {
            return WebViewBridge(webView, webViewContext).also {
                it.register()
            }
        }
    }
}
