package app.setting.async

import android.view.View
import com.eldabex.model.Event
import com.eldabex.page.setting.HelpCenterActivity
import com.eldabex.page.web.WebActivity

class ArticleClickListener(private val event: Event, private val activity: HelpCenterActivity) {
    operator fun invoke(view: View) {
        // The event must have an article with a non-null docId.
        WebActivity.openArticle(activity, event.article?.docId!!)
    }
}
