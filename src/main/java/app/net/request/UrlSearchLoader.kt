/*
 * Loads the events the server finds for one URL, sent as the url parameter. It logs them at INFO
 * and flattens them with AppHelpers.flattenEvents, as OpmlParseLoader does.
 */
package app.net.request

import androidx.paging.DataSource
import android.util.Log
import app.util.AppHelpers
import card.paging.CardLoader
import com.eldabex.api.ApiResult
import com.eldabex.card.event.EventsPageLoader
import com.eldabex.model.Event

class UrlSearchLoader(url: String) : EventsPageLoader(
    url = "/v2/pool.provider.searchByUrl",
    params = mapOf("url" to url)
) {

    override fun onResult(query: String?, r: ApiResult): List<Event> {
        val list = super.onResult(query, r)
        val tag = loggerTag
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, "search by url $list")
        }
        return AppHelpers.flattenEvents(list)
    }

    class UrlSearchLoaderFactory(val url: String) : CardLoader.SourceFactory<Event>() {
        /**
         * Each create call makes a new loader and posts it to sourceLiveData before returning it.
         */
        override fun create(): DataSource<String, Event> =
            UrlSearchLoader(url).also {
                sourceLiveData.postValue(it)
            }
    }
}
