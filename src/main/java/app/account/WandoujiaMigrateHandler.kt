/*
 * Result callback for a login fragment's account migration request: success goes to its
 * onMigrated, and failure goes to its error display.
 */
package app.account

import com.eldabex.api.ApiResult
import com.eldabex.page.account.WandoujiaLoginFragment

class WandoujiaMigrateHandler(private val fragment: WandoujiaLoginFragment) : (ApiResult) -> Unit {
    override fun invoke(result: ApiResult) {
        if (result.ok) {
            fragment.onMigrated()
        } else {
            // Uses a fixed message when the result has no error or no description.
            fragment.showError(result.error?.desc ?: "迁移失败")
        }
    }
}
