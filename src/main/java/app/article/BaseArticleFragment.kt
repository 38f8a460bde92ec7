/*
 * Base for article fragments: once the host activity exists, it fetches an ArticleNoteViewModel
 * shared across that activity and builds the note menu, so viewModel and noteMenu can only be used
 * from onActivityCreated on. Subclasses also get view lookups, first-read analytics, sharing, and
 * an onViewDestroyed hook that runs after the view is torn down.
 */
package app.article

import android.view.View
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.bottomappbar.BottomAppBar
import com.eldabex.R
import app.analytics.AnalyticsTracker
import app.action.ShareHelper
import app.note.mark.NoteMenu
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

abstract class BaseArticleFragment : Fragment(), AnkoLogger {
    lateinit var viewModel: ArticleNoteViewModel

    lateinit var noteMenu: NoteMenu

    private var readStartTime: Long = 0L

    var active = false

    open fun onBackPressed(): Boolean = false

    /** A view of this fragment's layout, or null while it has none. */
    fun <T : View> findCachedView(id: Int): T? = view?.findViewById(id)

    fun findCachedViewById(id: Int): View? = findCachedView(id)

    /**
     * Looked up from the activity on every access; null when the fragment is detached or the
     * layout has no bottom bar.
     */
    protected val appBar: BottomAppBar? get() = activity?.findViewById(R.id.app_bar_bottom)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val parentActivity = activity

        if (null == parentActivity) {
            throw Exception("non activity")
        }

        // Bundle.getLong yields 0 for a missing key, and a missing intent or extras also falls
        // back to 0.
        val articleId = parentActivity.intent?.extras?.getLong("id") ?: 0L
        // The view model is scoped to the activity, so sibling fragments share one instance; the
        // factory's id only matters when that instance is first created.
        viewModel = ViewModelProviders.of(
            parentActivity,
            ArticleNoteViewModel.ViewModelFactory(articleId)
        ).get(ArticleNoteViewModel::class.java)

        noteMenu = NoteMenu(this)
    }



    /**
     * Only the first call reports a start event, because readStartTime is never set back to zero;
     * later calls just move the start time.
     */
    fun markReadStart() {
        if (0L == readStartTime) {
            info { "user start read this article ${arguments!!.getLong("id")}" }
            AnalyticsTracker.instance.trackItem(
                "started_item",
                "article",
                arguments!!.getLong("id").toString()
            )
        }

        readStartTime = System.currentTimeMillis()
    }


    fun shareArticle() {
        ShareHelper.shareArticle(requireContext(), viewModel.event!!)
    }

    open fun onViewDestroyed() {

    }

    override fun onDestroyView() {
        super.onDestroyView()
        onViewDestroyed()
    }
}
