/*
 * Builds the paging view model for an OPML import, choosing its event source from the Uri.
 */
package app.net.request

import android.content.Context
import android.net.Uri
import card.paging.CardLoader
import card.paging.CardPagingViewModel
import com.eldabex.api.ApiStreamRequestBody
import com.eldabex.model.Event
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class OpmlImportViewModel(factory: CardLoader.SourceFactory<Event>) : CardPagingViewModel<Event>(factory) {
    class OpmlImportViewModelFactory(val context: Context, val uri: Uri) : ViewModelProvider.Factory {
        /**
         * http and https Uris are searched on the server by URL. Any other scheme, or none, is
         * read through the content resolver and uploaded as text/xml for parsing; a null stream
         * makes !! throw. The cast to T is unchecked, so this always returns an
         * OpmlImportViewModel.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            when (uri.scheme) {
                "http", "https" -> OpmlImportViewModel(UrlSearchLoader.UrlSearchLoaderFactory(uri.toString()))
                else -> OpmlImportViewModel(
                    OpmlParseLoader.OpmlParseLoaderFactory(
                        ApiStreamRequestBody(context.contentResolver.openInputStream(uri)!!, "text/xml")
                    )
                )
            } as T
    }
}
