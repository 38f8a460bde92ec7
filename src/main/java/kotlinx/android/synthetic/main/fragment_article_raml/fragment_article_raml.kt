// The view accessors that Kotlin Android Extensions made for layout fragment_article_raml (the plugin does not
// run under Maven), as extension properties over findViewById.
@file:Suppress("unused")
package kotlinx.android.synthetic.main.fragment_article_raml

import android.app.Activity
import androidx.fragment.app.Fragment
import com.eldabex.R

/**
 * The Activity getters work only while this layout's views are in the activity's window; otherwise
 * the non-null getter throws.
 */
val Activity.web_view: android.webkit.WebView get() = findViewById(R.id.web_view)
val Fragment.web_view: android.webkit.WebView get() = requireView().findViewById(R.id.web_view)
/**
 * recycler_view is a MarkableRecyclerView and action_mark is a FloatingActionButton, so the casts
 * fail if the layout swaps either type.
 */
val Activity.recycler_view: com.eldabex.raml.ui.MarkableRecyclerView get() = findViewById(R.id.recycler_view)
val Fragment.recycler_view: com.eldabex.raml.ui.MarkableRecyclerView get() = requireView().findViewById(R.id.recycler_view)
val Activity.action_mark: com.google.android.material.floatingactionbutton.FloatingActionButton get() = findViewById(R.id.action_mark)
val Fragment.action_mark: com.google.android.material.floatingactionbutton.FloatingActionButton get() = requireView().findViewById(R.id.action_mark)
