/*
 * Binds an article image element into a card by sizing the image view, framing it when notes are
 * attached, loading the picture with Glide and showing an optional caption. The constructor adds a
 * note binder and tags the container with its markable image view. `bind` runs the superclass
 * binding first and then adjusts the view. Clicking an image that has no link asks the holder to
 * save the element under "previewImage".
 */
package com.eldabex.page.article.raml

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.config.ViewIds
import app.ui.theme.ThemeHelper
import app.util.AppHelpers
import com.bumptech.glide.Glide
import com.eldabex.R
import com.eldabex.card.CardHolder
import com.eldabex.raml.model.HElement
import com.eldabex.raml.ui.MarkableImageView

class ArticleImageCard(
    parent: ViewGroup,
    holder: CardHolder<HElement>?
) : ArticleCard(parent, holder) {

    val parent: ViewGroup = parent

    /**
     * Computed once, from the parent's width at first use, so later changes to the parent's width
     * do not change it.
     */
    private val imageFullWidth by lazy {
        ThemeHelper.instance.getContentWidth(
            parent.context,
            parent.width
        )
    }

    init {
        addBinders(ArticleNoteBinder())
        containerView.apply {
            // Stores the image view under `R.id.markable` so it can be fetched from the
            // container's tag.
            setTag(R.id.markable, this.findViewById<MarkableImageView>(ViewIds.image))
        }
    }

    override fun layoutResId() = R.layout.article_image_item

    override fun bind(view: View, model: HElement, position: Int) {
        super.bind(view, model, position)
        containerView.apply {

            // Position, notes and link are set on every bind because a reused view may still hold
            // another element's values.
            findViewById<MarkableImageView>(ViewIds.image).position = position
            findViewById<MarkableImageView>(ViewIds.image).notes = model.notes
            findViewById<MarkableImageView>(ViewIds.image).setLink(model.image?.href)
            model.image?.let {
                var imageWidth = imageFullWidth
                if (it.hasSize) {
                    view.findViewById<ImageView>(ViewIds.image).apply {
                        adjustViewBounds = false
                        layoutParams.apply {
                            // For example, with a declared size of 800x600, no decoration and a
                            // full width of 1080, the width becomes 1080 and the height
                            // 1080/800*600 = 810. A decoration, or any width of 100 or less, keeps
                            // its own size: 80x40 stays 80x40.
                            width = if (it.decoration || it.width <= 100) it.width else imageWidth
                            height = (width.toFloat() / it.width * it.height).toInt()
                        }
                    }
                } else {
                    view.findViewById<ImageView>(ViewIds.image).apply {
                        // With no declared size, the view takes the full width and
                        // `adjustViewBounds` lets its height follow the loaded drawable.
                        adjustViewBounds = true
                        layoutParams.width = imageWidth
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                }
                val hasNote = model.notes.isNotEmpty()
                val firstNote = model.notes.firstOrNull()
                // Only the first note decides the frame colour.
                val isSelfNote = firstNote != null && AppHelpers.isSelfNote(firstNote)

                if (hasNote) {
                    view.findViewById<MarkableImageView>(ViewIds.image).apply {
                        // The padding leaves a strip of background around the image. That strip
                        // uses `colorQingmang` for a self note and `gray7` otherwise.
                        val valOneDp = ThemeHelper.instance.dpToPx(4).toInt()
                        setPadding(valOneDp, valOneDp, valOneDp, valOneDp)
                        if (isSelfNote) {
                            setBackgroundColor(
                                ThemeHelper.instance.getThemeAttr(
                                    view.context,
                                    R.attr.colorQingmang
                                )
                            )
                        } else {
                            setBackgroundColor(
                                ThemeHelper.instance.getThemeAttr(
                                    view.context,
                                    R.attr.gray7
                                )
                            )
                        }
                    }
                } else {
                    view.findViewById<MarkableImageView>(ViewIds.image).apply {
                        // Clears any frame left by an element with notes that this view showed
                        // before.
                        setPadding(0, 0, 0, 0)
                        setBackground(null)
                    }
                }

                if (it.hasSize) {
                    Glide
                        .with(view)
                        .load(
                            run {
                                // The request asks for twice the laid-out width. With a width of
                                // 1080 it asks for 2160, so only sources wider than 2160 get the
                                // width suffix. A null or empty source gives Glide a null model.
                                val requestWidth = view.findViewById<ImageView>(ViewIds.image).layoutParams.width * 2
                                if (it.source.isNullOrEmpty()) {
                                    null
                                } else {
                                    var url = it.source!!
                                    // Request a downscaled copy from the image CDN when the original is wider than needed
                                    if (it.width > requestWidth && url.startsWith("http://img.cdn.example") && !url.contains("?imageView2")) {
                                        url = url + "?imageView2/2/w/" + requestWidth
                                    }
                                    url
                                }
                            }
                        )
                        .into(view.findViewById<MarkableImageView>(ViewIds.image))
                } else {
                    Glide
                        .with(view)
                        .load(it.source)
                        .into(view.findViewById<MarkableImageView>(ViewIds.image))
                }
            }
            // Only an image without a link asks for a preview. When a link is present, this
            // listener does nothing.
            view.findViewById<MarkableImageView>(ViewIds.image).setOnClickListener {
                val link = model.image?.href
                if (link.isNullOrEmpty()) {
                    this@ArticleImageCard.holder?.saveItem("previewImage", model)
                }
            }
            view.findViewById<TextView>(ViewIds.caption).apply {
                text = model.image?.title
                // Hides the caption when the title is null or empty, and shows it again for
                // elements that have one.
                if (model.image?.title.isNullOrEmpty()) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                }
            }
        }
    }
}
