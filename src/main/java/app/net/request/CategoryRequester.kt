/*
 * Creates a server-side category for an imported event, then moves the event into it through
 * categoryListener. The new id is cached by name in the categoryIds map it shares with
 * ImportResultHandler. If creation fails, the event goes to failedEvents and completionCallback
 * fires.
 */
package app.net.request

import android.util.Log
import com.eldabex.api.ApiRequest
import com.eldabex.api.IdResponse
import com.eldabex.api.asyncApi
import com.eldabex.model.Event

class CategoryRequester(
    val owner: ImporterFragment,
    val categoryIds: MutableMap<String, Long>,
    val categoryListener: CategoryMoveAction,
    val failedEvents: MutableList<Event>,
    val completionCallback: ImportProgressAction
) : Function2<Event, String, Unit> {

    fun createCategory(event: Event, categoryName: String) {
        owner.asyncApi(ApiRequest(
            "/v2/user.category.create",
            mapOf("name" to categoryName)
        )) { result: IdResponse ->
            if (result.ok) {
                // An ok reply is expected to carry an id, and !! throws if it does not. The id is
                // cached before the move, so later events naming this category find it and skip
                // creation.
                val id = result.id!!
                categoryIds[categoryName] = id
                categoryListener.moveToCategory(event, id)
            } else {
                val loggerTag = owner.loggerTag
                if (Log.isLoggable(loggerTag, Log.INFO)) {
                    Log.i(loggerTag, "opml import success, ${event.listInfo?.name} with category create fail")
                }
                failedEvents.add(event)
                completionCallback()
            }
        }
    }

    override fun invoke(event: Event, categoryName: String) {
        createCategory(event, categoryName)
    }
}
