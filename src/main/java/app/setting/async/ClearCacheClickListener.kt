/*
 * Deletes the fragment's cache directories when the clear-cache preference is clicked. The
 * deletion runs in a GlobalScope coroutine in the Pool.IO context, and the click returns straight
 * away. Once the deletion finishes, the preference summary is blanked and a toast is shown, but
 * only if the PoolContext is still alive.
 */
package app.setting.async

import android.widget.Toast
import androidx.preference.Preference
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.info

class ClearCacheClickListener(
    private val owner: SettingsFragment,
    private val clearPreference: Preference
) : Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        val poolContext = PoolContext(clearPreference.context!!)
        GlobalScope.launch(Pool.UI) {
            // the UI is only updated while the context is still alive
            val result = withContext(Pool.IO) {
                // Alive is checked both before and after the deletion. If the context dies during
                // the deletion, the result is null and the UI is not touched.
                if (poolContext.alive) {
                    try {
                        owner.deleteCacheFiles()
                    } catch (e: Exception) {
                        // A failed delete is only logged, and the code still goes on to the alive
                        // check below.
                        owner.info("delete files failed $e")
                    }
                    if (poolContext.alive) Unit else null
                } else {
                    null
                }
            }
            if (result != null) {
                try {
                    // Any exception in this block is caught and printed, so a UI update that
                    // arrives too late cannot crash the coroutine.
                    poolContext.get()
                    clearPreference.summary = ""
                    Toast.makeText(owner.requireActivity(), "缓存已清除", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // Returning true tells the preference framework that the click was handled.
        return true
    }
}
