/*
 * Remembers last pushed user values so trackers can skip unchanged updates.
 */
package app.analytics

import org.jetbrains.anko.AnkoLogger

open class BaseTracker : AnkoLogger {

    var lastUid: String? = null
    var lastMembership: String? = null
    var lastProfileType: String? = null

}
