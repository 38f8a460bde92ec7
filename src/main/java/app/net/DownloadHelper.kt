/*
 * Wraps the Android DownloadManager. The storage-permission check and its result handler share
 * request code 1001. enqueueDownload shows a toast and queues a file named from a hash of its URL,
 * with a completion notification.
 */
package app.net

import java.security.MessageDigest
import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import android.widget.Toast
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

object DownloadHelper: AnkoLogger {

    fun hasStoragePermission(activity: Activity): Boolean {
        val hasPermission = activity.checkOrRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1001)
        info { "the storage permission is $hasPermission" }
        return hasPermission
    }

    /**
     * Returns null when the code is not 1001, otherwise true only if the first grant result is
     * granted; an empty array gives false.
     */
    fun onPermissionResult(requestCode: Int, grantResults: IntArray) =
            (requestCode == 1001)
                    .also { info { "receive permission $requestCode $grantResults" } }
                    .takeIf { it }
                    ?.let { grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED }

    fun enqueueDownload(context: Context, url: String, fileExt: String = "jpg", title: String? = null): Long {
        Toast.makeText(context, "正在下载，请查看通知栏", Toast.LENGTH_SHORT).show()
        val request = DownloadManager.Request(Uri.parse(url))
        // Only the extension apk goes to Downloads; every other extension, including the default
        // jpg, goes to Pictures.
        val dirType = when(fileExt) {
            "apk" -> Environment.DIRECTORY_DOWNLOADS
            else -> Environment.DIRECTORY_PICTURES
        }
        // The name is the first 16 of the 40 hex characters of the URL's SHA-1 plus the extension,
        // so one URL always gives the same file name.
        request.setDestinationInExternalPublicDir(dirType, "${url.sha1().bytesToHex().substring(0, 16)}.$fileExt")
        request.allowScanningByMediaScanner()
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt)
        request.setMimeType(mimeType)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        if (title != null) {
            request.setTitle(title)
        }
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        return (downloadManager.enqueue(request))
    }

}

private fun String.sha1(): ByteArray = MessageDigest.getInstance("SHA-1").digest(toByteArray())

/**
 * Each byte becomes two lowercase hex digits, e.g. 10 gives 0a.
 */
private fun ByteArray.bytesToHex(): String = joinToString("") { "%02x".format(it) }
