// Stand-in for TedImagePicker's picker screen (io.github.ParkSangGwon:tedimagepicker, not served). It
// holds only what unnamed/DrawerToggleClickListener calls: its binding's album drawer and album-list
// switch, and its done action.
package gun0912.tedimagepicker

import android.app.Activity
import android.os.Bundle
import androidx.drawerlayout.widget.DrawerLayout

class TedImagePickerActivity : Activity() {
    /** The screen's views: the album drawer ([n]) and whether the album list is open ([E]). */
    class Binding(@JvmField val n: DrawerLayout) {
        @JvmField var E = false

        fun t(open: Boolean) {
            E = open
        }
    }

    lateinit var binding: Binding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = Binding(DrawerLayout(this))
        setContentView(binding.n)
    }

    companion object {
        @JvmStatic
        fun j(activity: TedImagePickerActivity): Binding = activity.binding

        /** Done: the picker closes with what was picked. */
        @JvmStatic
        fun r(activity: TedImagePickerActivity) {
            activity.setResult(RESULT_OK)
            activity.finish()
        }
    }
}
