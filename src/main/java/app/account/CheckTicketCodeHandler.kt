package app.account

import android.view.View
import kotlinx.coroutines.CoroutineScope

// Action-button handler: runs the code check on the owning fragment.
fun checkTicketCodeHandler(fragment: InvitationEditFragment): suspend CoroutineScope.(View?) -> Unit = {
  InvitationEditFragment.checkTicketCode(fragment)
}
