/*
 * Loads events by posting the given request body to the OPML parse endpoint. It logs the parsed
 * list at INFO and flattens it with AppHelpers.flattenEvents before paging receives it.
 */
package app.net.request

import androidx.paging.DataSource
import android.util.Log
import app.util.AppHelpers
import card.paging.CardLoader
import com.eldabex.api.ApiResult
import com.eldabex.card.event.EventsPageLoader
import com.eldabex.model.Event
import okhttp3.RequestBody

class OpmlParseLoader(body: RequestBody) : EventsPageLoader(
    url = "/v2/user.opml.parse",
    body = body
) {
    override fun onResult(query: String?, r: ApiResult): List<Event> {
        val list = super.onResult(query, r)
        val tag = loggerTag
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, "opml $list")
        }
        return AppHelpers.flattenEvents(list)
    }

    class OpmlParseLoaderFactory(val body: RequestBody) : CardLoader.SourceFactory<Event>() {
        /**
         * Each call builds a fresh loader over the same body and posts it to sourceLiveData, so
         * observers can reach the current source.
         */
        override fun create(): DataSource<String, Event> {
            val result = OpmlParseLoader(body)
            sourceLiveData.postValue(result)
            return result
        }
    }
}
