/*
 * Shows the list of entries to import and runs it through the states None, Selection, Uploading
 * and Result. A view model loads the entries, and StateObserver moves the state to Selection once
 * the first load succeeds. The list adapter talks back through the KeyValueStore methods: a
 * selection change posts an action-mode refresh, and a query reports whether rows are in selection
 * mode. updateActionMode keeps the contextual action bar in step with the selection count. While
 * uploading, canGoBack stops the user from leaving.
 */
package app.net.request

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import card.paging.KeyValueStore
import card.paging.ListObserver
import card.paging.LoadMoreObserver
import card.paging.MessageObserver
import card.paging.RetryAction
import app.action.MarkActionManager
import app.net.startDialog
import com.eldabex.R
import com.eldabex.card.event.EventsPageAdapter
import com.eldabex.model.Event
import com.eldabex.page.opml.ImporterActivity
import org.jetbrains.anko.AnkoLogger

class ImporterFragment : Fragment(), ImporterActivity.Handler,
    KeyValueStore<Event>, AnkoLogger {
    /**
     * The phases in order; the shown code sets only Selection and Uploading.
     */
    enum class UploadState {
        None, Selection, Uploading, Result
    }

    /**
     * Assigned in onActivityCreated; reading it before then throws.
     */
    lateinit var viewModel: OpmlImportViewModel
    /**
     * Holds the current action mode, or null when none is shown; it is shared with
     * ImporterActionCallback.
     */
    var actionMode: ActionMode? = null
    /**
     * Built on the first blocked back press and reused for later ones.
     */
    var uploadDialog: AlertDialog? = null
    var state = UploadState.None

    companion object {
        /**
         * With 3 entries selected in Selection state, the title shows 3; with none selected, or in
         * any other state, the mode is finished instead.
         */
        fun updateActionMode(fragment: ImporterFragment) {
            if (fragment.state != UploadState.Selection) {
                fragment.finishActionMode()
            } else {
                val list = fragment.viewModel.pagedList.value?.filter {
                    it.isSelected == true
                }
                if (list.isNullOrEmpty()) {
                    fragment.finishActionMode()
                } else {
                    // Reuses the current mode, so repeated selection changes only update its
                    // title.
                    val actionMode = fragment.actionMode ?: if (fragment.state == UploadState.Selection) {
                        (fragment.activity as AppCompatActivity?)?.startSupportActionMode(
                            ImporterActionCallback(fragment)
                        ).also {
                            // Stored so that later calls reuse this mode and finishActionMode can
                            // end it.
                            fragment.actionMode = it
                        }
                    } else {
                        null
                    }
                    actionMode?.title = "已选择 ${list.size} 个"
                }
            }
        }

        fun hideLoading(fragment: ImporterFragment) {
            fragment.requireView()
                .findViewById<ProgressBar>(R.id.loading)
                .visibility = View.GONE
        }
    }

    override fun saveItem(event: String, model: Event) {
        when (event) {
            "selectionChanged" -> {
                // Posting defers the action-mode update to the list's message queue, after the
                // adapter's current work finishes.
                requireView()
                    .findViewById<RecyclerView>(R.id.list)
                    .post(SelectionRunnable(this))
            }
        }
    }

    /**
     * Any state other than Selection answers "result", and any unknown key returns null.
     */
    override fun loadItem(event: String): Event? {
        return when (event) {
            "selectionMode" -> if (state == UploadState.Selection) {
                Event("selection")
            } else {
                Event("result")
            }
            else -> null
        }
    }

    override fun canGoBack(): Boolean {
        // Once detached from its context, the fragment never blocks navigation.
        if (context == null) {
            return true
        } else {
            if (state == UploadState.Uploading) {
                if (uploadDialog == null) {
                    uploadDialog = requireContext()
                        .startDialog()
                        .setTitle("正在导入，请勿退出")
                        .setNegativeButton("知道了") { _, _ ->
                            if (Log.isLoggable(loggerTag, Log.INFO)) Log.i(loggerTag, "cancel out")
                        }
                        .create()
                }
                uploadDialog?.show()
                // Returning false keeps the user on the screen for the whole upload.
                return false
            } else {
                return true
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity ?: throw Exception("non activity"))
            .let {
                // The view model is scoped to the activity and built from the "uri" argument, so
                // requireArguments throws if no arguments were given.
                viewModel = ViewModelProviders.of(
                    it,
                    OpmlImportViewModel.OpmlImportViewModelFactory(
                        requireContext(), Uri.parse(requireArguments().getString("uri"))
                    )
                ).get(OpmlImportViewModel::class.java)
            }
        (activity as ImporterActivity?)?.activityHandler = this

        // The spinner stays visible until StateObserver hides it on success or failure.
        requireView()
            .findViewById<ProgressBar>(R.id.loading)
            .visibility = View.VISIBLE
        viewModel.initialLoad
            .observe(viewLifecycleOwner, StateObserver(this))

        val adapter = EventsPageAdapter.create(this)
        requireView()
            .findViewById<RecyclerView>(R.id.list)
            .adapter = adapter
        // Retries from the adapter go through the view model.
        adapter.actionRetry = RetryAction(viewModel)

        viewModel.pagedList.observe(this, ListObserver(adapter))
        viewModel.networkState.observe(this, LoadMoreObserver(adapter))
        MarkActionManager.instance.messages.observe(this, MessageObserver(adapter))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_importer, container, false)
    }

    override fun onDestroy() {
        (activity as ImporterActivity?)?.activityHandler = null
        super.onDestroy()
    }

    fun finishActionMode() {
        actionMode?.finish()
        // finish also triggers onDestroyActionMode, which clears the reference too; this line
        // clears it when no mode was active.
        actionMode = null
    }
}
