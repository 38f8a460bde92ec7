/*
 * Builds the paged item list for an article detail screen. The list holds a cover, a header, an
 * optional language switch and the article's parsed content elements with their notes attached.
 * After those comes either a payment item, or footer and authors items followed by a next-page key
 * that loads comments or related events. The Factory parses the article JSON into elements, drops
 * hidden ones, attaches notes by mark id and hands the result to a new source on every create().
 * Note callbacks and hide/show calls change the factory's state and then invalidate the last
 * created source, so the paging library rebuilds from that state.
 */
package com.eldabex.page.article.raml

import com.eldabex.api.fetch
import android.content.Context
import app.article.NoteSelectionCallback
import app.config.AppConfigHolder
import e.a.mark.MarkInfo
import card.paging.CardLoader
import card.paging.CardLoader.NetworkState
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.EventsResponse
import com.eldabex.model.Article
import com.eldabex.model.Event
import com.eldabex.model.Highlight
import com.eldabex.model.ListInfo
import com.eldabex.model.Note
import com.eldabex.model.Renderable
import com.eldabex.model.Section
import com.eldabex.model.buildAsSimilar
import com.eldabex.raml.model.HElement
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.info
import androidx.paging.DataSource
import androidx.paging.PageKeyedDataSource

class ArticleDetailSource(
    private val articleEvent: Event,
    private val elements: List<HElement>
) : CardLoader<Renderable>(),
    AnkoLogger {

    class Factory(
        private val articleEvent: Event
    ) : CardLoader.SourceFactory<Renderable>(), NoteSelectionCallback {

        /**
         * Throws if the event carries no article; every rebuild of the elements reads it.
         */
        private val article: Article
            get() = articleEvent.article!!

        private val articleNotes = mutableListOf<Note>()
        /**
         * Stays null until elements() has run once; each later run overwrites it with the count of
         * elements left after filtering.
         */
        private var numberOfElements: Int? = null

        /**
         * Replaces the whole note list rather than merging, then rebuilds.
         */
        override fun onNotesLoaded(notes: List<Note>) {
            articleNotes.clear()
            articleNotes.addAll(notes)
            refresh()
        }

        /**
         * Indexes notes by mark id, so a note with several marks is listed under each of them. For
         * example, note A marking m1 and m2 plus note B marking m1 gives m1 to [A, B] and m2 to
         * [A]. An element with no matching notes gets an empty list, which clears notes it held
         * before.
         */
        private fun attachNotesToElements(elements: List<HElement>) {
            val noteMap = mutableMapOf<String, MutableList<Note>>()
            for (note in articleNotes) {
                for (mark in note.marks) {
                    var notes = noteMap[mark.id]
                    if (notes == null) {
                        notes = mutableListOf(note)
                        noteMap[mark.id] = notes
                    } else {
                        notes.add(note)
                    }
                }
            }
            for (element in elements) {
                val notes = noteMap[element.id] ?: emptyList()
                element.updateNotes(notes)
            }
        }

        /**
         * Re-parses contentHtml and re-attaches notes on every call, including calls from
         * positionToElement and hideElements. Only elements whose prepare() returns true are kept,
         * and hidden ids are removed after that.
         */
        private fun elements(): List<HElement> {
            val elements = if (article.contentHtml != null) {
                val listType = object : TypeToken<List<HElement>>() {}.type
                Gson()
                    .fromJson<List<HElement>>(article.contentHtml, listType)
                    .filter(HElement::prepare)
                    .filterNot { hiddenElements.contains(it.id) }
            } else {
                emptyList()
            }
            numberOfElements = elements.size
            attachNotesToElements(elements)
            return elements
        }

        private fun refresh() {
            info { "initial trigger" }
            // Invalidating makes the paging library call create() again, which rebuilds the
            // elements with the current notes and hidden set. The source create() made is read,
            // not sourceLiveData, whose posted value may not have landed yet.
            createdSource?.invalidate()
        }

        /**
         * Parses only when no count has been cached yet; otherwise it returns the count from the
         * last elements() run.
         */
        fun computeElementNumber() = if (numberOfElements == null) {
            elements().size
        } else {
            numberOfElements ?: 0
        }

        override fun create(): DataSource<String, Renderable> {
            val source = ArticleDetailSource(articleEvent, elements())
            createdSource = source
            sourceLiveData.postValue(source)
            return source
        }

        /**
         * Element ids that elements() leaves out until showAllElements() or the next
         * hideElements() clears them.
         */
        private val hiddenElements = mutableSetOf<String>()

        /** The source create() made last; create() runs off the main thread. */
        @Volatile
        private var createdSource: ArticleDetailSource? = null

        /**
         * Clears the hidden set first, so elements() yields the full list and isVisible gets
         * indexes into that list rather than adapter positions.
         */
        fun hideElements(isVisible: (element: HElement, position: Int) -> Boolean) {
            hiddenElements.clear()
            elements().forEachIndexed { index, element ->
                if (!isVisible(element, index)) {
                    hiddenElements.add(element.id)
                }
            }
            refresh()
        }

        /**
         * Each mark position is an adapter position and must land on a content element, not on a
         * leading item. The matched element is stored as JSON inside the highlight.
         */
        fun marksToHighlights(marks: List<MarkInfo>): List<Highlight> {
            val highlights = mutableListOf<Highlight>()
            val gson = Gson()
            for (mark in marks) {
                val element = positionToElement(mark.position)
                highlights.add(Highlight(element.id, mark.start, mark.end, gson.toJson(element)))
            }
            return highlights
        }

        override fun enableToCreate(context: Context, marks: List<Highlight>): Boolean {
            return true
        }

        override fun selectNote(noteId: Long, callback: (Int, Boolean) -> Unit) {
        }

        override fun isSelectedNote(noteId: Long): Boolean {
            return false
        }

        override fun groupForNotes(): String {
            return "paragraph"
        }

        /**
         * The stored copy starts with no similar notes, whatever the incoming note carried.
         */
        override fun onNoteAdded(note: Note) {
            val it = note.copy(similarNotes = emptyList())
            articleNotes.add(it)
            refresh()
        }

        /**
         * A note id that is not in the list changes nothing and triggers no refresh.
         */
        override fun onNoteRemoved(note: Note) {
            val index = articleNotes.indexOfFirst { it.id == note.id }
            if (index >= 0) {
                val oldNote = articleNotes[index]
                // If the similar notes can form a replacement, it takes the same slot with the
                // count lowered by one, so a count of 3 becomes 2. Otherwise the entry is removed.
                val similarOne = oldNote.similarNotes.buildAsSimilar()
                if (similarOne == null) {
                    articleNotes.removeAt(index)
                } else {
                    similarOne.count = oldNote.count - 1
                    articleNotes[index] = similarOne
                }
                refresh()
            }
        }

        /**
         * Takes the new note's content but keeps the grouping fields (hasSimilar, similarNotes,
         * count) from the stored entry.
         */
        override fun onNoteUpdated(note: Note) {
            val index = articleNotes.indexOfFirst { it.id == note.id }
            if (index >= 0) {
                val oldNote = articleNotes[index]
                articleNotes[index] = note.copy(
                    hasSimilar = oldNote.hasSimilar,
                    similarNotes = oldNote.similarNotes,
                    count = oldNote.count
                )
                refresh()
            }
        }

        /**
         * The offset must match the leading items loadInitial adds. With the language switch,
         * position 5 maps to element index 2.
         */
        fun positionToElement(position: Int): HElement {
            // Items before the elements: cover, header and, if shown, the language switch
            val offset = if (article.supportMultiLanguage) {
                3
            } else {
                2
            }
            return elements().get(position - offset)
        }

        fun showAllElements() {
            hiddenElements.clear()
            refresh()
        }

    }

    /**
     * Builds the first page from local data without a network call, so both states are posted as
     * success right away.
     */
    override fun loadInitial(
        params: PageKeyedDataSource.LoadInitialParams<String>,
        callback: PageKeyedDataSource.LoadInitialCallback<String, Renderable>
    ) {
        debug("article ${articleEvent.docId} was initial")
        networkState.postValue(NetworkState.SUCCESS_STATE)
        initialLoad.postValue(NetworkState.SUCCESS_STATE)

        val items = mutableListOf<Renderable>()
        items += articleEvent.copy(type = "cover")
        items += articleEvent.copy(type = "header")
        if (articleEvent.article?.supportMultiLanguage == true) {
            items += articleEvent.copy(type = "languageMode")
        }
        items.addAll(elements)
        // A paid article ends with the payment item and passes no next key, so no further pages
        // load.
        if (articleEvent.needPay) {
            items += articleEvent.copy(type = "payment")
            callback.onResult(items, null, null)
        } else {
            if (AppConfigHolder.isFooterEnabled()) {
                items += articleEvent.copy(type = "footer")
            }

            if (!articleEvent.article?.writers.isNullOrEmpty()) {
                items += articleEvent.copy(type = "authors")
            }

            // Comments take priority over the related list, and the related list over the last
            // fallback. "similar" reaches loadOtherPage, which returns an empty result for it, and
            // onResult turns that into no items.
            val nextKey = if (AppConfigHolder.isCommentsEnabled()) {
                "comments"
            } else if (listInfo != null) {
                // The grid item for the context list goes in before its related events are
                // fetched.
                items += Event(type = "list", styleType = "grid", listInfo = listInfo)
                "sameList"
            } else {
                "similar"
            }

            callback.onResult(items, null, nextKey)
        }

    }

    private val listInfo: ListInfo?
        get() = articleEvent.contextListInfo

    /**
     * Returns an empty result; loadInitial above builds the first page itself.
     */
    override fun loadInitialPage(initialParams: PageKeyedDataSource.LoadInitialParams<String>): ApiResult {
        return ApiResult()
    }

    /**
     * The next key picks the endpoint, and each request asks for at most five events. Any other
     * key gets an empty result.
     */
    override fun loadOtherPage(pageUrl: String): ApiResult {
        when (pageUrl) {

            "comments" -> {
                val request = ApiRequest.builder("/v2/note.articleAnnotationEvents").apply {
                    params = mapOf(
                        "doc_id" to articleEvent.docId.toString(),
                        "max" to "5"
                    )
                }.build()

                return request.fetch<EventsResponse>()
            }

            "sameList" -> {
                val request = ApiRequest.builder("/v2/pool.article.relatedEvents").apply {
                    params = mapOf(
                        "doc_id" to articleEvent.docId.toString(),
                        "list_id" to listInfo?.listId.orEmpty(),
                        "max" to "5"
                    )
                }.build()

                return request.fetch<EventsResponse>()
            }
        }
        return ApiResult()
    }

    /**
     * Any result that is not an EventsResponse yields no items.
     */
    override fun onResult(
        pageUrl: String?,
        result: ApiResult
    ): List<Renderable> {
        val items = (result as? EventsResponse)?.events ?: emptyList()
        when (pageUrl) {
            "comments" -> {
                // A section header goes before comment events only when there are some, so an
                // empty page shows no lone header.
                if (items.isNotEmpty()) {
                    val all = mutableListOf(
                        Event(
                            type = "section",
                            section = Section(
                                title = "最新评论",
                                label = "text"
                            ) )
                    )
                    all.addAll(items)
                    return all
                } else {
                    return items
                }
            }
            else -> return items
        }
    }

}
