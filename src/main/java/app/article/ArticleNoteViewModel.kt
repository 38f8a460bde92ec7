/*
 * Backs an article screen: it loads the article's event, lyrics and notes in coroutines started on
 * Pool.UI and publishes the results through LiveData fields. Note work runs through NoteManager
 * and is handed on to an optional noteListener, which may block note creation, supply the note
 * group and hear of loaded, added, removed and updated notes. fetchNoteGroup reads publicationId
 * and the listener's group when it builds its request, so set both before calling it.
 * observeNoteEvents forwards note messages only after a successful fetch has set notesLiveData,
 * and lyrics lookups depend on lyricsLiveData having been filled.
 */
package app.article

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.action.LikeActionManager
import card.paging.CardLoader
import card.paging.CardLoader.NetworkState
import card.paging.CardLoader.LoadStatus as Status
import app.note.NoteManager
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.NoteResponse
import com.eldabex.api.NotesResponse
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import com.eldabex.model.Event
import com.eldabex.model.Highlight
import com.eldabex.model.ListInfo
import com.eldabex.model.Lyrics
import com.eldabex.model.Message
import com.eldabex.model.Note
import e.a.mark.MarkInfo
import com.eldabex.page.article.audio.AudioCardSource
import com.eldabex.page.article.raml.ArticleDetailSource
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.warn

class ArticleNoteViewModel(val docId: Long) : ViewModel(), NoteSelectionCallback,
    AnkoLogger {

    /**
     * Sent as publication_id when fetching notes and passed to NoteManager when creating one, but
     * only when it is not null.
     */
    var publicationId: Long? = null

    /** The article that a note written from this screen is on. */
    val noteTarget: Long get() = docId

    /**
     * Carries load status; postFailure sets a FAILED state with a reason through setValue, so it
     * must be called on the main thread.
     */
    val resultLiveData = MutableLiveData<NetworkState>()

    /**
     * When null, getElementCount reports 0, which lets hasLinkContent fall back to checking
     * webUrl.
     */
    var articleDetailFactory: ArticleDetailSource.Factory? = null

    var audioCardFactory: AudioCardSource.Factory? = null

    /**
     * Every NoteSelectionCallback method here is handed to this listener; when it is null,
     * creation is allowed, no note counts as selected, the group is null and the event methods do
     * nothing.
     */
    var noteListener: NoteSelectionCallback? = null

    override fun enableToCreate(context: Context, marks: List<Highlight>): Boolean {
        return noteListener?.enableToCreate(context, marks) ?: true
    }

    /**
     * The article and its lists are read from this value each time, so they are null until it is
     * set.
     */
    var event: Event? = null
    val listsInfo: List<ListInfo>?
        get() = event?.listsInfo

    fun getArticle() = event?.article


    fun getElementCount() = articleDetailFactory?.computeElementNumber() ?: 0


    val lyricsLiveData = MutableLiveData<Lyrics>()
    /**
     * Stays null until a note fetch succeeds; observeNoteEvents ignores messages while it is null.
     */
    val notesLiveData = MutableLiveData<List<Note>>(null)

    override fun groupForNotes(): String? = noteListener?.groupForNotes()

    val isStory
        get() = getArticle()?.contentType == "story" || getArticle()?.packageName?.endsWith(".story") == true

    /**
     * && binds tighter than ||, so this is true for a link article, or for one with no elements
     * and a non-empty webUrl.
     */
    fun hasLinkContent() = getArticle()?.isLink == true
            || getElementCount() == 0 && getArticle()?.webUrl?.isNotEmpty() == true


    /**
     * False both when no lyrics are set and when they have no lines.
     */
    fun hasLyrics(): Boolean {
        val lyricsAvailable = lyricsLiveData.value != null && !lyricsLiveData.value?.content.isNullOrEmpty()
        return lyricsAvailable
    }

    /**
     * Finds the lyric line playing at time, then shifts it by offset lines; returns null without
     * lyrics or when the result falls outside the list.
     */
    fun findLyricsItemIndex(
        time: Long,
        offset: Int,
    ): Int? {
        return if (hasLyrics()) {
            val content = lyricsLiveData.value!!.content
            // Defaults to the last line, which stays the answer when time is past every line's
            // end.
            var index = content.size - 1
            val item = content.run {
                for (i in 0 until size) {
                    // The first line starting after time ends the scan; index then points at the
                    // line before it, and item stays null because time falls in a gap.
                    if (time < get(i).start) {
                        //小于才不匹配
                        index = i - 1
                        return@run null
                    } else if (time > get(i).end) {
                        // continue
                    } else return@run get(i).apply {
                        index = i
                    }
                }
                return@run null
            }
            var reallyIndex: Int? = index +
                    if (item == null && offset < 0) {
                (offset + 1)
            } else offset

            if (reallyIndex!! < 0 || reallyIndex >= content.size) reallyIndex = null

            if (reallyIndex != null) {
                debug("find lyrics item at $reallyIndex for $time offset $offset")
            } else {
                debug("not find lyrics item for $time offset $offset")
            }
            reallyIndex
        } else {
            null
        }
    }


    companion object {
        fun postFailure(
            it: ArticleNoteViewModel,
            reason: String?,
        ) {
            it.resultLiveData.value = NetworkState(Status.FAILED, reason)
        }



    }



    /** Loads the article's event, with the lists it is in, and reports through resultLiveData. */
    fun startQuery(context: Context, listId: String?) {
        val request = ApiRequest.build("/v2/pool.article.events") {
            // listOfNotNull drops the list_id pair when listId is null, so only doc_id is sent
            // then.
            params = listOfNotNull("doc_id" to docId.toString(), listId?.let { "list_id" to it }).toMap()
        }
        GlobalScope.launch(Pool.UI) { ArticleLoader(PoolContext(context), request, this@ArticleNoteViewModel).load() }
    }

    /** Where the audio page starts, in ms. */
    var initialTimestamp: Long? = null

    /** The notes on the audio's timeline (note type 4), which the audio page marks on its bar. */
    val progressMarks = MutableLiveData<List<Note>>()

    /** Loads the article's notes, then publishes those on the timeline. */
    fun loadProgressMarks(context: Context, callback: () -> Unit) {
        // Runs only after a successful note fetch; on failure neither progressMarks nor callback
        // is updated.
        fetchNoteGroup(context) {
            progressMarks.value = notesLiveData.value.orEmpty().filter { it.noteType == Note.NOTE_TYPE_AUDIO }
            callback()
        }
    }

    fun loadLyrics(context: Context) {
        val request = ApiRequest.build("/v2/article.lyrics") { params = mapOf("doc_id" to docId.toString()) }
        GlobalScope.launch(Pool.UI) { LyricsLoadCoroutine(PoolContext(context), request, this@ArticleNoteViewModel).invokeSuspend() }
    }

    /** Makes a note of the ranges marked on the audio page. */
    fun onNoteSelectedBeforeNew(context: Context, marks: List<MarkInfo>, callback: (Note?) -> Unit) =
        createNote(context, marks.map { Highlight("", it.start, it.end) }, callback)

    /**
     * False when there is no listener.
     */
    override fun isSelectedNote(noteId: Long): Boolean =
        noteListener?.isSelectedNote(noteId) ?: false

    /**
     * Creates a note on this article with its title, cover, publicationId and the first list's id,
     * and calls back with the created note or null.
     */
    fun createNote(
        context: Context,
        marks: List<Highlight>,
        callback: (Note?) -> Unit,
    ) {
        // Compared with false so that a missing listener does not block creation.
        if (noteListener?.enableToCreate(context, marks) == false) {
            callback(null)
            return
        }
        NoteManager.instance
            .createNote(docId,
                null,
                marks,
                null,
                getArticle()?.title,
                getArticle()?.coverUrl,
                publicationId,
                listsInfo?.firstOrNull()?.listId,
                null,
                Caller(context) {
                    val response = it.let { it as? NoteResponse }
                    // Both ok and a non-null note are needed; any other result, including a
                    // different response type, reports null.
                    if (it.ok && response?.note != null) {
                        callback(response.note)
                    } else {
                        callback(null)
                    }
                })
    }

    /**
     * Ignores modelClass and always builds an ArticleNoteViewModel, so the cast holds only when
     * that class is requested.
     */
    class ViewModelFactory(
        private val docId: Long,
    ) : ViewModelProvider.Factory {

        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ArticleNoteViewModel(docId) as T
        }
    }

    fun getLyricsItem(playTime: Long, offset: Int): Lyrics.Item? {
        val findLyricsItemIndex = findLyricsItemIndex(playTime, offset)?.also {
            // The return inside also leaves the function with the found line; the null below is
            // reached only when no index was found.
            return lyricsLiveData.value!!.content[it]
        }
        return null
    }

    fun fetchNoteGroup(
        context: Context,
        callback: () -> Unit,
    ) {
        // Built fresh on each call, so the listener's current group and publicationId are the ones
        // sent.
        val params: HashMap<String, String> = hashMapOf(
            "doc_id" to "$docId"
        )
        noteListener?.groupForNotes()?.also {
            params["group"] = it
        }
        publicationId?.also { params["publication_id"] = "$it" }
        val request = ApiRequest.Builder().apply {
            path = "/v2/note.groupInDoc"
            this.params = params
        }.build()
        // Checked for liveness before the request and again after it; if the context is gone,
        // response is null and nothing below runs, the callback included.
        val poolContext = PoolContext(context)
        GlobalScope.launch(Pool.UI) {
            // the result is dropped when the pool context is no longer alive
            val response = withContext(Pool.NET) {
                if (poolContext.alive) {
                    // GET sends everything through the URL; a non-success status closes the
                    // response and yields a failed result with a network_error code.
                    val result: ApiResult = if (request.method == Method.GET) {
                        try {
                            val httpRequest = Request.Builder()
                                .url(buildUrl(request))
                                .build()
                            val httpResponse = request.requestClient.newCall(httpRequest).execute()
                            request.debug("get request finish, $httpRequest -> $httpResponse")
                            if (httpResponse.isSuccessful) {
                                // A missing body or a null parse throws, and the catch below turns
                                // that into a failed result.
                                ApiResult.jsonParser.adapter(NotesResponse::class.java)
                                    .fromJson(httpResponse.body?.string()!!)!!
                            } else {
                                httpResponse.close()
                                ApiResult().apply {
                                    ok = false
                                    error = ErrorInfo("network_error", "无法访问服务")
                                }
                            }
                        } catch (e: Throwable) {
                            request.error("get request error", e)
                            ApiResult().apply {
                                ok = false
                                error = ErrorInfo("network_error", "请求异常")
                            }
                        }
                    } else {
                        try {
                            // A request body is sent as a multipart part named file with the
                            // params as extra form parts; without a body the params go as a plain
                            // form.
                            val requestBody: RequestBody = if (request.body != null) {
                                MultipartBody.Builder()
                                    .setType(MultipartBody.FORM)
                                    .addFormDataPart("file", "file", request.body!!)
                                    .apply {
                                        request.params?.forEach { (key, value) ->
                                            addFormDataPart(key, value)
                                        }
                                    }
                                    .build()
                            } else {
                                FormBody.Builder()
                                    .apply {
                                        request.params?.forEach { (key, value) ->
                                            add(key, value)
                                        }
                                    }
                                    .build()
                            }
                            val httpRequest = Request.Builder()
                                .post(requestBody)
                                .url(buildUrl(request))
                                .build()
                            val httpResponse = request.requestClient.newCall(httpRequest).execute()
                            request.debug("post request finish, $httpRequest -> $httpResponse")
                            if (httpResponse.isSuccessful) {
                                ApiResult.jsonParser.adapter(NotesResponse::class.java)
                                    .fromJson(httpResponse.body?.string()!!)!!
                            } else {
                                httpResponse.close()
                                ApiResult().apply {
                                    ok = false
                                    error = ErrorInfo("network_error", "无法访问服务")
                                }
                            }
                        } catch (e: Throwable) {
                            request.error("post request error", e)
                            ApiResult().apply {
                                ok = false
                                error = ErrorInfo("network_error", "请求异常")
                            }
                        }
                    }
                    // The second check drops a result that arrives after the context has died.
                    if (poolContext.alive) result else null
                } else null
            }
            if (response != null) {
                try {
                    val context = poolContext.get() as? Context
                    if (response.ok) {
                        if (response is NotesResponse) {
                            // A null notes list counts as empty, so the callback still runs and
                            // notesLiveData becomes an empty list.
                            val notes = response.notes ?: emptyList()
                            notes.forEach { LikeActionManager.instance.syncLikes(it) }
                            onNotesLoaded(notes)
                            // Set before the callback so callers such as loadProgressMarks read
                            // the new notes.
                            notesLiveData.value = notes
                            callback()
                        } else {
                            // An ok result of another type is only logged; the callback does not
                            // run.
                            warn("load article $docId notes failed")
                        }

                    } else {
                        // Failures show a short toast when the context is still reachable; the
                        // callback does not run.
                        if (context != null) {
                            Toast.makeText(
                                context,
                                "笔记加载失败",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else null
                    }
                } catch (e: Exception) {
                    // An exception from the listener or the callback is printed and swallowed, so
                    // later steps may be skipped.
                    e.printStackTrace()
                }
            }
        }
    }

    fun observeNoteEvents(owner: LifecycleOwner) {
        // The observer stays tied to owner's lifecycle; only Note payloads for this docId are
        // forwarded, other operations are ignored, and notesLiveData itself is not changed here.
        NoteManager.instance.messages.observe(owner, {
            debug("got note event $it")
            if (notesLiveData.value != null && it.docId == docId) {
                (it.data as? Note)?.also { note ->
                    when (it.operation) {
                        Message.Operation.ADDED ->
                            onNoteAdded(note)
                        Message.Operation.REMOVED ->
                            onNoteRemoved(note)
                        Message.Operation.UPDATED ->
                            onNoteUpdated(note)
                        else -> {}
                    }
                }
            }
        })
    }

    override fun onNoteAdded(note: Note) {
        noteListener?.onNoteAdded(note)
    }

    override fun onNoteRemoved(note: Note) {
        noteListener?.onNoteRemoved(note)
    }

    override fun onNoteUpdated(note: Note) {
        noteListener?.onNoteUpdated(note)
    }

    override fun onNotesLoaded(notes: List<Note>) {
        noteListener?.onNotesLoaded(notes)
    }

    /**
     * With no listener the callback is never invoked.
     */
    override fun selectNote(noteId: Long, callback: (Int, Boolean) -> Unit) {
        noteListener?.selectNote(noteId, callback)
    }


}
