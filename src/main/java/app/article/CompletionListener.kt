package app.article

import android.media.MediaPlayer

class CompletionListener(
    private val old: ArticleFragment
) : MediaPlayer.OnCompletionListener {

    override fun onCompletion(mp: MediaPlayer?) {
        // Same teardown as on error: stop with null, then redraw the items.
        old.playAudioElement(null)
        old.refreshAdapter()
    }
}
