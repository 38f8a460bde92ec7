/*
 * Holds one WeChat IWXAPI instance, registered at construction, and uses it to share web pages and
 * mini-program cards, request login authorization and start an order. share() builds a
 * WXMediaMessage for the chosen SharePlatform, attaches a 150x150 PNG thumbnail to web pages, and
 * tags the request with an ID from buildTransaction. registerReceiver() re-registers the app each
 * time the refresh broadcast arrives. createOrder() sends an order request from a global coroutine
 * and hands the reply to OrderCreatedHandler.
 */
package app.account2

import kotlinx.coroutines.launch
import kotlinx.coroutines.GlobalScope
import com.eldabex.api.PoolContext
import com.eldabex.api.Pool
import com.eldabex.api.Method
import com.eldabex.api.Caller
import com.eldabex.api.ApiRequest
import org.jetbrains.anko.AnkoLogger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.eldabex.action.ShareTarget
import java.io.ByteArrayOutputStream

class WeChatShareHelper(
    val context: Context,
) : AnkoLogger {

    val api: IWXAPI = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID")

    init {
        api.registerApp("YOUR_WECHAT_APP_ID")
    }

    // 函数：将 Bitmap 转换为缩略图字节数组
    fun toThumbnailBytes(source: Bitmap): ByteArray {
        // The target size is fixed, so the image is stretched to a square; for example, 300x150
        // becomes 150x150.
        val bitmap = Bitmap.createScaledBitmap(source, 150, 150, true)

        val os = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)
        // A bitmap already 150x150 comes back itself, and stays the caller's.
        if (bitmap !== source) bitmap.recycle()
        val bytes = os.toByteArray()
        try {
            os.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bytes
    }

    // 函数：构建事务ID，用于微信API请求的唯一标识
    fun buildTransaction(type: String): String {
        // The ID is the type followed by the current milliseconds, so two calls with the same type
        // in the same millisecond produce equal IDs.
        return StringBuilder().append(type).append(System.currentTimeMillis()).toString()
    }

    var receiver: BroadcastReceiver? = null

    // 函数：注册广播接收器，用于监听微信SDK的刷新事件
    fun registerReceiver() {
        // The null check keeps repeated calls from registering a second receiver.
        if (receiver == null) {
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    api.registerApp("YOUR_WECHAT_APP_ID")
                }

            }
            context.registerReceiver(
                receiver,
                IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
            )
        }
    }

    // 函数：根据分享目标和平台发起微信分享
    fun share(target: ShareTarget, platform: SharePlatform, thumbBitmap: Bitmap?) {
        when (platform) {
            SharePlatform.Mina -> {
                // Mini-program shares ignore thumbBitmap and thumbResId and always go to a chat
                // session.
                val miniProgramObj = WXMiniProgramObject()
                miniProgramObj.webpageUrl = target.url
                miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE // 正式版
                // A target without a userName falls back to the fixed mini-program ID.
                miniProgramObj.userName = target.userName ?: "YOUR_MINI_PROGRAM_ID" // 小程序原始ID
                miniProgramObj.path = target.path // 小程序页面路径

                val msg = WXMediaMessage(miniProgramObj)
                msg.title = target.title // 小程序卡片标题
                msg.description = target.summary ?: "" // 小程序卡片描述

                val req = SendMessageToWX.Req()
                // transaction 字段用于唯一标识一个请求
                req.transaction = buildTransaction("miniProgram")
                req.message = msg
                req.scene = SendMessageToWX.Req.WXSceneSession // 分享场景为聊天界面
                api.sendReq(req)
            }

            else -> {
                val msg = WXWebpageObject()
                msg.webpageUrl = target.url

                val media = WXMediaMessage(msg)
                media.title = target.title
                media.description = target.summary ?: ""

                try {
                    // A passed bitmap takes precedence over the resource ID; when neither is set,
                    // the message carries no thumbnail.
                    if (thumbBitmap != null) {
                        media.thumbData = toThumbnailBytes(thumbBitmap)
                    } else if (target.thumbResId != null) {
                        val thumb =
                            BitmapFactory.decodeResource(context.resources, target.thumbResId)
                        // The bitmap decoded here is recycled even if conversion fails, while
                        // thumbBitmap stays owned by the caller.
                        media.thumbData = try {
                            toThumbnailBytes(thumb)
                        } finally {
                            thumb.recycle()
                        }
                    }
                } catch (e: Exception) {
                    // A failure while building the thumbnail is printed, and the share is still
                    // sent without thumbData.
                    e.printStackTrace()
                }

                val req = SendMessageToWX.Req()
                req.transaction = buildTransaction("webpage")
                req.message = media
                // Moment goes to the timeline; Wechat, the only other platform that reaches this
                // branch, goes to a chat session.
                req.scene =
                    if (platform == SharePlatform.Moment) {
                        SendMessageToWX.Req.WXSceneTimeline // 朋友圈
                    } else {
                        SendMessageToWX.Req.WXSceneSession // 好友会话
                    }
                api.sendReq(req)
            }
        }
    }

    /** Orders the product, then has WeChat Pay pay for the order (OrderCreatedHandler, PayLauncher). */
    fun createOrder(productId: Long) {
        val request = ApiRequest.Builder("/v2/order.create").apply {
            method = Method.POST
            params = mapOf("product_id" to productId.toString())
        }.build()
        val caller = Caller(context, OrderCreatedHandler(this))
        // GlobalScope ties the call to no lifecycle, and the call starts on the Pool.UI
        // dispatcher.
        GlobalScope.launch(Pool.UI) { CreateOrderCall(PoolContext(context), request, caller).run() }
    }

    // 函数：发起微信授权请求
    fun sendAuth(state: String) {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        // WeChat sends state back unchanged with the authorization response, which lets the
        // receiver match the reply to this request.
        req.state = state
        api.sendReq(req)
    }

    /**
     * Wechat and Moment take the web page branch in share(), while Mina sends a mini-program card.
     */
    enum class SharePlatform {
        Wechat,
        Moment,
        Mina
    }

    override val loggerTag: String
        get() = AnkoLogger.getTag(WeChatShareHelper::class.java)

}
