package app.web.refresh

import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class ChildScrollUpCallback : SwipeRefreshLayout.OnChildScrollUpCallback {
    // Always reports the child as scrollable, so the swipe gesture never triggers a refresh.
    override fun canChildScrollUp(parent: SwipeRefreshLayout, child: View?): Boolean {
        return true
    }

    companion object {
        /**
         * Holds no state, so every fragment can share this one instance.
         */
        val instance = ChildScrollUpCallback()
    }
}
