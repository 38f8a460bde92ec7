/*
 * Fetches the owner's image URL on the IO dispatcher and wraps the result in a BitmapDrawable.
 * That drawable is stored on the owner with the owner's current bounds. A failed fetch returns
 * null and leaves the owner unchanged.
 */
package app.note.mark

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WebImageLoadTask(private val owner: WebImageDrawable) {

  suspend fun load(): BitmapDrawable? {
    val answer = withContext(Dispatchers.IO) {
      PrefetchImageTask(owner.imageUrl).fetch()
    } ?: return null
    val bitmap = BitmapDrawable(
      owner.resources,
      Bitmap.createBitmap(answer)
    )
    owner.bitmap = bitmap
    bitmap.bounds = owner.bounds
    return bitmap
  }

}
