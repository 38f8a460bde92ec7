// Stand-in for the alhazmy13 MediaPicker video screen (JitPack only, not served here): it asks the
// phone's own picker for a video and hands back its path in EXTRA_VIDEO_PATH, as the library does.
package net.alhazmy13.mediapicker.Video

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.videopicker.VideoConfig

class VideoActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), PICK)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val path = data?.data?.path
        if (resultCode == RESULT_OK && path != null) {
            setResult(RESULT_OK, Intent().putStringArrayListExtra(EXTRA_VIDEO_PATH, arrayListOf(path)))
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
