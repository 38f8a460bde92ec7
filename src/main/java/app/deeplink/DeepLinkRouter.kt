/*
 * Maps a link string to an Intent for the screen that should show it. The link can use one of the
 * app's own schemes or point to the app's web site. resolveIntent parses the string and passes it
 * to buildIntent. buildIntent routes app-scheme links by host and site links by matching the path
 * against the anchored patterns, and most unmatched site links fall back to the in-app web screen.
 * resolveIntent marks the result as modal when the link asks for it, and open starts that Intent.
 * The companion helpers build URLs on baseUrl and are shared by both kinds of link.
 */
package app.deeplink

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.config.AppConfigHolder
import app.intercom.IntercomManager
import app.net.isAsModal
import app.net.setAsModal
import com.eldabex.page.account.AccountActivity
import com.eldabex.page.account.InvitationsActivity
import com.eldabex.page.account.LoginActivity
import com.eldabex.page.account.MembershipActivity
import com.eldabex.page.account.WandoujiaLoginActivity
import com.eldabex.page.article.ArticleActivity
import com.eldabex.page.fragment.FragmentDetailActivity
import com.eldabex.page.note.AddNoteActivity
import com.eldabex.page.opml.ImporterActivity
import com.eldabex.page.payment.CreateOrderActivity
import com.eldabex.page.setting.HelpCenterActivity
import com.eldabex.page.setting.SettingsActivity
import com.eldabex.page.topic.TopicActivity
import com.eldabex.page.web.WebActivity
import java.util.regex.Pattern

/**
 * Turns an app-scheme link or a site link into the intent of the screen that shows it.
 */
class DeepLinkRouter(@JvmField val path: String) {
    companion object {
        /**
         * Matches a path of exactly one segment, with an optional trailing slash, and captures
         * that segment. For example, "/login/" gives "login", while "/articles/5" does not match
         * because it has two segments.
         */
        @JvmField val rootPathPattern = Pattern.compile("^/([^/]+)/?$")
        /**
         * The id group accepts both digits and hyphens, so the text it captures is not always a
         * valid Long. Calling toLong on such text throws NumberFormatException.
         */
        @JvmField val articlePattern = Pattern.compile("^/articles/([-0-9]+)/?$")
        @JvmField val magazinePattern = Pattern.compile("^/magazines/([-0-9]+)/?$")
        @JvmField val profilePattern = Pattern.compile("^/profiles/([-0-9]+)/?$")
        /**
         * Group 1 is the magazine id and group 2 is the article id, as in
         * "/magazines/7/articles/99".
         */
        @JvmField val magazineArticlePattern = Pattern.compile("^/magazines/([-0-9]+)/articles/([-0-9]+)/?$")
        @JvmField val markPattern = Pattern.compile("^/marks/([-0-9]+)/?$")
        @JvmField val topicPattern = Pattern.compile("^/topics/([-0-9]+)/?$")

        /**
         * Has no trailing slash, because buildUrl inserts the slash between the base and the path.
         */
        val baseUrl = "https://hybrid.reader.example"

        /**
         * Passes false as the third argument, whereas links to other hosts at the end of
         * buildIntent pass true.
         */
        fun createWebIntent(context: Context, url: String) =
            WebActivity.createIntent(context, url, false)

        /**
         * An id that starts with "b" loses that first character and goes into the publications
         * path, so "b42" gives ".../publications/42/explore". Any other id is used as it is, so
         * "m7" gives ".../magazines/m7". Site magazine links always arrive with an "m" prefix and
         * so take the second branch.
         */
        fun createMagazineIntent(context: Context, listId: String): Intent {
            return if (listId.startsWith("b")) {
                createWebIntent(context, buildUrl("publications/${listId.substring(1)}/explore"))
            } else {
                createWebIntent(context, buildUrl("magazines/$listId"))
            }
        }

        /**
         * A missing source becomes "onboard", and missing id lists become empty arrays. A value
         * such as "1,2" splits into ["1","2"], while an empty value splits into a single empty
         * string.
         */
        fun createLoginIntent(context: Context, fromUri: Uri): Intent {
            val source = fromUri.getQueryParameter("source") ?: "onboard"
            val selectedIds = fromUri.getQueryParameter("selectedIds")?.split(",") ?: emptyList()
            val userIds = fromUri.getQueryParameter("userIds")?.split(",") ?: emptyList()
            return LoginActivity.createIntent(context, source, selectedIds.toTypedArray(), userIds.toTypedArray())
        }

        /**
         * The query string is appended straight into the path, which is why buildUrl must not
         * encode it.
         */
        fun createNoteIntent(context: Context, noteId: Long) =
            createWebIntent(context, buildUrl("notes/$noteId?from=native"))

        /**
         * With a publication id such as 42 the membership page is a web page at
         * ".../publications/b42/membership". Without a publication id it is the native membership
         * screen.
         */
        fun createMembershipIntent(context: Context) =
            if (AppConfigHolder.publicationId() != null) {
                createWebIntent(context, buildUrl("publications/b${AppConfigHolder.publicationId()}/membership"))
            } else {
                Intent(context, MembershipActivity::class.java)
            }

        fun createUserIntent(context: Context, userId: Long) =
            createWebIntent(context, buildUrl("users/$userId"))

        /**
         * When isExternal is true, the URL goes to any app that handles ACTION_VIEW for it, and
         * startActivity throws ActivityNotFoundException when no app does. Otherwise the URL opens
         * in the in-app web screen.
         */
        fun openUrl(context: Context, url: String, isExternal: Boolean) {
            if (isExternal) {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } else {
                context.startActivity(createWebIntent(context, url))
            }
        }

        /**
         * Gives ".../explore" when there is no publication id, and ".../publications/b42" when the
         * publication id is 42.
         */
        fun getExploreUrl() =
            buildUrl(
                if (AppConfigHolder.publicationId() == null) "explore"
                else "publications/b${AppConfigHolder.publicationId()}"
            )

        /**
         * Appends the path as given, including any query string, so "notes/5?from=native" becomes
         * ".../notes/5?from=native".
         */
        fun buildUrl(path: String) = "$baseUrl/$path"
    }

    /**
     * Returns null when buildIntent finds no route. The modal flag is applied only to a non-null
     * Intent, and only when the query parameter transition equals "modal".
     */
    fun resolveIntent(context: Context): Intent? {
        val uri = Uri.parse(path)
        val intent = buildIntent(context, uri)
        if (uri.getQueryParameter("transition") == "modal") {
            intent?.setAsModal()
        }
        return intent
    }

    /**
     * Does nothing when no Intent resolves. The fade transition is applied only when the Context
     * is an Activity, because overridePendingTransition is an Activity method, and it is called
     * after startActivity.
     */
    fun open(context: Context) {
        resolveIntent(context)?.let {
            context.startActivity(it)
            if (it.isAsModal() && context is Activity) {
                context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        }
    }

    /**
     * Dispatches on the scheme. Any other scheme, or a missing one, yields null.
     */
    private fun buildIntent(context: Context, uri: Uri): Intent? =
        when (uri.scheme) {
            "reader", "qingmang" -> when (uri.host) {
                "article", "articles" -> {
                    ArticleActivity.createIntent(context, uri.pathSegments.last().toLong(),
                        uri.getQueryParameter("listId"),
                        uri.getQueryParameter("noteId")?.toLong(),
                        uri.getQueryParameter("type")?.toInt())
                }
                "topic", "topics" -> {
                    TopicActivity.createIntent(context, uri.pathSegments.last().toLong())
                }
                "magazine", "magazines" -> {
                    when (uri.pathSegments.size) {
                        1 -> createWebIntent(context, buildUrl("magazines/m${uri.pathSegments.last()}"))
                        3 -> if (uri.pathSegments[1].startsWith("article")) {
                            ArticleActivity.createIntent(context, uri.pathSegments.last().toLong(), null, null, null)
                        } else {
                            null
                        }
                        else -> null
                    }
                }
                "mark", "marks" -> {
                    // The note id comes from the last path segment, and articleShowType is always
                    // 1 for this route.
                    FragmentDetailActivity.createIntent(context,
                        noteId = uri.pathSegments.last().toLong(),
                        noteType = uri.getQueryParameter("type")?.toInt(),
                        articleShowType = 1)
                }
                "checkout" -> {
                    // Uses the first path segment as the id, or a fixed default when the link has
                    // no segment.
                    val id = uri.pathSegments.firstOrNull()?.toLong() ?: 548L
                    Intent(context, CreateOrderActivity::class.java).apply { putExtra("id", id) }
                }
                "account" -> Intent(context, AccountActivity::class.java)
                "migrate" -> Intent(context, WandoujiaLoginActivity::class.java)
                "login" -> createLoginIntent(context, uri)
                "membership" -> createMembershipIntent(context)
                "invitations" -> Intent(context, InvitationsActivity::class.java)
                "help" -> Intent(context, HelpCenterActivity::class.java)
                "feedback" -> {
                    // Opens the message composer as a side effect and returns null, so open starts
                    // no activity for feedback links.
                    IntercomManager.instance.openMessageComposer(uri.getQueryParameter("message"))
                    null
                }
                "settings" -> Intent(context, SettingsActivity::class.java)
                else -> null
            }
            "http", "https" -> {
                // Only these two exact hosts are routed to native screens. Any other host,
                // including the hybrid host used by baseUrl, takes the external branch at the end.
                if (uri.host == "reader.example" || uri.host == "www.reader.example") {
                    val matched = rootPathPattern.matcher(uri.path)
                    if (matched.matches()) {
                        // The single-segment names mirror most of the app-scheme hosts. An unknown
                        // name opens the original URL in the in-app web screen.
                        when (matched.group(1)) {
                            "addNote" -> {
                                // Uses an explicit class with ACTION_SEND. EXTRA_TEXT carries the
                                // url query parameter, which is null when that parameter is
                                // absent.
                                val intent = Intent(Intent.ACTION_SEND)
                                intent.setClass(context, AddNoteActivity::class.java)
                                intent.putExtra(Intent.EXTRA_TEXT, uri.getQueryParameter("url"))
                                intent
                            }
                            // A link with no url to import is shown on the web screen.
                            "import" -> uri.getQueryParameter("url")?.let { url -> Intent(Intent.ACTION_PICK,
                                Uri.parse(url),
                                context,
                                ImporterActivity::class.java) } ?: createWebIntent(context, uri.toString())
                            "migrate" -> Intent(context, WandoujiaLoginActivity::class.java)
                            "login" -> createLoginIntent(context, uri)
                            "membership" -> createMembershipIntent(context)
                            "invitations" -> Intent(context, InvitationsActivity::class.java)
                            "help" -> Intent(context, HelpCenterActivity::class.java)
                            "me" -> createWebIntent(context, buildUrl("users"))
                            "account" -> Intent(context, AccountActivity::class.java)
                            "settings" -> Intent(context, SettingsActivity::class.java)
                            else -> createWebIntent(context, uri.toString())
                        }
                    } else {
                        // Paths with more than one segment are tried against the id patterns in
                        // turn. Each pattern is anchored and has a distinct shape, so at most one
                        // of them can match a given path.
                        val articleMatched = articlePattern.matcher(uri.path)
                        if (articleMatched.matches()) {
                            ArticleActivity.createIntent(context, articleMatched.group(1).toLong(),
                                uri.getQueryParameter("listId"),
                                uri.getQueryParameter("noteId")?.toLong(),
                                uri.getQueryParameter("type")?.toInt())
                        } else {
                            val magazineMatched = magazinePattern.matcher(uri.path)
                            if (magazineMatched.matches()) {
                                // Adds the "m" prefix so that createMagazineIntent builds
                                // ".../magazines/m7" from "/magazines/7".
                                createMagazineIntent(context, "m${magazineMatched.group(1)}")
                            } else {
                                val profileMatched = profilePattern.matcher(uri.path)
                                if (profileMatched.matches()) {
                                    // A profile link opens the web users page for that id.
                                    createUserIntent(context, profileMatched.group(1).toLong())
                                } else {
                                    val magazineArticleMatched = magazineArticlePattern.matcher(uri.path)
                                    if (magazineArticleMatched.matches()) {
                                        // Group 2 becomes the article id and group 1 becomes the
                                        // list id "m7". Any listId query parameter is ignored on
                                        // this route.
                                        ArticleActivity.createIntent(context, magazineArticleMatched.group(2).toLong(),
                                            "m${magazineArticleMatched.group(1)}",
                                            uri.getQueryParameter("noteId")?.toLong(),
                                            uri.getQueryParameter("type")?.toInt())
                                    } else {
                                        val markMatched = markPattern.matcher(uri.path)
                                        if (markMatched.matches()) {
                                            // Builds the same Intent as the app-scheme mark host,
                                            // taking the note id from the path instead.
                                            FragmentDetailActivity.createIntent(context,
                                                noteId = markMatched.group(1).toLong(),
                                                noteType = uri.getQueryParameter("type")?.toInt(),
                                                articleShowType = 1)
                                        } else {
                                            val topicMatched = topicPattern.matcher(uri.path)
                                            if (topicMatched.matches()) {
                                                TopicActivity.createIntent(context, topicMatched.group(1).toLong())
                                            } else {
                                                // A site path that matches none of the patterns,
                                                // including an empty path, opens the full original
                                                // URL in the in-app web screen.
                                                createWebIntent(context, uri.toString())
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Links to other sites open in the external browser mode of the web screen.
                    WebActivity.createIntent(context, uri.toString(), true)
                }
            }
            else -> null
        }

}
