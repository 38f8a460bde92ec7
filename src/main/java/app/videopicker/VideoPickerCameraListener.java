/*
 * Dialog button handler for the camera choice: it logs when the activity's config has debug on,
 * starts camera capture, then dismisses the activity's shared alert dialog.
 */
package app.videopicker;

import android.content.DialogInterface;
import android.util.Log;

import net.alhazmy13.mediapicker.Video.VideoActivity;

public class VideoPickerCameraListener implements DialogInterface.OnClickListener {
    public final VideoActivity activity;

    public VideoPickerCameraListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (activity.mVideoConfig.debug)
            Log.d("VideoPicker", "Alert Dialog - Start From Camera");
        activity.startActivityFromCamera();
        activity.alertDialog.dismiss();
    }
}
