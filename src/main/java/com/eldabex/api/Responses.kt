/*
 * Declares the typed answers that API calls are parsed into, each an ApiResult with its own
 * fields. Every constructor parameter has a default, so the reflection adapter can build an
 * instance when the JSON leaves a key out. A few classes carry small helpers that turn parsed data
 * into what the app uses: an upgrade check, a fix-up of note ids and a conversion of an added
 * article.
 */
package com.eldabex.api

import android.content.Context
import com.eldabex.model.Article
import com.eldabex.model.Event
import com.eldabex.model.Invitation
import com.eldabex.model.InvitationRecord
import com.eldabex.model.ListInfo
import com.eldabex.model.Lyrics
import com.eldabex.model.Membership
import com.eldabex.model.Note
import com.eldabex.model.Product
import com.eldabex.model.Topic
import com.eldabex.model.User

/** The app's upgrade offer: an upgrade is needed when the offered version is newer than the installed one. */
class CheckUpgradeResponse(
    val versionCode: Long = 0,
    val versionName: String = "",
    val downloadUrl: String = ""
) : ApiResult() {
    /**
     * Suppressed because PackageInfo.versionCode is deprecated in favour of longVersionCode; the
     * Int is widened for the comparison. Example: offered 42 against installed 41 gives true, and
     * an equal code gives false.
     */
    @Suppress("DEPRECATION")
    fun needUpgrade(context: Context): Boolean =
        versionCode > context.packageManager.getPackageInfo(context.packageName, 0).versionCode
}

class PublicationResponse(val publication: Publication = Publication()) : ApiResult() {
    class Publication(val id: Long = 0, val name: String = "", val icon: String? = null, val config: Config? = null)
    class Config(val splashImage: String = "", val splashLink: String = "")
}

class AccountResponse(val token: String = "", val user: User? = null) : ApiResult()

/**
 * hasPrev is false when the server leaves it out.
 */
class EventsResponse(val events: List<Event>? = null, val hasPrev: Boolean = false) : ApiResult() {
    /** Fixes up what JSON can't carry: a note's article id comes as a string, exact past 2^53. */
    fun process() {
        // Only notes with a non-empty docIdString are adjusted. Events without a note, and a null
        // events list, are left untouched.
        events?.forEach { event -> event.note?.takeIf { it.docIdString.isNotEmpty() }?.adjustDocId() }
    }
}

class NoteResponse(val note: Note? = null) : ApiResult()

class NotesResponse(val notes: List<Note>? = null, val hasPrev: Boolean = false) : ApiResult()

class NotesEvent(val notes: List<Note> = emptyList()) : ApiResult()

class UploadImageResponse(val url: String = "", val width: Int = 0, val height: Int = 0) : ApiResult()

class MembershipResponse(val membership: Membership? = null, val profile: Profile? = null) : ApiResult() {
    /** The user's filled registration form, when there is one. */
    class Profile(val extra: Map<String, String>? = null)
}

class InvitationResponse(val ticket: Invitation? = null) : ApiResult()

class InvitationHistoryResponse(val membershipHistory: List<InvitationRecord> = emptyList()) : ApiResult()

class ListResponse(val list: ListInfo? = null) : ApiResult()

/**
 * id stays null when the answer carries none, unlike most fields here, which default to a value.
 */
class IdResponse(val id: Long? = null) : ApiResult()

/** A note's video: [status] "generating", "finished" or a failure; [url] once finished. */
class NoteVideoResponse(val status: String = "", val url: String = "") : ApiResult()

class CreateOrderResponse(val orderId: String = "") : ApiResult()

/** What WeChat Pay needs to pay an order. */
class PrepareOrderResponse(val appPayment: AppPayment = AppPayment()) : ApiResult() {
    /**
     * The lowercase names match the JSON keys as they arrive, because the reflection adapter maps
     * keys by property name.
     */
    class AppPayment(
        val appid: String = "",
        val partnerid: String = "",
        val prepayid: String = "",
        val noncestr: String = "",
        val timestamp: String = "",
        val sign: String = ""
    )
}

class AddArticleResponse(val article: AddedArticle = AddedArticle()) : ApiResult() {
    class AddedArticle(val articleId: String? = null, val title: String = "", val webUrl: String? = null) {
        /**
         * The id arrives as a string. Example: "123" gives an Article with docId 123, while "abc"
         * or a null id gives null.
         */
        fun toArticle(): Article? = articleId?.toLongOrNull()?.let { Article(docId = it, title = title, webUrl = webUrl) }
    }
}

class TopicResponse(val topic: Topic? = null) : ApiResult()

class ProductResponse(val product: Product? = null) : ApiResult()

class LyricsResponse(val lyrics: Lyrics? = null) : ApiResult()
