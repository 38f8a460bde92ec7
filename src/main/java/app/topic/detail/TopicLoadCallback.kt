/*
 * Handles the result of the first topic load for TopicActivity. On success it hides the loading
 * spinner and replaces whatever is in the container with a new TopicDetailFragment whose arguments
 * carry the topic id. On failure it shows a short toast with the server's error description, or a
 * fixed fallback text when there is none.
 */
package app.topic.detail

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import com.eldabex.R
import com.eldabex.api.ApiResult
import com.eldabex.page.topic.TopicActivity
import app.config.ViewIds

class TopicLoadCallback(
    private val activity: TopicActivity,
    private val topicId: Long
) : (ApiResult) -> Unit {

    override fun invoke(result: ApiResult) {
        if (result.ok) {
            val loading: ProgressBar = activity.findViewById(ViewIds.loading)
            loading.visibility = View.GONE

            activity.supportFragmentManager
                .beginTransaction()
                .replace(
                    R.id.container,
                    TopicDetailFragment().apply {
                        arguments =
                            Bundle().apply {
                                putLong("id", topicId)
                            }
                    },
                    null
                )
                .commit()
        } else {
            Toast.makeText(
                activity, result.error?.desc ?: "话题加载错误",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

}
