package app.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.navigation.fragment.findNavController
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
            val userInfo = AccountManager.instance.requireLogin(caller)?.user()
            val wechat = userInfo?.wechatId.orEmpty()
            // A missing login or user also yields an empty id, so the dialog shows then too.
            if (wechat.isEmpty()) {
                Alert.alertDialog(requireContext()).apply {
                    title = "更新微信号"
                    message = "开启关注功能后，你朋友必须搜索你的微信才能获取你的邀请码，建议告知好友你的微信号或开启可被搜索。"
                    ok("回到首页") {
                        // Switch to the card tab first so finishing lands on it.
                        PrefMain.tabCurrent = TabId.card
                        finishFlowAndFinish()
                    }
                    cancel("更新")
                }
            }
        }
        action_open.onClick {
            val userInfo = AccountManager.instance.init()?.user()
            // An id of 0 is a failed creation. A null user is not 0, so it still navigates.
            if (userInfo?.id == 0) {
                requireContext().showResult(getString(R.string.create_failed))
            } else {
                findNavController().navigate(R.id.acc_invite_user_pick)
            }
        }

        // Binds from the cached account now; onResume binds again after login.
        bindAccount()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_open_profile, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        AccountManager.instance.requireLogin(Caller(requireContext()) {
            bindAccount()
        })
    }

    private fun bindAccount() {
        val account = AccountManager.instance.accountInfo.value
        // With no account or user, the avatar and name keep their previous content.
        account?.user?.let {
            if (it.hasAvatar) {
                avatar.setUrl(it.avatar, ImageOptions.Builder().apply { circleCrop = true }.build())
            } else {
                avatar.setImageResource(R.drawable.ic_account)
            }
            if (it.name.isNotEmpty()) {
                name.visibility = View.VISIBLE
            } else {
                name.visibility = View.GONE
            }
            name.text = it.name
        }
    }
}
