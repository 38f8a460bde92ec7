/*
 * Runs a multi-step account flow (WeChat or phone login, WeChat binding, profile, membership,
 * migration) on top of the step machine in LoginStepActivity. onCreate picks the first step from
 * the login state and the app config. finishStep moves on when a step completes, isBackHandled
 * reroutes back presses, and onStepChanged sets the up button and skipMode for each step. The
 * loggedIn flag, fixed in onCreate, and the from value equal to "onboard" decide which branches
 * many steps take.
 */
package com.eldabex.page.account

import org.jetbrains.anko.AnkoLogger

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.eldabex.account.AccountInfo
import app.account.AccountAction
import app.account.LoginStepActivity
import app.account2.AccountManager
import app.config.AppConfigHolder

class LoginActivity : LoginStepActivity(), AnkoLogger {

    companion object {

        /**
         * Defaults from to "onboard", so a call without it runs the onboarding-only branches such
         * as MEMBERSHIP and MIGRATED; no AccountInfo is passed here.
         */
        fun start(
                context: Context,
                from: String = "onboard",
                onboardLists: Array<String> = emptyArray(),
                onboardUsers: Array<String> = emptyArray()
        ) {
            context.startActivity(createIntent(context, from, onboardLists, onboardUsers))
        }

        fun createIntent(
            context: Context,
            from: String,
            onboardLists: Array<String> = emptyArray(),
            onboardUsers: Array<String> = emptyArray(),
            info: AccountInfo? = null
        ): Intent {
            // Both arrays are always put, even when empty; "account" is added only for a non-null
            // info, so a reader finds the extra absent rather than null.
            return Intent(context, LoginActivity::class.java).apply {
                putExtra("from", from)
                putExtra("lists", onboardLists)
                putExtra("users", onboardUsers)
                if (info != null) {
                    putExtra("account", info)
                }
            }
        }
    }

    /**
     * Holds whether the user was already logged in when the activity was created; logging in
     * during the flow does not change it.
     */
    private var loggedIn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val accountManager = AccountManager.instance

        // A null current account makes both `== false` checks fail, so it goes straight to
        // redirectAndFinish; for example, WeChat enabled with an account bound to WeChat but not
        // to a phone leads to LOGIN_PHONE.
        if (accountManager.isLogin()) {
            loggedIn = true

            if (AppConfigHolder.config.isWechatEnabled() && accountManager.accountInfo.current()?.isBindingWechat() == false) {
                changeStep(AccountAction.BIND_WECHAT)
            } else if (accountManager.accountInfo.current()?.isBindingPhone() == false) {
                changeStep(AccountAction.LOGIN_PHONE)
            } else {
                redirectAndFinish()
            }
        } else {
            loggedIn = false

            if (AppConfigHolder.config.isWechatEnabled()) {
                changeStep(AccountAction.LOGIN_WECHAT)
            } else {
                changeStep(AccountAction.LOGIN_PHONE)
            }
        }
    }

    /**
     * True means the back press was consumed here; false leaves it to the caller.
     */
    override fun isBackHandled(): Boolean {
        return when (step) {
            AccountAction.LOGIN_PHONE -> {
                // Back from phone login returns to WeChat login only for users who were not logged
                // in at start.
                if (!loggedIn && AppConfigHolder.config.isWechatEnabled()) {
                    changeStep(AccountAction.LOGIN_WECHAT)
                    true
                } else {
                    false
                }
            }
            AccountAction.FILL_PROFILE -> {
                val accountManager = AccountManager.instance

                // With the profile unfilled, back logs out and is consumed instead of leaving the
                // step.
                if (accountManager.filledProfile) {
                    false
                } else {
                    accountManager.logout()
                    true
                }
            }
            // Back on any migration question skips to the final MIGRATED step.
            AccountAction.MIGRATE_ASK,
            AccountAction.MIGRATE_INFO, AccountAction.MIGRATE_CONFIRM -> {
                changeStep(AccountAction.MIGRATED)
                true
            }
            AccountAction.MEMBERSHIP -> {
                redirectAndFinish()
                true
            }
            AccountAction.LOGIN_WECHAT -> {
                if (loggedIn) {
                    false
                } else {
                    // A not-logged-in user pressing back on WeChat login moves on through
                    // routeNextStep, the same as finishing that step.
                    routeNextStep()

                    true
                }
            }
            AccountAction.BIND_WECHAT -> {
                // Back passes the bind step by, as finishing it does.
                finishStep()
                true
            }

            else -> false
        }
    }

    override fun finishStep() {
        when (step) {
            // `!= true` also counts a missing current account as not bound.
            AccountAction.LOGIN_PHONE -> {
                // After an onboarding phone login, ask to bind WeChat if it is not bound yet
                if (from == "onboard" && AppConfigHolder.config.isWechatEnabled()
                        && AccountManager.instance.accountInfo.current()?.isBindingWechat() != true) {
                    changeStep(AccountAction.BIND_WECHAT)
                } else {
                    routeNextStep()
                }
            }
            AccountAction.FILL_PROFILE -> {
                val accountManager = AccountManager.instance

                if (accountManager.filledProfile) {
                    finishOnboarding()
                } else {
                    // No step change follows the logout, so the step stays FILL_PROFILE.
                    accountManager.logout()
                }
            }
            AccountAction.MIGRATED -> {
                redirectAndFinish()
            }
            AccountAction.MIGRATE_INFO, AccountAction.MIGRATE_CONFIRM -> {
                changeStep(AccountAction.MIGRATED)
            }
            AccountAction.LOGIN_WECHAT -> {
                if (loggedIn) {
                    redirectAndFinish()
                } else {
                    routeNextStep()
                }
            }
            AccountAction.BIND_WECHAT -> {
                routeNextStep()
            }
            AccountAction.MEMBERSHIP -> {
                val accountManager = AccountManager.instance

                // If the user is not yet onboarded, the flow passes to WandoujiaLoginActivity with
                // from set to "prompt", and this activity finishes.
                if (accountManager.isWandoujiaOnboarded()) {
                    redirectAndFinish()
                } else {
                    val lists = lists.toTypedArray()
                    val users = users.toTypedArray()

                    WandoujiaLoginActivity.start(this, "prompt", lists, users)
                    finish()
                }
            }
            AccountAction.MIGRATE_ASK -> {
                val accountManager = AccountManager.instance

                // Pro accounts go on to ADD_INVITER; all others skip straight to MIGRATED.
                if (accountManager.isPro()) {
                    changeStep(AccountAction.ADD_INVITER)
                } else {
                    changeStep(AccountAction.MIGRATED)
                }
            }
            else -> {
                // Steps not listed here use the base class's completion handling.
                super.finishStep()
            }
        }
    }

    /**
     * Returning true tells the caller this step was handled here; unlike the MEMBERSHIP hand-off,
     * this activity is not finished.
     */
    public override fun interceptStep(newStep: AccountAction): Boolean {
        return when (newStep) {
            AccountAction.SIGNIN_WANDOUJIA -> {
                val lists = lists.toTypedArray()
                val users = users.toTypedArray()

                WandoujiaLoginActivity.start(this, from, lists, users)

                true
            }
            else -> false
        }
    }

    public override fun onStepChanged(oldStep: AccountAction, newStep: AccountAction) {
        // Each branch sets the up button and skipMode, then invalidateOptionsMenu rebuilds the
        // menu to match; on WeChat login, skipMode is 0 for users who were logged in at start and
        // 1 for the others.
        when (step) {
            AccountAction.LOGIN_PHONE -> {
                setHomeUpVisible(true)
                skipMode = 2
                invalidateOptionsMenu()
            }
            AccountAction.BIND_WECHAT -> {
                setHomeUpVisible(true)
                skipMode = 0
                invalidateOptionsMenu()
            }
            AccountAction.LOGIN_WECHAT -> {
                setHomeUpVisible(loggedIn)
                skipMode = if (loggedIn) 0 else 1
                invalidateOptionsMenu()
            }

            AccountAction.MIGRATE_ASK,
            AccountAction.MIGRATE_INFO,
            AccountAction.MIGRATE_CONFIRM,
            AccountAction.MEMBERSHIP -> {
                setHomeUpVisible(false)
                skipMode = 1
                invalidateOptionsMenu()
            }

            else -> {
                setHomeUpVisible(true)
                skipMode = 0
                invalidateOptionsMenu()
            }
        }
    }

    /** An onboarding's choices are subscribed (the MIGRATED step) before its flow ends on the home page. */
    private fun finishOnboarding() {
        if (from == "onboard") {
            changeStep(AccountAction.MIGRATED)
        } else {
            redirectAndFinish()
        }
    }

    /**
     * Order of checks: profile first, then membership (only for onboarding), otherwise leave; for
     * example, needsProfile false, membership enabled and from "settings" ends in
     * redirectAndFinish.
     */
    private fun routeNextStep() {
        if (AppConfigHolder.config.needsProfile()) {
            changeStep(AccountAction.FILL_PROFILE)
        } else if (AppConfigHolder.config.isMembershipEnabled()) {
            if (from == "onboard") {
                changeStep(AccountAction.MEMBERSHIP)
            } else {
                redirectAndFinish()
            }
        } else {
            redirectAndFinish()
        }
    }
}
