/*
 * Sends note create, delete and clone requests to the server and reports their outcomes as Message
 * values on the messages LiveData. Each operation first records an analytics event through
 * trackMark, then runs a POST request asynchronously against the caller's context, or the
 * application context when there is no caller. Create and delete pass the result to the caller's
 * callback when the result holder still yields a container. They then show a toast and publish
 * ERROR on failure, or publish ADDED or REMOVED through onNoteMessage on success. Cloning is
 * handed to CloneNoteCoroutine with this manager.
 */
package app.note

import org.jetbrains.anko.AnkoLogger

import android.content.Context
import android.util.Log
import android.widget.Toast

import com.google.gson.Gson
import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.NoteResponse
import com.eldabex.api.Caller
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.asyncApi
import com.eldabex.model.Annotation
import com.eldabex.model.Highlight
import com.eldabex.model.Message
import com.eldabex.model.Note

import app.account2.AccountManager
import app.analytics.AnalyticsTracker
import app.net.toStringOrEmpty

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch


class NoteManager internal constructor(private val appContext: Context) : AnkoLogger {
    val gson = Gson()
    /**
     * Keyed by note id. The account observer in init empties it on every account change, so no
     * entry carries over from one account to the next.
     */
    private val noteStates = LinkedHashMap<Long, Boolean>()
    val messages = MutableLiveData<Message>()

    init {
        // LiveData delivers only to active observers, so an account change made while the process
        // lifecycle is not started is delivered when it becomes active again.
        AccountManager.instance.accountInfo.observe(ProcessLifecycleOwner.get(), object : Observer<Any?> {
            override fun onChanged(accountInfo: Any?) {
                noteStates.clear()
            }
        })
    }

    fun createNote(
        docId: Long? = null,
        topicId: Long? = null,
        marks: List<Highlight>? = null,
        annotation: Annotation? = null,
        title: String? = null,
        cover: String? = null,
        publicationId: Long? = null,
        listId: String? = null,
        extra: String? = null,
        caller: Caller? = null
    ) {
        // Only non-null arguments become request parameters, and the LinkedHashMap keeps them in
        // insertion order, which the log line shows.
        val params = LinkedHashMap<String, String>()
        if (marks != null) {
            params["marks"] = gson.toJson(marks) ?: ""
        }
        if (docId != null) {
            params["doc_id"] = docId.toString()
        }
        if (topicId != null) {
            params["topic_id"] = topicId.toString()
        }
        if (annotation != null) {
            params["annotation"] = gson.toJson(annotation) ?: ""
        }
        if (publicationId != null) {
            params["publication_id"] = publicationId.toString()
        }
        if (listId != null) {
            params["list_id"] = listId
        }
        if (title != null) {
            params["title"] = title
        }

        if (cover != null) {
            params["cover"] = cover
        }

        logI { "create note with $params" }

        // When marks is null or empty, or the first mark has no element type, 3 is used. For
        // example, createNote(docId = 5) calls trackMark(3, false, 5).
        val type = marks?.firstOrNull()?.element?.type ?: 3

        trackMark(type, false, docId)

        val callerContext = caller?.context ?: appContext
        val request = ApiRequest.Builder("/v2/note.create").apply {
            method = Method.POST
            this.params = params
        }.build()
        // The callback runs before the ok check, so the caller receives failed results as well as
        // successful ones.
        asyncApi<Context, NoteResponse>(callerContext, request) {
            val container = it.get()
            if (container != null) {
                caller?.callback?.invoke(result)
            }

            // A failure publishes an ERROR message keyed by docId only. A successful create
            // publishes ADDED with the new note.
            if (!result.ok) {
                if (container != null) {
                    Toast.makeText(container, container.getString(R.string.error_update_note), Toast.LENGTH_SHORT).show()
                }

                notifyError(docId = docId)
                return@asyncApi
            }

            logI { "create note success $result" }
            (result as? NoteResponse)?.note?.let { onNoteMessage(Message.Operation.ADDED, it) }
        }
    }

    /**
     * Uses setValue, which LiveData requires to be called on the main thread. onNoteMessage uses
     * postValue instead.
     */
    fun notifyError(noteId: Long? = null, docId: Long? = null) {
        messages.setValue(
            Message(
                operation = Message.Operation.ERROR,
                target = Message.Target.NOTE,
                id = noteId?.toString(),
                docId = docId
            )
        )
    }

    fun deleteNote(note: Note, caller: Caller?) {
        // Analytics are recorded before the request is sent, so they are recorded even if the
        // delete later fails.
        trackMark(note.noteType, true, note.docId)

        val callerContext = caller?.context ?: appContext
        val request = ApiRequest.Builder("/v2/note.delete").apply {
            method = Method.POST
            params = mapOf("note_id" to note.id.toString())
        }.build()
        asyncApi<Context, ApiResult>(callerContext, request) {
            val container = it.get()
            if (container != null) {
                caller?.callback?.invoke(result)
            }

            if (!result.ok) {
                if (container != null) {
                    Toast.makeText(container, container.getString(R.string.error_update_note), Toast.LENGTH_SHORT).show()
                }

                notifyError(noteId = note.id)
                return@asyncApi
            }

            logI { "note delete success $result" }

            onNoteMessage(Message.Operation.REMOVED, note)
        }
    }

    /** Marks the same passage as [note] for the user; the copy is published as ADDED. */
    fun cloneNote(note: Note, caller: Caller?) {
        trackMark(note.noteType, false, note.docId)

        val request = ApiRequest.Builder("/v2/note.clone").apply {
            method = Method.POST
            params = mapOf("note_id" to note.id.toString())
        }.build()
        val context = PoolContext(caller?.context ?: appContext)
        // The coroutine runs in GlobalScope on Pool.UI, so it is not cancelled when the caller's
        // screen goes away.
        GlobalScope.launch(Pool.UI) { CloneNoteCoroutine(context, request, this@NoteManager, caller).run() }
    }

    private fun trackMark(type: Int, unmark: Boolean, articleId: Long?) {
        // For example, an image note with unmark true gives "unmarked_image", and any other type
        // gives "unmarked_selection".
        var itemName = if (type == Note.NOTE_TYPE_IMAGE) {
            "marked_image"
        } else {
            "marked_selection"
        }

        if (unmark) {
            itemName = "un$itemName"
        }

        AnalyticsTracker.instance.trackItem(itemName, "article", articleId.toStringOrEmpty())
    }

    fun onNoteMessage(operation: Message.Operation, note: Note?) {
        logI { "receive note message $operation, note is $note" }
        // postValue can be called from any thread. If several values are posted before the main
        // thread runs, observers receive only the last one.
        messages.postValue(
            Message(
                operation = operation,
                target = Message.Target.NOTE,
                id = note?.id?.toString(),
                docId = note?.docId,
                data = note
            )
        )
    }

    // Info-level log under this class's logger tag
    private inline fun logI(message: () -> Any?) {
        val tag = loggerTag
        // Because the lambda is inlined, the message is built only when INFO logging is enabled
        // for the tag.
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, message()?.toString() ?: "null")
        }
    }

    companion object {
        /**
         * Reading this field before it is assigned throws UninitializedPropertyAccessException.
         * The constructor is internal, so instances are created only inside this module.
         */
        lateinit var instance: NoteManager
    }
}
