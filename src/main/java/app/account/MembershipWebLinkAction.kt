/*
 * Suspend click handler that opens an article in WebActivity from the membership screen; the
 * article id is a constant, so every click opens the same page.
 */
package app.account

import android.view.View
import com.eldabex.page.account.MembershipActivity
import com.eldabex.page.web.WebActivity
import kotlinx.coroutines.CoroutineScope

class MembershipWebLinkAction(private val activity: MembershipActivity) : suspend (CoroutineScope, View?) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        WebActivity.openArticle(activity, -2488014655455979164L)
    }
}
