/*
 * Sends a note-creation API request on the network pool and returns to the calling coroutine's
 * context to act on the result. A GET puts everything in the built URL, while a POST sends a
 * multipart body when a file is attached and a plain form otherwise. Every outcome, including
 * thrown errors, becomes an ApiResult, and failures carry ok = false and an ErrorInfo. The pool
 * context's alive flag is checked before and after the call, and a null result ends the work. A
 * non-null result drives the caller's callback, an error toast, and NoteManager's error or ADDED
 * notification.
 */
package app.note

import org.jetbrains.anko.AnkoLogger

import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import org.jetbrains.anko.info

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Method
import com.eldabex.api.NoteResponse
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.api.buildUrl
import com.eldabex.model.Message
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Request

suspend fun createNoteCoroutine(poolContext:PoolContext<*>,request: ApiRequest,noteManager: NoteManager,caller:Caller?,noteId:Long?){
    val presult = withContext(Pool.NET) {
        // Skips the request if the context is already dead; the resulting null makes the code
        // after withContext do nothing.
        if(!poolContext.alive)
            return@withContext null
        val result = try {
            if (request.method == Method.GET) {
                val url = request.buildUrl()
                val requestx = Request.Builder().url(url).build()
                val response = request.requestClient.newCall(requestx)
                val res = response.execute()
                request.debug("get request finish, $requestx -> $res")
                if (res.isSuccessful) {
                    if (res.isSuccessful) {
                        // A 2xx body is parsed as NoteResponse; a missing body or a null parse
                        // throws, and the catch below turns that into a network_error result.
                        ApiResult.jsonParser.adapter(NoteResponse::class.java).fromJson(res.body?.string()!!)!!
                    } else {
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("request_error", "网络错误")
                        }
                    }
                } else {
                    // Non-2xx responses are closed here because their body is never read.
                    res.close()
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("network_error", "无法访问服务")
                    }
                }
            } else {
                // With a file body, the file goes in a part named "file" and each param becomes an
                // extra form field; without one, params are form-encoded, and null params add
                // nothing.
                val body = if (request.body != null) {
                    val multipart = MultipartBody.Builder()
                    multipart.setType(MultipartBody.FORM)
                    multipart.addFormDataPart("file", "file", request.body!!)
                    request.params?.forEach { (k, v) ->
                        multipart.addFormDataPart(k, v)
                    }
                    multipart.build()
                } else {
                    val form = FormBody.Builder()
                    request.params?.forEach { (k, v1) ->
                        form.add(k, v1)
                    }
                    form.build()
                }
                val httpRequest = Request.Builder().apply {
                    post(body)
                    url(request.buildUrl())
                }.build()
                val response = request.requestClient.newCall(httpRequest).execute()
                request.debug("post request finish, $httpRequest -> $response")
                if (response.isSuccessful) {
                    if (response.isSuccessful) {
                        ApiResult.jsonParser.adapter(NoteResponse::class.java).fromJson(response.body?.string()!!)!!
                    } else {
                        ApiResult().apply {
                            ok = false
                            error = ErrorInfo("request_error", "网络错误")
                        }
                    }
                } else {
                    response.close()
                    ApiResult().apply {
                        ok = false
                        error = ErrorInfo("network_error", "无法访问服务")
                    }
                }
            }
        } catch (e: Throwable) {
            // Any Throwable, including parse failures and failed !! checks, is logged with the
            // request method and mapped to a failed result instead of propagating.
            request.error(if (request.method == Method.GET) "get request error" else "post request error", e)
            ApiResult().apply {
                ok = false
                error = ErrorInfo("network_error", "请求异常")
            }
        }
        // drop the result if the pool context died while the request ran
        result.takeIf { poolContext.alive }
    }
    if(presult!=null){
        try {
            // poolContext.get() may give null; the callback and toast are then skipped, but
            // notifyError or onNoteMessage still run.
            val context = poolContext.get() as Context?
            if (context != null) {
                caller?.callback?.invoke(presult)
            }
            if(!presult.ok){
                if (context != null) {
                    Toast.makeText(context, context.getString(R.string.error_create_note), Toast.LENGTH_SHORT).show()
                }
                noteManager.notifyError(noteId = noteId)
            }else{
                // A successful result that is not a NoteResponse gets no handling here.
                if(presult is NoteResponse){
                    val tag = AnkoLogger.getTag(noteManager.javaClass)
                    // The log line uses the Anko tag of the NoteManager class and is written only
                    // when that tag is loggable at INFO.
                    if(Log.isLoggable(tag, Log.INFO)){
                        Log.i(tag, "create note success $presult")
                    }
                    val note = presult.note
                    noteManager.onNoteMessage(Message.Operation.ADDED, note)
                }
            }
        } catch (e: Exception) {
            // Exceptions from the callback or manager handling are printed and swallowed, so they
            // never reach the launching coroutine.
            e.printStackTrace()
        }
    }
}
