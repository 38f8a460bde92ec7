/*
 * Loads pages of events for a card list. The first request goes to the configured path with its
 * query params, or is posted when a body is set. Each later page is fetched from the address
 * string passed as the page key. Every response is processed before its event list is handed back.
 */
package com.eldabex.card.event

import card.paging.CardLoader
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.EventsResponse
import com.eldabex.api.Method
import com.eldabex.api.fetch
import com.eldabex.model.Event
import okhttp3.RequestBody

/**
 * Pages of events: the first from [url] (a path, with [params], or posting [body]), the next ones
 * from the address each page names.
 */
open class EventsPageLoader(
    private val url: String,
    private val params: Map<String, String>? = null,
    private val body: RequestBody? = null
) : CardLoader<Event>() {

    override fun loadInitialPage(params: LoadInitialParams<String>): ApiResult =
        ApiRequest.Builder(url).apply {
            this.params = this@EventsPageLoader.params
            // Only a non-null body switches the request to POST.
            if (this@EventsPageLoader.body != null) {
                method = Method.POST
                this.body = this@EventsPageLoader.body
            }
        }.build().fetch<EventsResponse>()

    /**
     * The key is a full address taken from the previous page, so no path or params of this loader
     * are added to it.
     */
    override fun loadOtherPage(key: String): ApiResult = ApiRequest.Builder().setUrl(key).build().fetch<EventsResponse>()

    /**
     * A result that is not an EventsResponse, such as an error result, gives an empty list.
     * Otherwise process() runs on the response before its events are read.
     */
    override fun onResult(query: String?, r: ApiResult): List<Event> =
        (r as? EventsResponse)?.also { it.process() }?.events ?: emptyList()
}
