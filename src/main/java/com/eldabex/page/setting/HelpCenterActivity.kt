/*
 * Shows a list of help articles as tappable rows. onCreate shows the progress bar, picks a list id
 * from the account's pro status, and launches ArticlesLoader on Pool.UI with a filterEvents
 * request and this activity. showArticles turns each Event into a SingleLineCard row in the
 * content layout, each with its own click listener.
 */
package com.eldabex.page.setting

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.config.ViewIds
import app.account2.AccountManager
import app.card.single.SingleLineCard
import app.card.single.SingleLineItem
import app.setting.async.ArticleClickListener
import app.setting.async.ArticlesLoader
import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.model.Event
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.sdk27.coroutines.onClick

class HelpCenterActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help_center)
        setSupportActionBar(findViewById(ViewIds.toolbar))
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
        // Pro and non-pro accounts request different article lists; the choice is made once, at
        // creation, and is not rechecked later.
        val listId = if (AccountManager.instance.isPro()) "m638124" else "m638123"
        val loading = findViewById<ProgressBar>(ViewIds.loading)
        loading.visibility = View.VISIBLE
        val request = ApiRequest.Builder("/v2/pool.article.filterEvents")
                .setParams(mapOf("list_id" to listId, "max" to "30"))
                .build()
        GlobalScope.launch(
            Pool.UI,
            block = ArticlesLoader(
                PoolContext(this),
                request = request,
                activity = this
            )
        )
    }

    /**
     * Rows are appended and the layout is never cleared, so a second call adds duplicate rows; an
     * empty list adds nothing.
     */
    fun showArticles(items: List<Event>) {
        items.forEachIndexed { index, item ->
            val data = SingleLineItem(
                    title = item.article?.title ?: "",
                    hasDivider = true,
                    hasIndicator = false
            )
            val card = SingleLineCard(findViewById(ViewIds.content), null)
            // The position passed to bind is the item's index in this list.
            card.bind(card.containerView, data, index)
            // Each row's listener holds its own Event, so a tap opens that row's article.
            card.containerView.onClick(
                handler = ArticleClickListener(
                    item,
                    activity = this
                )
            )
            findViewById<LinearLayout>(ViewIds.content).addView(card.containerView)
        }
    }
}
