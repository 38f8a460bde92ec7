/*
 * Handles the server's answer to a verification-code request for PhoneLoginFragment. The first
 * successful send switches the page from phone entry to code entry, starts the resend countdown
 * and attaches the input listeners. Later successful sends only show the tip and a toast. Any
 * failure shows the same error message, whatever the send count.
 */
package app.account

import android.view.View
import android.widget.LinearLayout
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.eldabex.R
import com.eldabex.api.ApiResult
import app.net.showKeyboard

class VerifyCodeSentCallback(private val page: PhoneLoginFragment) : (ApiResult) -> Unit {
    override fun invoke(result: ApiResult) {
        if (result.ok) {
            // isFirstSend chooses between the full screen switch and a plain resend confirmation.
            if (page.isFirstSend) {
                page.trackScreen("/account/signin/mobile/verify/")
                page.setAppBarTitles("输入验证码", "已向手机号 " + page.phoneNumber + " 发送验证码")
                // 隐藏提示中的勾选框
                page.requireView().findViewById<LinearLayout>(R.id.tip).findViewById<CheckBox>(R.id.checkbox).visibility = View.GONE
                page.requireView().findViewById<LinearLayout>(R.id.tip).findViewById<TextView>(R.id.text).text = null
                // 显示验证码区
                page.requireView().findViewById<LinearLayout>(R.id.frame_input_phone).visibility = View.GONE
                page.requireView().findViewById<LinearLayout>(R.id.frame_login).visibility = View.VISIBLE
                // 切按钮
                page.requireView().findViewById<ExtendedFloatingActionButton>(R.id.action_main).visibility = View.GONE
                page.requireView().findViewById<MaterialButton>(R.id.action_secondary).visibility = View.VISIBLE
                // 记录界面状态
                page.isFirstSend = false
                page.showTip()
                // Page state is set before updateCountdownButton and startCountdown run;
                // retryCount starts at 1 for this first send.
                page.sendTimeMillis = System.currentTimeMillis()
                page.retryCount = 1
                page.updateCountdownButton()
                page.startCountdown()
                // 设置回调
                page.requireView().findViewById<TextInputEditText>(R.id.verify_code_input).addTextChangedListener(VerifyCodeWatcher(page))
                page.requireView().findViewById<TextInputEditText>(R.id.verify_code_input).setOnEditorActionListener(VerifyCodeEditorListener(page))
                page.requireView().findViewById<TextInputEditText>(R.id.verify_code_input).showKeyboard()
                page.sendTimeMillis = System.currentTimeMillis()
                page.startCountdown()
            } else {
                // 重发
                page.showTip()
                Toast.makeText(page.requireActivity(), "验证码已发送", Toast.LENGTH_SHORT).show()
            }
        } else {
            // A failed send leaves isFirstSend unchanged, so the next successful send still
            // switches the screen.
            page.showError("验证码发送失败，请稍后再试")
        }
    }
}
