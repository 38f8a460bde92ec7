/*
 * Binds an article video element to a card: it shows the cover with a play button, sizes the video
 * container to a 4:3 box of the content width, and on tap switches to the Jzvd player and starts
 * playback. The element is then saved in the holder under "playVideo", so a later bind of that
 * element shows the player again.
 */
package com.eldabex.page.article.raml

import org.jetbrains.anko.sdk27.coroutines.onClick
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.config.ViewIds
import card.paging.KeyValueStore
import app.net.TimeFormatter
import app.net.setUrl
import app.ui.theme.ThemeHelper
import cn.jzvd.JZDataSource
import cn.jzvd.JZMediaSystem
import cn.jzvd.JzvdStd
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.eldabex.R
import com.eldabex.raml.model.HElement

/**
 * 视频卡片，使用 `article_video_item.xml`。
 * 播放/封面切换 + Jzvd 集成。
 */
class ArticleVideoCard(
    parent: ViewGroup,
    store: KeyValueStore<HElement>?,
) : ArticleCard(parent, store) {
    /**
     * Computed once, on first use in bind, from the parent's width at that moment, so later
     * changes to the parent's size are not picked up.
     */
    private val fullWidth by lazy { ThemeHelper.instance.getContentWidth(parent.context, parent.width) }

    /**
     * Switches between two states that exclude each other: the cover plus the play button, or the
     * player alone. The safe calls skip any view the layout lacks.
     */
    private fun View.updatePlayStatus(isPlay: Boolean) {
        when(isPlay) {
            true -> {
                findViewById<ImageView>(ViewIds.thumbnail)?.visibility = View.GONE
                findViewById<FloatingActionButton>(ViewIds.play_btn)?.visibility = View.GONE
                findViewById<JzvdStd>(ViewIds.video_player)?.visibility = View.VISIBLE
            }
            else -> {
                findViewById<ImageView>(ViewIds.thumbnail)?.visibility = View.VISIBLE
                findViewById<FloatingActionButton>(ViewIds.play_btn)?.visibility = View.VISIBLE
                findViewById<JzvdStd>(ViewIds.video_player)?.visibility = View.GONE
            }
        }
    }

    override fun bind(v: View, element: HElement, position: Int) {
        v.findViewById<ImageView>(ViewIds.thumbnail)?.setUrl(element.media?.cover)

        // The container is resized only when media exists. Its height is three quarters of the
        // width, so a width of 1080 px gives 810 px.
        if (element.media != null) {
            val width = fullWidth
            v.findViewById<FrameLayout>(ViewIds.video_container).let {
                it.layoutParams.apply {
                    this.width = width
                    this.height = width * 3 / 4
                }
            }
        }

        element.media?.duration?.let {
            TimeFormatter.formatDuration(it.toLong())
            BadgeDrawable.create(v.context)
        }

        // 字幕
        v.findViewById<TextView>(ViewIds.caption)?.apply {
            text = element.media?.title
            // A null or empty title hides the caption rather than leaving a blank line.
            visibility = if (element.media?.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        // 播放状态恢复
        if (holder?.loadItem("playVideo")?.isSameItem(element) == true) {
            v.updatePlayStatus(true)
        } else {
            v.updatePlayStatus(false)
        }

        // 点击播放按钮后，设置 Jzvd 播放地址并触发播放
        v.findViewById<FloatingActionButton>(ViewIds.play_btn)?.setOnClickListener {
            v.updatePlayStatus(true)
            v.findViewById<JzvdStd>(ViewIds.video_player)?.apply {
                val source = element.media?.source
                // setUp gives the player its source in normal screen mode with the system media
                // backend. It must come before the start click below.
                setUp(
                    JZDataSource(source, null),
                    JzvdStd.SCREEN_NORMAL,
                    JZMediaSystem::class.java
                )
            }
            // Clicking the player's own start button begins playback.
            v.findViewById<JzvdStd>(ViewIds.video_player)?.startButton?.performClick()
            // Saving the element lets the restore check above keep the player visible after a
            // rebind.
            holder?.saveItem("playVideo", element)
        }

        // Jzvd 的点击事件不做处理
        v.findViewById<JzvdStd>(ViewIds.video_player)?.onClick { }
    }

    override fun layoutResId(): Int = R.layout.article_video_item
}
