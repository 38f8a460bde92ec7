/*
 * After a successful reload, refreshes the fragment's card source so the list pages again, and
 * failures are ignored.
 */
package app.topic.detail

import com.eldabex.api.ApiResult

class TopicRefreshCallback(
    private val fragment: TopicDetailFragment
) : (ApiResult) -> Unit {

    override fun invoke(apiResult: ApiResult) {
        if (apiResult.ok) {
            val factory = fragment.viewModel.cardFactory
            factory?.refresh()
        }
    }
}
