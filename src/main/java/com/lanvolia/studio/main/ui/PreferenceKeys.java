/*
 * Key strings for the default SharedPreferences, each returned as a fixed literal so that every
 * reader and writer names the same setting. Renaming one leaves any value saved under the old key
 * unread.
 */
package com.lanvolia.studio.main.ui;

/**
 * Keys of the settings in the default SharedPreferences.
 */
public class PreferenceKeys {

    /** "width height" of the front camera's pictures. */
    public static String frontPictureSizeKey() {
        return "preference_front_picture_size";
    }

    /** "width height" of the back camera's pictures. */
    public static String backPictureSizeKey() {
        return "preference_back_picture_size";
    }

    /** "video_size_..." of the front camera. */
    public static String frontVideoSizeKey() {
        return "preference_front_video_size";
    }

    /** "video_size_..." of the back camera. */
    public static String backVideoSizeKey() {
        return "preference_back_video_size";
    }

    public static String getSmileIntensityKey() {
        return "preference_smile_intensity";
    }

    public static String getPupilIntensityKey() {
        return "preference_pupil_intensity";
    }

    /** Whether a tap on the focus ring takes a picture. */
    public static String getTouchCaptureKey() {
        return "preference_touch_capture";
    }

    /** "preference_grid_none" or "preference_grid_3x3". */
    public static String getGridKey() {
        return "preference_grid";
    }

    public static String getShowLevelKey() {
        return "preference_show_level";
    }

    public static String getFaceDetectionKey() {
        return "preference_face_detection";
    }
}
