/*
 * Tracks scrolling of the article list to start read timing and report read progress. Each scroll
 * adds dy to scrolledDistance, and while that total is positive the fragment's markReadStart is
 * called. Progress is reported only after lastReadPosition, which is shared with
 * ResumePositionTask, has been set, and only when the computed position changes.
 */
package app.article

import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.action.ArticleReadManager
import kotlin.jvm.internal.Ref

class ReadProgressScrollListener(private val fragment: ArticleFragment, private val lastReadPosition:Ref.ObjectRef<Int?>) : RecyclerView.OnScrollListener() {


    var scrolledDistance = 0

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        scrolledDistance += dy

        if(scrolledDistance>0)fragment.markReadStart()

        if (lastReadPosition.element != null) {

            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            var bottom = layoutManager.findLastVisibleItemPosition()
            // The row just above the last visible item counts as read, clamped to 0 through the
            // element count. For example, last visible 10 with 40 elements gives 9 and progress
            // 0.225.
            bottom -= 1
            bottom = if(bottom<=0) 0 else bottom

            if(bottom > fragment.viewModel.getElementCount())bottom=fragment.viewModel.getElementCount()

            if (lastReadPosition.element == null || lastReadPosition.element != bottom) {

                //避免空列表时的除0问题
                if (fragment.viewModel.getElementCount() > 0) {
                    val progress = (1f * bottom / fragment.viewModel.getElementCount())
                    ArticleReadManager.instance.reportProgress(fragment.viewModel.getArticle()!!.docId, progress)
                    lastReadPosition.element = bottom
                    val tag = fragment.loggerTag
                    if (Log.isLoggable(tag, Log.INFO))
                        Log.i(tag, "user current read to ${lastReadPosition.element} $progress")
                }
            }
        }
    }
}
