/*
 * Routes touch gestures on the article page to the owning fragment. A long press shows the
 * read-mode snackbar, and any scroll dismisses and clears the fragment's current snackbar.
 */
package app.article

import android.view.GestureDetector
import android.view.MotionEvent

/** The reader whose web page the gestures are on. */
class ArticleGestureOwner(val fragment: ArticleFragment)

class ArticleGestureListener(private val owner: ArticleGestureOwner) : GestureDetector.SimpleOnGestureListener() {

    override fun onLongPress(e: MotionEvent?) {
        //仅当不是外部链接时才显示提示
        if (owner.fragment.viewModel.getArticle()?.isLink != true) {
            owner.fragment.showReadModeSnackbar()
        }
    }

    /**
     * 滚动列表时让不必要的提示消失
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
        owner.fragment.apply {
            snackbar?.dismiss()
            snackbar = null
        }
        return super.onScroll(e1, e2, distanceX, distanceY)
    }

}
