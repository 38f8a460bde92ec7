/*
 * Text watcher for the phone login fragment's code field. Only onTextChanged acts, and it ignores
 * all its arguments.
 */
package app.account

import android.text.Editable
import android.text.TextWatcher

class VerifyCodeWatcher(private val target: PhoneLoginFragment) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * Calls submitVerifyCode on every text change, including deletions and pastes.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        target.submitVerifyCode()
    }
}
