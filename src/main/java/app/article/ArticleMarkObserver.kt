/*
 * Reacts to mark messages for the fragment's current document. The first matching message only
 * sets the fragment's unusedFlag. Each later one refreshes the mark button image and the list.
 * When the document's mark status is set and the fragment is attached, it also launches a
 * NotesLookupCoroutine on Pool.UI, which asks the server for notes on the document.
 */
package app.article

import androidx.lifecycle.Observer
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.eldabex.api.ApiRequest
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.model.Message
import com.eldabex.raml.ui.MarkableRecyclerView
import app.action.MarkActionManager
import app.config.ViewIds
import app.util.AppHelpers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ArticleMarkObserver(val fragment: ArticleFragment) : Observer<Message> {

    override fun onChanged(any: Message) {
        val msg = any
        val articleDocId = fragment.viewModel.docId
        // Messages for other documents are ignored.
        if (msg.docId == articleDocId) {
            if (fragment.unusedFlag) {
                val button = fragment.findCachedViewById(ViewIds.action_mark) as FloatingActionButton
                AppHelpers.updateImageMarked(button, fragment.viewModel.docId, false)

                // The fragment.context check keeps requireContext on the next line from throwing
                // while the fragment is detached.
                if ((MarkActionManager.instance.getStatus(fragment.viewModel.docId) as Boolean) && fragment.context != null) {
                    val context = fragment.requireContext()
                    val builder = ApiRequest.Builder("/v2/note.myArticleMarked")
                    val request = builder.param("doc_id", fragment.viewModel.docId.toString()).build()
                    val poolContext = PoolContext(context)
                    // GlobalScope is not cancelled with the fragment. The PoolContext<*> alive checks
                    // are what stop late work.
                    GlobalScope.launch(Pool.UI) {
                        NotesLookupCoroutine(poolContext, request, this@ArticleMarkObserver)()
                    }
                }


                (fragment.findCachedViewById(ViewIds.recycler_view) as MarkableRecyclerView).adapter?.notifyDataSetChanged()
            } else {
                // This is set on the first matching message, so the next one takes the branch
                // above.
                fragment.unusedFlag = true
            }
        }
    }

}
