// The view accessors that Kotlin Android Extensions made for layout fragment_phone_login (the plugin does not
// run under Maven), as extension properties over findViewById.
@file:Suppress("unused")
package kotlinx.android.synthetic.main.fragment_phone_login

import android.app.Activity
import androidx.fragment.app.Fragment
import com.eldabex.R

/**
 * action_secondary is a MaterialButton, unlike action_main below, which is an
 * ExtendedFloatingActionButton.
 */
val Activity.action_secondary: com.google.android.material.button.MaterialButton get() = findViewById(R.id.action_secondary)
val Fragment.action_secondary: com.google.android.material.button.MaterialButton get() = requireView().findViewById(R.id.action_secondary)
/**
 * tip is a LinearLayout, so it groups views rather than holding text itself.
 */
val Activity.tip: android.widget.LinearLayout get() = findViewById(R.id.tip)
val Fragment.tip: android.widget.LinearLayout get() = requireView().findViewById(R.id.tip)
/**
 * phone_number_input and verify_code_input are TextInputEditText. LoginScreenTest types into them
 * by id, and typing the texted code alone lets its sign-in finish.
 */
val Activity.phone_number_input: com.google.android.material.textfield.TextInputEditText get() = findViewById(R.id.phone_number_input)
val Fragment.phone_number_input: com.google.android.material.textfield.TextInputEditText get() = requireView().findViewById(R.id.phone_number_input)
/**
 * action_main repeats the name and type used in fragment_invite_user.
 */
val Activity.action_main: com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton get() = findViewById(R.id.action_main)
val Fragment.action_main: com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton get() = requireView().findViewById(R.id.action_main)
val Activity.verify_code_input: com.google.android.material.textfield.TextInputEditText get() = findViewById(R.id.verify_code_input)
val Fragment.verify_code_input: com.google.android.material.textfield.TextInputEditText get() = requireView().findViewById(R.id.verify_code_input)
/**
 * phone_number is a plain TextView, separate from the phone_number_input field.
 */
val Activity.phone_number: android.widget.TextView get() = findViewById(R.id.phone_number)
val Fragment.phone_number: android.widget.TextView get() = requireView().findViewById(R.id.phone_number)
/**
 * frame_login and frame_input_phone are LinearLayouts. LoginScreenTest takes frame_login turning
 * VISIBLE after action_main is pressed as the sign that the code can be typed.
 */
val Activity.frame_login: android.widget.LinearLayout get() = findViewById(R.id.frame_login)
val Fragment.frame_login: android.widget.LinearLayout get() = requireView().findViewById(R.id.frame_login)
val Activity.frame_input_phone: android.widget.LinearLayout get() = findViewById(R.id.frame_input_phone)
val Fragment.frame_input_phone: android.widget.LinearLayout get() = requireView().findViewById(R.id.frame_input_phone)
/**
 * error is a TextView, and its Fragment getter throws through requireView when the fragment has no
 * view.
 */
val Activity.error: android.widget.TextView get() = findViewById(R.id.error)
val Fragment.error: android.widget.TextView get() = requireView().findViewById(R.id.error)
