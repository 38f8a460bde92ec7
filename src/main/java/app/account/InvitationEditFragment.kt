/*
 * Lets the user choose a permanent invitation code. On start the code field gets the keyboard, and
 * both the keyboard's Done/Go action and the save button lead to one shared check. The check hides
 * the keyboard, shows an error and stops when the length is outside 4–7, and otherwise opens a
 * confirmation dialog. Only that dialog's positive button passes the text to
 * SaveCodeClickListener.
 */
package app.account

import org.jetbrains.anko.sdk27.coroutines.onClick

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import app.net.hideKeyboard
import app.net.showKeyboard
import app.net.startDialog
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.eldabex.R
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

class InvitationEditFragment : MembershipBaseFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_invitation_edit, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        trackScreen("/membership/invitation/new/")

        setAppBarTitles("自定义你的邀请码", "你邀请来的朋友，都需要输入它解锁 Pro。")

        requireView().findViewById<TextInputEditText>(R.id.ticket_code_input).showKeyboard()
        requireView().findViewById<TextInputEditText>(R.id.ticket_code_input).setOnEditorActionListener(TicketCodeEditorListener(this))
        // The anko coroutine onClick runs SaveClickHandler inside a coroutine on every tap.
        requireView().findViewById<ExtendedFloatingActionButton>(R.id.action_save).onClick(handler = SaveClickHandler(this))
    }
    
    /**
     * Adapts the shared check to the suspend handler type that anko's onClick expects.
     */
    private class SaveClickHandler(private val fragment: InvitationEditFragment): suspend (CoroutineScope, View?) -> Unit {

        /**
         * Validates synchronously, without suspending.
         */
        override suspend fun invoke(scope: CoroutineScope, view: View?) {
            checkTicketCode(fragment)
        }
    }

    private class TicketCodeEditorListener(private val fragment: InvitationEditFragment) : TextView.OnEditorActionListener {

        override fun onEditorAction(v: TextView?, action: Int, event: KeyEvent?): Boolean {
            // Any other IME action, including a plain Enter, is ignored by the check.
            if (action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_GO) {
                checkTicketCode(fragment)
            }
            // Returning false leaves the action unconsumed, so the field's default handling for it
            // still runs after the check.
            return false
        }
    }

    companion object {
        private class DismissClickListener(private val fragment: InvitationEditFragment, private val ticketCode: Editable) :
            DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog?.dismiss()
            }
        }

        fun checkTicketCode(fragment: InvitationEditFragment) {
            // Runs before validation, so it happens even when the code is then rejected.
            fragment.showTip()

            val ticketCode = fragment.requireView().findViewById<TextInputEditText>(R.id.ticket_code_input).text
            fragment.requireView().findViewById<TextInputEditText>(R.id.ticket_code_input).hideKeyboard()

            // Only the length is checked: "abc" (3) and an eight-character text are rejected,
            // while "abcd" (4) through seven characters pass. Null and empty text also fail here.
            if (ticketCode == null || ticketCode.isEmpty() || ticketCode.length < 4 || ticketCode.length > 7) {
                fragment.showError("仅支持 4-7 个中文字符，不支持空格、英文、数字、emoji 和其他特殊字符")
                return@checkTicketCode
            }

            // Nothing is saved until the user confirms; the dialog title repeats the entered code,
            // and the negative button hands control to NoOpClickListener.
            fragment.requireContext().startDialog()
                .setTitle("邀请码将不可修改，你确定要用 $ticketCode 吗？ ")
                .setNegativeButton("再想想", NoOpClickListener)
                .setPositiveButton("很确定", SaveCodeClickListener(fragment, ticketCode)).show()
        }
    }
}
