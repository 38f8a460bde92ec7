/*
 * Signs in on the main button: it reads the username and password fields and runs a LoginTask on
 * the UI pool, giving the fragment itself as the task's owner. Failures reach the user through
 * showError, which reveals the error view. The static migrateAccount takes the fragment
 * explicitly. It stores the old uid in AccountManager, then asks AccountManager to migrate the
 * user through a WandoujiaMigrateHandler bound to this fragment. onMigrated ends the flow.
 */
package com.eldabex.page.account

import android.os.Bundle
import app.account.WandoujiaMigrateHandler
import app.account.LoginTask
import app.account.MembershipBaseFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.account2.AccountManager
import app.config.ViewIds
import com.eldabex.R
import com.eldabex.api.Caller
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger

/**
 * Signs in to the old service's account, then moves its subscriptions and favourites into the
 * signed-in account.
 */
class WandoujiaLoginFragment : MembershipBaseFragment(), AnkoLogger {

    /** The old service's answer to a sign-in: the member, when it worked. */
    class WandoujiaResponse(val member: Member? = null) {
        class Member(val uid: Long = 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_wandoujia_login, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        trackScreen("/account/migrate/wandoujia/")
        setAppBarTitles("迁移账号", "登录豌豆荚一览的账号")
        requireView().findViewById<View>(ViewIds.action_main).setOnClickListener {
            // The fields are read when the button is tapped, not when the listener is set, so the
            // text typed last is what gets sent.
            val username = requireView().findViewById<TextInputEditText>(ViewIds.username).text.toString()
            val password = requireView().findViewById<TextInputEditText>(ViewIds.password).text.toString()
            val fragment = this
            // The coroutine starts on Pool.UI, and PoolContext wraps the fragment that owns the
            // task.
            GlobalScope.launch(Pool.UI) { LoginTask(PoolContext(fragment), username, password, fragment).login() }
        }
    }

    override fun showError(error: String) {
        requireView().findViewById<TextView>(ViewIds.error).apply {
            text = error
            visibility = View.VISIBLE
        }
    }

    /** The account is moved: the flow goes on. */
    fun onMigrated() = finishFlow()

    companion object {
        /** Keeps the old account's id and moves its data into the signed-in account. */
        fun migrateAccount(fragment: WandoujiaLoginFragment, uid: Long) {
            // The old uid is saved first, then migration starts. Its Caller wraps a handler
            // holding the fragment, so the result comes back to this fragment.
            AccountManager.instance.saveWandoujiaUid(uid)
            AccountManager.instance.migrateUser(fragment.requireContext(), Caller(fragment.requireContext(), WandoujiaMigrateHandler(fragment)))
        }
    }
}
