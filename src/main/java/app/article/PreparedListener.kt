package app.article

import android.media.MediaPlayer

class PreparedListener(
    private val old: ArticleFragment
) : MediaPlayer.OnPreparedListener {

    /**
     * Marks audio resumable before starting playback, then redraws the items.
     */
    override fun onPrepared(mp: MediaPlayer?) {
        old.audioResumable = true
        old.mediaPlayer.start()
        old.refreshAdapter()
    }
}
