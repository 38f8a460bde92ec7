/*
 * Replays the failed load of the factory's current loader, if one exists.
 */
package card.paging

class RetryAction<T>(private val viewModel: CardPagingViewModel<T>) : () -> Unit {
    override fun invoke() {
        viewModel.sourceFactory.sourceLiveData.value?.retryAllFailed()
    }
}
