// The view accessors that Kotlin Android Extensions made for layout fragment_article_audio (the plugin does not
// run under Maven), as extension properties over findViewById.
@file:Suppress("unused")
package kotlinx.android.synthetic.main.fragment_article_audio

import android.app.Activity
import androidx.fragment.app.Fragment
import com.eldabex.R

/**
 * Activity.progress is typed SeekBar, while Fragment.progress is VerticalSeekBar. Both succeed on
 * a VerticalSeekBar, which extends SeekBar, but only the fragment form exposes its own type.
 */
val Activity.progress: android.widget.SeekBar get() = findViewById(R.id.progress)
/**
 * The Fragment getters go through requireView, which throws while the fragment has no view, both
 * before its view is created and after it is destroyed.
 */
val Fragment.progress: com.eldabex.raml.ui.VerticalSeekBar get() = requireView().findViewById(R.id.progress)
/**
 * lyrics_container and content are both MarkableRecyclerView, so either can carry marks.
 */
val Activity.lyrics_container: com.eldabex.raml.ui.MarkableRecyclerView get() = findViewById(R.id.lyrics_container)
val Fragment.lyrics_container: com.eldabex.raml.ui.MarkableRecyclerView get() = requireView().findViewById(R.id.lyrics_container)
val Activity.mark_button: com.google.android.material.floatingactionbutton.FloatingActionButton get() = findViewById(R.id.mark_button)
val Fragment.mark_button: com.google.android.material.floatingactionbutton.FloatingActionButton get() = requireView().findViewById(R.id.mark_button)
val Activity.goto_focus: com.google.android.material.button.MaterialButton get() = findViewById(R.id.goto_focus)
val Fragment.goto_focus: com.google.android.material.button.MaterialButton get() = requireView().findViewById(R.id.goto_focus)
val Activity.progress_text: android.widget.TextView get() = findViewById(R.id.progress_text)
val Fragment.progress_text: android.widget.TextView get() = requireView().findViewById(R.id.progress_text)
/**
 * The Activity getters search the activity's whole window, so a matching id elsewhere on screen
 * can be found instead.
 */
val Activity.play: android.widget.ImageView get() = findViewById(R.id.play)
val Fragment.play: android.widget.ImageView get() = requireView().findViewById(R.id.play)
val Activity.forward: android.widget.ImageView get() = findViewById(R.id.forward)
val Fragment.forward: android.widget.ImageView get() = requireView().findViewById(R.id.forward)
val Activity.backward: android.widget.ImageView get() = findViewById(R.id.backward)
val Fragment.backward: android.widget.ImageView get() = requireView().findViewById(R.id.backward)
val Activity.controls: android.widget.LinearLayout get() = findViewById(R.id.controls)
val Fragment.controls: android.widget.LinearLayout get() = requireView().findViewById(R.id.controls)
/**
 * content and stop have only Fragment getters, so an activity showing this layout must look them
 * up itself.
 */
val Fragment.content: com.eldabex.raml.ui.MarkableRecyclerView get() = requireView().findViewById(R.id.content)
val Fragment.stop: android.widget.ImageView get() = requireView().findViewById(R.id.stop)
