/*
 * Base fragment for the login and membership steps hosted by LoginStepActivity. Step changes and
 * ending the flow are passed to that activity, and are skipped while the fragment has no activity.
 * showError and showTip switch one status area between an error message and a tip. setAppBarTitles
 * writes into the activity's app bar. showProPlusDialog ends the flow on every path through it:
 * either at once, or when its dialog's button is pressed.
 */
package app.account

import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.account2.AccountManager
import app.config.AppConfigHolder
import app.config.ViewIds
import app.net.startDialog
import app.util.AppHelpers.markScreenShown
import app.util.AppHelpers.updateToolbarSubtitle
import app.util.AppHelpers.updateToolbarTitle
import com.eldabex.R

open class MembershipBaseFragment : Fragment() {

    fun trackScreen(screen: String) {
        // The debug line is written only when the "test" tag is loggable at INFO, while the screen
        // is recorded regardless.
        if (Log.isLoggable("test", Log.INFO)) {
            Log.i("test", "try to screen $screen at fragment $activity")
        }
        // The screen is recorded only while attached.
        activity?.let { markScreenShown(it, screen) }
    }

    open fun allowsBack(): Boolean = false

    /**
     * With no activity attached, the cast yields null and no step change happens.
     */
    fun goToStep(step: AccountAction) {
        (activity as LoginStepActivity?)?.changeStep(step)
    }

    fun finishFlow() {
        (activity as LoginStepActivity?)?.finishStep()
    }

    /** A view of this fragment's layout, or null while it has none. */
    fun <T : View> findCachedView(id: Int): T? = view?.findViewById(id)

    /**
     * The flow is ended before the activity is closed, and both are skipped when the fragment is
     * detached.
     */
    fun finishFlowAndFinish() {
        finishFlow()
        activity?.finish()
    }

    // markShown picks the remaining membership days, otherwise the onboarding gift days
    fun showProPlusDialog(markShown: Boolean) {
        // A missing account, a missing membership or a non-Pro-Plus membership ends the flow
        // without a dialog. An expired membership does the same just below.
        val accountInfo = AccountManager.instance.accountInfo.current()
        val membership = accountInfo?.membership
        if (membership?.isProPlus != true) {
            finishFlow()
            return
        }
        if (membership.isExpired) {
            finishFlow()
            return
        }
        // Inflated with a null root, so the layout's root parameters are dropped and it serves
        // only as the dialog's content view.
        val thanks = layoutInflater.inflate(R.layout.dialog_pro_plus, null) as ViewGroup
        val textView = thanks.findViewById<TextView>(ViewIds.text)
        textView.text = "在此期间，无限订阅公众号和 Feed。"
        // Example: markShown true with leftDays 5 titles the dialog with 5. A count of 0 or less
        // skips the dialog and ends the flow at once.
        val days = if (markShown) membership.leftDays else membership.onboardGiftDays
        if (days > 0) {
            // The dialog is not cancelable, so the positive button is the way out, and it ends the
            // flow.
            startDialog(requireContext())
                    .setTitle("再送你无敌猫罐头，能用 $days 天")
                    .setView(thanks)
                    .setCancelable(false)
                    .setPositiveButton("嗯", DialogInterface.OnClickListener { _, _ ->
                        finishFlow()
                    })
                    .show()
        } else {
            finishFlow()
        }
    }

    /**
     * This builds "登录" plus the configured name plus a sentence chosen by key. Null or unknown
     * keys use the default branch, whose text depends on AppConfigHolder.isFullVersion().
     */
    fun buildHintText(hint: String?): String {
        val text = StringBuilder("登录")
                .append(AppConfigHolder.config.getShareTitle())
                .append('，')
        // Keys match exactly. "follow" yields 登录, the share title, '，' and the follow sentence,
        // while "Follow" falls to the default branch.
        when (hint) {
            "subscribe" -> text.append("订阅更多你感兴趣的\n公众号、Feed 和话题。")
            "manage" -> text.append("管理你已经订阅的公众号、Feed 和话题。")
            "add" -> text.append("添加自己喜欢的公众号和 Feed。")
            "follow" -> text.append("关注更多你感兴趣的人。")
            "reply" -> text.append("和同好一起讨论好内容。")
            "mark" -> {
                text.append("保存并同步你的笔记和")
                    .append(AppConfigHolder.config.getActionLabel())
                    .append('。')
            }
            else -> {
                if (AppConfigHolder.isFullVersion()) text.append("订阅更多你感兴趣的\n公众号、Feed 和主题。")
                else text.append("阅读更多你感兴趣的文章。")
            }
        }
        return text.toString()
    }

    /**
     * Puts the message in the error view and hides the tip. Each half is skipped when the layout
     * or that id is absent.
     */
    open fun showError(error: String) {
        view?.findViewById<TextView>(R.id.error)?.let { errorView ->
            errorView.text = error
            errorView.visibility = View.VISIBLE
        }

        view?.findViewById<View>(R.id.tip)?.let {
            it.visibility = View.GONE
        }
    }

    /**
     * The reverse of showError: it clears and hides the error, then shows the tip, so after either
     * call at most one of them is visible.
     */
    fun showTip() {
        view?.findViewById<TextView>(R.id.error)?.let { errorView ->
            errorView.text = null
            errorView.visibility = View.GONE
        }
        view?.findViewById<View>(R.id.tip)?.let {
            it.visibility = View.VISIBLE
        }
    }

    /**
     * Both titles go to the app bar of the host activity, null values included. Nothing happens
     * while the fragment is detached.
     */
    fun setAppBarTitles(title: String?, subTitle: String?) {
        (activity as LoginStepActivity?)?.let { activity ->
            val appBar = activity.findViewById<LinearLayout>(ViewIds.app_bar)
            updateToolbarTitle(activity, appBar, title)
            updateToolbarSubtitle(activity, appBar, subTitle)
        }
    }
}
