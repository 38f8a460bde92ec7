// The view accessors that Kotlin Android Extensions made for layout card_list_grid (the plugin does not
// run under Maven), as extension properties over findViewById.
@file:Suppress("unused")
package kotlinx.android.synthetic.main.card_list_grid.view

import android.view.View
import com.eldabex.R

/**
 * Each read searches the view's subtree again; nothing is cached.
 */
val View.icon: android.widget.ImageView get() = findViewById(R.id.icon)
val View.badge: android.widget.ImageView get() = findViewById(R.id.badge)
val View.badge_text: android.widget.TextView get() = findViewById(R.id.badge_text)
/**
 * icon, title and meta are also declared in other layout packages, so the import decides which
 * layout's set a file uses.
 */
val View.title: android.widget.TextView get() = findViewById(R.id.title)
val View.type: android.widget.TextView get() = findViewById(R.id.type)
val View.meta: android.widget.TextView get() = findViewById(R.id.meta)
