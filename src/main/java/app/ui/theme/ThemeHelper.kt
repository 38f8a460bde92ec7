/*
 * Supplies colors, pixel sizes and theme attribute values to views. Methods that take a Context
 * resolve against that context's theme, while getColor, dpToPx and getDimensionPx read only the
 * application context's resources. instance and contextPool are lateinit, so each must be assigned
 * before it is read (contextPool through initContextPool), or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package app.ui.theme

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import com.eldabex.R
import com.eldabex.api.PoolContext
import org.jetbrains.anko.AnkoLogger
import kotlin.math.min

class ThemeHelper(val appContext: Context) : AnkoLogger {
    companion object {
        lateinit var instance: ThemeHelper
    }

    lateinit var contextPool: PoolContext<Context>

    /**
     * The two colors are read and the results discarded, so construction fails early if either
     * cannot be resolved from appContext.
     */
    init {
        getColor(R.color.qingmangColor)
        getColor(R.color.qingmangLightColor)
    }

    fun getContentWidth(
        context: Context,
        availableWidth: Int,
        withPadding: Boolean = false
    ): Int {
        val basePadding = getThemeDimensionPx(context, R.attr.marginGrid)
        val maximumContentWidth = getDimensionPx(R.dimen.maxContentWidth)

        // For example, with 16 px padding, a 600 px maximum and 400 px available, the result is
        // min(600, 368) = 368, or 400 with padding. With 1000 px available it is 600, or 632 with
        // padding. If the available width is below twice the padding, the result goes negative.
        val contentWidth = min(maximumContentWidth, availableWidth - 2 * basePadding)

        return if (withPadding) contentWidth + basePadding * 2 else contentWidth
    }

    // The single-argument setTextAppearance needs API 23; older versions also take a context.
    @SuppressLint("NewApi")
    fun applyTextAppearance(textView: TextView, @AttrRes appearance: Int) {
        // The attribute's data holds the style resource id that the theme points to, and that id
        // is what setTextAppearance receives.
        val appearanceId = resolveAttrData(textView.context, appearance)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextAppearance(appearanceId)
        } else {
            textView.setTextAppearance(textView.context, appearanceId)
        }
    }

    fun getColor(colorId: Int) = ContextCompat.getColor(appContext, colorId)
    /**
     * Returns an unrounded Float: 8 dp at density 2.75 gives 22.0.
     */
    fun dpToPx(dp: Int) = dp * appContext.resources.displayMetrics.density
    fun resolveAttrData(context: Context, @AttrRes attr: Int): Int {
        val typedValue = TypedValue()
        context.theme.resolveAttribute(attr, typedValue, true)
        // The references are resolved first. An attribute the theme lacks leaves data at 0, which
        // is why hasThemeAttr treats 0 as absent, and an attribute whose real value is 0 looks
        // absent too.
        return typedValue.data
    }

    /** Puts the app's brand theme on a screen, before its views are made. */
    fun applyTheme(activity: Activity) = activity.setTheme(R.style.Theme_Frappuccino_Qingmang)

    fun hasThemeAttr(context: Context, @AttrRes id: Int) = resolveAttrData(context, id) != 0
    fun getThemeAttr(context: Context, @AttrRes id: Int) = resolveAttrData(context, id)
    fun getDimensionPx(@DimenRes id: Int) = appContext.resources.getDimensionPixelSize(id)
    override val loggerTag: String
        get() = AnkoLogger.getTag(ThemeHelper::class.java)

    // A theme value of opaque white selects the white variants, any other the black ones;
    // an alpha without a variant keeps the theme value.
    fun getAlphaColor(context: Context, themeReferenceAttr: Int, alpha: Int): Int {
        // The raw theme value is compared against Color.WHITE, so only fully opaque white takes
        // the white branch.
        return when (val themeAttr = getThemeAttr(context, themeReferenceAttr)) {
            Color.WHITE -> when (alpha) {
                100 -> getColor(R.color.white100)
                60 -> getColor(R.color.white60)
                40 -> getColor(R.color.white40)
                20 -> getColor(R.color.white20)
                7 -> getColor(R.color.white7)
                else -> themeAttr
            }
            else -> when (alpha) {
                100 -> getColor(R.color.black100)
                60 -> getColor(R.color.black60)
                40 -> getColor(R.color.black40)
                20 -> getColor(R.color.black20)
                7 -> getColor(R.color.black7)
                else -> themeAttr
            }
        }
    }

    fun getThemeDimensionPx(context: Context, dimen: Int): Int {
        val theme = context.theme
        // The one-element array makes index 0 the requested dimension, with 0 px as the default
        // when it is missing. The array is recycled before returning, so it must not be read
        // afterwards.
        val typedArray = theme.obtainStyledAttributes(intArrayOf(dimen))
        val size = typedArray.getDimensionPixelSize(0, 0)
        typedArray.recycle()
        return size
    }

    fun initContextPool(context: Context) {
        // Must run before anything reads contextPool.
        contextPool = PoolContext(context)
    }
}
