/*
 * Dialog button handler that, when clicked, asks the system for every permission in the stored
 * list on behalf of the stored video activity.
 */
package app.videopicker;

import android.content.DialogInterface;

import java.util.List;

import net.alhazmy13.mediapicker.Video.VideoActivity;

import androidx.core.app.ActivityCompat;

public class PermissionRequestListener implements DialogInterface.OnClickListener {
    public final VideoActivity activity;
    public final List<String> permissions;

    public PermissionRequestListener(VideoActivity activity, List<String> permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The list is copied into the String array that the API takes, and 123 is handed back as
        // the requestCode to the activity's permission-result callback.
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]),
                123);
    }
}
