/*
 * Click listener bound to an unlock fragment, one of two ways into its ticket submission.
 */
package app.account

import android.view.View

class SubmitTicketClickListener(private val owner: UnlockFragment) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Any click submits the owner's ticket. The clicked view is ignored.
        UnlockFragment.submitTicket(owner)
    }
}
