/*
 * Dialog button handler for the gallery choice: it logs in debug mode, opens the gallery, then
 * dismisses the activity's shared alert dialog.
 */
package app.videopicker;

import android.content.DialogInterface;
import android.util.Log;

import net.alhazmy13.mediapicker.Video.VideoActivity;

public class VideoPickerGalleryListener implements DialogInterface.OnClickListener {
    public final VideoActivity activity;

    public VideoPickerGalleryListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (activity.mVideoConfig.debug)
            Log.d("VideoPicker", "Alert Dialog - Start From Gallery");
        // allowMultiple in the activity's VideoConfig selects the multi-select gallery start; when
        // it is false, a single-item pick is started.
        if (activity.mVideoConfig.allowMultiple)
            activity.startActivityFromGalleryMultiImg();
        else
            activity.startActivityFromGallery();
        activity.alertDialog.dismiss();
    }
}
