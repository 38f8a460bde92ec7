package app.article

import android.view.View
import kotlinx.coroutines.CoroutineScope

class ProcessToolbarCoroutine(private val fragment: MemberArticleFragment) {

    /**
     * Runs shareArticle in the caller's coroutine context.
     */
    suspend operator fun invoke(scope: CoroutineScope, view: View?) {
        fragment.shareArticle()
    }

}
