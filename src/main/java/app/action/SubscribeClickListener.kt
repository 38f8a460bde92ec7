/*
 * Toggles a subscription on click by submitting the opposite of the button's stored subscribed
 * tag, then refreshes the button at once. The callback refreshes it again on failure. For a
 * forbidden operation, it also opens a dialog that offers the invitations page.
 */
package app.action

import android.util.Log
import android.view.View
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.eldabex.R
import com.eldabex.api.Caller
import com.eldabex.page.account.InvitationsActivity
import app.net.startDialog
import app.util.AppHelpers

class SubscribeClickListener(private val button: FloatingActionButton, private val targetId: String) : View.OnClickListener {
    override fun onClick(v: View?) {
        // A missing tag counts as not subscribed, so the first click subscribes.
        SubscriptionAction.instance.submit(targetId, !(button.getTag(R.id.action_subscribe) as Boolean? ?: false), Caller(button.context) { r ->
            if (Log.isLoggable("test", Log.INFO)) {
                Log.i("test", r.error?.toString() ?: "null")
            }
            if (!r.ok) {
                AppHelpers.updateSubscription(button, targetId)
                // Only this error type shows the dialog, and it uses the server's description when
                // there is one.
                if (r.error?.type == "forbidden_operation") {
                    startDialog(button.context).setTitle("订阅失败").setMessage(r.error?.desc ?: "缺少权限").setNegativeButton("算了", NoOpClickListener).setPositiveButton("来点猫粮", { _, _ ->
                        InvitationsActivity.start(button.context)
                    }).show()
                }
            }
        })
        AppHelpers.updateSubscription(button, targetId)
    }

}
