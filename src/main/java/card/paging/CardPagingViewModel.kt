/*
 * Builds a paged list of ten items per page from the source factory and exposes the load states of
 * whichever loader the factory last published.
 */
package card.paging

import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import androidx.paging.toLiveData

open class CardPagingViewModel<T>(val sourceFactory: CardLoader.SourceFactory<T>) :
    ViewModel() {

    val pagedList = sourceFactory.toLiveData(10)

    init {
        Transformations.switchMap(sourceFactory.sourceLiveData) { it.initialLoad }
    }

    val networkState = Transformations.switchMap(sourceFactory.sourceLiveData) { it.networkState }

    val initialLoad = Transformations.switchMap(sourceFactory.sourceLiveData) { it.initialLoad }
}
