/*
 * Routes each event's import reply. A failed reply marks the event unselected, adds it to
 * failedEvents and fires completionCallback. On success, any returned list info is copied onto the
 * event before the event is routed by category. Here, completionCallback is called only on the
 * failed and no-category paths; the category paths hand the event to categoryListener or
 * categoryRequester.
 */
package app.net.request

import android.util.Log
import com.eldabex.api.ApiResult
import com.eldabex.api.ListResponse
import com.eldabex.model.Event

class ImportResultHandler(
    val owner: ImporterFragment,
    val categoryIds: MutableMap<String, Long>,
    val categoryListener: CategoryMoveAction,
    val categoryRequester: CategoryRequester,
    val events: MutableList<Event>,
    val completionCallback: ImportProgressAction,
    val failedEvents: MutableList<Event>
) : Function2<Event, ApiResult, Unit> {

    fun handleResult(event: Event, result: ApiResult) {
        if (result.ok) {
            if (result is ListResponse) {
                if (result.list != null) {
                    event.listInfo = result.list
                }
            }
            // Example: if categoryIds holds "News" mapped to 7, an event in "News" is moved to 7.
            // An event in "Sports" with no entry goes to categoryRequester, which creates the
            // category and caches its id.
            if (event.category != null) {
                val categoryName = event.category?.name!!
                val categoryId = categoryIds[categoryName]
                if (categoryId != null) {
                    categoryListener.moveToCategory(event, categoryId)
                } else {
                    categoryRequester.createCategory(event, categoryName)
                }
            } else {
                val loggerTag = owner.loggerTag
                if (Log.isLoggable(loggerTag, Log.INFO)) {
                    Log.i(loggerTag, "opml import success, ${event.listInfo?.name} with no category")
                }
                // Only events imported without a category are marked selected and collected here.
                event.isSelected = true
                events.add(event)
                completionCallback()
            }
        } else {
            event.isSelected = false
            failedEvents.add(event)
            completionCallback()
        }
    }

    override fun invoke(event: Event, result: ApiResult) {
        handleResult(event, result)
    }
}
