/*
 * Routes a settings click to one action, chosen by the index given at construction. The owner is
 * cast to whatever type that action needs. SettingsFragment passes itself as owner for indices
 * 0–3, 5 and 6, and passes the account Preference for index 4, so the owner's runtime type must
 * match its index or the cast throws. An index outside 0–6 does nothing but still consumes the
 * click.
 */
package app.setting.async

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.preference.Preference
import com.eldabex.page.account.AccountActivity
import app.action.ShareHelper
import app.config.AppConfigHolder
import app.net.DownloadHelper
import app.net.checkUpgrade
import org.jetbrains.anko.info
import org.jetbrains.anko.intentFor

class SettingsClickListener(private val index: Int, private val owner: Any) :
    Preference.OnPreferenceClickListener {
    override fun onPreferenceClick(preference: Preference): Boolean {
        when (index) {
            0 -> {
                ShareHelper.showShareDialog(
                    (owner as SettingsFragment).requireContext(),
                    "app",
                    "com.example.app",
                    "推荐你使用${AppConfigHolder.config.getShareTitle()}",
                    "${AppConfigHolder.config.getShareTitle()}最棒！",
                )
            }
            1 -> {
                // The upgrade check runs only when storage permission is already granted;
                // otherwise the click has no effect.
                if (DownloadHelper.hasStoragePermission((owner as SettingsFragment).requireActivity())) {
                    checkUpgrade(owner.requireContext())
                }
            }
            2 -> {
                try {
                    // If no app can handle the market URI, startActivity throws, and the catch
                    // logs the error and shows a toast.
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("market://details?id=com.example.app")
                    (owner as SettingsFragment).startActivity(intent)
                } catch (e: Exception) {
                    (owner as SettingsFragment).info("goto market failed, $e")
                    Toast.makeText(owner.requireActivity(), "手机未安装应用市场", Toast.LENGTH_SHORT).show()
                }
            }
            3 -> {
                (owner as SettingsFragment).openWebPage("https://app.example/copyright/?embed=1")
            }
            4 -> {
                // For this index the owner is a Preference rather than the fragment, and its
                // context starts the account screen.
                val context = (owner as Preference).context
                context.startActivity(context.intentFor<AccountActivity>())
            }
            5 -> {
                (owner as SettingsFragment).openWebPage(AppConfigHolder.config.termsUrl)
            }
            6 -> {
                (owner as SettingsFragment).openWebPage(AppConfigHolder.config.privacyUrl)
            }
        }
        return true
    }
}
