/*
 * Click action for a detail screen's mark button. Signed out, it asks for login. Signed in, it
 * creates, deletes or clones the screen's related note through NoteManager, and each call carries
 * a callback bound to the activity that handles the reply.
 */
package app.detail.actions

import android.util.Log
import android.view.View
import app.action.MarkActionManager
import app.note.NoteManager
import com.eldabex.api.Caller
import com.eldabex.page.fragment.FragmentDetailActivity
import kotlinx.coroutines.CoroutineScope

class MarkClickAction(private val activity: FragmentDetailActivity) {

    /**
     * Neither scope nor view is read.
     */
    operator fun invoke(scope: CoroutineScope, view: View?) {
        if (Log.isLoggable(activity.loggerTag, Log.INFO)) {
            Log.i(activity.loggerTag, "mark fragment")
        }
        // When not logged in, only the login prompt runs; no note call is made.
        if ( !MarkActionManager.instance.isLoggedIn())MarkActionManager.instance.needsLogin(activity)
        else {
            // No note creates one with the current marks; with a note, it is deleted when it is
            // the user's own and cloned otherwise.
            if (activity.relativeNote == null) {
                // No note yet, create one
                NoteManager.instance.createNote(activity.docIdLazy.value ?: activity.relativeNote?.docId,
                        marks = activity.highlights, caller = Caller(activity, ShowNoteFallbackCallback(activity)))
            } else {
                activity.relativeNote?.run {
                    // Only activity.myNoteId decides the branch: when it is set, the note is
                    // deleted with RemoveSimilarNoteCallback; when it is null, the note is cloned
                    // with ShowNoteCallback.
                    if (activity.myNoteId != null) {
                        // Delete the current note
                        NoteManager.instance.deleteNote(activity.relativeNote!!,
                                Caller(activity, RemoveSimilarNoteCallback(activity)))
                    } else {
                        // Clone the current note
                        NoteManager.instance.cloneNote(activity.relativeNote!!,
                                Caller(activity, ShowNoteCallback(activity)))
                    }
                }
            }

        }
    }

}
