/*
 * Picker source choices: camera, gallery, or both. The int given to each constant is not stored.
 */
package app.videopicker;

public enum VideoMode {

    CAMERA(0),
    GALLERY(1),
    CAMERA_AND_GALLERY(2);

    VideoMode(int value) {
    }

}
