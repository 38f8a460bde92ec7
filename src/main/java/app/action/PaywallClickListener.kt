/*
 * Dialog button listener that opens a screen on click. Kind 0 launches UnlockActivity, kind 1
 * launches InvitationsActivity, and any other kind throws IllegalStateException.
 */
package app.action

import android.content.Context
import android.content.DialogInterface
import com.eldabex.page.account.InvitationsActivity
import com.eldabex.page.account.UnlockActivity

class PaywallClickListener(private val kind: Int, private val context: Context) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> UnlockActivity.launch(context)
            1 -> InvitationsActivity.launch(context)
            else -> throw IllegalStateException()
        }
    }
}
