/*
 * Handles a swipe-to-refresh by posting true to the fragment's pullDownRefreshObserver.
 */
package app.web.refresh

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class RefreshListener(private val fragment: WebFragment) :
        SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {
        fragment.pullDownRefreshObserver.setValue(true)
    }
}
