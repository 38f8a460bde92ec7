// The view accessors that Kotlin Android Extensions made for layout fragment_open_profile (the plugin does not
// run under Maven), as extension properties over findViewById.
@file:Suppress("unused")
package kotlinx.android.synthetic.main.fragment_open_profile

import android.app.Activity
import androidx.fragment.app.Fragment
import com.eldabex.R

/**
 * refresh_wechat is a MaterialButton and action_open is an ExtendedFloatingActionButton. The
 * getters cast to these types, so changing either view's class in the layout breaks them at run
 * time.
 */
val Activity.refresh_wechat: com.google.android.material.button.MaterialButton get() = findViewById(R.id.refresh_wechat)
val Fragment.refresh_wechat: com.google.android.material.button.MaterialButton get() = requireView().findViewById(R.id.refresh_wechat)
val Activity.action_open: com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton get() = findViewById(R.id.action_open)
val Fragment.action_open: com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton get() = requireView().findViewById(R.id.action_open)
/**
 * avatar and name share names and types with fragment_invite_user, so a file using both layouts
 * must tell them apart by import.
 */
val Activity.avatar: android.widget.ImageView get() = findViewById(R.id.avatar)
val Fragment.avatar: android.widget.ImageView get() = requireView().findViewById(R.id.avatar)
val Activity.name: android.widget.TextView get() = findViewById(R.id.name)
val Fragment.name: android.widget.TextView get() = requireView().findViewById(R.id.name)
