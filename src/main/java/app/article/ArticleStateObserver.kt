/*
 * Turns the article load state into the activity's content. On SUCCESS it hides the progress bar.
 * For a story article with no logged-in user, it opens login and finishes the activity. Otherwise
 * it replaces the container with a fragment chosen by article kind, passing it the article id. On
 * FAILED it hides the progress bar and shows the message in the jumbotron.
 */
package app.article

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import app.account2.AccountManager
import app.net.updateJumbotron
import card.paging.CardLoader
import card.paging.CardLoader.NetworkState
import com.eldabex.R
import com.eldabex.page.account.LoginActivity
import com.eldabex.page.article.ArticleActivity

class ArticleStateObserver(val activity: ArticleActivity, val articleId: Long) : Observer<NetworkState> {
    override fun onChanged(model: NetworkState?) {
        // Only a loaded or failed article changes the screen; other states are ignored
        when (model!!.status) {
            CardLoader.LoadStatus.SUCCESS -> {
                val loading = activity.findViewById<ProgressBar>(R.id.loading)
                loading.visibility = View.GONE
                val viewModel = activity.viewModel
                // Story articles need a logged-in account; without one the user goes to
                // LoginActivity and this activity is finished.
                if (viewModel.isStory && !AccountManager.instance.isLogin()) {
                    LoginActivity.start(activity, "other")
                    activity.finish()
                } else {
                    val isAudio = viewModel.getArticle()?.contentType == "audio"
                    var fragment: Fragment
                    // Story takes priority over content type: a story whose contentType is audio
                    // still gets MemberArticleFragment.
                    fragment = if (viewModel.isStory) {
                        MemberArticleFragment()
                    } else if (isAudio) {
                        ArticleAudioFragment()
                    } else {
                        ArticleFragment()
                    }
                    // The article id is handed to the new fragment under the key id.
                    fragment.arguments = Bundle().apply { putLong("id", articleId) }
                    val transaction = activity.supportFragmentManager.beginTransaction()
                            .replace(R.id.container, fragment, null)
                    transaction.commit()
                }
            }
            CardLoader.LoadStatus.FAILED -> {
                val loading = activity.findViewById<ProgressBar>(R.id.loading)
                loading.visibility = View.GONE
                val jumbotron = activity.findViewById<LinearLayout>(R.id.jumbotron)
                // When msg is null, a fixed default tip is shown instead.
                jumbotron.updateJumbotron(tip = model.msg ?: "文章已经删除。")
            }
            else -> {}
        }
    }
}
