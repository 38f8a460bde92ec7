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
    public void onClick(DialogInterface dialogInterface, int i) {
        if (activity.c.debug)
            Log.d("VideoPicker", "Alert Dialog - Start From Gallery");
        // allowMultiple decides which gallery launch runs. The dialog is then dismissed, but the
        // activity stays open.
        if (activity.c.allowMultiple)
            activity.q();
        else
            activity.p();
        activity.e_4.dismiss();
    }
}
