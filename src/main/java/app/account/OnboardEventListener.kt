/*
 * Adapts KeyValueStore to onboarding events. Loading the key "selectionMode" yields a selection
 * event, and saving "selectionChanged" adds or removes the user's uid in the activity's
 * selectedUserIds.
 */
package app.account

import card.paging.KeyValueStore
import com.eldabex.model.Event
import com.eldabex.page.account.OnboardActivity
import app.net.toStringOrEmpty

class OnboardEventListener(
  private val activity: OnboardActivity
) : KeyValueStore<Event> {
  override fun loadItem(event: String): Event? {
    return if (event == "selectionMode") {
      Event("selection")
    } else null
  }

  override fun saveItem(event: String, model: Event) {
    if (event == "selectionChanged") {
      // A null selection counts as deselected, so the uid is removed.
      val selected = model.isSelected ?: false
      val user = model.user
      if (selected) {
        activity.selectedUserIds.add(user?.uid.toStringOrEmpty())
      } else {
        activity.selectedUserIds.remove(user?.uid.toStringOrEmpty())
      }
    }
  }
}
