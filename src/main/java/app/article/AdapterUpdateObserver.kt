package app.article

import androidx.lifecycle.Observer
import androidx.paging.PagedList
import app.lyrics.ui.LyricsAdapter

class AdapterUpdateObserver<T>(
    private val listAdapter: LyricsAdapter
) : Observer<T> {

    override fun onChanged(list: T) {
        // Only the PagedList type is checked at runtime. The Lyrics element type is erased.
        listAdapter.submitList(list as PagedList<Lyrics>)
    }
}
