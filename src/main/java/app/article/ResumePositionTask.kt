/*
 * Restores the reader's saved position when run. The stored progress fraction times the element
 * count becomes lastReadPosition, which is shared with ReadProgressScrollListener. For a positive
 * position, it scrolls the list to the following row and shows a snackbar whose
 * ScrollToTopListener action jumps back to the first row.
 */
package app.article

import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.ViewIds
import com.google.android.material.snackbar.Snackbar
import com.eldabex.raml.ui.MarkableRecyclerView
import kotlin.jvm.internal.Ref

class ResumePositionTask(private val fragment: ArticleFragment, private val lastReadPosition: Ref.ObjectRef<Int?>) : Runnable {
    override fun run() {
        fragment.apply {
            //跳转到上次阅读位置
            lastReadPosition.element = ((viewModel.event?.progress ?: 0f) * viewModel.getElementCount()).toInt()
            val tag = loggerTag
            if (Log.isLoggable(tag, Log.INFO)) {
                Log.i(tag, "user last read at ${lastReadPosition.element} / ${viewModel.getElementCount()} -> ${viewModel.event?.progress} ")
            }
            if (lastReadPosition.element!! > 0) {
                (findCachedViewById(ViewIds.recycler_view) as MarkableRecyclerView?)?.layoutManager?.let {
                    // Smart-casts it so that scrollToPositionWithOffset can be called.
                    it as LinearLayoutManager
                    // 定位到上次读到的下一行
                    it.scrollToPositionWithOffset(lastReadPosition.element!! + 1, 0)
                    makeSnackbar("已自动跳到上次阅读到的位置", Snackbar.LENGTH_LONG)
                            .apply {
                                setAction("重头再来", ScrollToTopListener(it))
                                show()
                            }
                }
            }
        }
    }

}

class ScrollToTopListener(private val layoutManager: RecyclerView.LayoutManager) : View.OnClickListener {
    override fun onClick(v: View) {
        // 回到开始
        (layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
    }
}
