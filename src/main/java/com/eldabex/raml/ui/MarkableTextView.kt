/*
 * Highlights a range of its own text as a mark, reports that range as a MarkInfo, and answers
 * which link label or note lies under a touch point. createMark turns a touch point into a range:
 * with multiSelection on, it widens the touched offset to sentence bounds found by isValidBreak
 * and may merge it with a previous mark; with it off, a tap inside the view marks all text.
 * setMark stores the range in markStart and markEnd and swaps the spans kept in markSpans, so each
 * call replaces the previous highlight. queryLink and queryNote both go through
 * queryOffsetInRange, which rejects points outside the drawing rect.
 */
package com.eldabex.raml.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.text.SpannableString
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.eldabex.R
import e.a.mark.MarkInfo
import e.a.mark.span.ColorBackgroundSpan
import e.a.mark.span.Label
import app.note.mark.MarkTarget
import app.net.applySpan
import app.ui.theme.ThemeHelper
import com.eldabex.model.Note
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.info
import kotlin.math.max
import kotlin.math.min

class MarkableTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs), MarkTarget, AnkoLogger {


    /**
     * Current highlighted range, end exclusive; start and end both 0 means no mark, which
     * createMark reports as null.
     */
    private var markStart = 0
    private var markEnd = 0

    override var notes:List<Note> = emptyList()

    var pid = ""

    /** The time (ms) of the lyric line this text shows, which its marks carry. */
    var timestamp: Long? = null


    /**
     * Spans applied by the last setMark, kept so the next call can remove exactly these before
     * adding new ones.
     */
    private val markSpans = mutableListOf<Any>()

    // when false, a tap inside the view marks the whole text
    var multiSelection = true

    override var position = 0

    init {
        // Index 0 of the styleable sets multiSelection, defaulting to true.
        context.obtainStyledAttributes(attrs, R.styleable.MarkableTextView)?.apply {
            multiSelection = getBoolean(0, true)
            recycle()
        }
    }

    companion object {
        // 句子结束符
        private val sentenceEnders = setOf('。', '！', '!', '？', '?', ';', '；', '…')
        // 需要向前选择的闭合标点
        private val closingPunctuation = setOf('」', '”', ')', '）', '》', '】', '』', '}', ']', '>') + sentenceEnders
        // 英文句点
        private val periods = setOf('.')
        private val whitespaceOrPeriods = setOf(' ') + periods
    }


    // true if a sentence may end between current and next
    private fun isValidBreak(current: Char?, next: Char?): Boolean {
        // A null char (before the start or past the end) always counts as a break, so both scans
        // in createMark stop at -1 or the text end.
        if(current == null)
            return true
        if(current in sentenceEnders) {
            // A run such as "!!" or "！」" does not break inside, since the next char is closing
            // punctuation.
            return next == null || next !in closingPunctuation
        }
        // A period breaks only before a space, so "3.14" and "..." are not split; a period at the
        // very end returns false.
        return periods.contains(current) && next != null && next in whitespaceOrPeriods && next !in periods
    }

    override fun clearMark() {
        info { "selection clear, $markStart $markEnd" }
        // With reset true the arguments are ignored and the range becomes 0..0.
        setMark(0, 0, true)

    }

    override fun createMark(startMark: MarkInfo?, x: Float, y: Float): MarkInfo? {
        if (multiSelection) {
            val offset = getOffsetForPosition(x, y)
            // The sentence range is used when there is no previous mark or it is on this same
            // position; a mark carried over from another position marks the whole text.
            if (startMark == null || startMark.position == position) {
                // query in one mode
                val pivot = if (offset < 0) text.length - 1 else offset

                // 获取段落文本
                val paragraphText = text

                // 找出需要扩展的起始和结束位置
                val start = run {
                    val from = when {
                        pivot > text.lastIndex -> text.lastIndex
                        pivot < 0 -> 0
                        else -> pivot
                    }
                    (from - 1 downTo -1).find {
                        isValidBreak(paragraphText.getOrNull(it), paragraphText.getOrNull(it + 1))
                    }
                } ?: -1
                val realStart = if (start < 0) 0 else start + 1

                val end = run {
                    val from = when {
                        pivot > text.length -> text.length
                        pivot < 0 -> 0
                        else -> pivot
                    }
                    (from until paragraphText.length).find {
                        isValidBreak(
                            paragraphText.getOrNull(it),
                            paragraphText.getOrNull(it + 1)
                        )
                    }
                } ?: -1
                val rangeEnd = if (end < 0) text.length else end + 1

                val middle = intArrayOf(realStart, rangeEnd)

                // if passed mark is not null and this is the multiple selection, extend the range.
                var newStart = min(middle[0], startMark?.start ?: middle[0])
                var newEnd = max(middle[1], startMark?.end ?: middle[1])
                val marksPos = startMark?.cachedHash
                // Comparing cachedHash with position pushes newStart to 0 when smaller, or newEnd
                // to text.length - 1 when larger.
                if (startMark != null && marksPos != null) {
                    if (marksPos < startMark.position) {
                        newStart = 0
                    } else if (marksPos > startMark.position) {
                        newEnd = text.length - 1
                    }
                }
                setMark(newStart, newEnd, false)

                info { "selection at $x, $y, offset $offset on ${middle[0]}, ${middle[1]} $newStart, $newEnd" }
            } else {
                info { "selection mark all" }
                setMark(0, text.length, false)
            }
        } else {
            val rect = Rect()
            // click in
            getDrawingRect(rect)
            if (rect.contains(x.toInt(), y.toInt())) {
                setMark(0, text.length, false)
                info { "selection mark all" }
            } else {
                setMark(0, 0, true)
                info { "selection out of range" }
            }
        }
        // Type code is 0 with multiSelection and 2 without; the line's timestamp is copied onto
        // the mark.
        return if (markStart == markEnd && markStart == 0) null else MarkInfo(
            position,
            markStart,
            markEnd,
            if (multiSelection) 0 else 2
        ).also { it.timestamp = timestamp }
    }

    /**
     * Returns the char offset only when it is non-negative and the point lies inside the drawing
     * rect, otherwise null.
     */
    fun queryOffsetInRange(x: Float, y: Float): Int? {
        val offset = getOffsetForPosition(x, y)
        if (offset < 0)
            return null
        val rect = Rect()
        getDrawingRect(rect)
        if (!rect.contains(x.toInt(), y.toInt())) {
            return null
        }
        return offset
    }

    @SuppressLint("ResourceAsColor")
    fun setMark(start: Int, end: Int, reset: Boolean) {
        if (reset) {
            markStart = 0
            markEnd = 0
        } else {
            markStart = start
            markEnd = end
        }

        debug("set span position = $position start = $markStart end = $markEnd length = ${text.length} mark = $markSpans")

        var textBuffer = text
        var needSet = false
        // Text that is not a SpannableString is copied into one, then set back at the end so the
        // spans show.
        if (textBuffer !is SpannableString) {
            textBuffer = SpannableString(text) as SpannableString
            needSet = true
        }


        if (markSpans.isNotEmpty()) {
            markSpans.forEach { (textBuffer as SpannableString).removeSpan(it) }
            markSpans.clear()
        }

        val color =
            ThemeHelper.instance.getThemeAttr(context, R.attr.colorQingmangDark)
        val onColor =
            ThemeHelper.instance.getThemeAttr(context, R.attr.colorOnQingmang)

        // Only a non-empty range inside the text gets the background and foreground theme-colour
        // spans; otherwise the old spans are just removed.
        if (markStart < markEnd && markStart >= 0 && markEnd <= text.length) {
            markSpans.add(ColorBackgroundSpan(color).apply {
                updateCentered(this@MarkableTextView)
            })
            val span = ForegroundColorSpan(onColor)
            markSpans.add(span)
            val text = (textBuffer as SpannableString)
            markSpans.forEach {
                text.applySpan(
                    it,
                    markStart,
                    markEnd
                )
            }
        }

        if (needSet) {
            setText(textBuffer)
            info { "text was updated for marking" }
        }
        invalidate()
    }

    override fun queryLink(x: Float, y: Float): String? {
        return queryOffsetInRange(x, y)?.let {
            val txt = text
            // Only a SpannedString is searched; any other text type, SpannableString included,
            // gives null.
            if (txt !is SpannedString) return null
            // Takes the first Label span covering the char at the offset.
            txt.getSpans(it, it + 1, Label::class.java).run {
                if (!isNullOrEmpty()) {
                    first().text
                } else {
                    null
                }
            }

        }
    }

    override fun queryNote(x: Float, y: Float): Note? {
        return queryOffsetInRange(x, y)?.let {
            var found: Note? = null
            // Among notes in range for pid at the offset, keeps the one that compareRange puts
            // first against the current pick; null when none match.
            for (note in notes) {
                if (note.inRange(pid, it) && note.compareRange(found) < 0) {
                    found = note
                }
            }
            found
        }
    }

    /**
     * Exposes this view to MarkTarget callers.
     */
    override fun view(): View {
        return this
    }
}
