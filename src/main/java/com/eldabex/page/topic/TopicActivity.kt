/*
 * Shows one topic. It reads the topic id from the launching intent, records the screen under a
 * /topics/<id>/ path, and gets a TopicViewModel built for that id. It then asks the view model to
 * load the topic through a Caller that reports to TopicLoadCallback. createIntent writes the same
 * "id" extra that onCreate reads.
 */
package com.eldabex.page.topic

import app.util.AppHelpers
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.appbar.MaterialToolbar
import com.eldabex.R
import com.eldabex.api.Caller
import app.topic.detail.TopicLoadCallback
import app.topic.detail.TopicViewModel
import app.ui.theme.ThemeHelper

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.intentFor

class TopicActivity : AppCompatActivity(), AnkoLogger {
    lateinit var viewModel: TopicViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ThemeHelper.instance.initContextPool(this)
        setContentView(R.layout.activity_topic)

        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }

        findViewById<MaterialToolbar>(R.id.toolbar).run {
            title = ""
        }

        // A missing intent, extras or key gives 0, so a screen opened without createIntent loads
        // topic 0; for id 42 the screen path is /topics/42/.
        val topicId = intent?.extras?.getLong("id") ?: 0L

        AppHelpers.markScreenShown(
            this,
            "/topics/${topicId}/"
        )
        // The factory hands topicId to the view model, and ViewModelProviders reuses the instance
        // across configuration changes, though loadTopic still runs on every onCreate.
        viewModel = ViewModelProviders
            .of(this, TopicViewModel.Factory(topicId))
            .get(TopicViewModel::class.java)

        viewModel.loadTopic(Caller(this, TopicLoadCallback(this, topicId)))
    }

    override fun onResume() {
        super.onResume()
        AppHelpers.markScreenResumed(this)
    }

    companion object {
        fun createIntent(context: Context, topicId: Long): Intent {
            return context.intentFor<TopicActivity>()
                .putExtra("id", topicId)
        }
    }
}
