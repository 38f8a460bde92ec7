package com.eldabex.api

import app.config.AppConfigHolder
import app.account2.AccountManager
import v.l0.b
import v.v_2

private val config = OnlineApiConfig


// 获取所有参数
fun ApiRequest.allParams(): MutableMap<String, String> {
    val dst = mutableMapOf<String, String>()

    dst.putAll(AppConfigHolder.config.commonParams())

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

    val httpBuilder = v_2.a()
    httpBuilder.g("https")
    val root = host.root

    httpBuilder.d(root)

    // 按 / 或 \ 拆出各段路径
    path.let {
        // Expects a non-empty path. A single leading slash is dropped so the split below does not
        // begin with an empty piece before the first separator.
        val path = if (it[0] == '/') it.substring(1) else it
        var pos = 0
        while (pos <= path.length) {
            val nextPos = b.i(path, "/\\", pos, path.length)
            httpBuilder.f(path, pos, nextPos, nextPos < path.length, true)
            pos = nextPos + 1
        }
    }

    // encodedQuery
    val allParams = allParams()
    // Each entry adds its name and then its value, so the list alternates name and value.
    allParams.forEach { (k, v) ->
        val queryNamesAndValues = httpBuilder.g
        if (queryNamesAndValues == null) {
            httpBuilder.g = mutableListOf()
        }
        httpBuilder.g!!.add(v_2.b.a(v_2.k, k, 0, 0, " !\"#$&'(),/:;<=>?@[]\\^`{|}~", false, false, true, false, null, 219))
        httpBuilder.g!!.add(if (v == null) null else v_2.b.a(v_2.k, v, 0, 0, " !\"#$&'(),/:;<=>?@[]\\^`{|}~", false, false, true, false, null, 219))
    }
    return httpBuilder.a().i_2
}

val Host.root: String
    get() = config.hostRoot(this)
