package app.account

import android.content.DialogInterface
import android.text.Editable
import app.account2.AccountManager
import app.analytics.AnalyticsTracker
import app.net.toStringOrEmpty
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller
import com.eldabex.api.asyncApi

/**
 * Holds the live Editable instead of its text, so the code read in onClick is whatever the user
 * typed by the moment the button is pressed.
 */
class SaveCodeClickListener(private val fragment: InvitationEditFragment, private val codeInput: Editable) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        // The analytics event is sent before the request starts, so it is recorded even when
        // saving the code fails.
        AnalyticsTracker.instance.sendEvent("create_code", mapOf("code" to codeInput.toStringOrEmpty()))

        val request = ApiRequest.build("/v2/user.app.setTicket") {
            param("ticket", codeInput.toString())
        }
        // The request runs off the UI thread; the callback only gets a result while the fragment is alive
        fragment.asyncApi(request) { container, result: ApiResult ->
            try {
                if (!result.ok || container == null) {
                    // Uses the server's error description when one is given, otherwise a fixed
                    // fallback message.
                    fragment.showError(result.error?.desc ?: "设置失败")
                    return@asyncApi
                }
                // On success, membership is queried again and the move to the invitation step is
                // handed over as that query's callback.
                AccountManager.instance.queryMembership(container.requireContext(), Caller(container.requireContext()) {
                    fragment.goToStep(AccountAction.INVITATION)
                })
            } catch (e: Exception) {
                // Exceptions thrown while handling the result are only printed, so the user sees
                // no error for them.
                e.printStackTrace()
            }
        }
    }
}
