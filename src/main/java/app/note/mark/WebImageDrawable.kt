/*
 * A drawable for a web image that draws nothing until a bitmap exists. After that it hands
 * drawing, alpha, colour filter and opacity to that bitmap. The bitmap comes from awaiting loader
 * inside draw, or from WebImageLoadTask setting it directly.
 */
package app.note.mark

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import com.eldabex.api.Pool
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class WebImageDrawable(internal val resources: Resources, internal val imageUrl: String) :
  Drawable() {

  internal var bitmap: BitmapDrawable? = null
  internal var loader: Deferred<BitmapDrawable?>? = null

  /**
   * Draws nothing until the bitmap arrives, then draws again with it. With no loader set, nothing
   * is ever drawn.
   */
  override fun draw(canvas: Canvas) {
    if (bitmap == null) {
      // Every draw while the bitmap is empty launches a coroutine on Pool.UI that awaits the same
      // loader. Once the loader yields a bitmap, invalidateSelf causes a redraw that uses it.
      GlobalScope.launch(Pool.UI) {
        loader?.await()?.let {
          bitmap = it
          invalidateSelf()
        }
      }
    } else {
      bitmap?.draw(canvas)
    }
  }

  override fun setAlpha(alpha: Int) {
    bitmap?.alpha = alpha
  }

  override fun setColorFilter(colorFilter: ColorFilter?) {
    bitmap?.colorFilter = colorFilter
  }

  override fun getOpacity(): Int {
    return bitmap?.opacity ?: PixelFormat.UNKNOWN
  }


}
