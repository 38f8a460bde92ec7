/*
 * Shows the WeChat binding step of the membership flow, or ends the flow at once when the stored
 * account already reports a bound WeChat. All setup happens in onActivityCreated: it shows the
 * waiting frame, hides the confirm frame, may fill in the tip, and hands the main button to a
 * BindClickListener that holds this fragment. The companion's returnToAccount refreshes the
 * account and finishes the flow. onDestroy unregisters any receiver still held by
 * wechatReceiverHelper.
 */
package app.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.eldabex.R
import com.eldabex.account.AccountInfo
import app.account2.AccountManager
import app.account2.WeChatShareHelper
import app.config.AppConfigHolder
import app.config.ViewIds

class BindWechatFragment : MembershipBaseFragment() {
  companion object {
    /**
     * Confirming takes the account again, now bound by the WeChat query that carried the user's
     * token, and ends the step.
     */
    fun returnToAccount(fragment: BindWechatFragment) {
      AccountManager.instance.refresh(null)
      fragment.finishFlow()
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_bind_wechat, container, false)
  }

  /**
   * Nothing in this class assigns it; onDestroy reads it to unregister its receiver through the
   * helper's own context.
   */
  var wechatReceiverHelper: WeChatShareHelper? = null
  var accountInfo: AccountInfo? = null

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    val info = AccountManager.instance.accountInfo.getAccount()
    info?.also {
      // A bound account skips all setup, screen tracking included; a null account falls through to
      // the binding screen.
      if (it.isBindingWechat()) {
        finishFlow()
        return
      }
    }
    trackScreen("/account/signin/wechat/")
    setAppBarTitles("绑定微信", "同步在微信内保存的内容")
    // The wait frame starts visible and the confirm frame gone, so the user sees the bind prompt
    // first.
    requireView().requireViewById<LinearLayout>(ViewIds.frame_wait_bind).visibility = View.VISIBLE
    requireView().requireViewById<LinearLayout>(ViewIds.frame_confirm_bind).visibility = View.GONE
    if (AppConfigHolder.isWechatTipEnabled()) {
      requireView().requireViewById<TextView>(ViewIds.tip).text =
        "如果你之前曾经使用过星页小程序，绑定微信号后，你可以在 App 中查看之前马克、阅读、购买过的内容。"
    }
    requireView().requireViewById<ExtendedFloatingActionButton>(ViewIds.action_main).text =
      getString(R.string.login_wechat)
    requireView().requireViewById<ExtendedFloatingActionButton>(ViewIds.action_main)
      .setOnClickListener(BindClickListener(this))
  }

  override fun onDestroy() {
    super.onDestroy()
    // Release the WeChat broadcast receiver if one is still registered.
    wechatReceiverHelper?.also {
      it.receiver?.also { receiver ->
        it.context.unregisterReceiver(receiver)
        it.receiver = null
      }
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }
}
