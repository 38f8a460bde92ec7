package app.detail.actions

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.alexvasilkov.gestures.views.GestureFrameLayout
import com.eldabex.page.fragment.FragmentDetailActivity
import app.config.ViewIds

class DismissOnTouchListener(private val activity: FragmentDetailActivity) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val quote = activity.findViewById<TextView>(ViewIds.quote)
        // Unless a press starts outside the quote or the image container, false is returned, so the
        // event goes on to other handlers.
        if (!activity.isTouchOnView(quote, event) && !activity.isTouchOnView(activity.findViewById<GestureFrameLayout>(ViewIds.image_container), event)) return false

        // Touch started outside the quote or the image: close
        activity.onBackPressed()
        // The touch is consumed once the page is closed.
        return true
    }

}
