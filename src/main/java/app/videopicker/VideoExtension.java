/*
 * Lists the supported video file types, each with its dot-prefixed file suffix; MP4 is the only
 * one.
 */
package app.videopicker;

public enum VideoExtension {

    MP4(".mp4");

    public final String suffix;

    VideoExtension(String suffix) {
        this.suffix = suffix;
    }

}
