/*
 * Launches the app through AppStart and checks the overlay by exact pixel colours in fixed
 * rectangles of the screenshot. It covers the recording time, the self-timer countdown, tap to
 * focus with success and failure rings, the take-picture icon, the 3x3 grid, camera face
 * rectangles and the level indicator. Time moves through ShadowSystemClock and by idling the main
 * looper, and the shadow camera delivers autofocus answers. Video mode and the countdown flag are
 * static, so the @After method restores both for the next test.
 */
package com.lanvolia.studio.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.camera.s9.camera.R;
import com.lanvolia.studio.main.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Set;

/**
 * What the overlay draws over the 320 x 470 preview, read off the screen's pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawPreviewTest {
    /**
     * Opaque ARGB values compared exactly against getPixel results, so any change in alpha or
     * shade fails the checks.
     */
    private static final int PRIMARY = 0xFF2196F3;
    private static final int FOCUS_SUCCESS = 0xFF4CAF50;
    private static final int FOCUS_FAILED = 0xFFF44336;
    /** ic_focus_take_pic's and face_detection_rect's colours. */
    private static final int TAKE_PICTURE = 0xFFFF9800;
    private static final int FACE = 0xFFE91E63;
    /**
     * A 120 x 120 square around (160, 235), the centre of the 320 x 470 preview.
     */
    private static final Rect CENTRE = new Rect(100, 175, 220, 295);
    /** The right side of a focus ring around (60, 80). */
    private static final Rect RING = new Rect(94, 76, 106, 84);

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private CameraPreviewActivity activity;

    @After
    public void backToPhotoMode() {
        // A static flag that a test interrupted mid-countdown would otherwise pass on.
        StudioApp.countdownCapture = false;
        if (CameraPreviewActivity.isVideoMode()) {
            activity.findViewById(R.id.btn_mode).performClick();
        }
    }

    @Test
    public void recordingTimeShowsWhileRecording() throws Exception {
        activity = AppStart.launch();
        activity.findViewById(R.id.btn_mode).performClick();
        // In video mode the shutter starts recording, and the next press stops it.
        activity.findViewById(R.id.btn_shutter).performClick();
        // 65 s of clock time must read "01:05", that is 1 minute and 5 seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65));
        // A frame is drawn before the label is read, and the test relies on that drawing to update
        // the time.
        AppStart.screen(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_video_time).getVisibility());
        assertEquals("01:05", ((TextView) activity.findViewById(R.id.tv_video_time)).getText().toString());

        activity.findViewById(R.id.btn_shutter).performClick();
        AppStart.screen(activity);
        assertFalse(activity.isVideoRecording());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_video_time).getVisibility());
    }

    @Test
    public void selfTimerCountsDownThenTakesThePicture() throws Exception {
        activity = AppStart.launch();
        // Tapping first puts a focus ring on screen, so that the check below shows the timer
        // hiding it.
        tap(60, 80);
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        activity.findViewById(R.id.btn_timer).performClick();
        assertTrue(StudioApp.countdownCapture);
        Bitmap screen = AppStart.screen(activity);
        assertTrue(AppStart.colors(screen, CENTRE).contains(PRIMARY));
        // The focus ring hides while the timer runs.
        assertFalse(AppStart.colors(screen, RING).contains(Color.WHITE));
        // The countdown starts from 10 seconds, shown in the same label as the video time.
        assertEquals("00:10", ((TextView) activity.findViewById(R.id.tv_video_time)).getText().toString());

        // Idling the main looper for the full 10 s lets the countdown finish and take one picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(StudioApp.countdownCapture);
        assertEquals(1, pictures().length);
        screen = AppStart.screen(activity);
        assertFalse(AppStart.colors(screen, CENTRE).contains(PRIMARY));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_video_time).getVisibility());
    }

    @Test
    public void tapFocusesThenATapOnTheIconTakesAPicture() throws Exception {
        activity = AppStart.launch();
        Camera camera = AppStart.camera(activity);
        // The tap at (60, 80) draws a white ring there, with its right side inside RING.
        tap(60, 80);
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        Bitmap screen = AppStart.screen(activity);
        assertTrue(AppStart.colors(screen, RING).contains(Color.WHITE));
        // The focus animation runs in the centre.
        assertTrue(AppStart.colors(screen, CENTRE).contains(Color.WHITE));
        // A tap also shows the exposure bar.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sb_exposure).getVisibility());

        // A failed autofocus answer turns the ring to FOCUS_FAILED.
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        assertTrue(AppStart.colors(AppStart.screen(activity), RING).contains(FOCUS_FAILED));

        tap(60, 80);
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        // A successful answer turns the ring to FOCUS_SUCCESS and puts the take-picture icon at
        // the tap point, inside 55 to 65 by 75 to 85.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        screen = AppStart.screen(activity);
        assertTrue(AppStart.colors(screen, RING).contains(FOCUS_SUCCESS));
        assertTrue(AppStart.colors(screen, new Rect(55, 75, 65, 85)).contains(TAKE_PICTURE));

        // The focus answer clears after 1 s; the success colour stays while the exposure bar shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(activity.getCameraView().isFocusSuccess());
        // The success colour is checked at x 88 to 100, just left of RING.
        assertTrue(AppStart.colors(AppStart.screen(activity), new Rect(88, 76, 100, 84)).contains(FOCUS_SUCCESS));

        // A tap on the icon after a successful focus takes a picture instead of focusing again.
        tap(60, 80);
        assertEquals(1, pictures().length);

        // 4 s later the exposure bar has gone, the area around the tap point holds a single
        // colour, and focusRectRight is back at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, activity.findViewById(R.id.sb_exposure).getVisibility());
        assertEquals(1, AppStart.colors(AppStart.screen(activity), new Rect(20, 40, 100, 120)).size());
        assertEquals(0, CameraPreviewActivity.focusRectRight, 0);
    }

    @Test
    public void gridByPreference() throws Exception {
        activity = AppStart.launch();
        Rect line = new Rect(100, 20, 113, 40);
        // With no grid preference, the 13 x 20 strip across x = 106 holds one colour.
        assertEquals(1, AppStart.colors(AppStart.screen(activity), line).size());
        prefs.edit().putString(PreferenceKeys.getGridKey(), "preference_grid_3x3").commit();
        // The preference is read on the next draw; no relaunch is needed.
        assertTrue(AppStart.colors(AppStart.screen(activity), line).size() > 1);
    }

    @Test
    public void cameraFacesShowThroughTheFaceMatrixWhileFaceDetectionIsOn() throws Exception {
        activity = AppStart.launch();
        Camera camera = AppStart.camera(activity);
        // Takes the listener the app registered, from android.hardware.Camera's own field, so
        // faces can be delivered without the shadow.
        Camera.FaceDetectionListener listener = ReflectionHelpers.getField(camera, "mFaceListener");
        // Camera face rects run from -1000 to 1000: the first face is the camera's top-left
        // quarter with score 80, the second its bottom-right quarter with score 40.
        listener.onFaceDetection(new Camera.Face[]{face(-1000, -1000, 0, 0, 80), face(0, 0, 1000, 1000, 40)}, camera);
        // With face detection off, no face rectangle is drawn.
        assertFalse(AppStart.colors(AppStart.screen(activity), new Rect(230, 100, 250, 130)).contains(FACE));

        // Turned 90 degrees: the camera's top left is the view's top right.
        prefs.edit().putBoolean(PreferenceKeys.getFaceDetectionKey(), true).commit();
        Bitmap screen = AppStart.screen(activity);
        // At x 230 to 250 and y 100 to 130 the rectangle lies in the view's top right, since x >
        // 160 and y < 235.
        assertTrue(AppStart.colors(screen, new Rect(230, 100, 250, 130)).contains(FACE));
        assertFalse(AppStart.colors(screen, new Rect(70, 100, 90, 130)).contains(FACE));
        // A 90-degree turn would put the second face at the view's bottom left, and nothing is
        // drawn there either.
        assertFalse(AppStart.colors(screen, new Rect(70, 340, 90, 360)).contains(FACE));
    }

    @Test
    public void levelIndicatorIsYellowWithinADegreeOfLevel() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is registered before launch so that the activity can find an accelerometer
        // when it starts.
        shadowOf(sensors).addSensor(accelerometer);
        prefs.edit().putBoolean(PreferenceKeys.getShowLevelKey(), true).commit();
        activity = AppStart.launch();

        // 0.1 against 9.81 is a tilt of about 0.6 degrees, within one degree of level.
        tilt(sensors, accelerometer, 0, 9.81f, 0.1f);
        Set<Integer> level = AppStart.colors(AppStart.screen(activity), CENTRE);
        assertTrue(level.contains(Color.YELLOW));

        // Equal y and z of 6.94 is a 45-degree tilt, so the indicator is drawn white.
        tilt(sensors, accelerometer, 0, 6.94f, 6.94f);
        level = AppStart.colors(AppStart.screen(activity), CENTRE);
        assertFalse(level.contains(Color.YELLOW));
        assertTrue(level.contains(Color.WHITE));
    }

    private void tap(float x, float y) {
        View preview = activity.getCameraView();
        // Down and up at the same point and time make a tap with no movement.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private File[] pictures() {
        return activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
    }

    private static Camera.Face face(int left, int top, int right, int bottom, int score) {
        // The score is set alongside the rect so that each test face carries its own value.
        Camera.Face face = new Camera.Face();
        face.rect = new Rect(left, top, right, bottom);
        face.score = score;
        return face;
    }

    private static void tilt(SensorManager sensors, Sensor accelerometer, float x, float y, float z) {
        // Every event carries timestamp 1.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{x, y, z}).setTimestamp(1).build());
    }
}
