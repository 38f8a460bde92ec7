/*
 * Fetches a page's text on the network pool and passes it to the fragment. If the fetch yields an
 * empty string, the fragment's bundled copy is shown instead. Liveness of the pool context is
 * checked both before and after the blocking call, and a null from that block ends the load
 * without touching the UI. Invoking the instance just runs load.
 */
package app.setting.async

import kotlinx.coroutines.CoroutineScope
import com.eldabex.api.buildUrl
import okhttp3.Request
import java.io.IOException
import kotlinx.coroutines.withContext

import android.util.Log
import com.eldabex.api.ApiRequest
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import com.eldabex.page.setting.AboutFragment

class AboutContentLoader(
    private val fragmentRef: PoolContext<*>,
    private val request: ApiRequest,
    private val fragment: AboutFragment
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = load()

    suspend fun load() {
        val content = withContext(Pool.NET) {
            // Returning null here, or at the second check, makes the elvis below return early, so
            // nothing is logged or shown.
            if (!fragmentRef.alive) return@withContext null
            val fetched = request.fetchContent()
            if (!fragmentRef.alive) return@withContext null
            fetched
        } ?: return

        try {
            val ref = fragmentRef.get() as AboutFragment?
            val loggerTag = fragment.loggerTag
            if (Log.isLoggable(loggerTag, Log.INFO)) {
                Log.i(loggerTag, "$content $ref")
            }
            // Content is shown only when the pool context still yields a non-null fragment.
            if (ref != null) {
                // An empty string stands for a failed or non-2xx fetch, so the file copy takes its
                // place.
                fragment.showContent(if (content.isEmpty()) fragment.loadContentFromFile() else content)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/** The page's body as text; empty when it can't be had, so the bundled copy shows instead. */
private fun ApiRequest.fetchContent(): String = try {
    requestClient.newCall(Request.Builder().url(buildUrl(this)).build()).execute()
        .use { if (it.isSuccessful) it.body!!.string() else "" }
} catch (e: IOException) {
    ""
}
