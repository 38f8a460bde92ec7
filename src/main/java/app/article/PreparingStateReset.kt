/*
 * Moves the host's mark mode from Preparing to Selecting; any other mode is left as it is.
 */
package app.article

import app.article.ArticleAudioFragment.MarkMode

class PreparingStateReset(
    private val host: ArticleAudioFragment
) : Runnable {

    override fun run() {
        if (host.markMode === MarkMode.Preparing) {
            host.markMode = MarkMode.Selecting
        }
    }
}
