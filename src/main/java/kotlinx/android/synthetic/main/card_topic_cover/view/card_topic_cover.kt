// The view accessors that Kotlin Android Extensions made for layout card_topic_cover (the plugin does not
// run under Maven), as extension properties over findViewById.
@file:Suppress("unused")
package kotlinx.android.synthetic.main.card_topic_cover.view

import android.view.View
import com.eldabex.R

/**
 * Searches the view's subtree for R.id.cover on every read and returns it as an ImageView.
 */
val View.cover: android.widget.ImageView get() = findViewById(R.id.cover)
