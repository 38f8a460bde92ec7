/*
 * Shows one article by id. It loads the article through an ArticleNoteViewModel built by a factory
 * keyed on that id, and ArticleStateObserver handles the results. The extras id, listId, noteId
 * and noteType, written by createIntent, drive the query and an optional jump straight into a note
 * detail screen. The activity also reports shown and resumed screen events and releases Jzvd
 * videos when paused. Back presses go to video, then the fragment, then default and modal
 * handling.
 */
package com.eldabex.page.article

import app.util.AppHelpers
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import app.util.AppHelpers.markScreenResumed
import app.util.AppHelpers.markScreenShown
import app.config.ViewIds
import app.net.hideAsModal
import app.net.isAsModal
import app.article.ArticleStateObserver
import app.article.ArticleNoteViewModel
import app.article.BaseArticleFragment
import app.ui.theme.ThemeHelper
import com.google.android.material.appbar.MaterialToolbar
import com.eldabex.R
import com.eldabex.page.fragment.FragmentDetailActivity
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.jetbrains.anko.intentFor
import cn.jzvd.Jzvd

class ArticleActivity : AppCompatActivity(), AnkoLogger {

    lateinit var viewModel: ArticleNoteViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This runs before setContentView, so any theme setup it does is in place when the layout
        // inflates.
        ThemeHelper.instance.initContextPool(this)

        setContentView(R.layout.activity_article)

        setSupportActionBar(findViewById<MaterialToolbar>(ViewIds.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<MaterialToolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            finish()
        }

        findViewById<MaterialToolbar>(ViewIds.toolbar).title = ""

        // With no extras, or no id key, getLong yields 0, so the path becomes /articles/0/.
        markScreenShown(this, "/articles/${intent?.extras?.getLong("id") ?: 0L}/")

        val id = intent?.extras?.getLong("id") ?: 0L

        // The factory receives id, so a missing id still builds a view model for article 0.
        viewModel = ViewModelProviders.of(this, ArticleNoteViewModel.ViewModelFactory(id))[ArticleNoteViewModel::class.java]
        // The observer is bound to this activity's lifecycle, so LiveData stops delivering to it
        // once the activity is destroyed.
        viewModel.resultLiveData.observe(this, ArticleStateObserver(this, id))

        val listId = intent?.extras?.getString("listId")

        // listId is null when createIntent was given none.
        viewModel.startQuery(this, listId)

        // containsKey is checked first because getLong returns 0 for a missing key, which would
        // open note 0 instead of skipping this step.
        val noteId = intent?.extras?.takeIf {
            it.containsKey("noteId")
        }?.getLong("noteId")
        if (noteId != null) {
            info { "open note $noteId" }
            // noteType falls back to 3 when absent, and the last argument is always 3.
            FragmentDetailActivity.startWithNoteId(
                this, noteId, intent?.extras?.takeIf {
                    it.containsKey("noteType")
                }?.getInt("noteType") ?: 3, 3
            )
        }
    }

    override fun onPause() {
        super.onPause()

        // Stops any playing video when the activity leaves the foreground.
        Jzvd.releaseAllVideos()
    }

    override fun onResume() {
        super.onResume()

        markScreenResumed(this)
    }

    override fun onBackPressed() {
        // Back is consumed first by a full-screen video, then by the article fragment. Default handling runs
        // only if neither claims it.
        if (Jzvd.backPress()) {
            return
        }

        val fragment = supportFragmentManager.findFragmentById(R.id.container)
        if (fragment is BaseArticleFragment && fragment.onBackPressed()) {
            return
        }
        super.onBackPressed()

        // This runs only after super.onBackPressed and only when neither the video nor the
        // fragment consumed the press.
        val intent = this.intent
        if (intent.isAsModal()) {
            hideAsModal()
        }
    }

    companion object {

        /**
         * Optional arguments are written only when non-null, so readers see a missing key rather
         * than a placeholder. onCreate relies on this through containsKey for noteId and noteType.
         */
        fun createIntent(context: Context, id: Long, listId: String? = null, noteId: Long? = null, noteType: Int? = null): Intent {
            val intent = context.intentFor<ArticleActivity>()
            intent.putExtra("id", id)
            if (listId != null) {
                intent.putExtra("listId", listId)
            }
            if (noteId != null) {
                intent.putExtra("noteId", noteId)
            }
            if (noteType != null) {
                intent.putExtra("noteType", noteType)
            }
            return intent
        }

        fun start(context: Context, id: Long, listId: String? = null, noteId: Long? = null, noteType: Int? = null) {
            context.startActivity(createIntent(context, id, listId, noteId, noteType))
        }
    }
}
