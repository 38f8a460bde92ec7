/*
 * Base activity for sharing a ShareTarget. The target is carried as JSON in the "target" extra,
 * decoded lazily, and logged as an analytics event. The activity then either finishes at once or
 * shows the sharing layout, depending on shouldFinish. Subclasses adjust behaviour through
 * networkType and shouldFinish. A storage-permission result from DownloadHelper either re-runs the
 * finish check or shows a dialog whose only button finishes through FinishOnClickListener.
 * shareToWechat chooses a link share with or without a thumbnail, or an image message built from
 * shareImageUrl, and returns false when a Picasso callback will finish the activity later.
 */
package app.share.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.account2.WeChatShareHelper
import app.account2.WeChatShareHelper.SharePlatform
import app.analytics.AnalyticsTracker
import app.net.DownloadHelper
import app.net.startDialog
import com.google.gson.Gson
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.eldabex.R
import com.eldabex.action.ShareTarget
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import java.io.ByteArrayOutputStream

@SuppressLint("Registered")
open class ShareActivity : AppCompatActivity(), AnkoLogger {

    companion object {
        /**
         * Lets Java callers write ShareActivity.createIntent without going through Companion.
         */
        @JvmStatic
        fun <T : ShareActivity> createIntent(context: Context, target: ShareTarget, clazz: Class<T>): Intent {
            val intent = Intent(context, clazz)
            // Gson serialization here is paired with the Gson decode in shareTarget, so both must
            // handle the same ShareTarget shape.
            intent.putExtra("target", Gson().toJson(target))
            return intent
        }
    }

    fun hasStoragePermission(): Boolean =
            DownloadHelper.hasStoragePermission(this)

    val shareTarget: ShareTarget by lazy {
        // Decoded on first access, which happens in onCreate's try block, so malformed JSON ends
        // in the failure toast and finish.
        Gson().fromJson(intent.getStringExtra("target"), ShareTarget::class.java)
    }

    /**
     * Feeds both the event name and the "network" parameter; the base class reports "other".
     */
    open val networkType: String get() = "other"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // Example: type "article" with networkType "copy" gives "copied_link", and type
            // "video" gives "shared_video". A null type falls to else and gives "shared_null".
            val name = when (shareTarget.type) {
                "article" -> {
                    when (networkType) {
                        "copy" -> "copied_link"
                        "screenshot" -> "downloaded_item"
                        else -> "shared_item"
                    }
                }
                "image" -> {
                    if (networkType == "image") "saved_photo" else "shared_image"
                }
                else -> "shared_${shareTarget.type}"
            }
            AnalyticsTracker.instance.sendEvent(
                    name, mapOf(
                    "item_type" to (shareTarget.type ?: ""),
                    "item_id" to (shareTarget.id ?: ""),
                    "network" to networkType))

            // With the default shouldFinish returning true, the base class closes right after
            // logging.
            if (shouldFinish(shareTarget)) {
                finish()
            } else {
                setContentView(R.layout.activity_shareing)
            }
        } catch (e: Exception) {
            // Any exception from decoding, tracking or inflating the layout is recorded, reported
            // with a toast, and closes the activity.
            Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show()
            AnalyticsTracker.instance.recordException(e)
            finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A null result means the request code is not DownloadHelper's, so it goes to super.
        when (DownloadHelper.onPermissionResult(requestCode, grantResults)) {
            true -> {
                info { "the storage permission is user allow" }
                // After a grant, the same finish decision as in onCreate is applied again.
                if (shouldFinish(shareTarget)) finish()
            }
            false -> {
                info { "the storage permission is user deny" }
                // The dialog is non-cancelable, so its button, which finishes the activity, is the
                // only way out.
                startDialog(this)
                        .setTitle("缺少存储权限")
                        .setMessage("需要手动去权限管理中开启")
                        .setCancelable(false)
                        .setPositiveButton("知道了", FinishOnClickListener(this))
                        .show()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /** Picasso holds a load's target weakly, so the pending one is kept here until it is called. */
    protected var imageTarget: Target? = null

    /**
     * Returns true when the work is done synchronously or there is nothing to send; returns false
     * when a Picasso callback will finish the activity.
     */
    fun shareToWechat(shareTarget: ShareTarget, wechatTarget: SharePlatform): Boolean {
        // Only the nullness of url is checked; a non-null url selects the link-share path.
        val thumbnail = shareTarget.url

        if (thumbnail != null) {
            // With no imageUrl, the link is shared immediately without a bitmap.
            if (shareTarget.imageUrl.isNullOrEmpty()) {
                WeChatShareHelper(this@ShareActivity).share(shareTarget, wechatTarget, null)
                return true
            } else {
                val request = Picasso.get()
                        .load(shareTarget.imageUrl)
                // The thumbnail is loaded as a 150×150 center-cropped bitmap before it is handed
                // to WeChatShareHelper.
                val size = 150
                request.resize(size, size)
                request.centerCrop()

                imageTarget = object : Target {
                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                        // A failed thumbnail load still shares the link, with no bitmap.
                        WeChatShareHelper(this@ShareActivity).share(shareTarget, wechatTarget, null)
                        finish()
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                    }

                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        WeChatShareHelper(this@ShareActivity).share(shareTarget, wechatTarget, bitmap)
                        finish()
                    }
                }
                // Assigned to imageTarget before loading, so the activity keeps a strong reference
                // to the target.
                request.into(imageTarget!!)

                return false
            }
        } else if (shareTarget.shareImageUrl != null) {
            // This full-image path is used only when url is null.
            imageTarget = object : Target {
                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                            e?.printStackTrace()
                            finish()
                        }

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                        }

                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            val wxapi = WXAPIFactory.createWXAPI(this@ShareActivity, "YOUR_WECHAT_APP_ID")
                            wxapi.registerApp("YOUR_WECHAT_APP_ID")
                            val wxImageObject = WXImageObject(bitmap!!)
                            val wxMediaMessage = WXMediaMessage()
                            wxMediaMessage.mediaObject = wxImageObject

                            // The 150×150 copy is encoded as PNG for thumbData, then recycled,
                            // because only its bytes are used afterwards.
                            val thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
                            val bos = ByteArrayOutputStream()
                            thumbBmp.compress(Bitmap.CompressFormat.PNG, 100, bos)
                            thumbBmp.recycle()
                            val thumbData = bos.toByteArray()
                            try {
                                bos.close()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            wxMediaMessage.thumbData = thumbData
                            val req = SendMessageToWX.Req()
                            // Tags the request with "img" plus the current millisecond time, e.g.
                            // "img123456".
                            req.transaction = StringBuilder("img").append(System.currentTimeMillis()).toString()
                            req.message = wxMediaMessage
                            // SharePlatform.Moment posts to the timeline; any other platform goes
                            // to a chat session.
                            req.scene = if (wechatTarget == SharePlatform.Moment) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
                            wxapi.sendReq(req)
                            finish()
                        }
                    }
            // Unlike the thumbnail path, the image is loaded without resizing.
            Picasso.get()
                    .load(shareTarget.shareImageUrl)
                    .into(imageTarget!!)
            return false
        }

        // Reached only when both url and shareImageUrl are null; nothing is sent.
        return true
    }

    /**
     * Subclasses return false to keep the activity open on the sharing layout.
     */
    open fun shouldFinish(shareTarget: ShareTarget): Boolean = true
}
