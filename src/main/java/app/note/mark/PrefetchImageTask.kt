/*
 * Downloads an image synchronously with Picasso, returning null on any exception.
 */
package app.note.mark

import android.graphics.Bitmap
import com.squareup.picasso.Picasso

class PrefetchImageTask(private val url: String) {
  fun fetch(): Bitmap? {
    return try {
      Picasso.get().load(url).get()
    } catch (e: Exception) {
      null
    }
  }
}
