/*
 * Shows and edits the signed-in user's account: the activity fills a header (avatar, name,
 * optional membership card) from AccountManager's cached account, and a hosted preference fragment
 * lists bindings and account actions. onCreate sends signed-out users to login and stops there.
 * onResume draws the cached account, then asks AccountManager to refresh it. The fragment observes
 * the account LiveData and rebinds its preferences on each change. The header is redrawn after a
 * successful name edit or avatar upload; avatar picks come back through onActivityResult and are
 * uploaded first.
 */
package com.eldabex.page.account

import app.util.AppHelpers
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

import com.esafirm.imagepicker.features.ImagePicker
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.eldabex.R
import com.eldabex.api.Caller
import com.eldabex.model.Membership

import app.account2.AccountManager
import app.account2.UploadCallbackHandler
import card.paging.KeyValueStore
import app.card.membership.MembershipCard
import app.config.AppConfigHolder
import app.account.AccountPreferenceBinding
import app.account.BindPreferencesRunnable
import app.account.AccountResultCallback
import app.account.LogoutClickListener
import app.account.ProfileNavigationAction
import app.account.WechatRefreshAction
import app.ui.theme.ThemeHelper
import app.net.Actions
import androidx.appcompat.app.AlertDialog
import app.net.bindMemberAvatar
import app.net.hideKeyboard
import app.net.showKeyboard


import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.sdk27.coroutines.onLongClick

import unnamed.PreferenceClickListener

import java.io.File

class AccountActivity : AppCompatActivity(), AnkoLogger {

  /**
   * Redraws the header from the cached account and does nothing if there is no account or no user
   * yet. It runs on every resume and after each successful edit, so each step must cope with being
   * repeated: listeners are set again, replacing the earlier ones, and the membership frame is
   * emptied before its card is added.
   */
  fun updateUserInfo() {
    val accountInfo = AccountManager.instance.account.value ?: return
    val user = accountInfo.user ?: return
    // This hides the refresh button whenever a user is present, even in the full version where
    // onCreate gave it a handler.
    findViewById<MaterialButton>(R.id.refresh_wechat).visibility =
        View.GONE
    findViewById<FrameLayout>(R.id.avatar).bindMemberAvatar(
        AccountManager.instance.account.value!!)
    // Only starts the picker for a single image; the chosen file is handled in onActivityResult.
    findViewById<FrameLayout>(R.id.avatar).onClick {
      val picker = ImagePicker.create(this@AccountActivity)
      picker.single()
      picker.start()
    }
    // long press shows the user id with an option to copy it
    findViewById<FrameLayout>(R.id.avatar).onLongClick {
      AlertDialog.Builder(this@AccountActivity).setMessage(user.uid.toString()).setPositiveButton("复制") { _, _ ->
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("uid", user.uid.toString()))
        Toast.makeText(this@AccountActivity, "已复制", Toast.LENGTH_SHORT).show()
      }.setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }.show()
    }
    findViewById<TextView>(R.id.name).apply {
      text = user.name; visibility = if (user.name.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
    findViewById<TextView>(R.id.name).onClick {
      // The inflated layout is not attached to a parent (null root) because the dialog hosts it.
      val dialogView = layoutInflater.inflate(R.layout.dialog_add_single_text, null) as ViewGroup
      val reply = dialogView.findViewById<TextInputEditText>(R.id.reply)
      reply.hint = "输入名字"
      val builder = AlertDialog.Builder(this@AccountActivity)
      // The dialog cannot be dismissed by tapping outside, so the keyboard opened below is closed
      // on one of the button paths.
      builder.setView(dialogView).setCancelable(false).setNegativeButton("取消") { _, _ -> hideKeyboard(reply) }
          .setPositiveButton("修改") { _, _ ->
            val text = reply.text
            // An empty entry sends nothing. A non-empty one goes to updateProfile, and the header
            // is redrawn only when the result is ok.
            if (!text.isNullOrEmpty()) {
              AccountManager.instance.updateProfile(text.toString(), caller = Caller(this@AccountActivity) { result ->
                if (!result.ok) {
                  Toast.makeText(this@AccountActivity, "修改名字失败，${result.error?.desc}", Toast.LENGTH_SHORT).show()
                } else {
                  updateUserInfo()
                }
              })
            }
          }.create()
      builder.show()
      // Called after show() so the field is on screen when the keyboard is requested.
      showKeyboard(reply)
    }
    if (AppConfigHolder.isMembershipEnabled()) {
      findViewById<FrameLayout>(R.id.membership).apply {
        // Without clearing, each redraw would stack one more membership card in the frame.
        removeAllViews()
      }
      /**
       * add membership view
       */
      findViewById<FrameLayout>(R.id.membership).apply {
        MembershipCard(this, holder).apply {
          // An account with no membership is shown as Membership("none") rather than leaving the
          // card unbound.
          bind(containerView, accountInfo.membership ?: Membership("none"), 0)
        }.run {
          this@apply.addView(containerView)
        }
      }
    }
    else {
      findViewById<FrameLayout>(R.id.membership).visibility = View.GONE
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The theme is applied before setContentView so the inflated views pick it up.
    ThemeHelper.instance.applyTheme(this@AccountActivity)
    this.setContentView(R.layout.activity_account)
    setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
    findViewById<Toolbar>(R.id.toolbar).apply {
      setNavigationOnClickListener { this@AccountActivity.onBackPressed() }
    }
    AppHelpers.markScreenShown(this@AccountActivity, "/account/")
    // A signed-out user is sent to login and this screen finishes. Calling finish() inside
    // onCreate makes Android go straight to onDestroy, so onResume and the fragment setup never
    // run.
    if (!AccountManager.instance.isLogin()) {
      LoginActivity.start(this@AccountActivity, "other")
      this@AccountActivity.finish()
      return
    }
    if (AppConfigHolder.isFullVersion()) {
      // both handlers are suspend click handlers taking the activity
      findViewById<MaterialButton>(R.id.refresh_wechat).onClick(
          handler = WechatRefreshAction(this@AccountActivity))
      findViewById<MaterialButton>(R.id.open_profile).onClick(
          handler = ProfileNavigationAction(this@AccountActivity))
    }
    else {
      findViewById<Button>(R.id.refresh_wechat).apply { visibility = View.GONE }
      findViewById<Button>(R.id.open_profile).apply { visibility = View.GONE }
    }
    // The fragment fills the settings container. It reads the account on its own through LiveData,
    // not through this activity.
    this@AccountActivity.supportFragmentManager.beginTransaction()
        .replace(R.id.settings, AccountFragment())
        .commit()
  }

  override fun onResume() {
    super.onResume()
    AppHelpers.markScreenResumed(this@AccountActivity)
    // Draws what is cached right away. The refresh that follows reports through
    // AccountResultCallback.
    updateUserInfo()
    AccountManager.instance.refreshAccount(Caller(this@AccountActivity, AccountResultCallback(this@AccountActivity)))
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Skips results that are not from the image picker. Of the returned images only the first is
    // used, and an empty list does nothing.
    if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
      ImagePicker.getImages(data).run {
        if (isNotEmpty()) {
          first().run {
            val avatarUri = Uri.fromFile(File(path))
            val manager = AccountManager.instance
            // This caller shows a toast on failure and redraws the header on success. It is
            // wrapped below rather than passed to uploadFile directly, so the upload result
            // reaches UploadCallbackHandler along with the manager first.
            val caller = Caller(this@AccountActivity) { result ->
              if (!result.ok) {
                Toast.makeText(this@AccountActivity, "上传图像失败，${result.error?.desc}", Toast.LENGTH_SHORT).show()
              } else {
                updateUserInfo()
              }
            }
            // The outer Caller reuses the inner caller's context, so both are tied to this
            // activity.
            val context = caller.context
            Actions.uploadFile(Caller(context, UploadCallbackHandler(manager, caller)), avatarUri, "jpg")
          }
        }
      }
    }
  }

  class AccountFragment : PreferenceFragmentCompat(), AnkoLogger {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
      // Only loads the preference layout. Values and listeners are set later by bindPreferences,
      // once an account is available.
      setPreferencesFromResource(R.xml.account_preferences, rootKey)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
      super.onActivityCreated(savedInstanceState)
      // Using viewLifecycleOwner ends the observation when the fragment's view is destroyed. Each
      // account change posts a rebind to the view's queue, and nothing is posted when there is no
      // view.
      AccountManager.instance.account.observe(viewLifecycleOwner, Observer { _ ->
        view?.post(BindPreferencesRunnable(Inner(this)))
      })
    }

    /** The fragment whose preferences a posted bind fills in. */
    class Inner(val fragment: AccountFragment)

    companion object {
      /**
       * Returns without changes if no account is cached. Every preference lookup is null-safe, so
       * a key missing from the XML is skipped.
       */
      fun bindPreferences(fragment: AccountFragment) {
        val accountInfo = AccountManager.instance.account.value ?: return
        fragment.run {
          if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "show account setting for $accountInfo")
          }
          findPreference<EditTextPreference>("intro")?.apply {
            run {
              // A null description shows as an empty summary and empty edit text. Edits go through
              // AccountPreferenceBinding with this preference, fragment and account.
              summary = (accountInfo.user?.desc ?: "")
              text = (accountInfo.user?.desc ?: "")
              onPreferenceChangeListener = AccountPreferenceBinding(this@apply, fragment, accountInfo)
            }
          }
          findPreference<Preference>("bindPhone")?.apply {
            // A bound phone is only displayed. An unbound one gets a click listener built with
            // code 1 and this preference.
            if (accountInfo.isBindingPhone()) {
              title = "手机号"
              summary = (accountInfo.user?.phone ?: "")
            }
            else {
              title = "绑定手机号"
              setOnPreferenceClickListener(PreferenceClickListener(1, this))
            }
          }
          findPreference<Preference>("bindWechat")?.apply {
            // The row is hidden when WeChat is off in config, whatever the binding state; a bound
            // account shows the user's name as the summary.
            isVisible = AppConfigHolder.isWechatEnabled()
            if (accountInfo.isBindingWechat()) {
              title = "微信号"
              summary = (accountInfo.user?.name ?: "")
            }
            else {
              title = "绑定微信号"
              setOnPreferenceClickListener(PreferenceClickListener(2, this))
            }
          }
          findPreference<Preference>("email")?.apply {
            // The email row is shown only for accounts bound through Apple ID.
            if (accountInfo.isBindingAppleID()) {
              isVisible = true
              summary = accountInfo.user?.email
            }
            else {
              isVisible = false
            }
          }
          findPreference<Preference>("migrateFromWandoujia")?.apply {
            // The listener is attached only in the full version; otherwise the row is hidden.
            if (AppConfigHolder.isFullVersion()) {
              setOnPreferenceClickListener(PreferenceClickListener(3, this))
            }
            else {
              isVisible = false
            }
          }
          findPreference<Preference>("logout")?.apply {
            setOnPreferenceClickListener(LogoutClickListener)
          }
          findPreference<Preference>("cancel")?.apply {
            isVisible = (AppConfigHolder.isFullVersion())
            // The row's visibility follows the full-version flag, but the listener is set in every
            // case and gets the account itself, not the preference.
            setOnPreferenceClickListener(PreferenceClickListener(0, accountInfo))
          }
        }
      }
    }
  }

  // supplies an empty membership to the card and ignores its events
  private val holder = object : KeyValueStore<Membership> {
    // Returns a fresh empty Membership for every event name.
    override fun loadItem(event: String): Membership {
      return Membership()
    }

    // Does nothing, so anything the card tries to save is dropped.
    override fun saveItem(event: String, model: Membership) {
    }

  }

}
