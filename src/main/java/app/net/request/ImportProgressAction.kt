/*
 * Counts finished imports and updates the importer screen as each one completes. The IntRef
 * counter is shared, so every action built with it adds to the same count. When the count reaches
 * total, the host is switched to the result state and its dialogs and loading indicator are
 * closed. The three event lists are only read to log their sizes.
 */
package app.net.request

import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.config.ViewIds
import com.eldabex.model.Event
import kotlin.jvm.internal.Ref

class ImportProgressAction(private val host: ImporterFragment,
                           private val completedCounter: Ref.IntRef,
                           private val total: Int,
                           private val successList: List<Event>,
                           private val failedList: List<Event>,
                           private val cancelList: List<Event>) : () -> Unit {

    override fun invoke() {
        updateProgress()
    }


    fun updateProgress() {
        // The counter is incremented before the comparison: with total 3, the third call brings it
        // to 3 and finishes the import. Any later call repeats the finishing steps.
        if (++completedCounter.element >= total) {
            host.state = ImporterFragment.UploadState.Result
            host.finishActionMode()
            host.uploadDialog?.dismiss()
            // requireView throws if the fragment no longer has a view.
            host.requireView().findViewById<ProgressBar>(ViewIds.loading).visibility = View.GONE
        }
        // The list is refreshed on every call, not only on the last one.
        host.requireView().findViewById<RecyclerView>(ViewIds.list).adapter?.notifyDataSetChanged()
        if (Log.isLoggable(host.loggerTag, Log.INFO)) {
            Log.i(host.loggerTag, "opml import ${completedCounter.element} / $total, success ${successList.size}, failed ${failedList.size}, cancel ${cancelList.size}")
        }

    }
}
