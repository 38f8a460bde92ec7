/*
 * Click listener holding a binding fragment and forwarding each click to that fragment's companion
 * returnToAccount.
 */
package app.account

import android.view.View

class ConfirmBindClickListener(private val fragment: BindWechatFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Every click goes to BindWechatFragment.returnToAccount, whatever view was tapped.
        BindWechatFragment.returnToAccount(fragment)
    }
}
