package app.article

import app.config.ViewIds
import com.eldabex.raml.ui.VerticalSeekBar
import j.a.a.a.g1.l.w0
import java.util.TimerTask

class PlaybackProgressTask(
    private val audioFragment: ArticleAudioFragment
) : TimerTask() {

    override fun run() {
        // Runs on the Timer thread and stops touching views once the fragment is detached or being
        // removed.
        if (!audioFragment.isAdded || audioFragment.isRemoving) {
            return
        }
        val currentPosition = audioFragment.audioClient.playbackState?.b
        // A null position leaves the bar unchanged, and the log line still runs.
        if (null != currentPosition) {
            val progressBar = audioFragment.findCachedView<VerticalSeekBar>(
                ViewIds.progress
            )!!
            progressBar.progress = currentPosition.toInt()
        }
        w0.e0(audioFragment, "playing to $currentPosition", null, 2)
    }
}
