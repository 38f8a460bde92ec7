/*
 * Asks the signed-in user to open their profile so friends can follow them, and shows their avatar
 * and name. bindAccount reads AccountManager's current account. It runs once at creation and again
 * through the login callback passed in onResume. The WeChat button opens a warning dialog when the
 * account has no WeChat id, and the open button starts InitAccountCoroutine.
 */
package app.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import app.net.ImageOptions
import app.net.setUrl
import app.account2.AccountManager
import com.eldabex.R
import com.eldabex.api.Caller
import kotlinx.android.synthetic.main.fragment_open_profile.*
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.sdk27.coroutines.onClick

class OpenProfileFragment : MembershipBaseFragment(), AnkoLogger {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        trackScreen("/membership/invitation/profile/")
        setAppBarTitles("打开可被关注功能", "打开后，你的朋友可通过邀请码关注你，看到你的马克和笔记。")
        refresh_wechat.onClick {
            // A missing login, user or id all become an empty string, so each case leads to the
            // dialog. A non-empty id makes the click do nothing.
            val userInfo = AccountManager.instance.requireLogin(null)?.user
            val wechat = userInfo?.wechatId.orEmpty()
            if (wechat.isEmpty()) {
                AlertDialog.Builder(requireContext()).apply {
                    setTitle("更新微信号")
                    setMessage("开启关注功能后，你朋友必须搜索你的微信才能获取你的邀请码，建议告知好友你的微信号或开启可被搜索。")
                    // Sets the saved tab to card before closing the whole flow.
                    setPositiveButton("回到首页") { _, _ ->
                        PrefMain.tabCurrent = TabId.card
                        finishFlowAndFinish()
                    }
                    // A null listener still dismisses the dialog and leaves the user on this
                    // screen.
                    setNegativeButton("更新", null)
                }.show()
            }
        }
        // POSTs /v2/user.profile.openMyself; success goes on to onProfileOpened.
        action_open.onClick { view -> InitAccountCoroutine(this, view!!, this@OpenProfileFragment) }

        // Binds right away from the cached account value, without waiting for onResume.
        bindAccount()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_open_profile, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // The callback passed here re-runs bindAccount.
        AccountManager.instance.requireLogin(Caller(requireContext()) {
            bindAccount()
        })
    }

    /** The profile is open: next the user picks whom to invite. */
    fun onProfileOpened() = goToStep(AccountAction.ADD_INVITER)

    fun refreshAccount() = AccountManager.instance.requireLoginSilently()

    private fun bindAccount() {
        val account = AccountManager.instance.accountInfo.value
        // If there is no account or no user, the views keep whatever they showed before.
        account?.user?.let {
            if (it.hasAvatar) {
                avatar.setUrl(it.avatar, ImageOptions.Builder().apply { circleCrop = true }.build())
            } else {
                avatar.setImageResource(R.drawable.ic_account)
            }
            // An empty name hides the view, but its text is still assigned below.
            if (!it.name.isNullOrEmpty()) {
                name.visibility = View.VISIBLE
            } else {
                name.visibility = View.GONE
            }
            name.text = it.name
        }
    }
}
