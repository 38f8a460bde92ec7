/*
 * Shows a member article in a WebView, locked to landscape, with share, favorite and close
 * buttons. When it starts, it needs an event from the view model: without one it finishes the
 * activity before touching any view. It marks unread articles as read, then builds the page
 * address from the article URL, the account token and an optional brand colour. The WebView is
 * registered with the bridge before the page loads and is destroyed when the view goes away.
 */
package app.article

import org.jetbrains.anko.sdk27.coroutines.onClick
import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import app.action.ArticleReadManager
import app.action.FavoriteImageClickListener
import app.account2.AccountManager
import app.config.ViewIds
import app.util.AppHelpers
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.eldabex.R
import com.eldabex.page.article.raml.ArticleDetailSource
import com.eldabex.widget.webview.WebViewBridge
import com.eldabex.widget.webview.WebViewContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.warn
import java.net.URLEncoder

class MemberArticleFragment : BaseArticleFragment(), WebViewContext, AnkoLogger {

    override fun activity(): Activity? = activity
    override fun fragment(): Fragment = this
    override fun startPullDownRefresh() = Unit
    override fun stopPullDownRefresh() = Unit
    override val pullDownRefreshObserver = MutableLiveData<Boolean>()

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Because run is inline, the bare return exits onActivityCreated itself, so the code below
        // can rely on event being non-null (see event!! below).
        run {
            val event = viewModel.event
            if (event == null) {
                warn { "article was clear" }
                activity?.finish()
                return
            } else return@run
        }

        requireActivity().also {
            // The orientation is forced on the host activity, so it stays landscape while this
            // fragment is shown.
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        // A factory already held by the view model is reused, so only the first pass builds one;
        // that same object also becomes the note listener.
        viewModel.also {
            if (it.articleDetailFactory == null) {
                it.articleDetailFactory = ArticleDetailSource.Factory(it.event!!)
            }
            it.noteListener = it.articleDetailFactory
        }

        // The comparison with true also treats a null isRead as unread, so the submit runs then
        // too.
        if (viewModel.event?.isRead != true) {
            ArticleReadManager.instance.submit(viewModel.docId, true, null)
        }

        run {
            activity?.findViewById<Toolbar>(R.id.toolbar)?.visibility = View.GONE
        }

        ViewIds.action_share.let { shareId ->
            requireView().findViewById<ImageView>(shareId).also { button ->
                button.onClick(handler = ShareArticleAction(this))
            }
        }
        // The article and its docId are force-unwrapped here; the guard above only checked the
        // event, so a missing article throws.
        ViewIds.mark_button.let { shareId ->
            requireView().findViewById<ImageView>(shareId).also { button ->
                val article = viewModel.getArticle()!!
                val articleId = article.docId!!
                AppHelpers.updateImageMarked(button, articleId, false)
                button.setOnClickListener(FavoriteImageClickListener(button, articleId))
            }
        }


        ViewIds.action_close.let { closeId ->
            requireView().findViewById<FloatingActionButton>(closeId).also { button ->
                button.onClick { activity?.onBackPressed() }
            }
        }


        ViewIds.web_view.let { webViewId ->
            requireView().findViewById<WebView>(webViewId).also { webView ->
                WebViewBridge.register(webView, null)
            }
        }

        // With no signed-in account the token is empty, so the address still ends with "?token=".
        val token = AccountManager.instance.accountInfo.value?.token ?: ""
        // For example, article URL W, token abc and colour #112233 give
        // "W?token=abc&brandColor=%23112233"; with a null or empty colour the brandColor part is
        // left out.
        val webUrl = run {
            val builder = StringBuilder()
                    .append(viewModel.getArticle()?.webUrl)
                    .append("?token=")
                    .append(token)
            val color = viewModel.getArticle()?.backgroundColor
            if (!color.isNullOrEmpty()) {
                builder.append("&brandColor=").append(URLEncoder.encode(viewModel.getArticle()?.backgroundColor, "UTF-8"))
            }
            builder.toString()
        }
        // the account token is masked in the log line
        info { "story web url is ${webUrl.replace("?token=$token", "?token=***")}" }
        // This looks up the same WebView that was registered with the bridge above, so bridge
        // calls are in place before the page starts loading.
        requireView().findViewById<WebView>(ViewIds.web_view).loadUrl(webUrl)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_article_story, container, false)
    }

    /**
     * The safe call skips destroy when no view is attached.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        view?.findViewById<WebView>(ViewIds.web_view)?.also { it.destroy() }
    }
}
