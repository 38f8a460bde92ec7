/*
 * Shows the signed-in user's membership screen and rebuilds it each time the account live data
 * changes. onCreate returns early when nobody is logged in. Otherwise it registers an observer on
 * AccountManager's account value and then requests a silent login. The observer closes the screen
 * when the account becomes null; otherwise it fills the avatar, name, illustration, tip text and
 * action buttons through either a pro branch or a guest branch. For pro-plus members it starts
 * MembershipHistoryLoader on Pool.UI with this activity, and the public addMembershipHistory
 * replaces the history list with one card per record.
 */
package com.eldabex.page.account

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import app.account.MembershipGuestUnlockAction
import app.account.MembershipProInvitationAction
import app.account.MembershipWebLinkAction
import com.eldabex.R
import com.eldabex.account.AccountInfo
import com.eldabex.api.ApiRequest
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.model.InvitationRecord
import com.eldabex.model.Membership
import app.card.single.SingleLineCard
import app.card.single.SingleLineItem
import app.config.AppConfigHolder
import app.account2.AccountManager
import app.ui.theme.ThemeHelper
import app.net.bindMemberAvatar
import app.util.AppHelpers
import app.account.MembershipHistoryLoader
import app.util.AppHelpers.markScreenResumed
import app.util.AppHelpers.markScreenShown
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.info
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.startActivity

class MembershipActivity : AppCompatActivity(), AnkoLogger {

    /**
     * Hides the title together with the list so the history section disappears as one unit; both
     * the guest branch and the non-pro-plus pro branch rely on this.
     */
    private fun hideMembershipHistory() {
        findViewById<TextView>(R.id.history_title).visibility = View.GONE
        findViewById<LinearLayout>(R.id.history).visibility = View.GONE
    }

    /**
     * A null membership hides the whole details block. Otherwise the heading shows either the
     * expired text or the remaining days, and trimIndent strips the raw string's shared leading
     * indentation so each of the three bullet lines starts at column zero.
     */
    private fun showMembershipCard(membership: Membership?) {
        if (membership == null) {
            findViewById<LinearLayout>(R.id.details).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.details).visibility = View.VISIBLE
            findViewById<TextView>(R.id.membership_name).text = if (membership.isExpired) {
                "无敌猫罐头已过期"
            } else {
                "无敌猫罐头剩余 ${membership.leftDays} 天"
            }

            AppHelpers.bindMembershipProgress(findViewById<ProgressBar>(R.id.progress_bar), membership, false)
            findViewById<TextView>(R.id.progress_detail).text = """
                    * 已订阅 ${membership.currentFeedsNumber} 个公众号、Feed 和 App
                    * Pro 可订阅 ${membership.maxProFeedsNumber} 个公众号、Feed 和 App
                    * 拥有无敌猫罐头，可以订阅无限个
                """.trimIndent()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeHelper.instance.initContextPool(this)
        setContentView(R.layout.activity_membership)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

        // A logged-out launch closes before the observer is ever attached; a later logout is
        // handled separately by the observer's null check.
        if (!AccountManager.instance.isLogin) {
            finish()
            return
        }

        // This runs again on every account change while the activity is active. Each branch
        // therefore sets every shared view itself, such as the illustration, the tip, action_main,
        // action_secondary, details and history, so that switching from pro to guest or back
        // leaves no stale state behind.
        AccountManager.instance.account.observe(this, Observer<AccountInfo?> {
            info("account updated")
            if (AccountManager.instance.account.value == null) {
                finish()
            } else {
                // The current value of the account is used, not the one delivered to the observer
                val accountInfo = AccountManager.instance.account.value!!
                // Throws if an account exists without a user; the code assumes a logged-in account
                // always carries one.
                val user = accountInfo.user!!
                findViewById<FrameLayout>(R.id.avatar).bindMemberAvatar(accountInfo)
                findViewById<FrameLayout>(R.id.avatar).onClick { startActivity<AccountActivity>() }
                findViewById<TextView>(R.id.name).let {
                    it.text = user.name
                    // orEmpty makes a null name count as length 0, so both null and "" hide the
                    // view, while any non-empty name shows it.
                    it.visibility = when (user.name.orEmpty().length) {
                        0 -> View.GONE
                        else -> View.VISIBLE
                    }
                }

                when {
                    // The Elvis turns a null membership into false, which routes it to the guest
                    // branch. That guarantees membership is non-null on the next line, where the
                    // !! is used.
                    accountInfo.membership?.isPro ?: false -> {
                        val membership = accountInfo.membership!!
                        markScreenShown(this@MembershipActivity, "/membership/pro/")
                        showMembershipCard(membership)
                        findViewById<ImageView>(R.id.illustration).imageResource = R.drawable.membership_pro
                        findViewById<TextView>(R.id.tip).text =
                            "每有一个从未解锁 Pro 的账号，使用你的邀请码解锁成功，即可获得特定数量的无敌猫罐头，亦即延长特定期限的无限订阅权限。无敌猫罐头自动发放，上不封顶。\n\n使用任何软件或方式不正当参与，或在邀请过程中有任何违反法规的行为，" +
                                "${AppConfigHolder.operatorName()}有权单方面取消邀请资格或收回已发放的权益。\n\n任何因不可抗力、网络、通讯线路故障、计算机大规模瘫痪、存在大量作弊行为等非" +
                                "${AppConfigHolder.operatorName()}原因导致邀请机制出现异常情况，" +
                                "${AppConfigHolder.operatorName()}有权采取包括但不限于通过各种方式消除异常情况或调整、暂停、取消本机制等措施，因此造成用户损失的，" +
                                "${AppConfigHolder.operatorName()}不承担任何责任。"

                        // The history list is cleared before a new request starts, so rows from an
                        // earlier account update do not remain while the new load runs. A fresh
                        // request and loader are created on every update that reaches this branch.
                        if (membership.isProPlus) {
                            findViewById<LinearLayout>(R.id.history).removeAllViews()
                            val request = ApiRequest.create("/v2/user.app.queryMembershipHistory")
                            val poolContext = PoolContext(this)
                            GlobalScope.launch(Pool.UI) {
                                MembershipHistoryLoader(poolContext, request, this@MembershipActivity).load()
                            }
                        } else {
                            hideMembershipHistory()
                        }

                        findViewById<MaterialButton>(R.id.action_secondary).visibility = View.GONE
                        findViewById<ExtendedFloatingActionButton>(R.id.action_main).let {
                            it.visibility = View.VISIBLE
                            // An expired pro-plus membership gets the first label; a pro
                            // membership that is either not pro-plus or not expired gets the
                            // second.
                            it.text = when {
                                membership.isProPlus && membership.isExpired -> "还我无敌猫罐头"
                                else -> "延长无敌猫罐头"
                            }
                            it.onClick(handler = MembershipProInvitationAction(this@MembershipActivity))
                        }
                    }
                    else -> {
                        markScreenShown(this@MembershipActivity, "/membership/guest/")
                        showMembershipCard(null)
                        hideMembershipHistory()
                        findViewById<ImageView>(R.id.illustration).imageResource = R.drawable.membership_nonpro
                        findViewById<TextView>(R.id.tip).text =
                            "每有一个从未解锁 Pro 的账号，使用你的邀请码解锁成功，即可获得特定数量的无敌猫罐头，亦即延长特定期限的无限订阅权限。无敌猫罐头自动发放，上不封顶。\n\n使用任何软件或方式不正当参与，或在邀请过程中有任何违反法规的行为，" +
                                "${AppConfigHolder.operatorName()}有权单方面取消邀请资格或收回已发放的权益。\n\n任何因不可抗力、网络、通讯线路故障、计算机大规模瘫痪、存在大量作弊行为等非" +
                                "${AppConfigHolder.operatorName()}原因导致邀请机制出现异常情况，" +
                                "${AppConfigHolder.operatorName()}有权采取包括但不限于通过各种方式消除异常情况或调整、暂停、取消本机制等措施，因此造成用户损失的，" +
                                "${AppConfigHolder.operatorName()}不承担任何责任。"

                        // Guests see both buttons, whereas the pro branch hides action_secondary;
                        // each branch sets its own click handler.
                        findViewById<ExtendedFloatingActionButton>(R.id.action_main).let {
                            it.visibility = View.VISIBLE
                            it.text = "用邀请码解锁"
                            it.onClick(handler = MembershipGuestUnlockAction(this@MembershipActivity))
                        }

                        findViewById<MaterialButton>(R.id.action_secondary).let {
                            it.visibility = View.VISIBLE
                            it.onClick(handler = MembershipWebLinkAction(this@MembershipActivity))
                        }
                    }
                }
            }
        })

        // The observer is attached before this call, so any account value it produces reaches the
        // observer and redraws the screen.
        AccountManager.instance.requireLoginSilently()
    }

    override fun onResume() {
        super.onResume()
        // This records every resume, while markScreenShown in the observer records which of the
        // two screen variants, pro or guest, was drawn.
        markScreenResumed(this)
    }

    /**
     * Each record's source becomes the title and its duration the meta. An empty list leaves the
     * history container empty, because the existing children are removed first.
     */
    fun addMembershipHistory(records: List<InvitationRecord>) {
        val lines = records.map {
            SingleLineItem(
                title = it.source,
                meta = it.duration
            )
        }

        findViewById<LinearLayout>(R.id.history).removeAllViews()
        lines.forEachIndexed { index, item ->
            SingleLineCard(findViewById<LinearLayout>(R.id.history), null).apply {
                bind(containerView, item, index)
                findViewById<LinearLayout>(R.id.history).addView(containerView)
            }
        }
    }
}
