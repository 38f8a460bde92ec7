/*
 * Hosts an importer page for the URI given as the intent data, but only for logged-in pro
 * accounts; anyone else is sent to login or unlock and this activity finishes. The toolbar's
 * navigation button goes through the same back handling, so a page registered as activityHandler
 * can block both kinds of back.
 */
package com.eldabex.page.opml

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.config.ViewIds
import app.account2.AccountManager
import app.net.request.ImporterFragment
import com.google.android.material.appbar.MaterialToolbar
import com.eldabex.R
import com.eldabex.page.account.LoginActivity
import com.eldabex.page.account.UnlockActivity
import org.jetbrains.anko.intentFor

class ImporterActivity : AppCompatActivity() {

    // Lets the hosted page decide whether a back press may close the activity.
    interface Handler {
        fun canGoBack(): Boolean
    }

    var activityHandler: Handler? = null

    override fun onBackPressed() {
        // A null handler or one returning true lets normal back behaviour run; only an explicit
        // false swallows the press.
        if (activityHandler?.canGoBack() == false) return
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_importer)
        setSupportActionBar(findViewById(ViewIds.toolbar))
        findViewById<MaterialToolbar>(ViewIds.toolbar).setNavigationOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    onBackPressed()
                }
            }
        )
        // On recreation the fragment manager restores the fragment itself, so adding it only on
        // first creation avoids a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().apply {
                // The launching intent must carry a data URI; without one this throws.
                val uri = intent.data!!
                add(
                    R.id.container,
                    ImporterFragment().apply {
                        arguments = Bundle().apply {
                            putString("uri", uri.toString())
                        }
                    },
                    null
                )
            }.commit()
        }
        if (!AccountManager.instance.isLogin()) {
            LoginActivity.start(this, "subscribe")
            finish()
        } else if (!AccountManager.instance.isPro()) {
            startActivity(intentFor<UnlockActivity>())
            finish()
        }
    }
}
