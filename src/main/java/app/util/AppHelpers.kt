package app.util

import app.account2.AccountManager
import com.eldabex.model.Note

/** Helpers that screens and cards share. */
object AppHelpers {

    /** The note was written by the signed-in user. */
    fun isSelfNote(note: Note): Boolean {
        val uid = AccountManager.instance.getUid() ?: return false
        return (note.user?.uid ?: note.uid) == uid
    }
}
