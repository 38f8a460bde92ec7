// Stand-in for the alhazmy13 MediaPicker video screen (JitPack only, not served here): it asks the
// phone's own picker (or camera) for a video, as its config says, and hands back the path in
// EXTRA_VIDEO_PATH, as the library does. With both sources allowed it asks which one first, in a
// dialog whose buttons are app/videopicker's listeners.
package net.alhazmy13.mediapicker.Video

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import app.videopicker.VideoConfig
import app.videopicker.VideoMode
import app.videopicker.VideoPickerCameraListener
import app.videopicker.VideoPickerCancelListener
import app.videopicker.VideoPickerGalleryListener

class VideoActivity : Activity() {
    /** The config that getCallingIntent handed in. */
    @JvmField var mVideoConfig = VideoConfig()

    /** The camera-or-gallery chooser. */
    @JvmField var alertDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mVideoConfig = intent.getSerializableExtra("config") as VideoConfig? ?: mVideoConfig
        if (savedInstanceState == null) when (mVideoConfig.mode) {
            VideoMode.CAMERA -> startActivityFromCamera()
            VideoMode.GALLERY -> if (mVideoConfig.allowMultiple) startActivityFromGalleryMultiImg() else startActivityFromGallery()
            else -> alertDialog = AlertDialog.Builder(this).setTitle("选择视频")
                .setPositiveButton("相机", VideoPickerCameraListener(this))
                .setNegativeButton("相册", VideoPickerGalleryListener(this))
                .setOnCancelListener(VideoPickerCancelListener(this))
                .show()
        }
    }

    /** From the camera. */
    fun startActivityFromCamera() = startActivityForResult(Intent(MediaStore.ACTION_VIDEO_CAPTURE), PICK)

    /** One video from the gallery. */
    fun startActivityFromGallery() = startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), PICK)

    /** Several videos from the gallery. */
    fun startActivityFromGalleryMultiImg() = startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("video/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val paths = data?.clipData?.let { clip -> (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri?.path } }
            ?: listOfNotNull(data?.data?.path)
        if (resultCode == RESULT_OK && paths.isNotEmpty()) {
            setResult(RESULT_OK, Intent().putStringArrayListExtra(EXTRA_VIDEO_PATH, ArrayList(paths)))
        }
        finish()
    }

    companion object {
        const val EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH"
        private const val PICK = 1

        @JvmStatic
        fun getCallingIntent(context: Context?, config: VideoConfig): Intent =
            Intent(context, VideoActivity::class.java).putExtra("config", config)
    }
}
