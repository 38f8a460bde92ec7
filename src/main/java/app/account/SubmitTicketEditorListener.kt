/*
 * Editor listener for the unlock fragment's ticket field that shares submitTicket with the click
 * listener, so the keyboard and the button submit the same way.
 */
package app.account

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

class SubmitTicketEditorListener(private val owner: UnlockFragment) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Submits on the IME Done action or the Enter key-down. Returning false otherwise leaves
        // the event to default handling, so key-up doesn't submit again.
        if (actionId != EditorInfo.IME_ACTION_DONE && (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) return false
        // Reached on IME_ACTION_DONE even with a null event, or on an Enter key-down with any
        // actionId; for example, Next with no event returns false.
        UnlockFragment.submitTicket(owner)
        return true
    }
}
