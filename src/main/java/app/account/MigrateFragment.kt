/*
 * Subscribes the user in one batch to the lists and users passed in its arguments, then leaves the
 * flow. newInstance packs the two id arrays and a prompt flag into the bundle, and onCreate reads
 * the arrays back. onActivityCreated hands them to AccountManager.batchSubscribe with a Caller
 * that wraps a MigrateResultHandler, which ends the flow.
 */
package app.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.account2.AccountManager
import com.eldabex.R
import com.eldabex.api.Caller
import org.jetbrains.anko.AnkoLogger

class MigrateFragment : MembershipBaseFragment(), AnkoLogger {
  companion object {
    @JvmStatic
    fun newInstance(
      listIds: Array<String>,
      userIds: Array<String>,
      promptsVisible: Boolean
    ): MigrateFragment {
      val fragment = MigrateFragment()
      val arguments = Bundle()
      arguments.putStringArray("lists", listIds)
      arguments.putStringArray("users", userIds)
      arguments.putBoolean("prompt", promptsVisible)
      fragment.arguments = arguments
      return fragment
    }
  }

  private var listIds: Array<String> = arrayOf()
  private var userIds: Array<String> = arrayOf()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    arguments?.apply {
      // A missing key gives an empty array, so batchSubscribe is still called, just with empty
      // lists.
      listIds = getStringArray("lists") ?: arrayOf()
      userIds = getStringArray("users") ?: arrayOf()
      getBoolean("prompt", true)
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_migrate, container, false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    setAppBarTitles("", "")
    val context = requireContext()
    AccountManager.instance.batchSubscribe(context, listIds.toList(), userIds.toList(), Caller(context, MigrateResultHandler(this)))
  }
}
