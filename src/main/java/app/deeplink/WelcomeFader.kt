/*
 * Fades the welcome ConstraintLayout from opaque to transparent over 500 ms and then calls gone()
 * on it. It logs at INFO under the activity's loggerTag when the animation starts and when it
 * ends. If the view is not found, nothing happens.
 */
package app.deeplink

import android.util.Log
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.constraintlayout.widget.ConstraintLayout
import app.config.ViewIds
import com.eldabex.page.base.LauncherActivity

class WelcomeFader(private val activity: LauncherActivity) : Runnable {
    override fun run() {
        activity.findViewById<ConstraintLayout?>(ViewIds.welcome)?.also {
            val alpha = AlphaAnimation(1f, 0f)
            alpha.duration = 500
            alpha.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                    val loggerTag = activity.loggerTag
                    // The isLoggable check means the message is written only when INFO is enabled
                    // for that tag.
                    if (Log.isLoggable(loggerTag, Log.INFO)) {
                        Log.i(loggerTag, "welcome start")
                    }
                }

                override fun onAnimationEnd(animation: Animation?) {
                    val loggerTag = activity.loggerTag
                    if (Log.isLoggable(loggerTag, Log.INFO)) {
                        Log.i(loggerTag, "welcome start")
                    }
                    // This lookup is not null-safe. The layout must still be present when the fade
                    // ends.
                    activity.findViewById<ConstraintLayout>(ViewIds.welcome).gone()
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            })
            it.startAnimation(alpha)
        }
    }
}
