/*
 * Runs API calls over OkHttp and hands the parsed result to a callback. netAlso moves the work
 * onto the Pool.NET context. There, netResult checks that the PoolContext is still alive, picks
 * getResult or postResult by method, and checks liveness again before returning. Both senders turn
 * any failure into an ApiResult with ok false and error code "network_error" rather than throwing.
 * ApiRequest is an immutable description of one call, made through a Builder or copy setters, and
 * it selects a client with longer timeouts when isSlowAction is set.
 */
package com.eldabex.api

import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.error
import java.util.concurrent.TimeUnit

/**
 * The callback runs after withContext returns, so it is back on the caller's context, and it gets
 * context.get() as its second argument. A null from netResult skips the callback, and an exception
 * thrown by the callback is printed and swallowed.
 */
internal suspend fun netAlso(context: PoolContext<*>, callback: (result: ApiResult, get: Any?) -> Unit, apiRequest: ApiRequest) {
    val responsePair = withContext(Pool.NET) {
        netResult(context, apiRequest)
    }
    if (responsePair != null) {
        try {
            callback(responsePair, context.get())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}


private fun netResult(
        context: PoolContext<*>,
        request: ApiRequest
): ApiResult? {
    // Checked before sending so a dead context costs no request, and checked again after, because
    // the context may die while the blocking call runs. Either way the caller sees null.
    if (!context.alive) {
        return null
    }
    val responsePair = when (request.method) {
        Method.GET -> getResult(request)
        else -> postResult(request)
    }
    if (!context.alive) {
        return null
    }
    return responsePair
}

private fun getResult(
        request: ApiRequest
): ApiResult {
    try {
        val call = okhttp3.Request.Builder().url(buildUrl(request)).build()
        val response = request.requestClient.newCall(call).execute()
        request.debug("get request finish, $call -> $response")
        if (response.isSuccessful) {
            // Only a successful reply is parsed. A null body or a null parse result fails its !!
            // and lands in the catch, as does any parse exception, giving the request-failure
            // message instead of the unreachable-service one.
            return ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!
        }else{
            // The body of a failed reply is never read, so the response is closed here to release
            // its connection.
            response.close()
            return ApiResult().apply {
                this.ok = false
                this.error = ErrorInfo("network_error", "无法访问服务")
            }
        }
    } catch (e: Throwable) {
        // Catching Throwable means errors as well as IO and parse exceptions become a failed
        // result.
        request.error("get request error", e)
        return ApiResult().apply {
            ok = false
            error = ErrorInfo("network_error", "请求异常")
        }
    }

}

private fun postResult(
        request: ApiRequest
): ApiResult {
    try {
        val requestBody : okhttp3.RequestBody
        // With a body, params ride along as extra multipart fields named "file" beside the part;
        // without one they become URL-encoded form fields, and null params give an empty form.
        if (request.body != null) {
            //文件请求
            val multipartBuilder = okhttp3.MultipartBody.Builder()
            multipartBuilder.setType(okhttp3.MultipartBody.FORM)
            multipartBuilder.addFormDataPart("file","file",request.body!!)
            request.params?.forEach {(key,value)->
                multipartBuilder.addFormDataPart(key,value)
            }
            requestBody=multipartBuilder.build()
        } else {
            val builder = okhttp3.FormBody.Builder()
            request.params?.forEach {(key,value)->
                builder.add(key,value)
            }
            requestBody = builder.build()
        }

        val call = okhttp3.Request.Builder().post(requestBody).url(buildUrl(request)).build()
        val response = request.requestClient.newCall(call).execute()
        request.debug("post request finish, $call -> $response")
        if (response.isSuccessful) {
            return ApiResult.jsonParser.adapter(ApiResult::class.java).fromJson(response.body!!.string())!!

        }else{
            response.close()
            return ApiResult().apply {
                this.ok = false
                this.error = ErrorInfo("network_error", "无法访问服务")
            }
        }
    } catch (e: Throwable) {
        request.error("post request error", e)
        return ApiResult().apply {
            this.ok = false
            this.error = ErrorInfo("network_error", "请求异常")
        }
    }
}

enum class Method { GET, POST }

/** The servers a request can go to; each one's root comes from OnlineApiConfig. */
enum class Host { API, WANDOUJIA, SHARE }

/** Where each Host lives: a setting (system property "eldabex.host.<name>"), named nowhere in the code. */
object OnlineApiConfig {
    /**
     * Throws when the property is absent, so a host must be configured before its root is asked
     * for.
     */
    fun hostRoot(host: Host): String =
        System.getProperty("eldabex.host." + host.name.lowercase())
            ?: throw IllegalStateException("no root set for host $host")
}

/**
 * One call to the API: GET puts params in the query; POST sends them as a form, or as a multipart
 * form beside [body] under "file". A request is fixed once built; its chain setters give changed
 * copies, and a [Builder] collects the parts first.
 */
class ApiRequest(
    val path: String = "",
    val params: Map<String, String>? = null,
    val method: Method = Method.GET,
    val url: String? = null,
    val host: Host = Host.API,
    val isAnonymous: Boolean = false,
    val body: RequestBody? = null,
    val isSlowAction: Boolean = false
) : AnkoLogger {
    /**
     * Read on each access, so a copy that changes isSlowAction switches client.
     */
    val requestClient: OkHttpClient
        get() = if (isSlowAction) slowClient else client

    constructor(init: Builder.() -> Unit) : this(Builder().apply(init))

    private constructor(builder: Builder) : this(builder.path, builder.params, builder.method, builder.url, builder.host, builder.isAnonymous, builder.body, builder.isSlowAction)

    /**
     * Builds a fresh request from this one's fields plus the change, leaving this one as it was.
     */
    private fun copy(change: Builder.() -> Unit) = Builder(this).apply(change).build()

    fun setUrl(url: String?): ApiRequest = copy { this.url = url }
    fun setParams(params: Map<String, String>?): ApiRequest = copy { this.params = params }
    fun param(key: String, value: String): ApiRequest = copy { param(key, value) }
    fun addParam(key: String, value: String): ApiRequest = param(key, value)
    fun build(): ApiRequest = this

    /** Collects a request's parts; each setter returns the builder. */
    class Builder(var path: String = "") {
        /**
         * JvmName renames the generated setters so they do not clash on the JVM with setParams,
         * setMethod and setUrl below, which take the same argument but return Builder.
         */
        @set:JvmName("assignParams")
        var params: Map<String, String>? = null
        @set:JvmName("assignMethod")
        var method: Method = Method.GET
        @set:JvmName("assignUrl")
        var url: String? = null
        var host: Host = Host.API
        var isAnonymous: Boolean = false
        var body: RequestBody? = null
        var isSlowAction: Boolean = false

        internal constructor(request: ApiRequest) : this(request.path) {
            params = request.params; method = request.method; url = request.url; host = request.host
            isAnonymous = request.isAnonymous; body = request.body; isSlowAction = request.isSlowAction
        }

        fun setPath(path: String): Builder = apply { this.path = path }
        fun setParams(params: Map<String, String>?): Builder = apply { this.params = params }
        fun setMethod(method: Method): Builder = apply { this.method = method }
        fun setUrl(url: String?): Builder = apply { this.url = url }
        /**
         * Adds into a new map each time. From null params, param("a","1") gives {a=1}, and a later
         * param("a","2") gives {a=2}, replacing rather than appending.
         */
        fun param(key: String, value: String): Builder = apply { params = (params ?: emptyMap()) + (key to value) }
        fun addParam(key: String, value: String): Builder = param(key, value)
        fun build(): ApiRequest = ApiRequest(this)
    }

    companion object {
        @JvmStatic
        val client: OkHttpClient = OkHttpClient()
        /**
         * newBuilder shares client's connection pool and dispatcher; only the read and write
         * timeouts rise to 60 seconds.
         */
        private val slowClient: OkHttpClient = client.newBuilder()
            .readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build()

        /**
         * Each of these shortcuts starts from just a path, with every other field at its default.
         */
        fun get(path: String = ""): ApiRequest = ApiRequest(path)
        fun create(path: String): ApiRequest = ApiRequest(path)
        fun builder(path: String): Builder = Builder(path)
        fun newBuilder(path: String): Builder = Builder(path)
        fun build(path: String, init: Builder.() -> Unit): ApiRequest = Builder(path).apply(init).build()
    }
}
