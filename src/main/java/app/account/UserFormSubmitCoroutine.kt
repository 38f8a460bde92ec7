/*
 * Checks the form against the fragment's form layout and sends its data as a profile update only
 * when the check passes. A successful response ends the flow. A failed one shows a short toast
 * with the error's description, or a fixed message when there is none.
 */
package app.account

import android.widget.LinearLayout
import android.widget.Toast
import app.account2.AccountManager
import app.config.ViewIds
import com.eldabex.api.Caller
import com.eldabex.widget.form.Form

class UserFormSubmitCoroutine(
        private val fragment: UserFormFragment,
        private val form: Form
) {
    fun submit() {
        if (form.validate(fragment.requireView().findViewById<LinearLayout>(ViewIds.form))) {
            AccountManager.instance
                    .updateProfile(form.getAllData(), Caller(fragment.requireContext()) {
                        if (it.ok) {
                            fragment.finishFlow()
                        } else {
                            Toast.makeText(fragment.requireActivity(), it.error?.desc ?: "提交出错", Toast.LENGTH_SHORT).show()
                        }
                    })
        }
    }
}
