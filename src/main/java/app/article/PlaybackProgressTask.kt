/*
 * Timer task that copies the audio client's current playback position into the progress seek bar
 * on each run.
 */
package app.article

import org.jetbrains.anko.debug

import app.config.ViewIds
import com.eldabex.raml.ui.VerticalSeekBar
import java.util.TimerTask

class PlaybackProgressTask(
    private val audioFragment: ArticleAudioFragment
) : TimerTask() {

    override fun run() {
        // Fragments that are detached or being removed are skipped, since their views may be gone.
        if (!audioFragment.isAdded || audioFragment.isRemoving) {
            return
        }
        // With no playback state, the bar keeps its last value.
        val currentPosition = audioFragment.audioClient.playbackState?.position
        if (null != currentPosition) {
            val progressBar = audioFragment.findCachedView<VerticalSeekBar>(
                ViewIds.progress
            )!!
            // The Long position is narrowed with toInt for the bar.
            progressBar.progress = currentPosition.toInt()
        }
        audioFragment.debug("playing to $currentPosition")
    }
}
