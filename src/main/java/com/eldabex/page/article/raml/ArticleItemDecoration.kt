/*
 * Computes the spacing around each item of an article list. Each adapter item is sorted into a
 * paragraph category. Its spacing then depends on that category and on the category of the item
 * after it. Left and right insets center the content within a maximum width plus a page margin.
 * Vertical space goes below each item, except for sections, which also get space above.
 */
package com.eldabex.page.article.raml

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.config.AppConfigHolder
import app.ui.theme.ThemeHelper
import app.net.getWindowSize
import com.eldabex.R
import com.eldabex.model.Event
import com.eldabex.model.Renderable
import com.eldabex.raml.model.HElement
import com.eldabex.raml.model.TextlineType

class ArticleItemDecoration(private val context: Context) : RecyclerView.ItemDecoration() {

  private val pageMargin: Int = theme.getThemeDimensionPx(context, R.attr.marginGrid)
  private val screenPadding: Int
  private val grid: Int = theme.getThemeDimensionPx(context, R.attr.grid)
  private val subGrid: Int = context.resources.getDimensionPixelSize(R.dimen.subGrid)

  /**
   * Example: window 1200, maxContentWidth 800 and pageMargin 40 give 880 in total, so 320 is left
   * over and each side gets 160. A window no wider than the total gets 0.
   */
  init {
    var paddingTotal = 0
    val windowSize = context.getWindowSize()
    val flexibleWidth = theme.getDimensionPx(R.dimen.maxContentWidth)
    val totalDocWidth = flexibleWidth + 2 * pageMargin
    if (windowSize.width > totalDocWidth) {
      paddingTotal = windowSize.width - totalDocWidth
    }
    screenPadding = paddingTotal / 2
  }


  enum class ParagraphType {
    Cover,
    Header,
    Footer,
    Actions,
    List,
    Section,
    Doc,
    Other,
    Empty,
    Text,
    Image,
    Blockquote,
    Li,
    Headline,
    HR,
    Content,
  }

  data class ParagraphMargin(
    val before: Int,
    val after: Int
  )


  /**
   * Types not in this map fall back to 2 * grid for both before and after in
   * computeParagraphMargin.
   */
  private val paragraphMarginMapping = mutableMapOf<ParagraphType, ParagraphMargin>().apply {
    put(ParagraphType.Blockquote, ParagraphMargin(4 * grid, 4 * grid))
    put(ParagraphType.Headline, ParagraphMargin(4 * grid, 2 * grid))
    put(ParagraphType.List, ParagraphMargin(2 * grid, 2 * grid))
    put(ParagraphType.HR, ParagraphMargin(0, 0))
  }

  private fun computeParagraphMargin(
    rect: Rect,
    index: Int,
    paragraphType: ParagraphType?,
    nextParagraphType: ParagraphType?
  ) {

    // Only Section items get space above them, and none in compact mode.
    val top = if (AppConfigHolder.compactMode || paragraphType != ParagraphType.Section) 0 else 2 * grid
    // Cover spans the full width. Block-level types get the page margin on top of the centering
    // padding. Text, images, other content and a null type get only the centering padding.
    val sidePadding = when (paragraphType) {
      ParagraphType.Header, ParagraphType.Footer, ParagraphType.Actions, ParagraphType.List,
      ParagraphType.Section, ParagraphType.Doc, ParagraphType.Other -> screenPadding + pageMargin
      ParagraphType.Cover -> 0
      else -> screenPadding
    }

    // The null branch yields null, which the elvis at the end turns into 0.
    val bottomPadding: Int = when {
      // no paragraph type, bottom is 0
      paragraphType == null -> null
      // last item gets the default bottom
      nextParagraphType == null -> 2 * grid
      // bottom is always 0 for following type
      paragraphType == ParagraphType.Header || paragraphType == ParagraphType.Cover || paragraphType == ParagraphType.Footer || paragraphType == ParagraphType.Actions || paragraphType == ParagraphType.Empty -> 0
      // if paragraphType != nextParagraphType, take the larger of this type's after and the next type's before
      paragraphType != nextParagraphType -> {
        // The larger of the two candidates wins. Example: Text followed by Blockquote compares 2 *
        // grid with 4 * grid and gives 4 * grid. Headline followed by Text gives 2 * grid.
        val min = paragraphMarginMapping[paragraphType]?.after ?: 2 * grid
        val max = paragraphMarginMapping[nextParagraphType]?.before ?: 2 * grid
        if (max > min) {
          max
        } else {
          min
        }
      }
      // else paragraphType == nextParagraphType
      paragraphType == ParagraphType.Image -> {
        0
      }
      // Consecutive list items sit closer, separated only by subGrid.
      paragraphType == ParagraphType.Li -> {
        subGrid
      }
      paragraphType == ParagraphType.Blockquote -> {
        2 * grid
      }
      else -> {
        2 * grid
      }
    } ?: 0
    // The same side padding is applied left and right, so content stays centered.
    rect.set(sidePadding, top, sidePadding, bottomPadding)
  }

  /**
   * The cast throws if the adapter is not an ArticleCardAdapter. An index outside the list,
   * including -1, yields null, which becomes a null paragraph type.
   */
  private fun getModel(parent: RecyclerView, index: Int): Renderable? {
    val adapter = parent.adapter as ArticleCardAdapter
    val models = adapter.currentList
    models?.run {
      if (index < 0 || index >= size) return null
    }
    return models?.get(index)
  }

  override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
    super.getItemOffsets(outRect, view, parent, state)
    // For a view without an adapter position this is -1, so the item gets only screenPadding at
    // the sides and no vertical space.
    val lastIndex = parent.getChildAdapterPosition(view)
    // For the last item, index + 1 is out of range, so the next type is null and the item gets the
    // 2 * grid bottom.
    computeParagraphMargin(
      outRect,
      lastIndex,
      modelToParagraphType(getModel(parent, lastIndex)),
      modelToParagraphType(getModel(parent, lastIndex + 1))
    )
  }

  companion object {
    private val theme: ThemeHelper get() = ThemeHelper.instance
    /**
     * Events are sorted by their type string, with unknown strings becoming Other. HElements are
     * sorted by numeric type. Any other model gives null.
     */
    private fun modelToParagraphType(model: Renderable?): ParagraphType? {
      return when (model) {
        is Event -> {
          when (model.type) {
            "header" -> ParagraphType.Header
            "article" -> ParagraphType.Doc
            "footer" -> ParagraphType.Footer
            "section" -> ParagraphType.Section
            "cover" -> ParagraphType.Cover
            "empty" -> ParagraphType.Empty
            "languageMode" -> ParagraphType.Actions
            "list" -> ParagraphType.List
            else -> ParagraphType.Other
          }
        }
        // element types: 0 text paragraph, 1 image, 10 and 11 horizontal rules
        is HElement -> when (model.type) {
          0 -> {
            when {
              // Li is checked first, so a list item that also has a blockquote counts as Li. Only
              // h1 to h3 count as headlines.
              model.li?.hasValue() == true -> ParagraphType.Li
              model.blockquote != null -> ParagraphType.Blockquote
              model.text?.linetype in listOf(TextlineType.h1, TextlineType.h2, TextlineType.h3) -> ParagraphType.Headline
              else -> ParagraphType.Text
            }
          }
          1 -> {
            when {
              // Decorative images count as Content, so they get default spacing instead of the
              // zero gap used between Image items.
              model.image?.decoration == true -> ParagraphType.Content
              model.image != null -> ParagraphType.Image
              else -> ParagraphType.Image
            }
          }
          10, 11 -> ParagraphType.HR
          else -> ParagraphType.Content
        }
        else -> null
      }
    }
  }
}
