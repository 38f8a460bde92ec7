/*
 * When playback completes, clears the fragment's current audio element and refreshes its adapter.
 */
package app.article

import android.media.MediaPlayer

class CompletionListener(
    private val fragment: ArticleFragment
) : MediaPlayer.OnCompletionListener {

    override fun onCompletion(mp: MediaPlayer?) {
        fragment.playAudioElement(null)
        fragment.refreshAdapter()
    }
}
