/*
 * Reads EXTRA_TEXT and any EXTRA_STREAM uris from the share intent. If there are streams, each one
 * is uploaded in its own request handled by UploadImageCoroutine, which receives the whole list.
 * Otherwise, the first URL in the text is fetched as an article by UploadDocCoroutine.
 * onUploadDone builds the note from the text and from article and images as they stand when it
 * runs. showToast closes the activity.
 */
package com.eldabex.page.note

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.note.NoteManager
import app.note.handlers.UploadDocCoroutine
import app.note.handlers.UploadImageCoroutine
import app.util.AppHelpers
import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiStreamRequestBody
import com.eldabex.api.Caller
import com.eldabex.api.Method
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.model.Annotation
import com.eldabex.model.Article
import com.eldabex.model.Image
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Makes a note of what another app shares: a shared link is read as an article and the shared
 * text noted on it; shared images are uploaded and noted together.
 */
class AddNoteActivity : AppCompatActivity() {
    var article: Article? = null
    val images = mutableListOf<Image>()
    private var text: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_note)
        text = intent.getStringExtra(Intent.EXTRA_TEXT)
        val streams = when (intent.action) {
            // ACTION_SEND_MULTIPLE gives a list; any other action gives at most one uri. A missing
            // extra gives an empty list.
            Intent.ACTION_SEND_MULTIPLE -> intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
            else -> listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        }
        val poolContext = PoolContext(this)
        if (streams.isNotEmpty()) {
            streams.forEach { uri ->
                val request = ApiRequest.Builder("/v1/quiz.image.upload").apply {
                    method = Method.POST
                    // The key is 16 of the UUID's 32 hex digits, with dashes removed, followed by
                    // ".jpg".
                    params = mapOf("key" to UUID.randomUUID().toString().replace("-", "").take(16) + ".jpg")
                    body = ApiStreamRequestBody(contentResolver.openInputStream(uri)!!, "image/jpeg")
                    isSlowAction = true
                }.build()
                GlobalScope.launch(Pool.UI) { UploadImageCoroutine(poolContext, request, this@AddNoteActivity, streams)() }
            }
            // When there are streams, the text is never searched for a URL, but it still becomes
            // the note's text.
            return
        }
        val url = AppHelpers.extractUrl(text)
        if (url == null) {
            // Nothing is sent, and the activity stays open showing the message.
            showError("没有可以记下的内容")
            return
        }
        val request = ApiRequest("/v2/cubita.article.fetch", mapOf("url" to url))
        GlobalScope.launch(Pool.UI) { UploadDocCoroutine(poolContext, request, this@AddNoteActivity)() }
    }

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        // Every toast also finishes the activity.
        finish()
    }

    fun showError(message: String) {
        findViewById<TextView>(R.id.message).text = message
    }

    /** Everything shared is on the server: the note is made of it. */
    fun onUploadDone() {
        // toList takes a snapshot of the images. An empty list becomes null, so a text-only note
        // carries no image list.
        val annotation = Annotation(text = text, images = images.toList().takeIf { it.isNotEmpty() })
        // docId is null when no article was set. On success the activity toasts and closes. On
        // failure it shows the server's description, or a fallback message, and stays open.
        NoteManager.instance.createNote(docId = article?.docId, annotation = annotation, caller = Caller(this) { result ->
            if (result.ok) showToast("已记为笔记") else showError(result.error?.desc ?: "保存失败")
        })
    }
}
