/*
 * Gathers Android UI and platform helpers as Kotlin extensions: span placement, view inflation,
 * toolbar elevation tied to list scrolling, Glide image and avatar binding, empty-state panels,
 * keyboard control, dialog builders, permissions, window size and WebView setup. Most helpers keep
 * no state and act on their receiver at once. bindDynamicToolbar keeps its top-of-list flag inside
 * its own scroll listener, and showKeyboard acts 200 ms after it is called. Image loading goes
 * through setUrl, which bindMemberAvatar and the loadImage wrappers reuse. The file ends with
 * plain-function and extension twins of several helpers, most with their own JVM name.
 */
package app.net

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.util.DisplayMetrics
import android.util.Size
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.eldabex.R
import com.eldabex.account.AccountInfo
import com.eldabex.model.User

import app.config.AppConfigHolder
import app.config.ViewIds
import app.deeplink.DeepLinkRouter
import app.ui.theme.ThemeHelper
import e.a.mark.span.AlignedBackgroundSpan
import e.a.mark.span.SpanKey
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.debug
import org.jetbrains.anko.info
import org.jetbrains.anko.sdk27.coroutines.onClick

/**
 * Shared logger; setUrl logs every requested url at debug level.
 */
private val logger: AnkoLogger = AnkoLogger("Extensions")

/**
 * Normalises the range before setting the span: reversed bounds are swapped and the end is clamped
 * to the text length, while the start is left as given. On a 4-char text, start 5 and end 2 become
 * 2..5 and then 2..4.
 */
fun SpannableString.applySpan(span: Any, start: Int, end: Int) {
    var startIndex = start
    var endIndex = end
    if (startIndex > endIndex) {
        val tmp = startIndex
        startIndex = endIndex
        endIndex = tmp
    }

    // clamp the end to the text length
    if (endIndex > length) {
        endIndex = length
    }

    // Exclusive-exclusive means text inserted at either edge of the range does not extend the
    // span.
    val flags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE

    if (span is AlignedBackgroundSpan) {
        // the key marks the requested range, the span itself covers the text from the beginning
        val substituteSpan = SpanKey()
        // The stub links the background span to its key. With the 2..4 example, the SpanKey sits
        // at 2..4 and the AlignedBackgroundSpan at 0..4.
        span.stub = substituteSpan
        setSpan(substituteSpan, startIndex, endIndex, flags)
        setSpan(span, 0, endIndex, flags)
    } else {
        setSpan(span, startIndex, endIndex, flags)
    }
}

/**
 * Passing this group as the parent gives the root its layout params, but attachToRoot is false, so
 * the caller must add the view itself, as bindUserAvatars does. The cast to T is unchecked.
 */
fun <T : View> ViewGroup.inflate(layout: Int): T {
    return LayoutInflater.from(this.context).inflate(layout, this, false) as T
}

/**
 * Raises the toolbar to 4 dp elevation once the list leaves its top and flattens it again at
 * offset 0. With alterBackground, the toolbar also gets the theme's colorCanvas fill while raised
 * and no background at the top.
 */
fun RecyclerView.bindDynamicToolbar(toolbar: View, alterBackground: Boolean = false) {

    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        // Starts true, so nothing changes until the list first moves away from offset 0.
        private var atTop = true

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val currentAtTop = recyclerView.computeVerticalScrollOffset() == 0
            // Acts only on a change between top and not-top, so ordinary scroll events leave
            // elevation and background alone.
            if (currentAtTop == atTop) return
            atTop = currentAtTop

            if (atTop) {
                toolbar.elevation = 0f
                if (alterBackground) toolbar.background = null
            } else {
                toolbar.elevation = ThemeHelper.instance.dpToPx(4)
                if (alterBackground) {
                    val canvasColor = ThemeHelper.instance.getThemeAttr(context, R.attr.colorCanvas)
                    toolbar.background = ColorDrawable(canvasColor)
                }
            }
        }
    })

}

/**
 * Lets callers chain with ?. so that only visible views pass; INVISIBLE and GONE both give null.
 */
fun View.visibleOrNull(): View? {
    return if (visibility == View.VISIBLE) this else null
}

/**
 * Only sets a fade-in/fade-out transition, which applies to the startActivity or finish call it
 * directly follows.
 */
fun Activity.hideAsModal() {
    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
}

/**
 * Reads the flag written by setAsModal under the same extra key; when the extra is absent, the
 * result is false.
 */
fun Intent.isAsModal(): Boolean {
    return getBooleanExtra("asModalStyle", false)
}

fun Intent.setAsModal() {
    putExtra("asModalStyle", true)
}

/**
 * Loads the url with Glide, center-cropped, with a transparent placeholder while loading and black
 * on error. A null or blank url is passed to Glide as null.
 */
fun ImageView.setUrl(url: String?, options: ImageOptions? = null) {
    logger.debug("image url " + url)

    val cleanUrl = if (url.isNullOrBlank()) null else url
    var request = Glide.with(this).load(cleanUrl)
        .placeholder(android.R.color.transparent)
        .error(android.R.color.black)
        .centerCrop()

    if (options != null) {

        // circleCrop wins: roundedCorners, with an 8 dp radius, is used only when circleCrop is
        // false.
        if (options.circleCrop) {
            request = request.apply(RequestOptions.circleCropTransform())
        } else if (options.roundedCorners) {
            val radius = ThemeHelper.instance.dpToPx(8).toInt()
            request = request.apply(RequestOptions.bitmapTransform(RoundedCorners(radius)))
        }
    }

    request.into(this)
}

/**
 * The final visibility rests on the tip alone. The VISIBLE set first is overwritten, so a null or
 * empty tip leaves the whole panel GONE even though its illustration was set.
 */
fun ViewGroup.updateJumbotron(@DrawableRes illustration: Int = R.drawable.error, tip: String? = null,
    @ColorRes backgroundColor: Int? = null) {
    val jumbotron = findViewById<ViewGroup>(R.id.jumbotron)

    jumbotron.visibility = View.VISIBLE

    jumbotron.setBackgroundResource(android.R.color.transparent)

    val illustrationView = jumbotron.findViewById<ImageView>(ViewIds.illustration)
    illustrationView.setImageResource(illustration)

    val tipView = jumbotron.findViewById<TextView>(ViewIds.tip)
    tipView.text = tip

    jumbotron.visibility = if (tip.isNullOrEmpty()) {
        View.GONE
    } else {
        View.VISIBLE
    }
}

/**
 * Reconciles children to one ImageView per user, then binds them in order. With 5 children and 3
 * users, children 3 and 4 are removed; with 1 child and 3 users, two views inflated from
 * icon_small are appended.
 */
fun ViewGroup.bindUserAvatars(users: List<User>, interactive: Boolean = true,
    defaultPlaceholder: Boolean = true) {
    if (childCount > users.size) {
        removeViews(users.size, childCount - users.size)
    } else if (childCount < users.size) {
        val margin = resources.getDimensionPixelSize(R.dimen.subGrid2)

        for (index in childCount until users.size) {
            val view = inflate<ImageView>(R.layout.icon_small)

            // Each avatar after the first gets a negative start margin of subGrid2, so the avatars
            // overlap. A z of minus index keeps earlier ones on top: index 2 at z -2 lies beneath
            // index 1 at -1.
            if (index > 0) {
                val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.marginStart = -margin
            }

            view.z = -index.toFloat()
            addView(view)
        }
    }

    for (i in users.indices) {
        // Every child below users.size must be an ImageView, or this cast throws.
        val child = getChildAt(i) as ImageView

        if (users[i].hasAvatar) {
            Glide.with(this).load(users[i].avatar).apply(RequestOptions.circleCropTransform()).into(child)
        } else {
            child.setImageResource(R.drawable.ic_account)
        }

        // Each bind replaces the previous listener. interactive is checked when the click happens;
        // when true, the click opens the user's deep-link intent.
        child.onClick {
            if (interactive) {
                context.startActivity(DeepLinkRouter.createUserIntent(context, users[i].uid))
            }
        }

    }

    // The placeholder appears only for an empty list. Being a real child, it is counted by the
    // next call and then reused or removed like any other avatar.
    if (childCount == 0 && defaultPlaceholder) {
        val placeholder = inflate<ImageView>(R.layout.icon_small)
        placeholder.setImageResource(R.drawable.ic_account)
        addView(placeholder)
    }
}

/**
 * The badge is looked up as nullable, so layouts without R.id.badge just skip badge updates. A
 * missing user or an empty avatar falls back to ic_account.
 */
fun ViewGroup.bindMemberAvatar(info: AccountInfo) {
    val avatarImageView = findViewById<ImageView>(R.id.user_avatar)
    val badgeView = findViewById<ImageView?>(R.id.badge)
    val user = info.user
        if (user?.avatar.isNullOrEmpty()) {
        avatarImageView.setImageResource(R.drawable.ic_account)
    } else {
        val imageOptions = ImageOptions.Builder().apply { circleCrop = true }.build()
        avatarImageView.setUrl(user?.avatar, imageOptions)
    }

    // Order matters: a disabled membership hides the badge, and a public user gets the pioneer
    // badge before pro-plus is checked.
    if (AppConfigHolder.config.isMembershipEnabled().not()) {
        badgeView?.visibility = View.GONE
    } else if (user?.isPublic == true) {
            badgeView?.setImageResource(R.drawable.ic_pioneer)
        badgeView?.visibility = View.VISIBLE
    } else if (info.membership?.isValidProPlus == true) {
        badgeView?.setImageResource(R.drawable.ic_infinite)
        badgeView?.visibility = View.VISIBLE
    } else {
        badgeView?.visibility = View.GONE
    }

    // Pro adds 4 dp padding so pro_avatar_background shows as a ring around the image; the other
    // branches only zero the padding.
    if (AppConfigHolder.config.isMembershipEnabled().not()) {
        avatarImageView.setPadding(0, 0, 0, 0)
    } else if (info.membership?.isPro == true) {
        val dp4 = ThemeHelper.instance.dpToPx(4).toInt()
        avatarImageView.setPadding(dp4, dp4, dp4, dp4)
        avatarImageView.setBackgroundResource(R.drawable.pro_avatar_background)
    } else {
        avatarImageView.setPadding(0, 0, 0, 0)
    }
}

fun toVisibility(visible: Boolean): Int {
    return if (visible) {
        View.VISIBLE
    } else {
        View.GONE
    }
}

/**
 * After 200 ms on the view's queue, focuses the field and dispatches a synthetic down then up at
 * (0,0) with one timestamp, so the field handles it as a tap.
 */
fun EditText.showKeyboard() {

    postDelayed(object : Runnable {
        override fun run() {
            requestFocus()
            val uptimeMillis = SystemClock.uptimeMillis()
            val touchEvent = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_DOWN, 0f, 0f, 0)
            dispatchTouchEvent(touchEvent)

            val event = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_UP, 0f, 0f, 0)
            dispatchTouchEvent(event)
        }
    }, 200)

}

fun EditText.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Null gives "", anything else gives its toString, e.g. 42 gives "42".
 */
fun <T> toStringOrEmpty(string: T?): String {
    return string?.toString() ?: ""
}

/**
 * Returns an unshown builder themed with the app's dialog overlay and rounded surface background;
 * callers add content and show it.
 */
fun Context.startDialog(): MaterialAlertDialogBuilder {
    val builder = MaterialAlertDialogBuilder(this, R.style.ThemeOverlay_FrappuccinoComponents_MaterialAlertDialog)
    builder.setBackground(resources.getDrawable(R.drawable.surface_round_background, theme))
    return builder
}

/**
 * Sets the tip text in dialog_loading. Because the dialog is not cancelable, back and outside taps
 * do not close it, so the caller must dismiss it.
 */
fun Context.startLoadingDialog(tip: String): MaterialAlertDialogBuilder {
    val builder = startDialog()

    val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    val view = inflater.inflate(R.layout.dialog_loading, null)

    val tipView = view.findViewById<TextView>(ViewIds.tip)
    tipView.text = tip

    builder.setView(view)
    builder.setCancelable(false)

    return builder
}

/**
 * Any exception from the package lookup yields "3.0.0".
 */
fun Context.getVersionName(): String {
    return try {
        packageManager.getPackageInfo(packageName, 0).versionName
    } catch (e: Exception) {
        "3.0.0"
    }
}

/**
 * Returns true only when the permission is already granted. Otherwise it starts the system request
 * and returns false; the answer arrives in the activity's permission callback with requestCode.
 */
fun Activity.checkOrRequestPermission(permission: String, requestCode: Int): Boolean {
    if (ContextCompat.checkSelfPermission(
            this,
            permission
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        ActivityCompat.requestPermissions(
            this,
            arrayOf<String>(permission),
            requestCode
        )
        return false
    }
    return true
}

/**
 * Pixel size of the default display's metrics, read through WindowManager.
 */
fun Context.getWindowSize(): Size {
    val displayMetrics = DisplayMetrics()
    val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    windowManager.defaultDisplay.getMetrics(displayMetrics)
    return Size(displayMetrics.widthPixels, displayMetrics.heightPixels)
}

/**
 * Sets a fixed mobile user agent and turns on JavaScript and DOM storage.
 */
fun WebView.initWebSettings() {
    settings.userAgentString =
        "Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/84.0.4147.135 Mobile Safari/537.36"
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
}

/**
 * Does nothing unless ThemeHelper finds isDarkMode for this context. Only the first matching
 * branch runs: forced dark when foreOpen is true and supported, otherwise web-theme darkening if
 * supported, else nothing.
 */
fun WebView.openDarkMode(foreOpen: Boolean) {
    AnkoLogger("test").info("fore dark $foreOpen")

    if (!ThemeHelper.instance.hasThemeAttr(context, R.attr.isDarkMode)) {
        return
    }

    when {
        foreOpen && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK) -> {
            // 不支持FORCE_DARK时，这里抛出不支持的方法异常
            WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON)
        }

        WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY) -> {
            // 不支持FORCE_DARK_STRATEGY时，这里抛出不支持的方法异常
            WebSettingsCompat.setForceDarkStrategy(settings, WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
        }
    }
}

// The same helpers in the other call forms their callers use.

@JvmName("toVisibilityOf")
fun Boolean.toVisibility(): Int = toVisibility(this)

/**
 * Distinct JVM names keep each twin apart: T?.toStringOrEmpty() and toStringOrEmpty(T?) both
 * compile to a static taking one Object in this file's class.
 */
@JvmName("toStringOrEmptyOf")
fun <T> T?.toStringOrEmpty(): String = toStringOrEmpty(this)

@JvmName("startDialogFor")
fun startDialog(context: Context): MaterialAlertDialogBuilder = context.startDialog()

@JvmName("hideKeyboardOf")
fun hideKeyboard(editText: EditText) = editText.hideKeyboard()

@JvmName("showKeyboardOf")
fun showKeyboard(editText: EditText) = editText.showKeyboard()

@JvmName("versionNameOf")
fun getVersionName(context: Context): String = context.getVersionName()

fun ImageView.loadImage(url: String?) = setUrl(url)

/**
 * Named apart from loadImage above, since on the JVM both take an ImageView and a String.
 */
@JvmName("loadImageInto")
fun loadImage(view: ImageView, url: String?) = view.setUrl(url)

/**
 * Builder DSL: imageOptions { circleCrop = true } gives circle-cropped loading; roundedCorners is
 * set on the built object.
 */
fun imageOptions(init: ImageOptions.Builder.() -> Unit): ImageOptions = ImageOptions.Builder().apply(init).build()
