package com.eldabex.api

import app.config.AppConfigHolder
import app.account2.AccountManager
import okhttp3.HttpUrl.Companion.toHttpUrl

private val config = OnlineApiConfig


// 获取所有参数
fun ApiRequest.allParams(): MutableMap<String, String> {
    val dst = mutableMapOf<String, String>()

    dst.putAll(AppConfigHolder.config.getExtraParams())

    AccountManager.instance.accountInfo.current()?.token?.let {
        // The account token is added only for non-anonymous requests. It goes in after the common
        // params, so it replaces any "token" key they carry.
        if (!isAnonymous) {
            dst["token"] = it
        }
    }

    val params = this.params

    // Request params are merged only for GET and go in last, so they win over common params and
    // the token on the same key.
    if (params != null && this.method == Method.GET) {
        dst.putAll(params)
    }

    return dst
}

fun ApiRequest.buildUrl(): String {
    // 有时候 url 写死到逻辑中
    url?.let { return it }

    val root = host.root
    // The root may carry a port, so it is parsed as a URL rather than set as a bare host.
    val httpBuilder = "https://$root/".toHttpUrl().newBuilder()

    // 按 / 或 \ 拆出各段路径
    path.let {
        // Expects a non-empty path. A single leading slash is dropped so the split below does not
        // begin with an empty piece before the first separator.
        val path = if (it[0] == '/') it.substring(1) else it
        path.split('/', '\\').forEach { segment -> httpBuilder.addEncodedPathSegment(segment) }
    }

    // encodedQuery
    val allParams = allParams()
    allParams.forEach { (k, v) ->
        httpBuilder.addQueryParameter(k, v)
    }
    return httpBuilder.build().toString()
}

@JvmName("buildUrlOf")
fun buildUrl(request: ApiRequest): String = request.buildUrl()

val Host.root: String
    get() = config.hostRoot(this)
