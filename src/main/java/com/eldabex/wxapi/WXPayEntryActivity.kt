/*
 * WeChat's SDK reads each intent this activity receives and calls back onResp. A payment response
 * is passed on to CreateOrderActivity, and the activity closes after any response.
 */
package com.eldabex.wxapi

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.account2.WeChatShareHelper
import com.eldabex.page.payment.CreateOrderActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * Where WeChat reports a payment (WeChat's convention, <package>.wxapi.WXPayEntryActivity): the
 * outcome goes on to the order screen as its result and message.
 */
class WXPayEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatShareHelper(this).api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Keeps getIntent current for anything that reads it after a reused instance is reopened.
        setIntent(intent)
        WeChatShareHelper(this).api.handleIntent(intent, this)
    }

    override fun onReq(request: BaseReq?) {
    }

    override fun onResp(response: BaseResp?) {
        if (response?.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            startActivity(Intent(this, CreateOrderActivity::class.java).apply {
                // With both flags, an order screen already in the task comes to the top with the
                // screens above it closed, instead of a second copy being stacked.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // Only ERR_OK counts as success; a cancel or any other code sends false.
                putExtra("result", response.errCode == BaseResp.ErrCode.ERR_OK)
                putExtra("msg", response.errStr)
            })
        }
        finish()
    }
}
