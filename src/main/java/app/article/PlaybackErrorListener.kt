/*
 * On a playback error, shows a toast, clears the playing audio element and refreshes the list.
 */
package app.article

import android.media.MediaPlayer
import android.widget.Toast

class PlaybackErrorListener(
    private val host: ArticleFragment
) : MediaPlayer.OnErrorListener {

    override fun onError(player: MediaPlayer?, what: Int, extra: Int): Boolean {
        Toast.makeText(host.requireActivity(), "播放失败，请重试", Toast.LENGTH_SHORT).show()
        host.playAudioElement(null)
        host.refreshAdapter()
        // Returning true marks the error handled, so MediaPlayer does not also call its completion
        // listener.
        return true
    }
}
