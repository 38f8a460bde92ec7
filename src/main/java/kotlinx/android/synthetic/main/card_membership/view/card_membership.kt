// The view accessors that Kotlin Android Extensions made for layout card_membership (the plugin does not
// run under Maven), as extension properties over findViewById.
@file:Suppress("unused")
package kotlinx.android.synthetic.main.card_membership.view

import android.view.View
import com.eldabex.R

val View.membership_name: android.widget.TextView get() = findViewById(R.id.membership_name)
val View.membership_status: android.widget.ImageView get() = findViewById(R.id.membership_status)
val View.membership_expire: android.widget.TextView get() = findViewById(R.id.membership_expire)
/**
 * membership_upgrade is a Material Chip, so swapping it for another view type in the layout makes
 * this getter's cast fail.
 */
val View.membership_upgrade: com.google.android.material.chip.Chip get() = findViewById(R.id.membership_upgrade)
val View.progress_bar: android.widget.ProgressBar get() = findViewById(R.id.progress_bar)
val View.progress_detail: android.widget.TextView get() = findViewById(R.id.progress_detail)
/**
 * Reads go by id within the view they are called on, so calling them on a parent that holds two
 * cards finds only one of them.
 */
val View.illustration: android.widget.ImageView get() = findViewById(R.id.illustration)
