// Stand-in for the esafirm image picker (not served): it asks the phone's own picker for an image,
// and hands back the file that the picker's result names, as the library's result intent would.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import com.esafirm.imagepicker.model.Image

class ImagePicker private constructor(private val activity: Activity?, private val fragment: Fragment?) {
    private var single = false

    fun single(): ImagePicker = apply { single = true }

    fun start() {
        // Asks the system picker through ACTION_GET_CONTENT, where the library opens its own
        // picker screen.
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !single)
        fragment?.startActivityForResult(intent, RC_IMAGE_PICKER) ?: activity?.startActivityForResult(intent, RC_IMAGE_PICKER)
    }

    companion object {
        const val RC_IMAGE_PICKER = 553
        const val EXTRA_SELECTED_IMAGES = "selectedImages"

        @JvmStatic
        fun create(activity: Activity) = ImagePicker(activity, null)

        @JvmStatic
        fun create(fragment: Fragment) = ImagePicker(null, fragment)

        @JvmStatic
        fun shouldHandle(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
            requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null

        /** The picked files: the paths listed in the result, or the file its data names. */
        @JvmStatic
        fun getImages(data: Intent?): List<Image> {
            // Reads string paths, where the library reads Image parcelables from its result extra.
            val paths = data?.getStringArrayListExtra(EXTRA_SELECTED_IMAGES)
                ?: listOfNotNull(data?.data?.path)
            return paths.mapIndexed { i, path -> Image(i.toLong(), path.substringAfterLast('/'), path) }
        }
    }
}
