/*
 * Invite-code screen. Once the activity exists, it sets titles and binds the unlock button and the
 * input's editor action to listeners built on this fragment. It then opens the keyboard on the
 * input. submitTicket checks the entered code and sends it through AccountManager, with
 * UnlockResultCallback getting the result. onUnlockSuccess turns the same screen into a success
 * page rather than replacing the fragment.
 */
package app.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.account2.AccountManager
import app.config.ViewIds
import app.net.hideKeyboard
import app.net.showKeyboard
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.eldabex.R
import com.eldabex.api.Caller

class UnlockFragment : MembershipBaseFragment() {

    /** The thanks page's button: done ends the flow. */
    fun toggle(done: Boolean) {
        if (done) finishFlow()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_unlock, container, false)
    }

    /**
     * Runs after onCreateView, so requireView returns the inflated fragment_unlock layout here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        trackScreen("/membership/unlock/")
        setAppBarTitles("输入邀请码", "Pro 版支持订阅 30 个任意公众号和 Feed，订阅模式、分类浏览等功能，提升你的阅读效率。")
        requireView().let { view ->
            view.findViewById<ExtendedFloatingActionButton>(ViewIds.unlock).let { button ->
                button.text = "使用邀请码解锁"
                button.setOnClickListener(SubmitTicketClickListener(this))
            }
            view.findViewById<TextInputEditText>(ViewIds.verify_code_input).let { input ->
                input.setOnEditorActionListener(SubmitTicketEditorListener(this))
            }
            // The keyboard is opened last, after both listeners on the screen are in place.
            view.findViewById<TextInputEditText>(ViewIds.verify_code_input).let { input ->
                showKeyboard(input)
            }
        }
    }

    companion object {
        fun submitTicket(fragment: UnlockFragment) {
            // The input is read when the call is made. requireView throws if the fragment has no
            // view at that moment.
            val ticket = fragment.requireView().findViewById<TextInputEditText>(ViewIds.verify_code_input).text?.toString()
            // Null or empty input shows an error and makes no request. Otherwise the tip replaces
            // any earlier error before the ticket is sent, and UnlockResultCallback gets the
            // result.
            if (!ticket.isNullOrEmpty()) {
                fragment.showTip()
                AccountManager.instance
                        .useTicket(fragment.requireContext(), ticket, Caller(fragment.requireContext(), UnlockResultCallback(fragment)))
            } else {
                fragment.showError("输入正确的邀请码")
            }
        }

        /**
         * Hides the keyboard and the input field and shows the illustration. It then relabels and
         * rebinds the unlock button, all on the existing view.
         */
        fun onUnlockSuccess(fragment: UnlockFragment) {
            fragment.trackScreen("/membership/thanks/")
            fragment.setAppBarTitles("Pro 解锁成功", "你已解锁 Pro 版所有功能。")
            val input = fragment.requireView().findViewById<TextInputEditText>(ViewIds.verify_code_input)
            hideKeyboard(input)
            val inputLayout = fragment.requireView().findViewById<TextInputLayout>(ViewIds.verify_code)
            inputLayout.visibility = View.GONE
            val img = fragment.requireView().findViewById<ImageView>(ViewIds.illustration)
            img.visibility = View.VISIBLE
            val action = fragment.requireView().findViewById<ExtendedFloatingActionButton>(ViewIds.unlock)
            action.text = "哦"
            // setOnClickListener replaces the submit listener from onActivityCreated, so another
            // tap no longer sends a ticket.
            action.setOnClickListener(ClickToggleListener(fragment))
        }
    }
}
