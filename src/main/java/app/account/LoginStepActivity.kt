/*
 * Runs a multi-step account flow inside one activity, swapping the content area as the step
 * changes. changeStep drives it: it drops repeats, offers the step to interceptStep, records it,
 * builds that step's fragment with its arguments, swaps it in and then calls onStepChanged. The
 * intent extras "lists", "users" and "from" are read lazily. The first two feed the migration
 * fragments, and "from" picks the exit path in redirectAndFinish. Toolbar navigation and the skip
 * item both call onBackPressed, so every back gesture passes the same chain.
 */
package app.account

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.account2.AccountManager
import app.deeplink.DeepLinkRouter
import app.ui.theme.ThemeHelper
import app.util.AppHelpers
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.eldabex.R
import com.eldabex.account.AccountInfo
import com.eldabex.page.account.WandoujiaLoginFragment
import org.jetbrains.anko.AnkoLogger

/**
 * Shows one fragment per AccountAction in R.id.content. Subclasses can veto steps through
 * interceptStep and take back presses through isBackHandled.
 */
open class LoginStepActivity : AppCompatActivity(), AnkoLogger {

    /**
     * Derived from the runtime class, so a subclass logs under its own tag; every Log.i below runs
     * only when this tag is loggable at INFO.
     */
    override val loggerTag: String
        get() = AnkoLogger.getTag(javaClass)

    /**
     * Starts at NONE, so the first changeStep call to any other value goes through; onNewIntent
     * and finishStep read it to know what is showing.
     */
    var step = AccountAction.NONE

    /**
     * A missing extra gives an empty set; linkedSetOf keeps the extra's order and drops repeats,
     * e.g. ["a","b","a"] becomes {a, b}.
     */
    protected val lists: Set<String> by lazy { linkedSetOf(*(intent.getStringArrayExtra("lists") ?: emptyArray())) }
    protected val users: Set<String> by lazy { linkedSetOf(*(intent.getStringArrayExtra("users") ?: emptyArray())) }
    /**
     * Falls back to "onboard", which redirectAndFinish treats as a case that opens the explore
     * page.
     */
    protected val from: String by lazy { intent.getStringExtra("from") ?: "onboard" }

    // 0 hides the skip item, 1 shows it as "skip", any other value as "cancel"
    protected var skipMode = 2

    /**
     * Returning true makes changeStep return before the step, the fragment or onStepChanged are
     * touched.
     */
    open fun interceptStep(newStep: AccountAction) = false
    /**
     * Asked by onBackPressed only after the current fragment did not claim the press; true stops
     * the default back handling.
     */
    open fun isBackHandled() = false

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        ThemeHelper.instance.initContextPool(this)

        setContentView(R.layout.activity_base_login)

        val appBar = findViewById<LinearLayout>(app.config.ViewIds.app_bar)

        // If the layout has no toolbar, no support action bar is set and the supportActionBar?.
        // calls below do nothing.
        val toolbar = appBar.findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
            toolbar.setNavigationOnClickListener {
                // Sends navigation clicks through the same back chain as the system back button.
                onBackPressed()
            }
        }
        // The up arrow starts hidden; setHomeUpVisible is the switch for it.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        AppHelpers.updateToolbarTitle(this, appBar, "")
        AppHelpers.applyToolbarStyle(this, appBar, "")
    }

    /**
     * skipMode is only read here, so a change to it shows only once the menu is prepared again,
     * e.g. after invalidateOptionsMenu.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            val skipItem = menu.findItem(R.id.skip)
            if (skipItem != null) {
                if (skipMode == 0) {
                    skipItem.isVisible = false
                } else {
                    skipItem.isVisible = true
                    if (skipMode == 1) {
                        skipItem.title = "跳过"
                    } else {
                        skipItem.title = "取消"
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // Skip or cancel acts exactly like back and reports the item as handled.
            R.id.skip -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_account, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Acts only while the step is BIND_WECHAT, the content fragment is a BindWechatFragment and
     * the intent carries an "account" extra; any other new intent gets no handling beyond super.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (step == AccountAction.BIND_WECHAT) {
            val fragment = supportFragmentManager.findFragmentById(R.id.content)
            val account = intent?.getParcelableExtra<AccountInfo>("account")
            if (account != null && fragment is BindWechatFragment) {
                fragment.accountInfo = account
                fragment.trackScreen("/account/signin/wechat/merge/")
                fragment.setAppBarTitles("确认绑定", "同步在微信内保存的内容")
                // Hides the waiting frame and shows the confirm frame of the fragment's existing
                // view, so requireView needs that view to be created.
                fragment.requireView().findViewById<LinearLayout>(app.config.ViewIds.frame_wait_bind).visibility = View.GONE
                fragment.requireView().findViewById<LinearLayout>(app.config.ViewIds.frame_confirm_bind).visibility = View.VISIBLE
                // "== true" sends a null user or a null flag to the placeholder branch.
                if (fragment.accountInfo?.user?.hasAvatar == true) {
                    Glide.with(fragment)
                            .load(fragment.accountInfo?.user?.avatar)
                            .placeholder(R.drawable.ic_account)
                            .apply(RequestOptions.circleCropTransform())
                            .into(fragment.requireView().findViewById<ImageView>(app.config.ViewIds.bind_user_avatar))
                } else {
                    fragment.requireView().findViewById<ImageView>(app.config.ViewIds.bind_user_avatar).setImageResource(R.drawable.ic_account)
                }
                fragment.requireView().findViewById<TextView>(app.config.ViewIds.bind_user_name).text = fragment.accountInfo?.user?.name
                // The phone comes from the account AccountManager already holds, not from the
                // incoming account, so the screen shows both sides of the bind.
                fragment.requireView().findViewById<TextView>(app.config.ViewIds.bind_phone_number).text = AccountManager.getInstance().accountInfo.value?.user?.phone
                val button = fragment.requireView().findViewById<ExtendedFloatingActionButton>(app.config.ViewIds.action_main)
                button.text = "确认绑定"
                // Replaces any earlier listener on the main button; confirming is handled by
                // ConfirmBindClickListener.
                button.setOnClickListener(ConfirmBindClickListener(fragment))
            }
        }
    }

    /**
     * Order matters: a MembershipBaseFragment whose allowsBack() is true swallows the press first,
     * then isBackHandled is asked, and only if both decline does the default back run.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.content)
        if (fragment != null && fragment is MembershipBaseFragment && fragment.allowsBack()) {
            // Do Nothing
        } else {
            if (isBackHandled()) {
                // Do Nothing
            } else {
                super.onBackPressed()
            }
        }
    }

    fun redirectAndFinish() {
        // Only the "onboard" and "prompt" origins, the default included, open the explore page;
        // NEW_TASK with CLEAR_TASK replaces the whole task with it. Any other origin just
        // finishes.
        if (from == "onboard" || from == "prompt") {
            val intent = DeepLinkRouter.createWebIntent(this, DeepLinkRouter.getExploreUrl())
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
        finish()
    }

    override fun onResume() {
        super.onResume()
        AppHelpers.markScreenResumed(this)
    }

    fun changeStep(newStep: AccountAction) {
        // Repeating the current step is a no-op: no transaction and no onStepChanged.
        if (step == newStep) {
            return
        }

        if (interceptStep(newStep)) {
            return
        }

        // Kept for the log line and for onStepChanged, which gets both values.
        val oldStep = step
        step = newStep

        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "step was changed from $oldStep to $step")
        }

        // Steps with no case, NONE among them, yield null. MEMBERSHIP and UPGRADE_MEMBERSHIP share
        // one fragment and differ only in the "prompt" flag; MIGRATED and MIGRATED_WANDOUJIA
        // differ only in the last newInstance argument.
        val fragment = when (step) {
            AccountAction.LOGIN_PHONE -> PhoneLoginFragment().apply {
                arguments = Bundle().apply {
                    putString("from", from)
                }
            }
            AccountAction.LOGIN_WECHAT -> WechatLoginFragment().apply {
                arguments = Bundle().apply {
                    putString("from", from)
                }
            }
            AccountAction.BIND_WECHAT -> BindWechatFragment().apply {
                arguments = Bundle()
            }
            AccountAction.UNLOCK -> UnlockFragment().apply {
                arguments = Bundle()
            }
            AccountAction.MEMBERSHIP -> MembershipFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("prompt", true)
                }
            }
            AccountAction.UPGRADE_MEMBERSHIP -> MembershipFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("prompt", false)
                }
            }
            AccountAction.ADD_INVITER -> InviteUserFragment.newInstance(false)
            AccountAction.PREVIEW_INVITER -> InviteUserFragment.newInstance(true)
            AccountAction.OPEN_PROFILE -> OpenProfileFragment().apply {
                arguments = Bundle()
            }
            AccountAction.MIGRATED -> MigrateFragment.newInstance(lists.toTypedArray(), users.toTypedArray(), true)
            AccountAction.MIGRATED_WANDOUJIA -> MigrateFragment.newInstance(lists.toTypedArray(), users.toTypedArray(), false)
            AccountAction.MIGRATE_WANDOUJIA -> WandoujiaLoginFragment().apply {
                arguments = Bundle()
            }
            AccountAction.PROMOTE_WANDOUJIA -> PromoteMigrateFragment().apply {
                arguments = Bundle()
            }
            AccountAction.SET_INVITATION -> InvitationEditFragment().apply {
                arguments = Bundle()
            }
            AccountAction.INVITATION -> InvitationFragment().apply {
                arguments = Bundle()
            }
            AccountAction.FILL_PROFILE -> UserFormFragment().apply {
                arguments = Bundle()
            }
            else -> null
        }

        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "start fragment $fragment for step $step")
        }

        // With a null fragment the old one stays shown, yet the step has changed and onStepChanged
        // still fires. commit() runs asynchronously and throws if called after the state is saved.
        if (fragment != null) {
            supportFragmentManager.beginTransaction().replace(R.id.content, fragment).commit()
        }

        onStepChanged(oldStep, newStep)
    }

    /**
     * Unlike redirectAndFinish, opens nothing else before finishing.
     */
    open fun finishStep() {
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "step was finished " + step)
        }
        finish()
    }

    /**
     * Called right after the transaction is committed, not once the fragment is attached; the base
     * only logs.
     */
    open fun onStepChanged(oldStep: AccountAction, newStep: AccountAction) {
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "step from $oldStep to $newStep")
        }
    }

    fun setHomeUpVisible(visible: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(visible)
    }
}
