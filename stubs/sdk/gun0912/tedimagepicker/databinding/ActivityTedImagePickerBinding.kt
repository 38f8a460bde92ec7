// Stand-in for TedImagePicker's generated view binding of its picker screen (not served): the album
// drawer and the album-list switch that unnamed/DrawerToggleClickListener reads and flips.
package gun0912.tedimagepicker.databinding

import androidx.drawerlayout.widget.DrawerLayout

class ActivityTedImagePickerBinding(@JvmField val drawerLayout: DrawerLayout) {
    private var albumOpened = false

    fun getIsAlbumOpened(): Boolean = albumOpened

    fun setIsAlbumOpened(open: Boolean) {
        albumOpened = open
    }
}
