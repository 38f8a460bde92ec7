/*
 * Receives WeChat's callbacks for this app and turns a successful authorization into an account
 * request. onCreate and onNewIntent hand the launching intent to the WeChat API, which calls back
 * onReq or onResp on this activity. onResp handles only auth responses. A failure shows a toast,
 * while a code is sent to one of three account endpoints chosen by the response state, each
 * started in a coroutine on the UI pool with the activity as caller. The activity finishes right
 * after the response unless such a request was started, in which case it stays open.
 */
package com.eldabex.wxapi

import app.account2.invoke
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import app.config.AppConfigHolder
import app.account2.AccountManager
import app.account2.UpdateByWechatCoroutine
import app.account2.WeChatShareHelper
import app.account2.WechatInfoFetcher
import app.account2.WechatLoginTask
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.eldabex.api.ApiRequest
import com.eldabex.api.Caller
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import unnamed.WxLoginResultHandler

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler, AnkoLogger {
    /**
     * Set in onCreate and used again by onNewIntent, so it relies on onCreate having run first.
     */
    lateinit var wechatContext: WeChatShareHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tag = loggerTag
        // Logging is skipped unless the INFO level is enabled for the tag.
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, "wechat is callback")
        }
        setContentView(com.eldabex.R.layout.activity_shareing)
        wechatContext = WeChatShareHelper(this)
        try {
            // An exception from handleIntent is logged instead of escaping onCreate.
            wechatContext.api.handleIntent(intent, this)
        } catch (e: Exception) {
            this.error("start wechat callback activity no intent", e)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val tag = loggerTag
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, "wechat is callback")
        }
        if (intent != null) {
            // The new intent replaces the stored one, so later reads of intent see this callback
            // rather than the first launch.
            setIntent(intent)
            wechatContext.api.handleIntent(intent, this)
        }
    }

    /**
     * Requests sent from WeChat are ignored and, unlike responses, do not finish the activity.
     */
    override fun onReq(request: BaseReq?) {
    }

    override fun onResp(resp: BaseResp) {
        val tag = loggerTag
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, "wechat is resp $resp")
        }

        // stays open while an auth request is running
        var keepOpen = false

        // Only auth responses are handled; every other type leaves keepOpen false, so the activity
        // finishes.
        when (resp.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> {
                when {
                    // When errStr is null the fixed fallback text is appended instead.
                    resp.errCode != BaseResp.ErrCode.ERR_OK -> Toast.makeText(
                        this,
                        "授权失败，" + (resp.errStr ?: "已取消"),
                        Toast.LENGTH_SHORT
                    ).show()
                    else -> handleSendAuthResp(resp as SendAuth.Resp) { keepOpenNow ->
                        keepOpen = keepOpen || keepOpenNow
                    }
                }
            }

        }


        if (!keepOpen) {
            finish()
        }
    }

    /**
     * Calls block(true) only after a coroutine has been launched. A null code shows a toast and
     * returns without calling it, so onResp then finishes the activity.
     */
    private fun handleSendAuthResp(resp: SendAuth.Resp, block: (keepOpen: Boolean) -> Unit) {
        val code = resp.code
        when {
            code == null -> {
                Toast.makeText(
                    this,
                    "授权失败，无法读取授权信息",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }

            // The state set when the auth request was sent picks the endpoint: "update" and "bind"
            // have their own branches, and any other value, including null, goes to the auth
            // endpoint.
            resp.state == "update" -> {
                // starts the request on the UI pool with default coroutine start
                GlobalScope.launch(Pool.UI) {
                    // UpdateByWechatCoroutine is invoked with the launched coroutine's scope,
                    // unlike the other two branches, which call run() and invoke() with no
                    // argument.
                    UpdateByWechatCoroutine(
                        PoolContext(AccountManager.instance.appContext),
                        ApiRequest.build("/v1/account.updateByWechat") {
                            params = mapOf(
                                "app_name" to AppConfigHolder.config.getAppName(),
                                "code" to code
                            )
                        },
                        AccountManager.instance,
                        Caller(
                            this@WXEntryActivity,
                            WxLoginResultHandler(
                                0,
                                this@WXEntryActivity
                            )
                        )
                    )(this)
                }
            }

            resp.state == "bind" -> {
                GlobalScope.launch(Pool.UI) {
                    WechatInfoFetcher(
                        PoolContext(AccountManager.instance.appContext),
                        ApiRequest.build("/v1/account.queryOrAuthByWx") {
                            params = mapOf(
                                "app_name" to AppConfigHolder.config.getAppName(),
                                "code" to code
                            )
                        },
                        Caller(
                            this@WXEntryActivity,
                            WxLoginResultHandler(
                                1,
                                this@WXEntryActivity
                            )
                        )
                    ).run()
                }
            }
            else -> {
                // GlobalScope ties the coroutine to no lifecycle, so finishing the activity does
                // not cancel the request.
                GlobalScope.launch(Pool.UI) {
                    WechatLoginTask(
                        PoolContext(AccountManager.instance.appContext),
                        ApiRequest.build("/v1/account.authByWx") {
                            // Every branch sends only the app name from the config and the WeChat
                            // code as parameters.
                            params = mapOf(
                                "app_name" to AppConfigHolder.config.getAppName(),
                                "code" to code
                            )
                        },
                        AccountManager.instance,
                        Caller(
                            this@WXEntryActivity,
                            WxLoginResultHandler(
                                2,
                                this@WXEntryActivity
                            )
                        )
                    ).invoke()
                }
            }
        }

        block(true)
    }

    /**
     * Computed from the class on each access and shared by the Log calls and AnkoLogger's error.
     */
    override val loggerTag: String
        get() = AnkoLogger.getTag(WXEntryActivity::class.java)
}
