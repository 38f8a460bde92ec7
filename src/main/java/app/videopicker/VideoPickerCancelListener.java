/*
 * Handles cancelling the source-choice dialog: it logs in debug mode, dismisses the activity's
 * alert dialog and finishes the activity, so nothing is picked.
 */
package app.videopicker;

import android.content.DialogInterface;
import android.util.Log;

import net.alhazmy13.mediapicker.Video.VideoActivity;

public class VideoPickerCancelListener implements DialogInterface.OnCancelListener {
    public final VideoActivity activity;

    public VideoPickerCancelListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.mVideoConfig.debug)
            Log.d("VideoPicker", "Alert Dialog - Canceled");
        activity.alertDialog.dismiss();
        activity.finish();
    }
}
