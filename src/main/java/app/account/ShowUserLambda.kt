/*
 * Handles the main action for one user: the follow checkbox decides whether that user's uid is a
 * target, the action button switches to a loading icon, and a batch subscribe of the targets to
 * the fragment's selected lists is sent, with a refresh of the fragment when its callback runs.
 */
package app.account

import android.graphics.drawable.AnimatedVectorDrawable
import android.util.Log
import android.view.View
import android.widget.CheckBox
import app.account2.AccountManager
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.eldabex.R
import com.eldabex.api.Caller
import com.eldabex.model.User
import kotlinx.coroutines.CoroutineScope

class ShowUserLambda(
    private val fragment: InviteUserFragment,
    private val user: User,
) : suspend (CoroutineScope, View?) -> Unit {

    override suspend fun invoke(scope: CoroutineScope, view: View?) {
        val targets = ArrayList<String>()
        val subscriptions =
            fragment.requireView().findViewById<CheckBox>(R.id.user_follow)
        // When the box is unchecked, targets stays empty, but the batch call below still runs with
        // the selected lists.
        if (subscriptions.isChecked) {
            targets.add(user.uid.toString())
        }
        // Checking isLoggable first skips building the message string when INFO logging is off for
        // this tag.
        if (Log.isLoggable(fragment.loggerTag, Log.INFO)) {
            Log.i(fragment.loggerTag, "user selected $targets and ${fragment.selectedLists}")
        }
        fragment
            .requireView()
            .findViewById<ExtendedFloatingActionButton>(R.id.action_main)
            .setIconResource(R.drawable.ic_loading)
        // The loading icon only animates when it is an animated vector
        if (fragment
                .requireView()
                .findViewById<ExtendedFloatingActionButton>(R.id.action_main).icon is AnimatedVectorDrawable
        ) {
            (fragment
                .requireView()
                .findViewById<ExtendedFloatingActionButton>(R.id.action_main)
                .icon as AnimatedVectorDrawable?)?.start()
        }
        AccountManager.instance.batchSubscribe(
            fragment.requireContext(), fragment.selectedLists.toList(), targets,
            Caller(fragment.requireContext()) {
                // The fragment is refreshed from the Caller callback.
                fragment.refresh()
            })
    }
}
