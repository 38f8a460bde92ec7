/*
 * Handles the article toolbar menu: comment opens the note editor for the view model's note
 * target, share delegates to the fragment, and favorite toggles the article's marked state.
 */
package app.article

import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import app.util.AppHelpers
import com.eldabex.R
import com.eldabex.page.note.NewNoteActivity

class MenuItemClickListener(
    private val fragment: BaseArticleFragment
) : Toolbar.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.comment -> {
                NewNoteActivity.start(
                    fragment.requireContext(),
                    fragment.viewModel.noteTarget
                )
            }
            R.id.share -> fragment.shareArticle()
            R.id.favorite -> {
                // docId!! throws if the article is not loaded yet; the toggle runs first, so the
                // menu item is refreshed after the change.
                AppHelpers.toggleMarked(
                    item,
                    fragment.requireContext(),
                    fragment.viewModel.getArticle()?.docId!!
                )
                AppHelpers.updateMenuMarked(
                    item,
                    fragment.viewModel.getArticle()?.docId!!
                )
            }
        }
        // Every click is reported as handled, unknown ids included.
        return true
    }
}
