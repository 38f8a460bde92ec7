/*
 * Runs the membership check screen. Once the activity exists, it clears the app bar titles and
 * asks AccountManager for the membership status, passing a Caller that wraps a
 * MembershipStatusHandler bound to this fragment. The companion's showThanksPage turns the screen
 * into a thank-you page: it hides the loading bar, shows the welcome illustration, shows the main
 * button with a short label, hides the secondary button, and makes a tap on the main button end
 * the flow. The prompt flag from the arguments is stored in promptMode.
 */
package app.account

import org.jetbrains.anko.sdk27.coroutines.onClick
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.eldabex.R
import com.eldabex.api.Caller
import app.account2.AccountManager
import app.config.ViewIds
import kotlinx.coroutines.delay
import org.jetbrains.anko.AnkoLogger

class MembershipFragment : MembershipBaseFragment(), AnkoLogger {
  companion object {
    fun showThanksPage(fragment: MembershipFragment) {
      fragment.trackScreen("/onboard/thanks/")
      fragment.setAppBarTitles(
        "倾情回馈感谢您来",
        "已为星页老用户解锁 Pro，支持订阅 30 个任意公众号和 Feed，以及各种提升阅读效率的功能。"
      )
      fragment.requireView().requireViewById<ProgressBar>(ViewIds.loading).visibility = View.GONE
      fragment.requireView().requireViewById<ImageView>(ViewIds.illustration).visibility = View.VISIBLE
      fragment.requireView().requireViewById<ImageView>(ViewIds.illustration)
        .setImageResource(R.drawable.welcome)
      fragment.requireView().requireViewById<ExtendedFloatingActionButton>(ViewIds.action_main)
        .text = "哦"
      // The handler runs as a coroutine, so the delays suspend rather than block. About one second
      // after the tap the button hides, and half a second after that the flow finishes.
      fragment.requireView().requireViewById<ExtendedFloatingActionButton>(ViewIds.action_main)
        .onClick {
          delay(1000)
          fragment.requireView()
            .requireViewById<ExtendedFloatingActionButton>(ViewIds.action_main).hide()
          delay(500)
          fragment.finishFlow()
        }

      fragment.requireView().requireViewById<ExtendedFloatingActionButton>(ViewIds.action_main)
        .visibility = View.VISIBLE
      fragment.requireView().requireViewById<MaterialButton>(ViewIds.action_secondary)
        .visibility = View.GONE
    }
  }

  var promptMode = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Without arguments, promptMode keeps its default of false.
    arguments?.let {
      promptMode = it.getBoolean("prompt")
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_membership, container, false)
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    setAppBarTitles("", "")
    AccountManager.instance.queryMembership(requireContext(), Caller(requireContext(), MembershipStatusHandler(this)))
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
