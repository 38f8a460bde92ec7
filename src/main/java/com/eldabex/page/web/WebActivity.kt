/*
 * Shows a web page inside a fragment, or first asks the API to turn the page into an article and
 * opens the article screen instead. The intent extras "url" and "parseAsDoc" written by
 * createIntent decide what onCreate does. WebFragment gets the same url whenever parseAsDoc is
 * false, or when the fetch returns no usable article id. Back presses go to the fragment through
 * WebViewContext first, then to the activity. A PoolContext tied to the activity lets the
 * background fetch drop its result once the activity is gone.
 */
package com.eldabex.page.web

import app.util.AppHelpers
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.eldabex.R
import com.eldabex.api.AddArticleResponse
import com.eldabex.api.ApiRequest
import com.eldabex.api.Method
import com.eldabex.api.fetch
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import app.net.hideAsModal
import app.net.isAsModal
import com.eldabex.page.article.ArticleActivity
import app.ui.theme.ThemeHelper
import app.web.refresh.WebFragment
import com.eldabex.widget.webview.WebViewContext
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.intentFor

class WebActivity : AppCompatActivity(), AnkoLogger {

    companion object {
        /**
         * The url extra is only written when non-null, but onCreate reads it back into a non-null
         * String on both display paths, so callers need to pass a url.
         */
        fun createIntent(context: Context, url: String?, parseAsDoc: Boolean): Intent = context.intentFor<WebActivity>().apply {
            if (url != null) {
                putExtra("url", url)
            }
            putExtra("parseAsDoc", parseAsDoc)
        }

        fun openArticle(context: Context, id: Long) {
            val url = "https://articles.example/articles/$id/?fulltext=1&embed=1"
            context.startActivity(createIntent(context, url, false))
        }

        private fun hideLoadingBar(activity: WebActivity) {
            val progress = activity.findViewById<ProgressBar>(R.id.loading)
            progress.visibility = View.GONE
        }
    }

    /**
     * replace swaps out whatever fragment is currently in R.id.container, and the url reaches
     * WebFragment only through its arguments bundle.
     */
    private fun showWebFragment() =supportFragmentManager.beginTransaction().apply {
        val url: String = intent.getStringExtra("url")
        val fragment = WebFragment().apply {
            arguments = Bundle().apply {
                putString("url", url)
            }
        }
        replace(R.id.container, fragment, null)
    }.commit()


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        info { "choose receive event $requestCode $resultCode $data" }
    }


    override fun onBackPressed() {
        // The cast is nullable, so an empty container falls through to the default back handling.
        val f = supportFragmentManager.findFragmentById(R.id.container) as WebViewContext?
        if (f != null) {
            // A true result means the fragment consumed the back press, and the activity stays
            // open.
            if (f.onBackPressed()) return
        }
        super.onBackPressed()
        // hideAsModal runs after the default back handling, and only for intents marked as modal.
        if (intent.isAsModal()) {
            hideAsModal()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeHelper.instance.initContextPool(this)
        this.setContentView(R.layout.activity_web_view)
        // This runs only on first creation, because after recreation the fragment manager restores
        // the existing fragment and adding another would duplicate it.
        if (savedInstanceState == null) {

            val dooc = intent.getBooleanExtra("parseAsDoc", false)

            if (dooc) {
                findViewById<ProgressBar>(R.id.loading).apply {
                    visibility = View.VISIBLE
                }

                val url: String = intent.getStringExtra("url")
                val req = ApiRequest.Builder().apply {
                    method = Method.GET
                    path = "/v2/cubita.article.fetch"
                    params = mapOf("url" to url)
                }.build()
                val poolCtx = PoolContext(this)
                // The coroutine starts on Pool.UI so it can touch views, and the request itself
                // runs on Pool.NET.
                GlobalScope.launch(Pool.UI) {

                    val result =  withContext(Pool.NET) {
                        // Liveness is checked both before and after the request, so a finished
                        // activity yields null either way.
                        if (poolCtx.alive) {
                            // drop the result if the activity went away during the request
                            req.fetch<AddArticleResponse>().takeIf { poolCtx.alive }
                        } else {
                            null
                        }
                    }

                    // A null result means the activity went away, so nothing touches its views.
                    if (result == null) {
                        return@launch
                    }
                    try {
                        hideLoadingBar(this@WebActivity)
                        // The article screen opens only for an ok response with a non-empty
                        // articleId. Every other outcome falls through to showing the url as a
                        // plain web page.
                        if (result.ok) {
                            when (result) {
                                is AddArticleResponse -> {
                                    val id = result.article.articleId
                                    if (!id.isNullOrEmpty()) {
                                        ArticleActivity.start(
                                            this@WebActivity,
                                            id.toLong()
                                        )
                                        finish()
                                        return@launch
                                    }
                                }
                                else -> {
                                }
                            }
                        }
                        showWebFragment()
                    } catch (e: Exception) {
                        // Exceptions are only printed, and the loading bar is not shown again.
                        e.printStackTrace()
                    }
                }
            } else {
                showWebFragment()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AppHelpers.markScreenResumed(this)
    }
}
