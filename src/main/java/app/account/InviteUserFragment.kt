/*
 * Shows a user's profile and starred list cards in the membership flow, and collects which lists
 * the viewer picks. onCreate reads the preview flag that newInstance stores. That flag then picks
 * the tracked screen, the API path, whether cards may be selected, and what the main button does.
 * onActivityCreated builds the request and launches loadInviteUser with this fragment, and
 * bindUser and bindLists fill the views. Each list card gets this fragment as its KeyValueStore,
 * so loadItem and saveItem are the channel between the cards and selectedLists.
 */
package app.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.net.ImageOptions
import app.net.setUrl
import card.paging.KeyValueStore
import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.card.event.ListSingleLineCard
import com.eldabex.model.Event
import com.eldabex.model.ListInfo
import com.eldabex.model.User
import kotlinx.android.synthetic.main.fragment_invite_user.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.sdk27.coroutines.onClick

class InviteUserFragment : MembershipBaseFragment(), KeyValueStore<Event>, AnkoLogger {

    /**
     * Ids of the lists the viewer has ticked. In this file only saveItem changes it, and because
     * it is a set, selecting the same list twice is a no-op.
     */
    val selectedLists: MutableSet<String> = mutableSetOf()

    private var preview = false

    /**
     * For "selectionMode" this returns a selection event outside preview and null in preview. Any
     * other key also yields null.
     */
    override fun loadItem(event: String): Event? {
        return when (event) {
            "selectionMode" -> if (preview) null else Event(type = "selection")
            else -> null
        }
    }

    override fun saveItem(event: String, model: Event) {
        when (event) {
            "selectionChanged" -> {
                // An event must carry list info with an id, because a null listInfo or listId
                // throws here.
                val listId = model.listInfo?.listId!!
                // Only an explicit true adds the id. False or null removes it.
                if (model.isSelected == true) {
                    selectedLists.add(listId)
                } else {
                    selectedLists.remove(listId)
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (preview) {
            trackScreen("/membership/invitation/preview/")
        } else {
            trackScreen("/membership/gifts/")
        }
        // Titles stay blank until bindUser sets them. Until then, the main button only ends the
        // flow.
        setAppBarTitles("", "")
        action_main.onClick {
            finishFlow()
        }

        view?.findViewById<View>(R.id.loading)?.visibility = View.VISIBLE

        // Preview and invite mode call different endpoints. Both send with_star=1.
        val path = if (preview) "/v2/user.app.myTicket" else "/v2/user.app.myInviterTicket"

        val request = ApiRequest
            .builder(path)
            .apply {
                setParams(mapOf("with_star" to "1"))
            }
            .build()

        // Runs on Pool.UI with a PoolContext built from this fragment, and passes the fragment
        // itself along with the request.
        GlobalScope.launch(Pool.UI) {
            loadInviteUser(PoolContext(this@InviteUserFragment), request, this@InviteUserFragment)
        }
    }

    /**
     * With bigMatrix false and showing false, this ends the flow and returns before any view is
     * bound. With bigMatrix true, the subtitle depends only on showing.
     */
    fun bindUser(user: User, showing: Boolean, bigMatrix: Boolean) {
        if (bigMatrix) {
            if (showing) {
                setAppBarTitles("朋友给你的推荐", "你的朋友公开了他/她的马克和笔记，关注后看他/她认为值得一读的好内容。")
            } else {
                setAppBarTitles("朋友给你的推荐", "你的朋友没有公开他/她的马克和笔记，但给你推荐了一些值得订阅的好东西。")
            }
        } else {
            if (!showing) {
                finishFlow()
                return
            } else {
                setAppBarTitles("看看朋友在读什么", "你的朋友公开了他/她的马克和笔记，关注后看他/她认为值得一读的好内容。")
            }
        }

        user_container.visibility = View.VISIBLE
        avatar.setUrl(user.avatar, ImageOptions.Builder().apply { circleCrop = true }.build())
        name.text = user.name
        user_title.text = user.desc
        user_title.visibility =
            if (user.desc.isNullOrEmpty()) View.GONE else View.VISIBLE
        user_meta.text = "${user.followerCount} 人关注 · 关注 ${user.followeeCount} 人 · ${user
            .subscribedNumber} 个订阅"
        lists_title.text = "${user.name} 的加星订阅"
        // The follow toggle appears only outside preview when showing. When hidden it is also
        // unchecked, so it never stays ticked out of sight.
        if (!preview && showing) {
            user_follow.visibility = View.VISIBLE
        } else {
            user_follow.visibility = View.GONE
            user_follow.isChecked = false
        }

        // Replaces the finish-only click set in onActivityCreated. In preview the button closes
        // and finishes; otherwise it continues through ShowUserLambda.
        if (preview) {
            action_main.text = "关闭"
            action_main.onClick {
                finishFlowAndFinish()
            }
        } else {
            action_main.text = "继续"
            // Subscribes the picked lists (and follows the user if checked), then refresh ends the step.
            action_main.onClick(handler = ShowUserLambda(this@InviteUserFragment, user))
        }
        action_main.visibility = View.VISIBLE

    }

    /**
     * Adds one card per list in order, passing each card its index. An empty list leaves the
     * container as it was.
     */
    fun bindLists(lists: List<ListInfo>) {
        if (lists.isNotEmpty()) {
            list_container.visibility = View.VISIBLE
            lists.forEachIndexed { index, listInfo ->
                val card = ListSingleLineCard(list_container, this)
                card.bind(card.containerView, Event(type = "list", listInfo = listInfo), index)
                list_container.addView(card.containerView)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, or without the key, preview stays false.
        arguments?.let {
            preview = it.getBoolean("preview")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_invite_user, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /** Called once the subscriptions are sent: this step is done. */
    fun refresh() = finishFlow()

    fun showLoadError() = showError("加载失败")

    companion object {
        // Writes the flag under the same "preview" key that onCreate reads back.
        fun newInstance(preview: Boolean) = InviteUserFragment().apply {
            arguments = Bundle().apply { putBoolean("preview", preview) }
        }
    }
}
