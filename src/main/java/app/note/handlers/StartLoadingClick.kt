/*
 * Click handler whose suspending invoke performs no work.
 */
package app.note.handlers

import android.view.View
import kotlinx.coroutines.CoroutineScope

class StartLoadingClick {
    suspend operator fun invoke(scope: CoroutineScope, view: View?) {
        // Does nothing.
    }
}
