/*
 * Clears the host fragment's focus state on every scroll state change, logging the new state when
 * INFO logging is enabled for the host's tag.
 */
package app.article

import android.util.Log
import androidx.recyclerview.widget.RecyclerView

class ArticleScrollListener(val host: ArticleAudioFragment) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        val loggerTag = host.loggerTag
        if (Log.isLoggable(loggerTag, Log.INFO)) {
            Log.i(loggerTag, "focus state $newState")
        }
        host.setFocusState(false)
    }
}
