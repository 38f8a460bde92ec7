/*
 * Collects the required profile fields when the account's profile is not yet filled.
 * onActivityCreated syncs the profile through AccountManager with a ProfileSubmitHandler, which
 * ends the flow if the profile is filled and otherwise calls buildForm. buildForm hides the
 * loader, shows the form, builds five required fields including a city cascade loaded from the
 * cities.json asset, and wires the main button. Each submit sends the form data through
 * updateProfile to that same handler, so the form is rebuilt until the profile counts as filled.
 */
package app.account

import org.jetbrains.anko.sdk27.coroutines.onClick
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.widget.NestedScrollView
import app.account2.AccountManager
import app.config.ViewIds
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.gson.Gson
import com.eldabex.R
import com.eldabex.api.Caller
import com.eldabex.widget.form.Form
import com.eldabex.widget.form.FormItem
import com.eldabex.widget.form.FormOption
import com.eldabex.widget.form.FormType
import kotlinx.coroutines.delay
import org.jetbrains.anko.AnkoLogger

class UserFormFragment : MembershipBaseFragment(), AnkoLogger {
  companion object {
    /**
     * Called again after each unfilled result, so the titles, views and click handler are set anew
     * every time.
     */
    fun buildForm(fragment: UserFormFragment) {
      fragment.setAppBarTitles("完成注册", "")
      fragment.requireView().requireViewById<ProgressBar>(ViewIds.loading).visibility = View.GONE
      fragment.requireView().requireViewById<NestedScrollView>(ViewIds.form_container).visibility =
        View.VISIBLE
      val gson = Gson()
      // The token keeps the element type, which Gson cannot get from a plain List class.
      val type = FormOptionListToken().type
      // City options for the cascade picker; null when the asset can't be read.
      val json = try {
        fragment.resources.assets.open("cities.json").bufferedReader().use {
          it.readText()
        }
      } catch (e: Exception) {
        e.printStackTrace()
        null
      }
      val cities: List<FormOption> = gson.fromJson<List<FormOption>>(json, type)
      // All five items are marked required; gender offers the values "man" and "women".
      val form = Form(
        listOf(
          FormItem(
            "name",
            FormType.Text,
            "名字",
            required = true
          ),
          FormItem(
            "gender",
            FormType.Select,
            "性别",
            required = true,
            options = listOf(
              FormOption(value = "man", label = "男"),
              FormOption(value = "women", label = "女")
            )
          ),
          FormItem(
            "age",
            FormType.Number,
            "年龄",
            required = true
          ),
          FormItem(
            "city",
            FormType.Cascade,
            "城市",
            required = true,
            options = cities
          ),
          FormItem(
            "school",
            FormType.Text,
            "学校",
            required = true
          )
        )
      )
      // The generated field views replace those of an earlier build in the ViewIds.form container.
      form.buildTo(fragment.requireView().requireViewById<LinearLayout>(ViewIds.form).apply { removeAllViews() })

      // The main button sends the form once every required field is filled.
      // ProfileSubmitHandler either finishes the flow or builds the form once more.
      fragment.requireView().requireViewById<ExtendedFloatingActionButton>(ViewIds.action_main)
        .onClick {
          // When the check fails, the tap does nothing more and no request goes out.
          if (!form.validate(fragment.requireView().requireViewById(ViewIds.form))) return@onClick
          // The Caller is built from the fragment's context as it is at the moment of the tap.
          AccountManager.instance.updateProfile(form.getAllData(), Caller(fragment.requireContext(), ProfileSubmitHandler(fragment)))

        }
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_user_form, container, false)
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    setAppBarTitles("", "")
    AccountManager.instance.syncedProfile(
      Caller(requireContext(), ProfileSubmitHandler(this))
    )
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }
}
