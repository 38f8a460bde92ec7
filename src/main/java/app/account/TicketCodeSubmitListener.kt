/*
 * Editor listener for the invitation fragment's code field; both triggers run the same companion
 * checkTicketCode that the action-button handler uses.
 */
package app.account

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

class TicketCodeSubmitListener(
  private val owner: InvitationEditFragment
) : TextView.OnEditorActionListener {
  override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
    // Both the keyboard Go action and a hardware Enter key-down submit the code. Returning true
    // consumes the event.
    return when {
      (actionId == EditorInfo.IME_ACTION_GO) -> {
        InvitationEditFragment.checkTicketCode(owner)
        true
      }
      ((event?.action == KeyEvent.ACTION_DOWN) && (event.keyCode == KeyEvent.KEYCODE_ENTER)) -> {
        // Only key-down passes, so the matching Enter key-up falls to else and returns false
        // without a second check.
        InvitationEditFragment.checkTicketCode(owner)
        true
      }
      else -> false
    }
  }
}
