// The view accessors that Kotlin Android Extensions made for layout fragment_invite_user (the plugin does not
// run under Maven), as extension properties over findViewById.
@file:Suppress("unused")
package kotlinx.android.synthetic.main.fragment_invite_user

import android.app.Activity
import androidx.fragment.app.Fragment
import com.eldabex.R

/**
 * action_main has this name and type here and in fragment_phone_login. Using both in one file is
 * ambiguous unless one is imported under another name.
 */
val Activity.action_main: com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton get() = findViewById(R.id.action_main)
val Fragment.action_main: com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton get() = requireView().findViewById(R.id.action_main)
/**
 * Each Fragment getter calls requireView, so it throws outside the span between the fragment's
 * view being created and being destroyed.
 */
val Activity.user_follow: com.google.android.material.chip.Chip get() = findViewById(R.id.user_follow)
val Fragment.user_follow: com.google.android.material.chip.Chip get() = requireView().findViewById(R.id.user_follow)
/**
 * list_container and user_container are LinearLayouts, so anything added to them stacks along
 * their orientation.
 */
val Activity.list_container: android.widget.LinearLayout get() = findViewById(R.id.list_container)
val Fragment.list_container: android.widget.LinearLayout get() = requireView().findViewById(R.id.list_container)
/**
 * Every read searches the tree again, so code that touches a view often can keep it in a local.
 */
val Activity.user_title: android.widget.TextView get() = findViewById(R.id.user_title)
val Fragment.user_title: android.widget.TextView get() = requireView().findViewById(R.id.user_title)
val Activity.user_meta: android.widget.TextView get() = findViewById(R.id.user_meta)
val Fragment.user_meta: android.widget.TextView get() = requireView().findViewById(R.id.user_meta)
val Activity.user_container: android.widget.LinearLayout get() = findViewById(R.id.user_container)
val Fragment.user_container: android.widget.LinearLayout get() = requireView().findViewById(R.id.user_container)
val Activity.lists_title: android.widget.TextView get() = findViewById(R.id.lists_title)
val Fragment.lists_title: android.widget.TextView get() = requireView().findViewById(R.id.lists_title)
/**
 * avatar and name also appear in fragment_open_profile, with the same types.
 */
val Activity.avatar: android.widget.ImageView get() = findViewById(R.id.avatar)
val Fragment.avatar: android.widget.ImageView get() = requireView().findViewById(R.id.avatar)
val Activity.name: android.widget.TextView get() = findViewById(R.id.name)
val Fragment.name: android.widget.TextView get() = requireView().findViewById(R.id.name)
