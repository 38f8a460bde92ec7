/*
 * Shows the user's invitation code and the settings related to it. Each onResume sends
 * /v2/user.app.myTicket through LoadInvitationCoroutine, and the fragment is wrapped in a
 * PoolContext. updateSettings, also reachable through showInvitation, reveals the settings area
 * and action bar, fills in the code, and wires the share, preview and two settings rows. The two
 * cards are created once and rebound on every call, so repeated updates do not stack views.
 */
package app.account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import app.card.single.SingleLineCard
import app.card.single.SingleLineItem
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.eldabex.R
import com.eldabex.api.ApiRequest
import com.eldabex.api.Host
import com.eldabex.api.root
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.model.Invitation
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.sdk27.coroutines.onClick

class InvitationFragment : MembershipBaseFragment(), AnkoLogger {

    /**
     * These stay null until the first updateSettings, and later calls reuse them instead of adding
     * new rows.
     */
    private var subscriptionCard: SingleLineCard? = null
    private var profileCard: SingleLineCard? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_invitation, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        trackScreen("/membership/invitation/")
        setAppBarTitles("", "")
        // Makes the loading view visible once the activity exists.
        view?.findViewById<View>(R.id.loading)?.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
        }
    }

    override fun onResume() {
        super.onResume()
        // The request is sent in onResume, so every return to this screen fetches the invitation
        // again.
        val req = ApiRequest.get("/v2/user.app.myTicket")
        val poolContext = PoolContext(this)
        GlobalScope.launch(Pool.UI) {
            LoadInvitationCoroutine(poolContext, req, this@InvitationFragment).loadInvitation()
        }
    }

    companion object {
        /**
         * Static entry point that simply calls updateSettings on the given fragment.
         */
        fun showInvitation(fragment: InvitationFragment, invitation: Invitation) = fragment.updateSettings(invitation)
    }

    fun updateSettings(invitation: Invitation) {
        setAppBarTitles("邀请朋友解锁 Pro", "")
        // requireView throws when no view exists, so this method may only run while the view is
        // alive.
        requireView().findViewById<NestedScrollView>(R.id.settings).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.action_bar).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.invitation_card).findViewById<TextView>(R.id.code).text = invitation.ticket
        // Built from the share host root and the invitation id; for example, id 42 ends in
        // /invitepro/42/s.
        val shareUrl = "https://${Host.SHARE.root}/image2/share/app/invitepro/${invitation.id}/s"
        // share
        requireView().findViewById<ExtendedFloatingActionButton>(R.id.action_share).onClick {
            // it is the clicked view and is asserted non-null before being passed to the share
            // action.
            ShareDialogAction(fragment = this@InvitationFragment, invitation = invitation, inviteCode = invitation.ticket, shareUrl = shareUrl).invoke(this, it!!)
        }
        // preview
        requireView().findViewById<MaterialButton>(R.id.action_preview).onClick {
            BindInvitationAction(this, it!!, fragment = this@InvitationFragment)()
        }
        // The card is inserted at index 0 the first time only, so it stays at the top of the list.
        if (subscriptionCard == null) {
            subscriptionCard = SingleLineCard(requireView().findViewById<LinearLayout>(R.id.list_settings), null)
            requireView().findViewById<LinearLayout>(R.id.list_settings).addView(subscriptionCard?.containerView, 0)
        }
        // Set on each call, so a tap acts on the latest invitation.
        requireView().findViewById<LinearLayout>(R.id.list_settings).onClick {
            UpdateSettingsCoroutine(fragment = this@InvitationFragment, invitation = invitation).updateSettings()
        }
        // The meta text is the star count followed by a unit, so a count of 3 gives "3 个".
        subscriptionCard!!.bind(subscriptionCard!!.containerView, run {
            val starCount = "${invitation.starCount} 个"
            SingleLineItem(title = "设置加星订阅", meta = starCount, hasDivider = false, hasIndicator = true)
        }, 0)
        if (profileCard == null) {
            profileCard = SingleLineCard(requireView().findViewById<LinearLayout>(R.id.profile_settings), null)
            requireView().findViewById<LinearLayout>(R.id.profile_settings).addView(profileCard?.containerView, 0)
        }
        requireView().findViewById<LinearLayout>(R.id.profile_settings).onClick {
            // InvitationSettingsCoroutine does all its work in init, so creating it is the whole
            // action and the instance is discarded.
            InvitationSettingsCoroutine(fragment = this@InvitationFragment, invitation = invitation)
        }
        profileCard!!.bind(profileCard!!.containerView, run {
            // The meta text switches between two labels based on isOpenProfile, so it reflects the
            // invitation from the latest call.
            SingleLineItem(title = "打开可被关注功能", meta = if (invitation.isOpenProfile) "已打开" else "未打开", hasDivider = false, hasIndicator = true)
        }, 1)
    }
}
