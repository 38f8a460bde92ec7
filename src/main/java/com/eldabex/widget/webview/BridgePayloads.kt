/*
 * Gives each bridge call a typed shape for its JSON. Every request class extends Payload, so
 * callback names can come with any call, while Message and ParsedClipData stand apart from
 * Payload.
 */
package com.eldabex.widget.webview

/**
 * What a page passes to a `wx` call, as JSON: the names of its callbacks for success, failure and
 * completion, and each call's own fields.
 */
open class Payload {
    val success: String? = null
    val fail: String? = null
    val complete: String? = null
}

/**
 * Every parameter of the request classes has a default, so each can be built with no arguments.
 * Missing required text becomes an empty string and missing optional values become null.
 */
class Navigation(val url: String = "") : Payload()

class Feedback(val message: String? = null) : Payload()

/** Asks for [callback] to be called on each [event] (onUserChanged, onUserMarked, ...). */
class Observer(val event: String = "", val callback: String? = null) : Payload()

class ShareData(
    val type: String = "",
    val id: String = "",
    val title: String? = null,
    val desc: String? = null,
    val image: String? = null,
    val listId: String? = null,
    val publicationId: Int? = null
) : Payload()

class PageShow(val name: String = "") : Payload()

class AnalyticsData(val event: String = "", val params: Map<String, String>? = null) : Payload()

/** The state of one item, keyed by its id. */
class KeyBoolean(val key: String = "", val value: Boolean = false) : Payload()

/** A toast of [title]; [duration] in ms. */
class Toast(val title: String = "", val duration: Int? = null) : Payload()

class AudioData(val id: String = "", val url: String = "", val title: String? = null) : Payload()

/** What a page's observer is told: the [event], its [status] (added, removed, updated), the item's id and data. */
class Message(val event: String, val status: String, val id: String? = null, val data: Any? = null)

/**
 * text is required and url may be null; unlike the request classes, neither this class nor Message
 * has defaults.
 */
class ParsedClipData(val text: String, val url: String?)
