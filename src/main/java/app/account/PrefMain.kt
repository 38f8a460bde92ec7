/*
 * In-memory only: tabCurrent starts null and nothing here writes it to storage.
 */
package app.account

/** The main screen's tabs. */
enum class TabId { card }

/** Main screen preferences: the tab it shows when next opened. */
object PrefMain {
    var tabCurrent: TabId? = null
}
