/*
 * Shows the visual board layout under a fixed theme and turns its mark button into a toggle. Each
 * click flips a captured flag. When the flag becomes true, the icon switches to the marked
 * drawable and is started as an animated vector; when it becomes false, the icon goes back to the
 * plain mark drawable. Views are found through the same lazy id cache the launcher uses.
 */
package com.eldabex.page.base

import org.jetbrains.anko.sdk27.coroutines.onClick
import androidx.appcompat.app.AppCompatActivity
import org.jetbrains.anko.AnkoLogger

import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Bundle
import android.view.View
import app.config.ViewIds
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.eldabex.R
import kotlin.jvm.internal.Ref

class VisualBoardActivity : AppCompatActivity(), AnkoLogger {




    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the inflated layout uses
        // it.
        setTheme(R.style.Theme_Frappuccino_Qingmang)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visual_board)
        // The flag lives only in this activity instance, so a recreated activity starts unmarked
        // again.
        var flag = Ref.BooleanRef().apply { element = false }
        (findCachedView(ViewIds.action_mark) as ExtendedFloatingActionButton).apply {
            onClick {
                flag.element = !flag.element

                if (flag.element) {
                    (findCachedView(ViewIds.action_mark) as ExtendedFloatingActionButton).apply {
                        setIconResource(R.drawable.ic_icon_marked)
                    }
                    (findCachedView(ViewIds.action_mark) as ExtendedFloatingActionButton).apply {
                    (icon as AnimatedVectorDrawable?)?.start() }
                } else {
                    (findCachedView(ViewIds.action_mark) as ExtendedFloatingActionButton).apply {
                        setIconResource(R.drawable.ic_icon_mark) }
                }
            }
        }
    }


    private var viewCache: HashMap<Int, View>? = null
    /**
     * Finds each id once and keeps the view for later clicks.
     */
    private fun findCachedView(viewId: Int): View? {
        return (viewCache
            ?: HashMap<Int, View>().also {
                viewCache = it
            })[viewId]
            ?: findViewById<View>(viewId).also { viewCache!![viewId] = it }
    }

    /**
     * Computed once, when the activity is constructed.
     */
    override val loggerTag: String = AnkoLogger.getTag(VisualBoardActivity::class.java)
}
