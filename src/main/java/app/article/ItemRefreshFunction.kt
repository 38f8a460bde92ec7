/*
 * Two-argument function that asks the host's content list adapter to rebind the row at the given
 * position.
 */
package app.article

import app.config.ViewIds
import com.eldabex.raml.ui.MarkableRecyclerView

class ItemRefreshFunction(
    private val host: ArticleAudioFragment
) : Function2<Int, Boolean, Unit> {
    override fun invoke(position: Int, highlight: Boolean) {
        // The !! throws if the host has no view yet.
        val recyclerView = host.findCachedView<MarkableRecyclerView>(
            ViewIds.content
        )!!
        recyclerView.adapter?.notifyItemChanged(position)
    }
}
