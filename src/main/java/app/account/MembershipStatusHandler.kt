/*
 * Callback for an ApiResult that never reads the result and branches on AccountManager's Pro state
 * instead. A Pro account goes to the thanks page. A non-Pro account in prompt mode gets the unlock
 * screen: loading hidden, illustration shown, a main button for an invite code and a secondary
 * button for migration. Any other case ends the flow.
 */
package app.account

import org.jetbrains.anko.sdk27.coroutines.onClick

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.eldabex.R
import com.eldabex.api.ApiResult
import app.account2.AccountManager
import app.config.ViewIds

class MembershipStatusHandler(private val fragment: MembershipFragment) : (ApiResult) -> Unit {

    override fun invoke(result: ApiResult) {
        if (AccountManager.instance.isPro) {
            MembershipFragment.showThanksPage(fragment)
        } else {
            if (fragment.promptMode) {
                fragment.trackScreen("/onboard/unlock/")
                fragment.setAppBarTitles("解锁 Pro", "Pro 版支持订阅 30 个任意公众号和 Feed，订阅模式、分类浏览等功能，提升你的阅读效率。")
                // The spinner is hidden and the illustration is shown in its place with the
                // sign-in image.
                fragment.requireView().findViewById<ProgressBar>(ViewIds.loading).visibility = View.GONE
                fragment.requireView().findViewById<ImageView>(ViewIds.illustration).visibility = View.VISIBLE
                fragment.requireView().findViewById<ImageView>(ViewIds.illustration).setImageResource(R.drawable.sign_in)
                fragment.requireView().findViewById<ExtendedFloatingActionButton>(ViewIds.action_main).let { action ->
                    action.text = "输入邀请码"
                    // Anko's coroutine onClick passes its coroutine scope as this and the clicked
                    // view as it. Both are handed to the handler with the fragment.
                    action.onClick { UnlockMembershipHandler(this, it!!, fragment).handle() }
                    action.visibility = View.VISIBLE
                }
                fragment.requireView().findViewById<MaterialButton>(ViewIds.action_secondary).let { action ->
                    action.onClick { MigrateWandoujiaHandler(this, it!!, fragment).handle() }
                    action.visibility = View.VISIBLE
                }
            } else {
                fragment.finishFlow()
            }
        }
    }
}
