/*
 * Adds or removes a list subscription through BaseActionManager by supplying the request, target,
 * analytics event, login prompt and a Pro membership gate. Before a subscribe, checkPermission
 * calls checkProFeedQuota, which counts source lists and may show a paywall dialog built from
 * DismissClickListener and PaywallClickListener. Other code reaches the object through the
 * companion instance, which must be assigned before first use.
 */
package app.action

import android.app.Application
import android.content.Context
import app.account2.AccountManager
import app.analytics.AnalyticsTracker
import app.net.startDialog
import com.eldabex.api.ApiRequest
import com.eldabex.model.ListInfo
import com.eldabex.model.Message
import com.eldabex.page.account.LoginActivity

class SubscriptionAction(application: Application) :
        BaseActionManager<String, Boolean>(application) {

    override fun buildRequest(id: String, status: Boolean): ApiRequest {
        return ApiRequest.Builder().apply {
            // The status picks the endpoint: true gives "/v2/user.subscription.add" and false
            // gives "/v2/user.subscription.remove", and both send the id as list_id.
            setPath("/v2/user.subscription.${if (status) "add" else "remove"}")
            setParams(mapOf("list_id" to id))
        }.build()
    }

    override val target: Message.Target get() {
        return Message.Target.SUBSCRIBE
    }

    override fun getTargetId(id: String): Long? {
        return null
    }

    override fun onSubmitted(id: String, status: Boolean) {
        val type = ListInfo.listIdToType(id)
        if (type == null || type.isEmpty()) return
        val action = if (status) "added_$type" else "removed_$type"
        AnalyticsTracker.instance.trackItem(action, "list", id)
    }

    /**
     * Opens LoginActivity tagged "subscribe" when a context is given, and returns false either
     * way.
     */
    override fun needsLogin(context: Context?): Boolean {
        if (context != null) {
            LoginActivity.start(context, "subscribe")
        }
        return false
    }

    override fun checkPermission(context: Context?, id: String, status: Boolean): Boolean {
        // Only subscribing is checked, and enforceQuota is false. The dialog can still appear for
        // non-Pro members, but the quota result is ignored and this method returns true.
        if (status && context != null) {
            checkProFeedQuota(context, listOf(id), false)
        }
        return true
    }

    fun checkProFeedQuota(context: Context, listIds: List<String>,
                          enforceQuota: Boolean): Boolean {
        // Only ids that ListInfo.isSource accepts are counted. With none, no membership check runs
        // and the call succeeds.
        val numberInput = listIds.map { if (ListInfo.isSource(it)) 1 else 0 }.sum()
        if (numberInput == 0) return true
        AccountManager.instance.let { am ->
            am.accountInfo.value?.let { au ->
                au.membership?.also { m ->
                    if (m.isValidProPlus) {
                        return true
                    }
                    if (!m.isPro) {
                        startDialog(context)
                                .setMessage("你还没有解锁 Pro，不能订阅公众号、Feed 和 App。")
                                .setNegativeButton("取消", DismissClickListener.cancelListener)
                                .setPositiveButton("输入邀请码", PaywallClickListener(0, context))
                                .show()
                        return false
                    }
                    // Example: with 9 current feeds, 2 new sources and a maximum of 10, the total
                    // of 11 exceeds 10, so the dialog shows and false is returned, but only when
                    // enforceQuota is true.
                    if (enforceQuota && m.currentFeedsNumber + numberInput > m.maxProFeedsNumber) {
                        startDialog(context)
                                .setMessage("你已经订阅了超过 ${m.maxProFeedsNumber} 个公众号、Feed 和 App。")
                                .setNegativeButton("算了", DismissClickListener.dismissListener)
                                .setPositiveButton("来点猫粮", PaywallClickListener(1, context))
                                .show()
                        return false
                    }
                    // On success, the membership's count grows by numberInput even when
                    // enforceQuota is false.
                    m.currentFeedsNumber = m.currentFeedsNumber + numberInput
                    return true
                } ?: return true
            } ?: return true
        }
        return true
    }

    override val defaultStatus: Boolean get() {
        return false
    }

    companion object {
        lateinit var instance: SubscriptionAction

    }
}
