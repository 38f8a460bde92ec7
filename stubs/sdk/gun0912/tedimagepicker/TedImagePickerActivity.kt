// Stand-in for TedImagePicker's picker screen (io.github.ParkSangGwon:tedimagepicker, not served). It
// holds only what unnamed/DrawerToggleClickListener calls: its binding (album drawer and album-list
// switch) and its done action.
package gun0912.tedimagepicker

import android.app.Activity
import android.os.Bundle
import androidx.drawerlayout.widget.DrawerLayout
import gun0912.tedimagepicker.databinding.ActivityTedImagePickerBinding

class TedImagePickerActivity : Activity() {
    lateinit var binding: ActivityTedImagePickerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTedImagePickerBinding(DrawerLayout(this))
        setContentView(binding.drawerLayout)
    }

    /** Done: the picker closes with what was picked. */
    fun onMultiMediaDone() {
        setResult(RESULT_OK)
        finish()
    }
}
