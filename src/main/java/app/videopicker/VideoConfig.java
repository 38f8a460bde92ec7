/*
 * Serializable settings for the video picker: output extension, camera or gallery mode, save
 * directory and flags. The constructor fills in the defaults, and being Serializable lets the
 * settings travel as an Intent or Bundle extra.
 */
package app.videopicker;

import android.os.Environment;

import java.io.Serializable;

public class VideoConfig implements Serializable {
    public VideoExtension extension;
    public VideoMode mode;
    public String directory;
    public boolean allowMultiple;
    public boolean isImgFromCamera;
    public boolean debug;


    public VideoConfig() {
        this.extension = VideoExtension.MP4;
        this.mode = VideoMode.CAMERA;
        // The default path ends in a slash, so a file name can be appended to it directly.
        this.directory = Environment.getExternalStorageDirectory() + "/mediapicker/videos/";
        // isImgFromCamera and debug are not set here, so they start as Java's default false.
        allowMultiple = false;
    }

    @Override
    public String toString() {
        return "ImageConfig{" +
                "extension=" + extension +
                ", mode=" + mode +
                ", directory='" + directory + '\'' +
                ", allowMultiple=" + allowMultiple +
                ", isImgFromCamera=" + isImgFromCamera +
                ", debug=" + debug +
                '}';
    }
}
