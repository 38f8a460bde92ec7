/*
 * Shows the sign-in screen: it sets the title and a subtitle built from the from argument, renders
 * the agreement line with two links taken from app config, and wires the WeChat and phone buttons.
 * onCreate reads the argument and registers the WeChat helper's receiver, which onDestroy
 * unregisters. If the user is already logged in, a ReloadRunnable is posted; otherwise
 * LoginStateObserver watches the account state. reload ends the flow through finishFlow once
 * isLogin is true.
 */
package app.account

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account2.AccountManager
import app.account2.WeChatShareHelper
import app.config.AppConfigHolder
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.eldabex.R
import com.eldabex.raml.model.HElement
import org.jetbrains.anko.AnkoLogger
import unnamed.ActionClickListener

class WechatLoginFragment : MembershipBaseFragment(), AnkoLogger {

    /**
     * Set in onCreate and read again in onDestroy, so it is initialized for the fragment's whole
     * life.
     */
    lateinit var wechatContext: WeChatShareHelper
    /**
     * Read in onCreate, which runs before onActivityCreated, where it feeds the subtitle.
     */
    private var source: String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_wechat_login, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        this.trackScreen("/account/signin/")
        this.setAppBarTitles("登录", buildHintText(source))

        requireView().findViewById<TextView>(
            R.id.tip
        ).apply {
            // Without this movement method the link spans in the text would not react to taps.
            movementMethod = LinkMovementMethod.getInstance()
            // The markup start and end values index into the text string, so editing the sentence
            // means updating both ranges.
            text = HElement.formatRamlToText(
                "\n" +
                        "            [\n" +
                        "              {\n" +
                        "                \"id\": \"bd16\",\n" +
                        "                \"type\": 0,\n" +
                        "                \"text\": {\n" +
                        "                  \"text\": \"登录意味着你已阅读并同意用户使用协议和隐私条款\",\n" +
                        "                  \"markups\": [\n" +
                        "                    {\n" +
                        "                      \"tag\": \"a\",\n" +
                        "                      \"start\": 12,\n" +
                        "                      \"end\": 18,\n" +
                        "                      \"source\": \"${AppConfigHolder.userAgreementUrl()}\"\n" +
                        "                    },\n" +
                        "                    {\n" +
                        "                      \"tag\": \"a\",\n" +
                        "                      \"start\": 19,\n" +
                        "                      \"end\": 23,\n" +
                        "                      \"source\": \"${AppConfigHolder.privacyPolicyUrl()}\"\n" +
                        "                    }\n" +
                        "                  ]\n" +
                        "                }\n" +
                        "              }\n" +
                        "            ]\n" +
                        "            "
            )
        }
        // Both buttons share ActionClickListener with this fragment, told apart by index 0 for
        // WeChat and 1 for phone.
        requireView().findViewById<ExtendedFloatingActionButton>(
            R.id.login_wechat
        ).setOnClickListener(ActionClickListener(0, this))
        requireView().findViewById<MaterialButton>(
            R.id.login_phone
        ).setOnClickListener(ActionClickListener(1, this))

        // The already-logged-in case is posted rather than run directly, so it waits for the
        // view's message queue; otherwise the observer, bound to the view lifecycle, waits for a
        // login.
        if (AccountManager.instance.isLogin()) {
            view?.post(ReloadRunnable(this))
        } else {
            AccountManager.instance.accountInfo.observe(
                viewLifecycleOwner,
                LoginStateObserver(this)
            )
        }
    }

    /** Once logged in, this step is done. */
    fun reload() {
        // Login is checked again when this runs, because a posted call may run after the state
        // changed; when logged out it does nothing.
        if (AccountManager.instance.isLogin()) finishFlow()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        source = arguments?.getString("from")
        wechatContext = WeChatShareHelper(this.requireContext())
        wechatContext.registerReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()

        // receiver is cleared after unregistering, so a repeated pass skips the unregister call.
        wechatContext.receiver?.let {
            wechatContext.context.unregisterReceiver(it)
            wechatContext.receiver = null
        }
    }
}
