/*
 * Screen for phone-number sign-in, or for binding a phone when the account is already logged in.
 * onCreate fixes the bind-or-login mode and the "from" page, and onActivityCreated either ends the
 * flow at once (the account already has a phone bound) or shows the phone input. Submitting first
 * needs the agreement checkbox to be ticked and a valid number, then asks for a code under
 * sessionCode. submitVerifyCode sends a 4-digit code with that same sessionCode and number through
 * changePhone or loginWithPhone. A shared Timer ticks a 60-second resend countdown until resending
 * is allowed.
 */
package app.account

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.TextView
import com.eldabex.R
import com.eldabex.api.Caller
import com.eldabex.raml.model.HElement
import app.config.AppConfigHolder
import app.account2.AccountManager
import app.net.hideKeyboard
import app.net.startDialog
import unnamed.BindPhoneResultHandler
import kotlinx.android.synthetic.main.fragment_phone_login.*
import org.jetbrains.anko.sdk27.coroutines.onClick
import java.util.Timer
import java.util.TimerTask
import kotlin.math.roundToInt
import java.security.SecureRandom

class PhoneLoginFragment : MembershipBaseFragment() {
    /**
     * Captured once in onCreate from the login state; it picks the titles and chooses changePhone
     * over loginWithPhone.
     */
    private var isBinding = false
    /**
     * Random value from 0 to 0xfffe written as lowercase hex without leading zeros (4660 gives
     * "1234"), created on first use and reused for both the send and the verify calls of this
     * fragment.
     */
    private val sessionCode: String by lazy {
        (SecureRandom().nextInt(0xffff)).toString(16)
    }

    /**
     * The number exactly as typed, prefix included, not the normalized form; set to null when the
     * input is rejected, so the !! uses later expect a prior valid submit.
     */
    var phoneNumber: String? = null
    private var fromPage: String? = null
    /**
     * While false, submitPhoneNumber skips the input field and resends to the stored phoneNumber;
     * allowsBack uses it to tell which step is shown.
     */
    var phoneInputVisible = true
    /**
     * One Timer for the fragment's lifetime; once onDestroy cancels it, scheduling on it would
     * throw IllegalStateException.
     */
    private val timer = Timer()

    /** The code has not been sent yet, so the first answer switches to the code frame. */
    var isFirstSend = true
    /**
     * Raised by each resend click; from 2 on, startCountdown shows the feedback link.
     */
    var retryCount: Int = 0
    private var countdownTask: TimerTask? = null
    /**
     * Start of the 60-second countdown; left at 0 it makes secondsLeft negative, so resending is
     * enabled at once.
     */
    var sendTimeMillis: Long = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_phone_login, container, false)
    }

    /**
     * If the account already has a phone bound, the flow ends without building the phone UI.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        trackScreen("/account/signin/mobile/")
        val accountInfo = AccountManager.instance.accountInfo.value
        if (null != accountInfo && accountInfo.isBindingPhone) {
            finishFlow()
        } else {
            showPhoneLogin()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            fromPage = it.getString("from")
        }
        // Read once here, so logging in later in this fragment does not switch it into binding
        // mode.
        isBinding = AccountManager.instance.isLogin
    }

    override fun onDestroy() {
        super.onDestroy()
        // Also stops any scheduled countdown task.
        timer.cancel()
    }

    /**
     * Resets the screen to the phone-input step; used both on entry and by allowsBack to leave the
     * code step, and each call replaces the earlier click and editor listeners.
     */
    fun showPhoneLogin() {
        if (isBinding) {
            val tip = when (fromPage) {
                "reply" -> {
                    "根据相关法律规定，绑定手机号后才可以发送评论。"
                }
                "invite" -> {
                    "根据相关法律规定，绑定手机号后才可以分享笔记。"
                }
                else -> {
                    "绑定后，你可以使用微信和手机号登录这个账号。"
                }
            }
            setAppBarTitles("绑定手机号", tip)
        } else {
            setAppBarTitles("使用手机号登录", buildHintText(fromPage))
        }
        this.tip.findViewById<CheckBox>(R.id.checkbox).visibility = View.VISIBLE
        this.tip.findViewById<TextView>(R.id.text).run {
            // Set before the text so the link spans below can be tapped.
            movementMethod = LinkMovementMethod.getInstance()
        }
        // Markup offsets are end-exclusive character indexes into the sentence: 7–13 covers the
        // six characters of the user agreement name and 14–18 the four of the privacy terms, so
        // changing the wording means recounting them.
        this.tip.findViewById<TextView>(R.id.text).text = HElement.formatRamlToText("""
            [
              {
                "id": "bd16",
                "type": 0,
                "text": {
                  "text": "你已阅读并同意用户使用协议和隐私条款",
                  "markups": [
                    {
                      "tag": "a",
                      "start": 7,
                      "end": 13,
                      "source": "${AppConfigHolder.userAgreementUrl()}"
                    },
                    {
                      "tag": "a",
                      "start": 14,
                      "end": 18,
                      "source": "${AppConfigHolder.privacyPolicyUrl()}"
                    }
                  ]
                }
              }
            ]
            """)
        frame_input_phone.visibility = View.VISIBLE
        frame_login.visibility = View.GONE
        action_main.visibility = View.VISIBLE
        action_secondary.visibility = View.GONE

        this.phoneInputVisible = true
        showTip()

        this.action_main.setText(R.string.action_send_verify)
        action_main.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                submitPhoneNumber()
            }
        })

        phone_number_input.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            // Both the IME "next" action and a hardware Enter key-down submit; returning true
            // consumes the event.
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                return if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    submitPhoneNumber()
                    true
                } else if (event?.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    submitPhoneNumber()
                    true
                } else {
                    false
                }
            }
        })
        phone_number_input.hideKeyboard()
    }

    private fun submitPhoneNumber() {
        // No request is sent until the agreement box is ticked; the dialog button only closes the
        // prompt.
        if (!tip.findViewById<CheckBox>(R.id.checkbox).isChecked) {
            requireContext().startDialog()
                .setMessage("请先阅读并同意用户使用协议和隐私条款")
                .setPositiveButton("了解了", NoOpClickListener)
                .show()
            return
        }
        var formatted = true
        // Resends from the code step skip validation and reuse the stored number.
        if (phoneInputVisible) {
            val phoneNumber = phone_number_input.text.toString()
            this.phoneNumber = phoneNumber
            var normalized: String? = phoneNumber

            if (phoneNumber.isEmpty()) {
                formatted = false
            } else {
                // Other international prefixes are accepted without a length check
                if (phoneNumber.startsWith("+86")) {
                    normalized = phoneNumber.substring(3)
                } else if (phoneNumber.startsWith("0086")) {
                    normalized = phoneNumber.substring(4)
                } else if (phoneNumber.startsWith("00")) {
                    normalized = null
                } else if (phoneNumber.startsWith("+")) {
                    normalized = null
                }

                // A mainland number must be exactly 11 digits after the prefix; "1380000000" (10
                // digits) or one containing spaces fails.
                formatted = null == normalized || (TextUtils.isDigitsOnly(normalized) && normalized.length == 11)
            }

            if (!formatted) {
                this.phoneNumber = null
                phone_number.error = "请输入正确的手机号码"
            }
        }

        if (formatted) {
            // The raw phoneNumber, not the normalized string, is sent.
            AccountManager.instance.sendVerification(
                this.phoneNumber!!,
                sessionCode,
                Caller(requireContext(), VerifyCodeSentCallback(this))
            )
        }
    }

    fun submitVerifyCode() {
        val verifyInput = verify_code_input
        val verifyCode = verifyInput.text.toString()
        // Any input other than exactly four digits is ignored silently; disabling the field blocks
        // a second submit while the request runs.
        if (verifyCode.length == 4 && TextUtils.isDigitsOnly(verifyCode)) {
            verifyInput.isEnabled = false
            // The two result handlers differ only in their first argument, which follows the bind
            // or login branch.
            if (isBinding) {
                AccountManager.instance.changePhone(
                    phoneNumber!!,
                    sessionCode,
                    verifyCode,
                    Caller(
                        requireContext(),
                        BindPhoneResultHandler(0, this))
                )
            } else {
                AccountManager.instance.loginWithPhone(
                    phoneNumber!!,
                    sessionCode,
                    verifyCode,
                    Caller(
                        requireContext(),
                        BindPhoneResultHandler(1, this))
                )
            }
        }
    }

    /**
     * On the phone step it returns false and leaves back handling to the caller; on the code step
     * it returns to phone input and consumes the back press.
     */
    override fun allowsBack(): Boolean {
        if (phoneInputVisible) {
            return false
        }

        showPhoneLogin()
        return true
    }

    fun updateCountdownButton() {
        val sendTime = sendTimeMillis
        val currentTime = System.currentTimeMillis()
        // Resending is allowed 60 seconds after the code was sent
        val secondsLeft = ((60000 - (currentTime - sendTime)) / 1000.0).roundToInt()
        if (secondsLeft > 0) {
            // Safe calls cover a view that is gone when a late tick arrives.
            action_secondary?.text = "重发验证码 ($secondsLeft)"
            action_secondary?.isEnabled = false
            action_secondary?.setOnClickListener(null)
        } else {
            action_secondary?.text = "重发验证码"
            action_secondary?.isEnabled = true
            // A resend counts as a retry, then goes through submitPhoneNumber with the input
            // hidden, so it reuses the stored number.
            action_secondary?.onClick {
                retryCount++
                submitPhoneNumber()
            }
            // Once resending is allowed, ticking stops; the next startCountdown schedules a new
            // task.
            countdownTask?.cancel()
            countdownTask = null
        }
    }

    /**
     * Reads sendTimeMillis but does not set it, so the caller must update it first. Any earlier
     * task is cancelled so only one countdown ticks.
     */
    fun startCountdown() {
        countdownTask?.cancel()
        countdownTask = null

        val task = object : TimerTask() {
            // Runs on the timer thread, so the view update is posted to the UI thread, and it is
            // skipped once the fragment is detached or being removed.
            public override fun run() {
                if (!isAdded || isRemoving) {
                    return
                }
                action_secondary?.post {
                    updateCountdownButton()
                }
            }
        }
        countdownTask = task
        // First tick after one second, then every second.
        timer.schedule(task, 1000L, 1000L)

        if (retryCount > 1) {
            // Builds the feedback deep link whose message holds the typed number and a note that
            // no code arrived, with the query value encoded.
            val uri = Uri.Builder().scheme("qingmang").authority("feedback")
                .appendQueryParameter("message", "$phoneNumber 无法收到验证码").build().toString()

            error.run {
                movementMethod = LinkMovementMethod.getInstance()
            }
            // Offsets 13–17 link the final four characters, the "contact us" words.
            error.text = HElement.formatRamlToText("""
                [
                  {
                    "id": "bd16",
                    "type": 0,
                    "text": {
                      "text": "如果持续无法收到验证码，请联系我们",
                      "markups": [
                        {
                          "tag": "a",
                          "start": 13,
                          "end": 17,
                          "source": "$uri"
                        }
                      ]
                    }
                  }
                ]
                """)
        }
    }
}
