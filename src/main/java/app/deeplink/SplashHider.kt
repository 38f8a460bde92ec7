/*
 * Fades the splash image from opaque to transparent over 500 ms and then calls gone() on it. This
 * runs only while the shared shownFlag is still false. SplashLoader sets that flag when it has no
 * splash image to show.
 */
package app.deeplink

import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import app.config.ViewIds
import com.eldabex.page.base.LauncherActivity
import kotlin.jvm.internal.Ref

class SplashHider(
    private val activity: LauncherActivity,
    private val shownFlag: Ref.BooleanRef
) : Runnable {
    override fun run() {
        // A true flag means SplashLoader has already dealt with the splash view, so no fade is
        // started.
        if (!shownFlag.element) {
            activity.findViewById<ImageView?>(ViewIds.splash)?.also {
                val alpha = AlphaAnimation(1f, 0f)
                alpha.duration = 500
                alpha.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation?) {}

                    override fun onAnimationEnd(animation: Animation?) {
                        // The view is looked up again when the animation ends. A missing view at
                        // that point would throw, because this lookup is not null-safe.
                        activity.findViewById<ImageView>(ViewIds.splash).gone()
                    }

                    override fun onAnimationRepeat(animation: Animation?) {}
                })
                it.startAnimation(alpha)
            }
        }
    }
}
