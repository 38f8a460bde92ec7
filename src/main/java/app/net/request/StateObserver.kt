/*
 * Reacts to the status of the initial load. Success puts the fragment into Selection, hides the
 * spinner and posts an action-mode refresh. Failure shows a toast and closes the activity, and
 * every other status is ignored.
 */
package app.net.request

import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import card.paging.CardLoader
import card.paging.CardLoader.NetworkState
import com.eldabex.R

class StateObserver(val fragment: ImporterFragment) : Observer<NetworkState> {
    override fun onChanged(t: NetworkState) {
        when (t.status) {
            CardLoader.LoadStatus.SUCCESS -> {
                // This must be set before the posted refresh runs, since updateActionMode finishes
                // the mode in any state but Selection.
                fragment.state = ImporterFragment.UploadState.Selection
                fragment.requireView()
                    .findViewById<ProgressBar>(R.id.loading)
                    .visibility = View.GONE
                fragment.requireView()
                    .findViewById<RecyclerView>(R.id.list)
                    .post(ObserverRunnable(this))
            }
            CardLoader.LoadStatus.FAILED -> {
                Toast.makeText(fragment.requireActivity(), "导入失败", Toast.LENGTH_SHORT).show()
                ImporterFragment.hideLoading(fragment)
                // activity can be null once detached, in which case nothing is closed.
                fragment.activity?.finish()
            }
            else -> Unit
        }
    }
}
