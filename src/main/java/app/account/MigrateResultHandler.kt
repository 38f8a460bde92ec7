/*
 * Logs whether the batch subscription succeeded and its error type, then finishes the owning
 * MigrateFragment's flow.
 */
package app.account

import com.eldabex.api.ApiResult
import org.jetbrains.anko.info

class MigrateResultHandler(private val owner:MigrateFragment):(ApiResult)->Unit{
  override fun invoke(result:ApiResult) {
    owner.info { "user migrate finish, ${result.ok}, ${result.error?.type}" }
    // Either outcome ends the flow.
    owner.finishFlow()
  }

}
