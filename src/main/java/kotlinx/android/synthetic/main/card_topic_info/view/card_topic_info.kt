// The view accessors that Kotlin Android Extensions made for layout card_topic_info (the plugin does not
// run under Maven), as extension properties over findViewById.
@file:Suppress("unused")
package kotlinx.android.synthetic.main.card_topic_info.view

import android.view.View
import com.eldabex.R

/**
 * type, title and meta share names and types with card_list_grid; description exists only here.
 */
val View.type: android.widget.TextView get() = findViewById(R.id.type)
val View.title: android.widget.TextView get() = findViewById(R.id.title)
val View.description: android.widget.TextView get() = findViewById(R.id.description)
/**
 * A view lacking any of these ids throws on read, because the getters are typed non-null.
 */
val View.meta: android.widget.TextView get() = findViewById(R.id.meta)
