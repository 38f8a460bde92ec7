/*
 * Lets the user confirm an import of the selected entries from the action mode, then submits one
 * subscription request per selected entry. The save item first checks a quota and shows a warning
 * dialog, and only its positive button calls startImport. startImport moves the fragment from
 * Selection to Uploading, then builds a group of helpers that share one counter, two result lists
 * and a category map. Each selected entry is then sent through RequestSenderJob or handed to
 * ImportResultHandler directly. Ending the action mode clears the fragment's reference to it, and
 * clears selections only while still in Selection.
 */
package app.net.request

import kotlin.jvm.internal.Ref
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import app.action.SubscriptionAction
import app.net.startDialog
import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.ErrorInfo
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.model.Event
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Created by ImporterFragment.updateActionMode each time a new action mode starts, and bound to
 * that one fragment.
 */
class ImporterActionCallback(val fragment: ImporterFragment) : ActionMode.Callback {

    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.save -> {
                val context = fragment.requireContext()
                // Gives one id per loaded entry; an entry with no list id gives an empty string,
                // so the list keeps its length.
                val list = (fragment.viewModel.pagedList.value
                    ?: listOf()).map { it.listInfo?.listId ?: "" }
                if (SubscriptionAction.instance.checkProFeedQuota(context, list, true)) {
                    fragment.requireContext().startDialog()
                        .setMessage("导入可能耗费较长时间，过程中请勿关闭应用，建议保持在前台运行，以免被系统关闭。")
                        .setCancelable(true)
                        .setNegativeButton("打扰了") { _, _ ->
                            if (Log.isLoggable(fragment.loggerTag, Log.INFO)) Log.i(fragment.loggerTag, "import cancel")
                        }
                        .setPositiveButton("继续导入") { _, _ ->
                            if (Log.isLoggable(fragment.loggerTag, Log.INFO)) Log.i(fragment.loggerTag, "import start")
                            startImport()
                        }
                        .show()
                }
                // This is logged, and the click reported as handled, whether or not the quota
                // check passed.
                if (Log.isLoggable(fragment.loggerTag, Log.INFO)) Log.i(fragment.loggerTag, "import try")
                return true
            }
            else -> return false
        }
    }

    private fun startImport() {
        // A repeated confirm after uploading has begun, or one made before loading finished, does
        // nothing.
        if (fragment.state == ImporterFragment.UploadState.Selection) {
            val count = fragment.viewModel.pagedList.value?.size ?: 0
            // With no loaded entries the state stays Selection and nothing is sent.
            if (count > 0) {
                var done = 0

                // The state must change before finishActionMode, because onDestroyActionMode
                // clears every selection flag only while the state is still Selection; this order
                // keeps the selected entries marked.
                fragment.state = ImporterFragment.UploadState.Uploading
                fragment.finishActionMode()
                // Redraws the rows so they reflect the Uploading state instead of selection mode.
                fragment.requireView()
                    .findViewById<RecyclerView>(R.id.list)
                    .adapter
                    ?.notifyDataSetChanged()

                fragment.requireView()
                    .findViewById<ProgressBar>(R.id.loading)
                    .visibility = View.VISIBLE

                // These lists and the map are shared by reference among all the helpers below, so
                // every request's result ends up in the same collections.
                val categoryTitles = mutableListOf<Event>()
                val errored = mutableListOf<Event>()
                val categoryNames = mutableListOf<Event>()
                val categoryMap = mutableMapOf<String, Long>()
                // The counter object starts at 0, copied from done, and is shared with the helpers
                // alongside the total count; for 5 loaded entries the helpers see a count of 5.
                val getCrazy = ImportProgressAction(fragment, Ref.IntRef().apply { element = done }, count, categoryTitles, categoryNames,
                    errored)
                val categoryCallback = CategoryMoveAction(fragment, categoryTitles, getCrazy)
                val requester = CategoryRequester(
                    fragment,
                    categoryMap,
                    categoryCallback,
                    categoryTitles,
                    getCrazy
                )
                val resultHandler = ImportResultHandler(
                    fragment,
                    categoryMap,
                    categoryCallback,
                    requester,
                    categoryTitles,
                    getCrazy,
                    categoryNames
                )

                // Every loaded entry is visited, selected or not, so each one reaches either a
                // request, the result handler, or the getCrazy call.
                fragment.viewModel.pagedList.value
                    ?.forEach { event ->
                        if (event.isSelected == true) {
                            // Submitted entries get null, which keeps them apart from skipped
                            // entries, which get false.
                            event.isSelected = null
                            when {
                                // A list id takes priority, so an entry that has both a list id
                                // and a url is added by list id.
                                !event.listInfo?.listId.isNullOrEmpty() -> {
                                    val req = ApiRequest.Builder()
                                        .setPath("/v2/user.subscription.add")
                                        .setParams(
                                            mapOf(
                                                "list_id" to event.listInfo?.listId!!
                                            )
                                        )
                                        .build()
                                    val context = PoolContext(fragment)
                                    // launch returns at once, so the loop sends every request
                                    // without waiting, and results can come back in any order.
                                    GlobalScope.launch(Pool.UI) {
                                        RequestSenderJob(context, req, event, fragment, mutableListOf<Event>(), getCrazy, resultHandler).run()
                                    }
                                }
                                !event.listInfo?.url.isNullOrEmpty() -> {
                                    val req = ApiRequest.Builder()
                                        .setPath("/v2/user.subscription.addUrl")
                                        .setParams(
                                            mapOf(
                                                "url" to event.listInfo?.url!!
                                            )
                                        )
                                        .build()
                                    val context = PoolContext(fragment)
                                    GlobalScope.launch(Pool.UI) {
                                        RequestSenderJob(context, req, event, fragment, mutableListOf<Event>(), getCrazy, resultHandler).run()
                                    }
                                }
                                else -> {
                                    // An entry with neither a list id nor a url fails at once,
                                    // with a "not_found" error passed to the same handler the
                                    // network results use.
                                    resultHandler.handleResult(event, ApiResult().apply {
                                        ok = false
                                        error = ErrorInfo("not_found", "缺少 RSS 链接")
                                    })
                                }
                            }
                        } else {
                            // unselected entries are skipped but still advance the progress
                            event.isSelected = false
                            // Skipped entries are collected in errored together with the other
                            // shared results.
                            errored.add(event)

                            getCrazy()
                        }
                    }

                // A second redraw, after the loop has set each entry's flag to null or false.
                fragment.requireView()
                    .findViewById<RecyclerView>(R.id.list)
                    .adapter
                    ?.notifyDataSetChanged()
            }
        }
    }

    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        // The inflated menu provides the R.id.save item handled above.
        mode?.menuInflater?.inflate(R.menu.menu_importer, menu)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        return true
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        // Clearing this makes the next updateActionMode start a new mode instead of reusing a
        // finished one.
        fragment.actionMode = null
        // During Uploading the flags are left alone, because they then mark which entries were
        // submitted and which were skipped.
        if (fragment.state == ImporterFragment.UploadState.Selection) {
            fragment.viewModel.pagedList.value?.forEach {
                it.isSelected = false
            }
            fragment.requireView()
                .findViewById<RecyclerView>(R.id.list)
                .adapter
                ?.notifyDataSetChanged()
        }
    }

}
