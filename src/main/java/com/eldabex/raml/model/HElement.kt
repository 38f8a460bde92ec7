/*
 * Models an article's RAML content as mutable classes filled by ApiResult.jsonParser. An
 * HElement's numeric type decides which part matters. prepare drops elements that lack that part,
 * updateNotes attaches notes by mark id, and isSameItem and isSameContent compare identity and
 * content. HText turns markups into spans, HCard loads its topic from the server, and the
 * companion parses elements or flattens an array into text.
 */
package com.eldabex.raml.model

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.URLSpan
import com.eldabex.api.ApiRequest
import com.eldabex.api.ApiResult
import com.eldabex.api.Pool
import com.eldabex.api.TopicResponse
import com.eldabex.api.fetch
import com.eldabex.api.Caller
import com.eldabex.model.Note
import com.eldabex.model.Renderable
import com.eldabex.model.Topic
import com.squareup.moshi.Types

/** How a line of text is set: a body paragraph or a heading level. */
enum class TextlineType { p, h1, h2, h3, h4 }

/** A styled run of a text: tag a (link to [source]), b or strong, i or em. */
data class HMarkup(val tag: String = "", val start: Int = 0, val end: Int = 0, val source: String? = null)

class HText {
    var text: String = ""
    /**
     * A JSON null makes linetype null, which the text card treats as p.
     */
    var linetype: TextlineType? = TextlineType.p
    var markups: List<HMarkup>? = null

    /** The text with its markups as spans; markups outside the text are left out. */
    fun toSpanned(): CharSequence = SpannableStringBuilder(text).apply {
        // The range check keeps setSpan from throwing. For example, in "Hello" a markup spanning 2
        // to 9 is dropped.
        markups?.filter { it.start in 0..it.end && it.end <= text.length }?.forEach {
            val span: Any? = when (it.tag) {
                "a" -> it.source?.let { source -> URLSpan(source) }
                "b", "strong" -> StyleSpan(Typeface.BOLD)
                "i", "em" -> StyleSpan(Typeface.ITALIC)
                else -> null
            }
            if (span != null) setSpan(span, it.start, it.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }
}

class HImage {
    var source: String? = null
    var width: Int = 0
    var height: Int = 0
    var title: String? = null
    var href: String? = null
    /** A decorative image is drawn at its own size, not stretched to the column. */
    var decoration: Boolean = false

    val hasSize: Boolean get() = width > 0 && height > 0
}

class HMedia {
    var source: String = ""
    var title: String? = null
    var cover: String? = null
    /** Seconds. */
    var duration: Float = 0f
}

/** A list item marker. */
class HLi {
    var type: String? = null
    var level: Int = 0

    fun hasValue(): Boolean = !type.isNullOrEmpty()
}

class HBlockquote {
    var level: Int = 0
}

/** A card embedded in an article, such as a topic, loaded by its id. */
class HCard {
    var id: Long = 0
    var type: String = ""
    var topic: Topic? = null
    @Transient
    var loaded: Boolean = false

    /** Fetches what the card shows, then hands the result to the caller while its context lives. */
    fun load(caller: Caller) {
        val request = ApiRequest("/v2/community.topic.get", mapOf("id" to id.toString()))
        Pool.netAlso(caller.context, { request.fetch<TopicResponse>() }) { result, _ ->
            if (result is TopicResponse && result.ok) {
                topic = result.topic
                loaded = true
            }
            caller.callback?.invoke(result)
        }
    }
}

/**
 * One element of an article's RAML content: a paragraph of [text] (type 0), an [image] (1), a
 * video or an audio [media] (2, 3), a table (4), a break (10), a separator (11) or a [card] (13),
 * with the notes made on it.
 */
class HElement : Renderable {
    var id: String = ""
    var type: Int = 0
    var text: HText? = null
    var image: HImage? = null
    var media: HMedia? = null
    var card: HCard? = null
    var li: HLi? = null
    var blockquote: HBlockquote? = null
    @Transient
    var notes: List<Note> = emptyList()

    /** Keeps the notes whose marks fall on this element. */
    fun updateNotes(notes: List<Note>) {
        // A note is kept if any of its marks carries this element's id.
        this.notes = notes.filter { note -> note.marks.any { it.id == id } }
    }

    /** Whether the element has what its type draws; those that don't are left out of the article. */
    fun prepare(): Boolean = when (type) {
        // Types without a listed part, such as table, break and separator, always pass.
        0 -> !text?.text.isNullOrEmpty()
        1 -> !image?.source.isNullOrEmpty()
        2, 3 -> !media?.source.isNullOrEmpty()
        13 -> card != null
        else -> true
    }

    /**
     * Identity is id plus type, so the same id with a new type counts as a different item.
     */
    fun isSameItem(other: HElement?): Boolean = other != null && other.id == id && other.type == type

    /**
     * Only notes, text, image source and media source are compared. For example, a change to image
     * width alone still counts as the same content.
     */
    fun isSameContent(other: HElement?): Boolean = isSameItem(other) && other!!.notes == notes &&
        other.text?.text == text?.text && other.image?.source == image?.source && other.media?.source == media?.source

    companion object {
        /**
         * The adapter is built once, on first use; a List<HElement> needs a parameterized type.
         */
        private val listAdapter by lazy {
            ApiResult.jsonParser.adapter<List<HElement>>(Types.newParameterizedType(List::class.java, HElement::class.java))
        }

        fun parse(json: String): HElement? = ApiResult.jsonParser.adapter(HElement::class.java).fromJson(json)

        /** The text elements of a RAML JSON array as one styled text, a paragraph each. */
        fun formatRamlToText(raml: String?): CharSequence {
            // Both a null raml and a null parse result give an empty string.
            val elements = raml?.let { listAdapter.fromJson(it) } ?: return ""
            val out = SpannableStringBuilder()
            // Non-text elements are skipped without adding blank lines. For example, text, image,
            // text gives two paragraphs separated by one newline.
            elements.mapNotNull { it.text }.forEachIndexed { i, text ->
                if (i > 0) out.append('\n')
                out.append(text.toSpanned())
            }
            return out
        }
    }
}
