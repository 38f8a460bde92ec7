/*
 * Stateless helpers plus a weak map of screen names. Note ownership compares authors with the
 * signed-in uid from AccountManager. Screen tracking stores each activity's name so it can be
 * replayed on resume. Mark and subscription updates read status from the action managers, then
 * record it in view tags, so the isMarked readers report the last update rather than live status.
 */
package app.util

import android.app.Activity
import android.content.Context
import android.util.Patterns
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.core.view.GravityCompat
import app.account2.AccountManager
import app.action.MarkActionManager
import app.action.SubscriptionAction
import app.analytics.AnalyticsTracker
import app.config.ViewIds
import com.eldabex.R
import com.eldabex.model.Event
import com.eldabex.model.Membership
import com.eldabex.model.Note
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.WeakHashMap

/** Helpers that screens and cards share. */
object AppHelpers {
    /**
     * Keys are weak, so an entry doesn't keep a finished activity alive and disappears once the
     * activity is collected.
     */
    private val screens = WeakHashMap<Activity, String>()
    /** The note was written by the signed-in user. */
    fun isSelfNote(note: Note): Boolean {
        // Signed out there is no uid, so no note counts as the user's. The author is the embedded
        // user's uid when present, else the note's own uid.
        val uid = AccountManager.instance.getUid() ?: return false
        return (note.user?.uid ?: note.uid) == uid
    }

    /** The note itself when the user wrote it, else the first of its similar notes that the user wrote. */
    fun findSelfNote(note: Note): Note? =
        if (isSelfNote(note)) note else note.similarNotes.firstOrNull { isSelfNote(it) }

    /** Tracks the screen an activity shows, and remembers it for when the activity comes back. */
    fun markScreenShown(activity: Activity, ref: String) {
        screens[activity] = ref
        AnalyticsTracker.instance.trackScreen(ref)
    }

    fun markScreenResumed(activity: Activity) {
        // An activity never passed to markScreenShown has no entry, so nothing is tracked on
        // resume.
        screens[activity]?.let { AnalyticsTracker.instance.trackScreen(it) }
    }

    /** The first web address in the text. */
    fun extractUrl(text: CharSequence?): String? {
        // Null text returns null before any matching; only the first match is returned.
        val matcher = Patterns.WEB_URL.matcher(text ?: return null)
        return if (matcher.find()) matcher.group() else null
    }

    /** The rows of a feed with each section's events in its place. */
    fun flattenEvents(events: List<Event>): List<Event> =
        events.flatMap { event -> event.section?.events?.takeIf { it.isNotEmpty() } ?: listOf(event) }

    fun updateToolbarTitle(activity: Activity, appBar: LinearLayout?, title: String?) {
        // A null bar, or a bar without a title view, is skipped without error.
        appBar?.findViewById<TextView>(ViewIds.title)?.text = title
    }

    fun updateToolbarSubtitle(activity: Activity, appBar: LinearLayout?, subtitle: String?) {
        appBar?.findViewById<TextView>(ViewIds.subtitle)?.apply {
            text = subtitle
            // A null or empty subtitle hides the view instead of leaving a blank line.
            visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    /** An empty style keeps the app bar plain, with no background of its own. */
    fun applyToolbarStyle(activity: Activity, appBar: LinearLayout?, style: String) {
        // Any non-empty style leaves the background as it is.
        if (style.isEmpty()) appBar?.background = null
    }

    /** Fills the bar with the share of Pro feeds in use; [capped] lets an unlimited membership show full. */
    fun bindMembershipProgress(progressBar: ProgressBar, membership: Membership, capped: Boolean) {
        // At least 1, so a limit of 0 still gives a valid max of 1.
        progressBar.max = membership.maxProFeedsNumber.coerceAtLeast(1)
        // Otherwise usage is clipped to max: 7 feeds against a limit of 5 show 5 of 5.
        progressBar.progress = if (capped && membership.isValidProPlus) progressBar.max
        else membership.currentFeedsNumber.coerceAtMost(progressBar.max)
    }

    /**
     * Both drawer helpers act only on the START edge, so an end drawer is neither checked nor
     * closed.
     */
    @JvmStatic
    fun isOpen(drawerLayout: DrawerLayout): Boolean = drawerLayout.isDrawerOpen(GravityCompat.START)

    @JvmStatic
    fun close(drawerLayout: DrawerLayout) = drawerLayout.closeDrawer(GravityCompat.START)

    /** The marked state that the last update put on the view, under the R.id.mark tag. */
    fun isMarked(view: ImageView): Boolean = view.getTag(R.id.mark) as Boolean? ?: false

    /**
     * An untagged view reads as unmarked.
     */
    fun isButtonMarked(button: MaterialButton): Boolean = button.getTag(R.id.mark) as Boolean? ?: false

    fun updateImageMarked(view: ImageView, id: Long, animate: Boolean) {
        // Status comes from MarkActionManager, and the tag records it so isMarked reports what the
        // icon shows.
        val marked = MarkActionManager.instance.getStatus(id)
        view.setTag(R.id.mark, marked)
        view.setImageResource(if (marked) R.drawable.ic_icon_marked else R.drawable.ic_icon_mark)
    }

    fun updateButtonMarked(button: MaterialButton, id: Long, animate: Boolean) {
        val marked = MarkActionManager.instance.getStatus(id)
        button.setTag(R.id.mark, marked)
        button.setIconResource(if (marked) R.drawable.ic_icon_marked else R.drawable.ic_icon_mark)
    }

    /**
     * Both menu helpers forward to the MenuItem extensions in MarkHelpers.
     */
    fun toggleMarked(item: MenuItem, context: Context, id: Long) = item.toggleFavorite(context, id)

    fun updateMenuMarked(item: MenuItem, id: Long) = item.updateFavoriteState(id)

    fun updateSubscription(button: FloatingActionButton, listId: String) {
        // Tagged under R.id.action_subscribe, not R.id.mark, so the mark readers don't see it.
        val subscribed = SubscriptionAction.instance.getStatus(listId)
        button.setTag(R.id.action_subscribe, subscribed)
        button.setImageResource(if (subscribed) R.drawable.ic_check_box_24px else R.drawable.ic_check_box_outline_blank_24px)
    }
}
