// Stand-in for the PhotoPicker widget (not served): it asks the phone's picker through the image
// picker stand-in, whose result the host fragment reads.
package com.picker.photo.widget

import androidx.fragment.app.Fragment
import com.esafirm.imagepicker.features.ImagePicker

class PhotoPicker {
    class Config {
        /** 1 picks one photo, 2 several. */
        var mode = 1
    }

    class Builder(private val fragment: Fragment) {
        val config = Config()
        private var camera = false

        fun enableCamera(): Builder = apply { camera = true }

        fun show() {
            ImagePicker.create(fragment).apply { if (config.mode != 2) single() }.start()
        }
    }
}
