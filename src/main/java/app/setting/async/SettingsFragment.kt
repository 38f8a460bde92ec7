/*
 * Builds the settings screen from R.xml.root_preferences, shows or hides items depending on
 * whether the build is internal, and attaches click listeners by preference key. The clear-cache
 * summary is filled asynchronously: a GlobalScope coroutine adds up the file sizes under
 * getCacheDirs in the Pool.IO context. The formatted total is written back only if the PoolContext
 * is still alive. ClearCacheClickListener deletes through deleteCacheFiles, which uses the same
 * directory list, so the size shown matches the files that get removed.
 */
package app.setting.async

import android.os.Bundle
import android.os.Environment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.eldabex.R
import com.eldabex.api.Pool
import com.eldabex.api.PoolContext
import app.config.AppConfigHolder
import app.net.getVersionName
import app.deeplink.DeepLinkRouter
import app.util.AppHelpers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import java.io.File

class SettingsFragment : PreferenceFragmentCompat(), AnkoLogger {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Activity can be null here, so the screen is marked as shown only while the fragment is
        // attached.
        activity?.let {
            AppHelpers.markScreenShown(it, "/settings/")
        }
        // The XML must be loaded before any findPreference call. Every lookup below is
        // null-checked, so a key missing from the XML is simply skipped.
        setPreferencesFromResource(R.xml.root_preferences, rootKey)
        val notification = findPreference<Preference>("notification")
        if (notification != null) {
            notification.isVisible = AppConfigHolder.config.isInternalBuild
        }
        val clearPreference = findPreference<Preference>("clearCache")
        if (clearPreference != null) {
            val poolContext = PoolContext(clearPreference.context!!)
            GlobalScope.launch(Pool.UI) {
                // the result is dropped once the context is no longer alive
                val cacheSize = withContext(Pool.IO) {
                    if (poolContext.alive) {
                        // Any error while measuring becomes an empty summary instead of failing
                        // the coroutine.
                        val size = try {
                            calculateCacheSize()
                        } catch (e: Exception) {
                            ""
                        }
                        // Alive is checked again after the slow walk, so a context that died in
                        // the meantime drops the result.
                        if (poolContext.alive) size else null
                    } else {
                        null
                    }
                }
                if (cacheSize != null) {
                    try {
                        poolContext.get()
                        clearPreference.summary = cacheSize
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // The click listener is attached immediately and does not wait for the size job.
            clearPreference.onPreferenceClickListener = ClearCacheClickListener(this, clearPreference)
        }
        val sharePreference = findPreference<Preference>("share")
        if (sharePreference != null) {
            sharePreference.title = "分享${AppConfigHolder.config.getShareTitle()}"
            sharePreference.onPreferenceClickListener = SettingsClickListener(0, this)
        }
        val versionPreference = findPreference<Preference>("version")
        if (versionPreference != null) {
            versionPreference.summary = requireContext().getVersionName()
            // The version click, which checks for upgrades, is wired up only on internal builds.
            if (AppConfigHolder.config.isInternalBuild) {
                versionPreference.onPreferenceClickListener = SettingsClickListener(1, this)
            }
        }
        val gotoMarketPreference = findPreference<Preference>("gotoMarket")
        if (gotoMarketPreference != null) {
            gotoMarketPreference.onPreferenceClickListener = SettingsClickListener(2, this)
        }
        val feedbackPreference = findPreference<Preference>("feedback")
        if (feedbackPreference != null) {
            if (AppConfigHolder.config.isInternalBuild) {
                feedbackPreference.onPreferenceClickListener = FeedbackClickListener
            } else {
                feedbackPreference.isVisible = false
            }
        }
        val accountPreference = findPreference<Preference>("account")
        if (accountPreference != null) {
            // The preference itself is passed as owner because index 4 casts its owner to
            // Preference.
            accountPreference.onPreferenceClickListener = SettingsClickListener(4, accountPreference)
        }
        val termsPreference = findPreference<Preference>("terms")
        if (termsPreference != null) {
            termsPreference.onPreferenceClickListener = SettingsClickListener(5, this)
        }
        val privacyPreference = findPreference<Preference>("privacy")
        if (privacyPreference != null) {
            privacyPreference.onPreferenceClickListener = SettingsClickListener(6, this)
        }
        val copyrightPreference = findPreference<Preference>("copyright")
        if (copyrightPreference != null) {
            copyrightPreference.isVisible = AppConfigHolder.config.isInternalBuild
            // The listener is attached even when the item is hidden.
            copyrightPreference.onPreferenceClickListener = SettingsClickListener(3, this)
        }
        val about = findPreference<Preference>("about")
        if (about != null) {
            about.isVisible = AppConfigHolder.config.isInternalBuild
        }
    }

    fun deleteCacheFiles() {
        // Null entries are skipped. deleteRecursively removes each directory itself along with its
        // contents.
        for (cacheDir in getCacheDirs()) {
            cacheDir?.deleteRecursively()
        }
    }

    private fun calculateCacheSize(): String {
        var cacheLength = 0L
        for (cacheDir in getCacheDirs()) {
            // calculateSize counts a null entry as 0 bytes.
            cacheLength += calculateSize(cacheDir)
        }
        info("size is $cacheLength ${formatSize(cacheLength)}")
        return formatSize(cacheLength)
    }

    fun openWebPage(url: String): Boolean {
        startActivity(DeepLinkRouter.createWebIntent(requireContext(), url))
        return true
    }

    /**
     * Example: 512 gives "512B"; 2048 gives 2048/1024f = "2.00KB"; 3145728 gives
     * 3145728/1024f/1024f = "3.00MB". String.format uses the default locale, so the decimal
     * separator can vary.
     */
    fun formatSize(bytes: Long): String {
        return when {
            bytes < 1024 -> "${bytes}B"
            bytes < 1024 * 1204 -> String.format("%.2fKB", bytes / 1024f)
            bytes < 1024 * 1024 * 1204 -> String.format("%.2fMB", bytes / 1024f / 1024f)
            else -> String.format("%.2fGB", bytes / 1024f / 1024f / 1024f)
        }
    }

    /**
     * Adds up the lengths of regular files by recursing into directories; the size of a directory
     * entry itself is not counted.
     */
    fun calculateSize(file: File?): Long {
        if (file == null) {
            return 0
        }
        var totalSize = 0L
        if (file.isDirectory) {
            for (subFile in file.listFiles()) {
                totalSize += calculateSize(subFile)
            }
        } else {
            totalSize += file.length()
        }
        // Logs every file and directory visited, so large trees produce one log line per entry.
        info("$file -> $totalSize")
        return totalSize
    }

    /**
     * Always includes the internal cache and files directories. When external storage is emulated,
     * it also adds the external files and cache directories. Entries are null when the fragment
     * has no context or an external directory is unavailable.
     */
    fun getCacheDirs(): MutableList<File?> {
        val dirs: MutableList<File?> = mutableListOf(context?.cacheDir, context?.filesDir)
        if (Environment.isExternalStorageEmulated()) {
            dirs.add(context?.getExternalFilesDir(null))
            dirs.add(context?.externalCacheDir)
        }
        return dirs
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
