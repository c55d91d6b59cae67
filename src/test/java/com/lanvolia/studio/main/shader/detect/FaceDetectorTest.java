/*
 * Checks the face detector at three levels. Through the launched activity, frames from the shadow
 * camera reach it and the face hint icon disappears. Called directly through onFrame with a
 * counting listener, frames are dropped before start, after stop and while
 * StudioApp.skipFaceDetection is set. getFaces and parseAspectRatio are also tested, and these
 * read the picture and video size preferences.
 */
package com.lanvolia.studio.main.shader.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.blankj.utilcode.util.Utils;
import com.camera.s9.camera.R;
import com.lanvolia.studio.main.AppStart;
import com.lanvolia.studio.main.constant.Rotation;
import com.lanvolia.studio.main.ui.CameraPreviewActivity;
import com.lanvolia.studio.main.ui.PreferenceKeys;
import com.lanvolia.studio.main.ui.StudioApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceDetectorTest {
    /** ic_smile's colour. */
    private static final int SMILE = 0xFFFFC107;
    /**
     * The whole 320 x 470 preview, so colour checks cover every pixel.
     */
    private static final Rect SCREEN = new Rect(0, 0, 320, 470);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Incremented by the listener lambda; JUnit makes a new instance for each test, so it starts
     * at 0.
     */
    private int notified;

    @Test
    public void previewFramesReachTheDetectorAndHideTheFaceHint() throws Exception {
        prefs.edit().putBoolean(PreferenceKeys.getFaceDetectionKey(), true).commit();
        CameraPreviewActivity activity = AppStart.launch();
        // The smile hint is on screen before any face has been found.
        assertTrue(AppStart.colors(AppStart.screen(activity), SCREEN).contains(SMILE));

        Camera camera = AppStart.camera(activity);
        // Frames are dropped until the detector's thread has run.
        for (long end = System.currentTimeMillis() + 5000; !StudioApp.faceDetected && System.currentTimeMillis() < end; ) {
            // If 5 s pass without a detection, the loop ends and the assertions below fail instead
            // of hanging.
            shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        }
        assertEquals(1, activity.getFaceDetector().getFaceCount());
        assertFalse(AppStart.colors(AppStart.screen(activity), SCREEN).contains(SMILE));
    }

    @Test
    public void framesAreDroppedBeforeStartAfterStopAndWhileSkipped() throws Exception {
        // The listener only counts notifications, so each processed frame adds one.
        FaceDetector detector = new FaceDetector(() -> notified++);
        // Before start no frame may notify.
        frame(detector);
        assertEquals(0, notified);

        detector.start(RuntimeEnvironment.getApplication());
        // The loop stops at the first notification, so the two frames after it must take the count
        // from 1 to exactly 3.
        for (long end = System.currentTimeMillis() + 5000; notified == 0 && System.currentTimeMillis() < end; ) {
            frame(detector);
        }
        frame(detector);
        frame(detector);
        assertEquals(3, notified);

        // A static flag, so it is cleared right after the frame to keep it from reaching other
        // tests.
        StudioApp.skipFaceDetection = true;
        frame(detector);
        StudioApp.skipFaceDetection = false;
        assertEquals(3, notified);

        // After stop, frames are dropped again and the count stays at 3.
        detector.stop();
        frame(detector);
        assertEquals(3, notified);
    }

    /**
     * The qualifiers give a 360 x 800 dp screen, matching the width and height passed to getFaces
     * below.
     */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void getFacesReadsSizePreferencesInPhotoAndVideoMode() throws Exception {
        // blankj utilcode needs the application registered through Utils.init before its utilities
        // are used.
        Utils.init(RuntimeEnvironment.getApplication());
        CameraPreviewActivity activity = AppStart.launch();
        FaceDetector detector = activity.getFaceDetector();
        PointF[][] points = new PointF[1][];
        // A blank size string and a 4:3 size must both yield a count of one.
        for (String size : new String[]{" ", "1440 1080"}) {
            prefs.edit().putString(PreferenceKeys.backPictureSizeKey(), size).commit();
            assertEquals(1, detector.getFaces(points, 1, 0, 360, 800));
        }
        // Switches to video mode so the video size key is read; the finally block switches back
        // because the mode is static and would carry into later tests.
        activity.findViewById(R.id.btn_mode).performClick();
        try {
            for (String size : new String[]{"video_size_vga", "video_size_fhd"}) {
                prefs.edit().putString(PreferenceKeys.backVideoSizeKey(), size).commit();
                assertEquals(1, detector.getFaces(points, 1, 0, 360, 800));
            }
        } finally {
            activity.findViewById(R.id.btn_mode).performClick();
        }
        // getFaces returned 1 every time, yet the slot for the points stayed unfilled.
        assertNull(points[0]);
    }

    @Test
    public void parseAspectRatioGivesSquareFourThreeOrFullScreen() {
        FaceDetector detector = new FaceDetector(() -> notified++);
        assertEquals("1x1", detector.parseAspectRatio("1080 1080"));
        assertEquals("4x3", detector.parseAspectRatio("1440 1080"));
        assertEquals("fs", detector.parseAspectRatio("1920 1080"));
        assertEquals("4x3", detector.parseAspectRatio("1080"));
    }

    private static void frame(FaceDetector detector) {
        // An empty byte array is enough, because the counts above depend only on whether frames
        // are dropped, not on their content.
        detector.onFrame(640, 480, Rotation.ROTATION_90, false, new byte[0], 30);
    }
}
