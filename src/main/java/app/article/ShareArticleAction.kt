/*
 * Suspend click action, shaped as a (scope, view) function, that shares the member article
 * fragment's article; both arguments are ignored.
 */
package app.article

import android.view.View
import kotlinx.coroutines.CoroutineScope

class ShareArticleAction(private val fragment: MemberArticleFragment) : suspend (CoroutineScope, View?) -> Unit {

    /**
     * Runs shareArticle in the caller's coroutine context.
     */
    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        fragment.shareArticle()
    }

}
