/*
 * Editor listener that lets the phone login fragment's code field submit from the keyboard,
 * alongside the watcher that submits on every edit.
 */
package app.account

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

class VerifyCodeEditorListener(private val target: PhoneLoginFragment) : TextView.OnEditorActionListener {

    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // The Go action or an Enter key-down submits the code. True consumes the event; false
        // leaves it to the editor.
        if (actionId == EditorInfo.IME_ACTION_GO
            || event?.action == KeyEvent.ACTION_DOWN
            && event.keyCode == KeyEvent.KEYCODE_ENTER) {
            // && binds tighter than ||, so the Enter branch needs both a key-down and the Enter
            // code, while the Go action is enough on its own.
            target.submitVerifyCode()
            return true
        }
        return false
    }
}
