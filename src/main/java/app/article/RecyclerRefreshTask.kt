/*
 * A Runnable that asks the fragment's MarkableRecyclerView to refresh its marks, doing nothing if
 * the view is not found.
 */
package app.article

import com.eldabex.raml.ui.MarkableRecyclerView
import app.config.ViewIds

/** The reader whose marks are refreshed. */
class RecyclerRefreshOwner(val fragment: BaseArticleFragment)

class RecyclerRefreshTask(private val owner: RecyclerRefreshOwner) : Runnable {
    override fun run() {
        owner.fragment.run {
            val recyclerView = findCachedViewById(ViewIds.recycler_view) as MarkableRecyclerView?
            recyclerView?.refreshMarks()
        }
    }

}
