/*
 * Builds share links and the share dialog for content items. Callers pass a content type and id to
 * showShareDialog, directly or through shareArticle and shareNote, which read the title, summary
 * and list from an Event. showShareDialog picks a branch by type and uses the URL builders to fill
 * a ShareTarget. It then turns that target into ShareActions, each an intent to ShareActivity
 * naming one concrete share activity. Which optional actions appear depends on the ShareTarget
 * fields the branch filled and on the long-image flag in AppConfigHolder.
 */
package app.action

import com.eldabex.api.Host
import com.eldabex.api.root
import org.jetbrains.anko.AnkoLogger
import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.eldabex.R
import com.eldabex.action.ShareTarget
import com.eldabex.model.Event
import com.eldabex.page.share.CopyLinkActivity
import com.eldabex.page.share.SaveNoteVideoActivity
import com.eldabex.page.share.SavePosterActivity
import com.eldabex.page.share.SaveScreenshotActivity
import com.eldabex.page.share.ShareToOtherActivity
import com.eldabex.page.share.ShareToWechatMomentActivity
import com.eldabex.page.share.ShareToWechatSessionActivity
import com.eldabex.page.share.ShareToWeiboActivity
import app.account2.AccountManager
import app.config.AppConfigHolder
import app.share.ui.ShareActivity
import app.share.dialog.ShareAction
import app.share.dialog.ShareDialog
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ShareHelper : AnkoLogger {

    /**
     * Builds the relative explore path for the mini app, with the target URL-encoded as a single
     * query value. For example, target "/pages/user/user?uid=7" with id 5 gives
     * "pages/explore/explore?publicationId=5&target=%2Fpages%2Fuser%2Fuser%3Fuid%3D7"; with a null
     * id the publicationId part is left out.
     */
    fun buildExploreUrl(target: String, publicationId: Int? = null): String {
        return "pages/explore/explore?${if (publicationId != null) "publicationId=${publicationId}&" else ""}target=${URLEncoder.encode(target, "UTF-8")}"
    }

    /**
     * Builds an image URL on the share host, where the extra parameters, the optional uid and a
     * timestamp are flattened into the last path segment with "__" between every item.
     */
    fun buildShareUrl(
        shareType: String,
        itemId: String,
        suffix: String? = "s",
        params: Map<String, String> = emptyMap(),
        withUser: Boolean = false,
        precise: Boolean = false
    ): String {
        // key/value pairs are joined into a single path segment
        val path = mutableListOf<Any?>()
        // Map iteration order is kept, and each entry adds its key and then its value.
        params.forEach {
            path.add(it.key)
            path.add(it.value)
        }
        // The uid pair is added only when it is requested and a user id is known; otherwise it is
        // left out without notice.
        if (withUser) {
            if (AccountManager.instance.getUid() != null) {
                path.add("uid")
                path.add(AccountManager.instance.getUid().toString())
            }
        }
        // ts always closes the segment. Its value is epoch milliseconds when precise, and
        // otherwise the current day as yyyyMMdd, so a non-precise URL stays the same all day.
        path.add("ts")
        if (precise) {
            path.add(System.currentTimeMillis().toString())
        } else {
            path.add(SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(Date()))
        }
        // For example, params pub=3, withUser with uid 42 and not precise give
        // "pub__3__uid__42__ts__" followed by the eight-digit date.
        val pathStr: String = path.joinToString(separator = "__")
        return "https://${Host.SHARE.root}/image2/share/WECHAT_APP_ID/$shareType/${itemId}/$suffix/${pathStr}"
    }

    fun buildPublicationUrl(target: String, publicationId: Int?): String {
        val base = "https://reader.example/"
        return "${base}${if (publicationId != null) "publications/${publicationId}/" else ""}${target}"
    }

    /**
     * The title adds the first list's name after " · " when the event has a list. The summary uses
     * the snippet, or the article summary when the snippet is null or empty, and the first list's
     * id is passed on as listId.
     */
    fun shareArticle(context: Context, articleEvent: Event) {
        val title =
            if (articleEvent.listsInfo?.firstOrNull() == null) articleEvent.article?.title else "${articleEvent.article?.title} · ${articleEvent.listsInfo?.firstOrNull()?.name}"
        ShareHelper.showShareDialog(
            context,
            "article",
            articleEvent.docId.toString(),
            title,
            if (articleEvent.article?.snippet.isNullOrEmpty()) articleEvent.article?.summary else articleEvent.article?.snippet,
            articleEvent.article?.coverUrl,
            articleEvent.article?.webUrl,
            articleEvent.listsInfo?.firstOrNull()?.listId
        )

    }

    /**
     * A note passes no title, image or article URL. Its plain text becomes the summary, which
     * showShareDialog turns into the share text.
     */
    fun shareNote(context: Context, noteEvent: Event) {
        ShareHelper.showShareDialog(
            context,
            "note",
            noteEvent.note?.id.toString(),
            summary = noteEvent.note?.toPlainText(),
            listId = noteEvent.listsInfo?.firstOrNull()?.listId
        )
    }

    fun showShareDialog(
        context: Context,
        contentType: String,
        contentId: String,
        title: String? = null,
        summary: String? = null,
        imageUrl: String? = null,
        articleUrl: String? = null,
        listId: String? = null,
        pubId: Int? = null
    ) {
        // This shadows the parameter: a missing publication id falls back to the configured
        // default, and the branches below still check it for null.
        val pubId = pubId ?: AppConfigHolder.defaultPublicationId
        // There is one branch per content type; an unknown type yields null, and then no dialog is
        // shown.
        val link: ShareTarget? = when (contentType) {
            "user" -> {
                val webUrl = buildPublicationUrl("users/${contentId}", pubId)
                val minApp = buildExploreUrl("/pages/user/user?uid=${contentId}", pubId)
                ShareTarget(url = webUrl, title = title ?: "", imageUrl = imageUrl, path = minApp)
            }

            "column", "magazine" -> {
                val webUrl = buildPublicationUrl("magazines/${contentId}", pubId)
                val minApp = buildExploreUrl("pages/magazine/magazine?id=${contentId}", pubId)
                ShareTarget(url = webUrl, title = title ?: "", imageUrl = imageUrl, path = minApp)
            }

            "source" -> {
                val webUrl = buildPublicationUrl("lists/k${contentId}", pubId)
                val minApp = buildExploreUrl("/pages/list/list?id=${contentId}", pubId)
                ShareTarget(url = webUrl, title = title ?: "", imageUrl = imageUrl, path = minApp)
            }

            "publication" -> {
                // A publication's web URL ignores the resolved pubId, and its explore path has an
                // empty target with the content id as publicationId. contentId must be numeric, or
                // toInt throws NumberFormatException.
                val webUrl = buildPublicationUrl("publications/${contentId}", null)
                val miniApp = buildExploreUrl("", contentId.toInt())
                ShareTarget(url = webUrl, title = title ?: "", imageUrl = imageUrl, path = miniApp)
            }

            "article" -> {
                // pub takes precedence, and list_id is used only when no publication id is
                // resolved. For example, pubId 5 with listId "x" gives only pub=5.
                val params: Map<String, String> = if (pubId != null) {
                    mapOf("pub" to pubId.toString())
                } else if (!listId.isNullOrEmpty()) {
                    mapOf("list_id" to listId)
                } else {
                    emptyMap()
                }
                val webUrl = buildPublicationUrl("articles/${contentId}", pubId)
                // The poster and the share image both use the article2 image URL, which carries
                // the user's uid when known.
                val imgPoster = buildShareUrl("article2", contentId, params = params, withUser = true)
                val imgUrl = buildShareUrl("article2", contentId, params = params, withUser = true)
                // Only this branch sets screenshotUrl, which the long-image action below requires.
                val screenshotUrl = "http://${Host.SHARE.root}/v1/screenshots/articles/$contentId"
                val text =
                    "${title ?: ""} ${webUrl} - 来自${AppConfigHolder.userName} { ${AppConfigHolder.userId} }"
                val minApp = buildExploreUrl("pages/article/article?id=${contentId}", pubId)
                ShareTarget(
                    path = minApp,
                    linkUrlWeb = articleUrl,
                    text = text,
                    imageUrl = imageUrl,
                    posterUrl = imgPoster,
                    screenshotUrl = screenshotUrl,
                    shareImageUrl = imgUrl,
                    title = title ?: "",
                    summary = summary,
                )
            }

            "app" -> {
                ShareTarget(url = "https://reader.example", title = title ?: "", summary = summary)
            }

            "note" -> {
                val params: Map<String, String> = if (pubId != null) {
                    mapOf(
                        "pub" to pubId.toString(),
                    )
                } else {
                    emptyMap()
                }
                // The text stays null for an empty summary, which also keeps the copy action out
                // of the dialog for this note.
                val text = if (summary.isNullOrEmpty()) null else
                    "我在${AppConfigHolder.userName} { ${AppConfigHolder.userId} } 马克了一段文字：${summary ?: ""}"
                val imgPoster = buildShareUrl("note2", contentId, params = params, withUser = false)
                // Setting noteId here is what adds the save-video action below.
                ShareTarget(
                    shareImageUrl = imgPoster,
                    posterUrl = imgPoster,
                    remark = text,
                    text = text,
                    shareTitle = contentId,
                    noteId = contentId
                )
            }

            "image" -> {
                ShareTarget(shareImageUrl = imageUrl,)
            }

            else -> {
                null
            }
        }
        // Every built target gets its content type and id before any intent is created from it.
        if (link != null) {
            link.type = contentType
            link.id = contentId
            // Actions keep insertion order. The last argument is 1 for the three social targets, 2
            // for save and copy actions, and 3 for the catch-all share.
            val actions = mutableListOf<ShareAction>()
            actions.add(
                ShareAction(
                    "微信聊天",
                    R.drawable.wechat,
                    ShareActivity.createIntent(context, link, ShareToWechatSessionActivity::class.java),
                    1
                )
            )
            actions.add(
                ShareAction(
                    "朋友圈",
                    R.drawable.moment,
                    ShareActivity.createIntent(context, link, ShareToWechatMomentActivity::class.java),
                    1
                )
            )
            actions.add(
                ShareAction(
                    "微博",
                    R.drawable.weibo,
                    ShareActivity.createIntent(context, link, ShareToWeiboActivity::class.java),
                    1
                )
            )
            // A note's video is made from the note by the server, then saved.
            if (link.noteId != null) {
                actions.add(
                    ShareAction(
                        "保存视频",
                        R.drawable.ic_save_24px,
                        ShareActivity.createIntent(context, link, SaveNoteVideoActivity::class.java),
                        2
                    )
                )
            }
            // Copy appears only when there is share text. Its label names a link when url is
            // set, and text otherwise.
            if (!link.text.isNullOrEmpty()) {
                actions.add(
                    ShareAction(
                        if (link.url.isNullOrEmpty()) "复制文本" else "复制链接",
                        R.drawable.ic_file_copy_24px,
                        ShareActivity.createIntent(context, link, CopyLinkActivity::class.java),
                        2
                    )
                )
            }
            // Of the branches above, only the article and note branches set posterUrl.
            if (!link.posterUrl.isNullOrEmpty()) {
                actions.add(
                    ShareAction(
                        "保存海报",
                        R.drawable.ic_photo_24px,
                        ShareActivity.createIntent(context, link, SavePosterActivity::class.java),
                        2
                    )
                )
            }
            // Long-image saving needs both a screenshot URL and the long-image flag in
            // AppConfigHolder.
            if (!link.screenshotUrl.isNullOrEmpty() && AppConfigHolder.isLongImageEnabled) {
                actions.add(
                    ShareAction(
                        "保存为长图", R.drawable.ic_save_24px,
                        ShareActivity.createIntent(context, link, SaveScreenshotActivity::class.java), 2
                    )
                )
            }
            // The catch-all share action is always added, and always last.
            actions.add(
                ShareAction(
                    "更多分享方式",
                    R.drawable.ic_share_24px,
                    ShareActivity.createIntent(context, link, ShareToOtherActivity::class.java), 3
                )
            )
            val activity = if (context is Fragment) {
                context.requireActivity()
            } else {
                // Any context that is not a FragmentActivity makes this cast throw
                // ClassCastException.
                context as FragmentActivity
            }
            // The dialog is shown through the activity's support fragment manager under the tag
            // "share-dialog".
            ShareDialog.newInstance(actions.toTypedArray()).show(activity.supportFragmentManager, "share-dialog")
        }
    }
}
