/*
 * Click listener that puts the audio article fragment into its focus state, then moves it to the
 * selected note.
 */
package app.article

import android.view.View

class GotoFocusClickListener(
    private val host: ArticleAudioFragment
) : View.OnClickListener {

    /**
     * Sets focus before scrolling to the selected note.
     */
    override fun onClick(v: View?) {
        host.setFocusState(true)
        host.scrollToSelectedNote()
    }
}
