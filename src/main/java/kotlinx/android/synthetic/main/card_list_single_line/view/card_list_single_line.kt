// The view accessors that Kotlin Android Extensions made for layout card_list_single_line (the plugin does not
// run under Maven), as extension properties over findViewById.
@file:Suppress("unused")
package kotlinx.android.synthetic.main.card_list_single_line.view

import android.view.View
import com.eldabex.R

/**
 * The getter is typed non-null, so reading it from a view whose tree lacks the id throws instead
 * of giving null.
 */
val View.selection: android.widget.ImageView get() = findViewById(R.id.selection)
/**
 * icon, title and meta repeat names from card_list_grid, with the same types.
 */
val View.icon: android.widget.ImageView get() = findViewById(R.id.icon)
val View.title: android.widget.TextView get() = findViewById(R.id.title)
val View.meta: android.widget.TextView get() = findViewById(R.id.meta)
