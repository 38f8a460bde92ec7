/*
 * Shows a topic's cards in a paged list, backed by a TopicViewModel shared at activity scope.
 * onActivityCreated needs the view to exist already, and it wires up the adapter, the paged list
 * and its load state, the note messages and the add button. When saveItem is called with an event,
 * the list is redrawn and the topic is reloaded through TopicRefreshCallback. On success that
 * callback refreshes the card source, and the switchMap then follows the new source's network
 * state.
 */
package app.topic.detail

import androidx.lifecycle.Transformations
import card.paging.LoadMoreObserver

import org.jetbrains.anko.sdk27.coroutines.onClick
import org.jetbrains.anko.AnkoLogger

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.paging.Config
import androidx.paging.toLiveData
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.eldabex.R
import com.eldabex.api.Caller
import com.eldabex.model.Event
import com.eldabex.page.account.LoginActivity
import com.eldabex.page.note.NewNoteActivity
import com.eldabex.page.topic.card.TopicCardAdapter
import app.lyrics.ui.SpacingDecoration
import app.account2.AccountManager
import app.config.ViewIds
import app.net.bindDynamicToolbar
import app.note.NoteManager
import card.paging.KeyValueStore

class TopicDetailFragment : Fragment(), KeyValueStore<Event>, AnkoLogger {

    override val loggerTag: String = AnkoLogger.getTag(TopicDetailFragment::class.java)

    /**
     * Nothing is ever read back, so every key yields null.
     */
    override fun loadItem(event: String): Event? = null

    // An incoming event redraws the cards and reloads the topic.
    override fun saveItem(event: String, model: Event) {
        // requireView throws if saveItem arrives while the fragment has no view.
        val recyclerView: RecyclerView = requireView().findViewById(ViewIds.recycler_view)
        recyclerView.adapter?.notifyDataSetChanged()
        this.viewModel.loadTopic(Caller(requireContext(), TopicRefreshCallback(this)))
    }

    lateinit var viewModel: TopicViewModel

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = activity ?: throw Exception("non activity")
        val arguments = activity.intent?.extras
        // Falls back to 0 when the intent has no extras, and getLong also gives 0 for a missing
        // key.
        val topicId = arguments?.getLong("id") ?: 0

        // The view model is scoped to the activity, so the factory's topicId is used only when no
        // instance exists yet, and later fragments in the same activity reuse it.
        this.viewModel =
            ViewModelProviders
                .of(activity, TopicViewModel.Factory(topicId))
                .get(TopicViewModel::class.java)

        val recyclerView: RecyclerView = requireView().findViewById(ViewIds.recycler_view)
        recyclerView.addItemDecoration(SpacingDecoration(requireContext()))

        val adapter = TopicCardAdapter(this@TopicDetailFragment)
        adapter.actionRetry = RetryAction(adapter)
        recyclerView.adapter = adapter

        val lifecycleOwner = requireActivity()

        // Throws if the view model has no card factory.
        val factory = viewModel.cardFactory!!
        // Each page loads ten items, and these observers are tied to the activity's lifecycle
        // rather than the fragment view's.
        factory.toLiveData(Config(pageSize = 10)).observe(
            lifecycleOwner,
            TopicListObserver(adapter)
        )
        // The footer follows the list's load state, as the importer's does.
        Transformations.switchMap(factory.sourceLiveData) { it.networkState }
            .observe(lifecycleOwner, LoadMoreObserver(adapter))

        NoteManager.instance.messages.observe(
            lifecycleOwner,
            TopicCardObserver(this.viewModel)
        )

        // The toolbar is optional, and without one the list is left unbound.
        val toolbar: Toolbar? = activity.findViewById(R.id.toolbar)
        if (toolbar != null) {
            recyclerView.bindDynamicToolbar(toolbar, true)
        }

        val actionAdd: FloatingActionButton =
            requireView().findViewById(ViewIds.action_add)
        // Without a bound phone the login screen opens in place of the note editor.
        actionAdd.onClick {
            // The account is read at click time, so a login finished after setup is seen, and null
            // info counts as no bound phone.
            val info = AccountManager.instance.accountInfo.value
            if (info == null || !info.isBindingPhone()) {
                LoginActivity.start(
                    requireContext(),
                    from = "reply"
                )
                return@onClick
            }
            // This is null if the topic has not loaded yet, and then null is passed as topicId.
            val id: Long? = viewModel.topic?.id
            NewNoteActivity.start(requireContext(), topicId = id)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_topic, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Logs retry requests from the card list under the adapter's tag.
    private class RetryAction(
        private val adapter: TopicCardAdapter
    ) : () -> Unit {

        override fun invoke() {
            val loggerTag = adapter.loggerTag
            // Log.i is called only when the tag's level permits INFO.
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "try to retry")
            }
        }
    }
}
