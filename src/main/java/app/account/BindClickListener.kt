/*
 * Creates and registers one WeChatShareHelper on the fragment at first click. Every click, the
 * first included, then sends an auth request tagged "bind".
 */
package app.account

import android.view.View
import app.account2.WeChatShareHelper

class BindClickListener(private val fragment: BindWechatFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (fragment.wechatReceiverHelper == null) {
            fragment.wechatReceiverHelper = WeChatShareHelper(fragment.requireContext())
            fragment.wechatReceiverHelper?.registerReceiver()
        }
        fragment.wechatReceiverHelper?.sendAuth("bind")
    }
}
