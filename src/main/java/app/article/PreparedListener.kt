/*
 * Once the player is prepared, marks audio as resumable, starts playback and refreshes the list.
 */
package app.article

import android.media.MediaPlayer

class PreparedListener(
    private val fragment: ArticleFragment
) : MediaPlayer.OnPreparedListener {

    override fun onPrepared(mp: MediaPlayer?) {
        fragment.audioResumable = true
        fragment.mediaPlayer.start()
        fragment.refreshAdapter()
    }
}
