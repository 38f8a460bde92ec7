/*
 * Feeds a paged list of Event cards for one topic: the first page is built locally from the topic,
 * and later pages come from the network. loadInitial emits the topic cards and passes "posts" as
 * the next key, which loadOtherPage matches to request the topic's notes. Keys starting with
 * "http" are fetched as event pages. onResult turns either response into Events, putting a text
 * section header in front of any page whose response reports no previous page. The nested Factory
 * publishes each new source through sourceLiveData so that refresh can invalidate the current one.
 */
package com.eldabex.page.topic.card

import androidx.paging.DataSource
import androidx.paging.PageKeyedDataSource
import card.paging.CardLoader
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.EventsResponse
import com.eldabex.api.NotesResponse
import com.eldabex.api.fetch
import com.eldabex.model.Event
import com.eldabex.model.Section
import com.eldabex.model.Topic
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

class TopicCardSource(
    private val topic: Topic
) : CardLoader<Event>() {
    override fun loadInitialPage(initialParams: PageKeyedDataSource.LoadInitialParams<String>): ApiResult {
        return ApiResult()
    }

    /**
     * Chooses the request by page key: the literal "posts" key, a full URL, or anything else,
     * which gives a plain ApiResult that onResult turns into an empty list.
     */
    override fun loadOtherPage(pageUrl: String): ApiResult {
        return when {
            pageUrl == "posts" -> {
                // The topic id, sent as text, and with_reply=1 are the only parameters.
                ApiRequest.get("/v2/community.note.list")
                    .setParams(mapOf(
                        "topic_id" to topic.id.toString(),
                        "with_reply" to "1"
                    ))
                    .build().fetch<NotesResponse>()
            }
            pageUrl.startsWith("http") -> {
                // A URL key is fetched as it is and parsed as an events page rather than a notes
                // page.
                ApiRequest.get().setUrl(pageUrl).build().fetch<EventsResponse>()
            }
            else -> {
                ApiResult()
            }
        }
    }

    /**
     * The response type, not the page key, picks the branch; a null or empty list gives an empty
     * page, so a topic without notes gets no header.
     */
    override fun onResult(pageUrl: String?, result: ApiResult): List<Event> {
        return when (result) {
            is NotesResponse -> {
                val list = result.notes ?: return emptyList()
                if (list.isEmpty()) {
                    return emptyList()
                }
                // Only the first page gets the section header
                if (result.hasPrev) {
                    // Each note becomes a "note" Event with the note as the 19th constructor
                    // argument and every other field at zero, false or null.
                    list.map {
                        Event("note", 0, null, null, false, false, 0, null, false, 0F,
                            0, null, null, null, null, null, null, null,
                            it, null, null, null, null, null)
                    }
                } else {
                    // Capacity is list.size + 1 for the header plus all notes; for example, 20
                    // notes give a 21-item page with the header at index 0.
                    val arrayList = ArrayList<Event>(list.size + 1)
                    val section = Section("text", "最新评论")
                    arrayList.add(Event("section", 0, null, null, false, false, 0, null, false, 0F,
                        0, null, section, null, null, null, null, null, null,
                        null, null, null, null, null))
                    arrayList += list.map {
                        Event("note", 0, null, null, false, false, 0, null, false, 0F,
                            0, null, null, null, null, null, null, null,
                            it, null, null, null, null, null)
                    }
                    arrayList
                }
            }
            is EventsResponse -> {
                val list = result.events ?: return emptyList()
                if (list.isEmpty()) {
                    return emptyList()
                }
                // Event pages already hold Events, so only the header is added, under the same
                // hasPrev rule as notes.
                if (result.hasPrev) {
                    list
                } else {
                    val arrayList = ArrayList<Event>(list.size + 1)
                    val section = Section("text", "最新评论")
                    arrayList.add(Event("section", 0, null, null, false, false, 0, null, false, 0F,
                        0, null, section, null, null, null, null, null, null,
                        null, null, null, null, null))
                    arrayList += list
                    arrayList
                }
            }
            else -> {
                // Any other result, including the plain ApiResult from an unknown key, yields no
                // cards.
                emptyList()
            }
        }
    }

    override fun loadInitial(
        params: PageKeyedDataSource.LoadInitialParams<String>,
        callback: PageKeyedDataSource.LoadInitialCallback<String, Event>
    ) {
        // Both states are set to success at once because this page makes no network request.
        networkState.postValue(NetworkState.SUCCESS_STATE)
        initialLoad.postValue(NetworkState.SUCCESS_STATE)
        val list = arrayListOf<Event>()
        list += Event("topic", 0, "cover", null, false, false, 0, null, false, 0F,
            0, null, null, null, null, null, null, null,
            null, null, null, topic, null, null)
        list += Event("topic", 0, "info", null, false, false, 0, null, false, 0F, 0,
            null, null, null, null, null, null, null,
            null, null, null, topic, null, null)
        // Cover and info cards are always present; type 2 adds a vote card and type 3 a choice
        // card, so any other type starts with two cards.
        when (topic.type) {
            2 -> {
                list += Event("topic", 0, "vote", null, false, false, 0, null, false, 0F, 0,
                    null, null, null, null, null, null, null,
                    null, null, null, topic, null, null)
            }
            3 -> {
                list += Event("topic", 0, "choice", null, false, false, 0, null, false, 0F, 0,
                    null, null, null, null, null, null, null,
                    null, null, null, topic, null, null)
            }
        }
        // There is no previous key, and "posts" is the next key, which leads to the notes request
        // in loadOtherPage.
        callback.onResult(list, null, "posts")
    }

    class Factory(
        var topic: Topic
    ) : SourceFactory<Event>(), AnkoLogger {
        /**
         * Each call builds a fresh source from the current topic, so reassigning topic before
         * refresh makes the next source use it.
         */
        override fun create(): DataSource<String, Event> {
            info("create new paged list")
            return TopicCardSource(topic).also {
                sourceLiveData.postValue(it)
            }
        }

        fun refresh() {
            // Does nothing when no source has been published yet, because value is still null.
            sourceLiveData.value?.invalidate()
        }
    }
}
