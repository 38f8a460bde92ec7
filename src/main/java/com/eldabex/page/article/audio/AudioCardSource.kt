/*
 * Turns one article event and its notes into a fixed list of card events and serves that list as a
 * single page. Factory keeps notes ordered by start, since its binary searches rely on that. Each
 * note callback changes notes and then invalidates the last created source, so paging calls
 * create() again and rebuilds the events. loadInitial hands back the whole list at once.
 * selectNote and findSelectedNotePosition read the events from the latest build, so their indices
 * match the current page.
 */
package com.eldabex.page.article.audio

import android.content.Context
import androidx.paging.DataSource
import androidx.paging.PageKeyedDataSource
import app.article.NoteSelectionCallback
import app.util.AppHelpers
import card.paging.CardLoader
import com.eldabex.api.ApiResult
import com.eldabex.model.Article
import com.eldabex.model.Event
import com.eldabex.model.Highlight
import com.eldabex.model.Note
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.info

class AudioCardSource(private val events: List<Event>) : CardLoader<Event>() {
    class Factory(private val articleEvent: Event) : CardLoader.SourceFactory<Event>(), NoteSelectionCallback, AnkoLogger {
        val article: Article
            get() = articleEvent.article!!

        var selectedNote: Note? = null
        var notes: MutableList<Note> = mutableListOf()
        var events: MutableList<Event> = mutableListOf()

        /**
         * Replaces events with header, intro (only when the article has HTML content), one card
         * per note in notes order, then footer; e.g. two notes with content give five cards, notes
         * at indices 2 and 3.
         */
        private fun buildEvents(): List<Event> {
            events = mutableListOf()
            events.add(articleEvent.copy(type = "header"))
            if (articleEvent.article!!.contentHtml != null) {
                events.add(articleEvent.copy(type = "intro"))
            }
            for (n in notes) {
                events.add(Event(type = "note", note = n))
            }
            events.add(articleEvent.copy(type = "footer"))
            debug("${events.size} cards $events")
            return events
        }

        private fun refresh() {
            // Does nothing until create() has produced a source. Any source created later is
            // rebuilt from the current notes. The source create() made is read, not
            // sourceLiveData, whose posted value may not have landed yet.
            createdSource?.invalidate()
        }

        /** The source create() made last; create() runs off the main thread. */
        @Volatile
        private var createdSource: AudioCardSource? = null

        /**
         * Each call rebuilds events from the current notes, records the source for refresh() and
         * posts it to sourceLiveData, which lands later.
         */
        override fun create(): DataSource<String, Event> {
            info { "create new paged list" }
            val source = AudioCardSource(buildEvents())
            createdSource = source
            sourceLiveData.postValue(source)
            return source
        }

        override fun isSelectedNote(noteId: Long): Boolean = selectedNote?.id == noteId

        override fun onNoteAdded(note: Note) = refresh()

        /**
         * A matching top-level note is replaced by its first similar note, which keeps the
         * remaining similars; e.g. removing A with similars [B, C] leaves B at A's index with
         * similars [C]. Otherwise the id is removed from the first similar list holding it.
         * Unknown ids change nothing and trigger no refresh.
         */
        override fun onNoteRemoved(note: Note) {
            var found = notes.indexOfFirst { it.id == note.id }
            if (found >= 0) {
                // 被删除的笔记是主笔记
                val similars = notes[found].similarNotes
                val primary = notes[found].similarNotes.firstOrNull()
                if (primary == null) {
                    // 独立的非空笔记
                    notes.removeAt(found)
                } else {
                    // 用第一个同义笔记替换它
                    primary.similarNotes = similars.drop(1)
                    notes[found] = primary
                }
                refresh()
            } else {
                // 同义笔记也要处理。
                for (n in notes) {
                    found = n.similarNotes.indexOfFirst { it.id == note.id }
                    if (found >= 0) {
                        n.similarNotes = n.similarNotes.filter { it.id != note.id }
                        refresh()
                        break
                    }
                }
            }
        }

        override fun onNoteUpdated(note: Note) {
            // The search needs notes sorted by start. A note with the same start replaces the one
            // there whatever its id; otherwise it is inserted at -found - 1, e.g. starts [10, 30]
            // and start 20 give -2, so index 1.
            var found = notes.binarySearch { it.start - note.start }
            if (found >= 0) {
                notes[found] = note
            } else {
                notes.add(-found - 1, note)
            }
            refresh()
        }

        /**
         * Copies into the existing list, so callers should pass notes already sorted by start.
         */
        override fun onNotesLoaded(notes: List<Note>) {
            this.notes.clear()
            this.notes.addAll(notes)
            refresh()
        }

        /**
         * The callback gets event indices, which are the adapter positions. The matching card is
         * reported true, and any other selected note card is reported false. selectedNote stays
         * null if no card matches.
         */
        override fun selectNote(noteId: Long, callback: (Int, Boolean) -> Unit) {
            selectedNote = null
            events.forEachIndexed { index, e ->
                if (e.type == "note") {
                    if (e.note!!.id == noteId) {
                        selectedNote = e.note
                        e.isSelected = true
                        callback(index, true)
                    } else if (e.isSelected == true) {
                        e.isSelected = false
                        callback(index, false)
                    }
                }
            }
        }

        override fun groupForNotes(): String? = "start"

        /**
         * Allows creation when no note starts exactly at the first mark's start, or when the note
         * there has no self note. An empty marks list throws NoSuchElementException.
         */
        override fun enableToCreate(context: Context, marks: List<Highlight>): Boolean {
            // 分析和查找所点击的笔记
            val first = marks.first().start
            val index = notes.binarySearch { it.start - first }
            return index < 0 || AppHelpers.findSelfNote(notes[index]) == null
        }

        /**
         * Returns the last note whose start is not after timestamp, e.g. starts [0, 50, 90] and 60
         * give the note at 50. Returns null when timestamp precedes every note.
         */
        fun findNoteByTimestamp(timestamp: Long): Note? {
            var noteFound: Note? = null
            for (note in notes) {
                if (note.start > timestamp) break
                else noteFound = note
            }
            return noteFound
        }

        /**
         * Gives -1 when nothing is selected or the selected note has no card in the current
         * events.
         */
        fun findSelectedNotePosition(): Int {
            if (selectedNote == null) return -1
            events.forEachIndexed { index, event ->
                if (event.type == "note" && event.note!!.id == selectedNote!!.id) return index
            }
            return -1
        }
    }

    /**
     * These return empty values, because the data comes from the in-memory list that loadInitial
     * serves.
     */
    override fun loadInitialPage(initialParams: PageKeyedDataSource.LoadInitialParams<String>): ApiResult = ApiResult()
    override fun loadOtherPage(pageUrl: String): ApiResult = ApiResult()
    override fun onResult(pageUrl: String?, result: ApiResult): List<Event> = emptyList()

    /**
     * Posts success to both states, then delivers everything as one page with null keys, so no
     * further pages are requested.
     */
    override fun loadInitial(params: PageKeyedDataSource.LoadInitialParams<String>, callback: PageKeyedDataSource.LoadInitialCallback<String, Event>) {
        networkState.postValue(NetworkState.SUCCESS_STATE)
        initialLoad.postValue(NetworkState.SUCCESS_STATE)
        callback.onResult(events, null, null)
    }
}
