/*
 * Callback that batchSubscribe chains after the subscription request, so the migration request
 * follows it and the original caller receives the migration's reply.
 */
package app.account2

import android.content.Context
import com.eldabex.api.ApiResult
import com.eldabex.api.Caller

class MigrateUserCallback(val accountManager: AccountManager, val context: Context, val caller: Caller) : (ApiResult) -> Unit{
    override fun invoke(result: ApiResult) {
        // Runs the migration whatever the result holds; the result itself is never read.
        accountManager.migrateUser(context = context, caller = caller)
    }
}
