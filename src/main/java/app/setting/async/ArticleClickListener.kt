/*
 * Opens the clicked event's article in WebActivity; an event with no article or no docId throws at
 * the !!.
 */
package app.setting.async

import android.view.View
import kotlinx.coroutines.CoroutineScope
import com.eldabex.model.Event
import com.eldabex.page.setting.HelpCenterActivity
import com.eldabex.page.web.WebActivity

class ArticleClickListener(private val event: Event, private val activity: HelpCenterActivity) : suspend (CoroutineScope, View?) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        WebActivity.openArticle(activity, event.article?.docId!!)
    }
}
