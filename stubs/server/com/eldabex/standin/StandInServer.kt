// Stand-in for the app's API server, which can't be had: it keeps its state in memory, answers each
// path that the app calls from that state, and reads what the app doesn't make (the publication,
// the upgrade offer, articles, topics, products) from JSON files in a content folder. It serves TLS
// on 127.0.0.1 with the key store that the build makes; the test JVM trusts it through its own
// javax.net.ssl settings.
package com.eldabex.standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.io.StringReader
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

class StandInServer(
    private val content: File = File(System.getProperty("stand-in.content", "stubs/content")),
    keyStore: File = File(System.getProperty("stand-in.keystore", "target/stand-in-keys.jks"))
) {
    /** One call as the server saw it. */
    class Call(val method: String, val path: String, val params: Map<String, String>, val files: Map<String, ByteArray> = emptyMap())

    val gson = Gson()
    val calls = CopyOnWriteArrayList<Call>()
    private val routes = HashMap<String, (Call) -> Any?>()
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        val store = KeyStore.getInstance("JKS").apply { FileInputStream(keyStore).use { load(it, PASSWORD) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        route("/v2/publication.get") { ok(contentOf("publication")) }
        route("/v2/app.checkUpgrade") { ok(contentOf("upgrade")) }
        listOf("/v1/log.send", "/v2/push.register").forEach { route(it) { ok() } }
        route("/v2/pool.article.events") { c ->
            contentOf("articles").getAsJsonObject(c.params["doc_id"].orEmpty())?.let { event ->
                // A member article is paid for by a membership that still runs.
                if (event["needPay"]?.asBoolean == true) event.addProperty("needPay", !isMember(c))
                ok("events" to listOf(event))
            } ?: fail("not_found", "文章没有找到")
        }
        route("/v1/quiz.image.upload") { c ->
            // The file is kept under its key and answered with its address, and an image's size.
            val bytes = c.files["file"] ?: ByteArray(0)
            val key = c.params["key"].orEmpty()
            val image = ImageIO.read(bytes.inputStream())
            if (image == null && !key.endsWith(".mp4")) fail("invalid_image", "不是图片") else {
                uploads[key] = bytes
                ok("url" to "https://$root/uploads/$key", "width" to (image?.width ?: 0), "height" to (image?.height ?: 0))
            }
        }
        // The share service's pictures (posters, share images, long screenshots): it renders nothing and
        // answers with the picture it was given.
        listOf("/image2/share/", "/v1/screenshots/").forEach { route(it) { shareImage } }
        // A note's video is rendered by the service, which renders nothing here: it stays in the making
        // until a test gives the stand-in a clip, which is then the video of every note.
        route("/v2/note.video.create") { ok("status" to "generating") }
        route("/v2/note.video.get") { c ->
            if (noteVideo == null) ok("status" to "generating")
            else ok("status" to "finished", "url" to "https://$root/videos/${c.params["note_id"]}.mp4")
        }
        route("/videos/") { noteVideo }
        route("/v2/cubita.article.fetch") { c ->
            // A shared link is read as the article at that address, when there is one.
            val article = contentOf("articles").entrySet().map { it.value.asJsonObject["article"].asJsonObject }
                .firstOrNull { it["webUrl"]?.asString == c.params["url"] }
            if (article == null) fail("not_found", "无法解析链接")
            else ok("article" to mapOf("articleId" to article["docId"].asString, "title" to article["title"].asString, "webUrl" to article["webUrl"].asString))
        }
        route("/v2/pool.article.filterEvents") { c ->
            ok("events" to (contentOf("help")[c.params["list_id"].orEmpty()]?.asJsonArray?.take(c.params["max"]?.toIntOrNull() ?: 30) ?: emptyList()))
        }
        route("/v2/article.lyrics") { c ->
            contentOf("lyrics").getAsJsonObject(c.params["doc_id"].orEmpty())?.let { ok(it) } ?: fail("not_found", "没有歌词")
        }
        route("/v2/user.profile.update") { c ->
            userOf(c)?.let { profiles[it["uid"] as Long] = c.params - "token"; ok() } ?: fail("not_login", "请先登录")
        }
        route("/v1/account.updateProfile") { c ->
            // The name, avatar or intro sent replace the user's own; the user comes back changed.
            val user = userOf(c)
            if (user == null) fail("not_login", "请先登录") else {
                val changed = user + c.params.filterKeys { it in setOf("name", "avatar", "desc") }
                replaceUser(changed)
                ok("user" to changed)
            }
        }
        route("/v1/account.profile") { c -> userOf(c)?.let { ok("user" to it) } ?: fail("not_login", "请先登录") }
        route("/v2/user.profile.get") { c ->
            ok("profile" to (userOf(c)?.get("uid") as Long?)?.let { profiles[it] }?.let { mapOf("extra" to it) })
        }
        route("/v2/user.app.setTicket") { c ->
            userOf(c)?.let { tickets[c.params["ticket"].orEmpty()] = it["uid"] as Long; ok() } ?: fail("not_login", "请先登录")
        }
        route("/v2/user.onboard.events") { ok("events" to contentOf("onboard")["events"]) }
        route("/v2/user.onboard.userEvents") { ok("events" to contentOf("onboard")["userEvents"]) }
        route("/v4/api/login") { c ->
            // The old service's sign-in, in its own answer form: the member when the password is right.
            val account = oldAccounts[c.params["username"].orEmpty()]
            if (account == null || account.first != c.params["password"]) JsonObject() else mapOf("member" to mapOf("uid" to account.second))
        }
        route("/v2/user.migrate.wandoujia") { c ->
            userOf(c)?.let { migrations[it["uid"] as Long] = c.params["wandoujia_uid"].orEmpty(); ok() } ?: fail("not_login", "请先登录")
        }
        route("/v2/product.get") { c ->
            contentOf("products").getAsJsonObject(c.params["id"].orEmpty())?.let { ok("product" to it) } ?: fail("not_found", "商品不存在")
        }
        route("/v2/order.create") { c ->
            val product = contentOf("products").getAsJsonObject(c.params["product_id"].orEmpty())
            if (product == null) fail("not_found", "商品不存在") else {
                val id = "o${orders.size + 1}"
                orders[id] = Order(product["id"].asLong, userOf(c)?.get("uid"))
                ok("orderId" to id)
            }
        }
        route("/v2/order.pay") { c ->
            // What the app hands to WeChat Pay; the order stays unpaid, as no payment service is here.
            if (orders[c.params["id"]] == null) fail("not_found", "订单不存在")
            else ok("appPayment" to mapOf("appid" to "stand-in", "partnerid" to "stand-in", "prepayid" to "wx-${c.params["id"]}",
                "noncestr" to UUID.randomUUID().toString(), "timestamp" to (System.currentTimeMillis() / 1000).toString(), "sign" to ""))
        }
        route("/v2/user.app.myTicket") { c ->
            val uid = userOf(c)?.get("uid")
            val code = tickets.entries.firstOrNull { it.value == uid }?.key
            ok("ticket" to code?.let { ticketOf(uid, it) })
        }
        route("/v2/user.app.useTicket") { c ->
            // A code unlocks Pro for a month only when another user has set it as theirs.
            val uid = userOf(c)?.get("uid")
            val owner = tickets[c.params["ticket"].orEmpty()]
            if (uid == null || owner == null || owner == uid) fail("invalid_ticket", "邀请码无效")
            else {
                inviters[uid] = owner
                val membership = mapOf("type" to "pro", "expireTime" to System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
                memberships[userOf(c)?.get("phone") as String] = membership
                ok("membership" to membership)
            }
        }
        route("/v2/user.app.myInviterTicket") { c ->
            // The code the user unlocked with.
            val owner = inviters[userOf(c)?.get("uid")]
            val code = tickets.entries.firstOrNull { it.value == owner }?.key
            if (owner == null || code == null) fail("not_found", "没有邀请人") else ok("ticket" to ticketOf(owner, code))
        }
        route("/v2/community.topic.get") { c ->
            topics.getAsJsonObject(c.params["id"].orEmpty())?.let { ok("topic" to it) } ?: fail("not_found", "话题不存在")
        }
        route("/v2/community.note.list") { c -> ok("notes" to notes.filter { it["topicId"]?.asString == c.params["topic_id"] }) }
        route("/v2/community.topic.vote") { c ->
            // A vote counts once on the option and on the topic, and the topic shows as voted.
            val topic = topics.getAsJsonObject(c.params["id"].orEmpty())
            val option = topic?.getAsJsonArray("options")?.map { it.asJsonObject }?.firstOrNull { it["id"].asString == c.params["vote"] }
            if (topic == null || option == null) fail("not_found", "选项不存在") else {
                option.addProperty("participantNumber", (option["participantNumber"]?.asInt ?: 0) + 1)
                topic.addProperty("participantNumber", (topic["participantNumber"]?.asInt ?: 0) + 1)
                topic.addProperty("isVoted", true)
                ok()
            }
        }
        route("/v2/note.groupInDoc") { c -> ok("notes" to notes.filter { it["docId"].asString == c.params["doc_id"] }) }
        route("/v2/note.create") { c ->
            val note = JsonObject().apply {
                addProperty("id", noteIds.incrementAndGet())
                addProperty("docId", c.params["doc_id"]?.toLongOrNull() ?: 0L)
                addProperty("topicId", c.params["topic_id"]?.toLongOrNull() ?: 0L)
                val marks = gson.fromJson(c.params["marks"] ?: "[]", JsonArray::class.java)
                // The type the marks imply, as the app reads it: an audio range 4, an image 2, text 3; none 1.
                val kinds = marks.mapNotNull { m -> m.asJsonObject["content"]?.takeIf { it.isJsonPrimitive }?.let { gson.fromJson(it.asString, JsonObject::class.java)?.get("type")?.asInt } }
                addProperty("noteType", when { marks.size() == 0 -> 1; 3 in kinds -> 4; 1 in kinds -> 2; else -> 3 })
                add("marks", marks)
                c.params["annotation"]?.let { add("annotation", gson.fromJson(it, JsonObject::class.java)); addProperty("annotationType", 1) }
                userOf(c)?.let { add("user", gson.toJsonTree(it)); addProperty("uid", it["uid"] as Long) }
            }
            notes += note
            ok("note" to note)
        }
        route("/v2/note.clone") { c ->
            // The user marks the same passage as another's note: a note of their own with its marks.
            val source = notes.firstOrNull { it["id"].asString == c.params["note_id"] }
            val user = userOf(c)
            if (source == null || user == null) fail("not_found", "笔记不存在") else {
                val note = JsonObject().apply {
                    addProperty("id", noteIds.incrementAndGet())
                    listOf("docId", "topicId", "noteType", "marks").forEach { add(it, source[it]) }
                    add("user", gson.toJsonTree(user)); addProperty("uid", user["uid"] as Long)
                }
                notes += note
                ok("note" to note)
            }
        }
        listOf("like" to 1, "unlike" to -1).forEach { (verb, step) ->
            route("/v2/note.$verb") { c ->
                val note = notes.firstOrNull { it["id"].asString == c.params["note_id"] }
                note?.addProperty("likedNumber", (note["likedNumber"]?.asInt ?: 0) + step)
                if (note == null) fail("not_found", "笔记不存在") else ok()
            }
        }
        route("/v2/note.delete") { c ->
            // Only the note's own writer can delete it.
            val uid = userOf(c)?.get("uid")
            if (notes.removeIf { it["id"].asString == c.params["note_id"] && it["uid"]?.asLong == uid }) ok()
            else fail("not_found", "笔记不存在")
        }
        route("/v2/note.events") { c ->
            val ids = c.params["note_ids"].orEmpty().split(',')
            ok("events" to notes.filter { it["id"].asString in ids }.map { note ->
                val similar = similarTo(note)
                val counted = note.deepCopy().apply { addProperty("count", 1 + similar.size); add("similarNotes", gson.toJsonTree(similar)) }
                val article = contentOf("articles").getAsJsonObject(note["docId"].asString)?.get("article")
                mapOf("type" to "note", "docId" to note["docId"], "article" to article, "note" to counted, "highlights" to note["marks"])
            })
        }
        route("/v2/note.myArticleMarked") { c ->
            val uid = userOf(c)?.get("uid")
            ok("notes" to notes.filter { it["docId"].asString == c.params["doc_id"] && it["uid"]?.asLong == uid })
        }
        route("/v2/note.similarNotes") { c ->
            ok("notes" to notes.firstOrNull { it["id"].asString == c.params["note_id"] }?.let { similarTo(it) }.orEmpty())
        }
        listOf("read", "unread", "progress", "finish").forEach { route("/v2/user.article.$it") { ok() } }
        listOf("/v2/note.markArticle", "/v2/note.unmarkArticle", "/v2/spam.user.complaint").forEach { route(it) { ok() } }
        listOf("/v2/note.articleAnnotationEvents", "/v2/pool.article.relatedEvents").forEach { route(it) { ok("events" to emptyList<Any>()) } }
        route("/v1/account.sendVerifyCode") { c ->
            val code = "%04d".format(random.nextInt(10000))
            pendingCodes[c.params["phone"] + "/" + c.params["session"]] = code
            textedCodes.getOrPut(c.params["phone"].orEmpty()) { CopyOnWriteArrayList() } += code
            ok()
        }
        route("/v1/account.authByPhone") { c ->
            val phone = c.params["phone"].orEmpty()
            val code = c.params["code"]
            // A code is good once: it is taken off the pending ones as it is checked.
            if (code == null || !pendingCodes.remove(phone + "/" + c.params["session"], code)) {
                fail("invalid_code", "验证码不正确")
            } else {
                val user = users.getOrPut(phone) { mapOf("uid" to users.size + 1L, "phone" to phone, "name" to "") }
                val token = UUID.randomUUID().toString()
                tokens[token] = user
                ok("token" to token, "user" to user)
            }
        }
        route("/v1/account.changePhone") { c ->
            // The signed-in user takes the phone that the texted code proves.
            val user = userOf(c)
            val phone = c.params["phone"].orEmpty()
            if (user == null || !pendingCodes.remove(phone + "/" + c.params["session"], c.params["code"].orEmpty())) fail("invalid_code", "验证码不正确")
            else {
                val changed = user + ("phone" to phone)
                replaceUser(changed)
                ok("user" to changed)
            }
        }
        route("/v1/account.queryOrAuthByWx") { c ->
            // With a signed-in user's token the person who agreed is bound to that user; without one it is a login.
            if (userOf(c) == null) wechatAuth(c)
            else bindWechat(c)?.let { ok("token" to c.params["token"], "user" to it) } ?: fail("invalid_code", "微信授权已失效")
        }
        route("/v1/account.authByWx") { c -> wechatAuth(c) }
        route("/v1/account.updateByWechat") { c ->
            // The signed-in user takes the WeChat name of the person who agreed, and is bound to WeChat.
            bindWechat(c)?.let { ok("user" to it) } ?: fail("invalid_code", "微信授权已失效")
        }
        route("/v2/user.app.queryMembershipHistory") { c ->
            // The month that each unlock with the user's code gave, and the user's own unlock.
            val uid = userOf(c)?.get("uid")
            fun nameOf(id: Any?) = users.values.firstOrNull { it["uid"] == id }?.let { (it["name"] as String?)?.ifEmpty { null } ?: it["phone"] }
            ok("membershipHistory" to inviters.filterValues { it == uid }.keys.map { mapOf("source" to "邀请 ${nameOf(it)} 解锁", "duration" to "+30 天") } +
                listOfNotNull(inviters[uid]?.let { mapOf("source" to "用 ${nameOf(it)} 的邀请码解锁", "duration" to "+30 天") }))
        }
        route("/v2/user.app.queryMembership") { c -> ok("membership" to membershipOf(c)) }
        route("/v2/user.opml.parse") { c ->
            // The feeds of the OPML sent, each with the outline that holds it as its category.
            val doc = try {
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(c.params["file"].orEmpty())))
            } catch (e: Exception) {
                null
            }
            if (doc?.documentElement?.tagName != "opml") fail("invalid_opml", "不是 OPML 文件") else {
                val outlines = doc.getElementsByTagName("outline")
                ok("events" to (0 until outlines.length).map { outlines.item(it) as Element }.filter { it.hasAttribute("xmlUrl") }.map { feed ->
                    val parent = (feed.parentNode as Element).takeIf { it.tagName == "outline" }
                    feedNames[feed.getAttribute("xmlUrl")] = feed.getAttribute("text")
                    mapOf("type" to "list", "listInfo" to mapOf("url" to feed.getAttribute("xmlUrl"), "name" to feed.getAttribute("text")),
                        "category" to parent?.let { mapOf("name" to it.getAttribute("text")) })
                })
            }
        }
        route("/v2/pool.provider.searchByUrl") { c ->
            // No site can be read from here: the address itself is the one feed found there.
            val url = c.params["url"].orEmpty()
            feedNames[url] = URI.create(url).host.orEmpty()
            ok("events" to listOf(mapOf("type" to "list", "listInfo" to mapOf("url" to url, "name" to feedNames[url]))))
        }
        route("/v2/user.subscription.addUrl") { c ->
            val url = c.params["url"].orEmpty()
            val listId = feeds.getOrPut(url) { "f${feeds.size + 1}" }
            subscriptionsOf(c) += listId
            ok("list" to mapOf("listId" to listId, "url" to url, "name" to feedNames[url], "isSubscribed" to true))
        }
        route("/v2/user.subscription.add") { c -> subscriptionsOf(c) += c.params["list_id"].orEmpty(); ok() }
        route("/v2/user.subscription.batch") { c ->
            subscriptionsOf(c) += c.params["list_ids"].orEmpty().split(',').filter { it.isNotEmpty() }
            follows.getOrPut(userOf(c)?.get("uid") ?: 0L) { ConcurrentHashMap.newKeySet() } += c.params["user_ids"].orEmpty().split(',').filter { it.isNotEmpty() }
            ok()
        }
        route("/v2/user.subscription.remove") { c -> subscriptionsOf(c) -= c.params["list_id"].orEmpty(); ok() }
        route("/v2/user.category.create") { c ->
            // A user's category is found by its name, and made when there is none.
            val (name, uid) = c.params["name"].orEmpty() to userOf(c)?.get("uid")
            val id = synchronized(categories) {
                categories.entries.firstOrNull { it.value.name == name && it.value.uid == uid }?.key
                    ?: categoryIds.incrementAndGet().also { categories[it] = Category(name, uid) }
            }
            ok("id" to id)
        }
        route("/v2/user.subscription.addToCategories") { c ->
            val lists = c.params["list_ids"].orEmpty().split(',')
            c.params["category_ids"].orEmpty().split(',').forEach { categories[it.toLongOrNull()]?.lists?.addAll(lists) }
            ok()
        }
    }

    /** An order of a product by a user; it is never paid here, as no payment service is. */
    class Order(val productId: Long, val uid: Any?)
    val orders = ConcurrentHashMap<String, Order>()
    /** The old service's accounts: each name's password and uid there. */
    val oldAccounts = ConcurrentHashMap<String, Pair<String, Long>>()
    /** The old service's uid whose data each user (by uid) moved in. */
    val migrations = ConcurrentHashMap<Long, String>()
    /** The images uploaded, by key. */
    val uploads = ConcurrentHashMap<String, ByteArray>()
    /** The picture the share service answers with, when it has one. */
    @Volatile var shareImage: ByteArray? = null
    /** The clip the note video service answers with, when it has one. */
    @Volatile var noteVideo: ByteArray? = null
    /** The codes WeChat would hand the app, each for the WeChat name of the person who agreed. */
    val wechatCodes = ConcurrentHashMap<String, String>()
    /** The membership that the account of each phone has, as the server would answer it. */
    val memberships = ConcurrentHashMap<String, Map<String, Any>>()
    /** The list ids each user (by uid) subscribes to. */
    val subscriptions = ConcurrentHashMap<Any, MutableSet<String>>()
    /** The uids each user follows, by uid. */
    val follows = ConcurrentHashMap<Any, MutableSet<String>>()
    /** Whose code each user unlocked with, by uid. */
    private val inviters = ConcurrentHashMap<Any, Long>()
    /** The list id given to each feed url that was subscribed. */
    val feeds = ConcurrentHashMap<String, String>()
    /** The name each feed url was given in an OPML file, or found under. */
    private val feedNames = ConcurrentHashMap<String, String>()
    /** A user's category of subscriptions, by its id. */
    class Category(val name: String, val uid: Any?, val lists: MutableSet<String> = ConcurrentHashMap.newKeySet())
    val categories = ConcurrentHashMap<Long, Category>()
    private val categoryIds = AtomicLong()

    /** Puts [changed] in place of the user with its uid, wherever that user is kept. */
    private fun replaceUser(changed: Map<String, Any>) {
        users.replaceAll { _, u -> if (u["uid"] == changed["uid"]) changed else u }
        tokens.replaceAll { _, u -> if (u["uid"] == changed["uid"]) changed else u }
    }

    /** The signed-in user takes the WeChat name of the person who agreed, and is bound to WeChat; null without either. */
    private fun bindWechat(c: Call): Map<String, Any>? {
        val user = userOf(c) ?: return null
        val name = wechatCodes.remove(c.params["code"].orEmpty()) ?: return null
        return (user + mapOf("name" to name, "wechatId" to "wx:$name")).also { replaceUser(it) }
    }

    /** A user's code as a friend sees it: its owner, open to be seen, and the lists the owner subscribes to. */
    private fun ticketOf(owner: Any?, code: String) = mapOf("id" to owner, "ticket" to code, "caption" to "邀请你解锁 Pro",
        "isOpenProfile" to true, "user" to mapOf("isPublic" to true), "owner" to users.values.firstOrNull { it["uid"] == owner },
        "starListsInfo" to subscriptions[owner].orEmpty().map { mapOf("listId" to it, "name" to it) })

    /** WeChat hands the app a code for the person who agreed; the same person gets the same user. */
    private fun wechatAuth(c: Call): JsonObject {
        val name = wechatCodes.remove(c.params["code"].orEmpty()) ?: return fail("invalid_code", "微信授权已失效")
        val user = users.getOrPut("wx:$name") { mapOf("uid" to users.size + 1L, "name" to name, "wechatId" to "wx:$name") }
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return ok("token" to token, "user" to user)
    }

    /** The other notes that mark the same text of the same article. */
    private fun similarTo(note: JsonObject): List<JsonObject> {
        fun marksOf(n: JsonObject) = n["marks"].asJsonArray.map { m -> m.asJsonObject.let { Triple(it["id"].asString, it["start"].asInt, it["end"].asInt) } }
        return notes.filter { it["id"] != note["id"] && it["docId"] == note["docId"] && marksOf(it).isNotEmpty() && marksOf(it) == marksOf(note) }
    }

    private fun subscriptionsOf(c: Call) = subscriptions.getOrPut(userOf(c)?.get("uid") ?: 0L) { ConcurrentHashMap.newKeySet() }

    /** The codes texted to each phone, newest last: what its owner would read off the message. */
    val textedCodes = ConcurrentHashMap<String, MutableList<String>>()
    private val pendingCodes = ConcurrentHashMap<String, String>()
    private val users = ConcurrentHashMap<String, Map<String, Any>>()
    private val tokens = ConcurrentHashMap<String, Map<String, Any>>()
    /** The topics, read from the content folder once and then kept with their votes. */
    val topics: JsonObject by lazy { contentOf("topics") }
    /** The invitation codes that users have set, with the uid of each owner. */
    val tickets = ConcurrentHashMap<String, Long>()
    /** The registration form each user sent, by uid. */
    val profiles = ConcurrentHashMap<Long, Map<String, String>>()
    /** The notes made so far, as the app gets them back. */
    val notes = CopyOnWriteArrayList<JsonObject>()
    private val random = SecureRandom()
    private val noteIds = AtomicLong()

    /** The root ("host:port") that the app's requests are pointed at. */
    val root: String get() = "127.0.0.1:${server.address.port}"

    fun start(): StandInServer = apply {
        server.start()
        System.setProperty("eldabex.host.api", root)
        System.setProperty("eldabex.host.wandoujia", root)
        System.setProperty("eldabex.host.share", root)
    }

    fun stop() = server.stop(0)

    fun route(path: String, handler: (Call) -> Any?) {
        routes[path] = handler
    }

    /** The signed-in user that a call's token stands for, if any. */
    private fun userOf(call: Call): Map<String, Any>? = call.params["token"]?.let { tokens[it] }

    /** The signed-in user's membership, kept by their phone. */
    private fun membershipOf(call: Call): Map<String, Any>? = userOf(call)?.get("phone")?.let { memberships[it] }

    private fun isMember(call: Call): Boolean =
        ((membershipOf(call)?.get("expireTime") as Number?)?.toLong() ?: 0L) > System.currentTimeMillis()

    fun callsTo(path: String): List<Call> = calls.filter { it.path == path }

    /** The named JSON file of the content folder, or an empty object when there is none. */
    fun contentOf(name: String): JsonObject =
        File(content, "$name.json").takeIf { it.exists() }?.let { gson.fromJson(it.readText(), JsonObject::class.java) } ?: JsonObject()

    fun ok(vararg fields: Pair<String, Any?>): JsonObject = ok(JsonObject()).apply {
        fields.forEach { (k, v) -> add(k, gson.toJsonTree(v)) }
    }

    fun ok(body: JsonObject): JsonObject = body.deepCopy().apply { addProperty("ok", true) }

    fun fail(type: String, desc: String): JsonObject = JsonObject().apply {
        addProperty("ok", false)
        add("error", JsonObject().apply { addProperty("type", type); addProperty("desc", desc) })
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val params = LinkedHashMap<String, String>()
        decodeForm(exchange.requestURI.rawQuery, params)
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = exchange.requestBody.readBytes()
        if (type.startsWith("application/x-www-form-urlencoded")) decodeForm(String(body), params)
        val files = HashMap<String, ByteArray>()
        if (type.startsWith("multipart/form-data")) decodeParts(body, type.substringAfter("boundary=").trim('"'), params, files)
        val call = Call(exchange.requestMethod, path, params, files)
        calls += call
        // A route ending in "/" takes every path below it.
        val handler = routes[path] ?: routes.entries.firstOrNull { it.key.endsWith("/") && path.startsWith(it.key) }?.value
        val answer = handler?.invoke(call)
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val bytes = answer as? ByteArray ?: gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (answer is ByteArray) "image/png" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun decodeForm(form: String?, into: MutableMap<String, String>) {
        form?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val (k, v) = (it.split('=', limit = 2) + "").take(2).map { part -> URLDecoder.decode(part, "UTF-8") }
            into[k] = v
        }
    }

    /** Each part of a multipart form, as text under its name, and a file part's bytes as they came. */
    private fun decodeParts(body: ByteArray, boundary: String, into: MutableMap<String, String>, files: MutableMap<String, ByteArray>) {
        // Latin-1 maps each byte to one char and back, so a file's bytes survive the split.
        String(body, Charsets.ISO_8859_1).split("--$boundary").forEach { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
            val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            into[name] = String(bytes, Charsets.UTF_8)
            if (head.contains("filename=")) files[name] = bytes
        }
    }

    companion object {
        private val PASSWORD = "stand-in".toCharArray()
    }
}
