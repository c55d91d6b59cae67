/*
 * Wires the camera view, face detector, level sensor and overlay together in onCreate, then ties
 * them to the lifecycle. onResume opens the camera if permitted and starts the sensor and, when
 * enabled, the detector; onPause stops them in reverse. Preview taps either capture or focus and
 * show the exposure bar. The shutter, and the self-timer that ends by calling it, take a picture
 * or start or stop a recording. State shared with the overlay lives in static fields here and in
 * StudioApp's flags.
 */
package com.lanvolia.studio.main.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.camera.s9.camera.R;
import com.lanvolia.studio.main.glessential.CameraView;
import com.lanvolia.studio.main.shader.detect.FaceDetector;
import com.lanvolia.studio.main.shader.detect.FaceDetectorListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The camera screen: the preview, DrawPreview's overlay above it, and the Mode, Shutter and
 * Timer buttons.
 */
public class CameraPreviewActivity extends Activity implements FaceDetectorListener {
    /**
     * 10000 ms, so the self-timer counts down 10 s.
     */
    static final long TIMER_MILLIS = 10000;
    /** How long the exposure bar stays after the last touch on it or on the preview. */
    private static final long EXPOSURE_BAR_MILLIS = 3000;

    /**
     * Set to the latest created activity in onCreate.
     */
    public static CameraPreviewActivity instance;
    /** Hit area of the tap-to-capture icon, in the preview's coordinates; DrawPreview sets it. */
    public static float focusRectLeft;
    public static float focusRectTop;
    public static float focusRectRight;
    public static float focusRectBottom;
    /** Holds the recording time still on screen. No control here sets it. */
    public static boolean recordingPaused;
    /**
     * Static, so the chosen mode outlives the activity instance; the Mode button toggles it.
     */
    private static boolean videoMode;
    /**
     * Blocks a second takePicture until the first JPEG callback has finished.
     */
    private static boolean capturing;

    /** Tilt in degrees, written by the level sensor's update(). */
    public double pitch;
    public double roll;

    private CameraView cameraView;
    private FaceDetector faceDetector;
    private LevelSensor levelSensor;
    private DrawPreview drawPreview;
    private SeekBar exposureSeekBar;
    /**
     * Offset between the seek bar's 0-based progress and the camera's exposure index, which can be
     * negative: for min -12 and max 12 the bar runs 0..24, and progress 12 means index 0.
     */
    private int minExposure;
    /**
     * 0 means no timer is running; isTimerRunning relies on this.
     */
    private long timerEndTime;
    /**
     * Bound to the main looper, so the posted runnables touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideExposureSeekBar = () -> exposureSeekBar.setVisibility(View.GONE);
    /**
     * Clears the countdown state before shutter, so whatever shutter triggers already sees the
     * timer as ended.
     */
    private final Runnable timerDone = () -> {
        timerEndTime = 0;
        StudioApp.countdownCapture = false;
        StudioApp.countdownRecording = false;
        shutter();
    };

    public static boolean isVideoMode() {
        return videoMode;
    }

    /** True from takePicture until the JPEG is written and the preview runs again. */
    public static boolean isCapturing() {
        return capturing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_camera_preview);
        cameraView = findViewById(R.id.camera_view);
        faceDetector = new FaceDetector(this);
        cameraView.setFaceDetector(faceDetector);
        levelSensor = new LevelSensor(this);
        drawPreview = new DrawPreview(this);
        ((ViewGroup) cameraView.getParent()).addView(new View(this) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawPreview.draw(canvas);
                invalidate();
            }
        }, 1);

        exposureSeekBar = findViewById(R.id.sb_exposure);
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress in onPreviewTouch also fires this with fromUser false, so the
                // camera's current value isn't written back.
                if (fromUser && !cameraView.getCameraEngine().isCameraClosed()) {
                    cameraView.getCameraEngine().setExposureCompensation(minExposure + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Returning false lets the SeekBar still handle the drag; the touch only restarts the hide
        // timer.
        exposureSeekBar.setOnTouchListener((view, event) -> {
            keepExposureSeekBar();
            return false;
        });
        // Returning true takes the whole gesture, so ACTION_UP reaches onPreviewTouch.
        cameraView.setOnTouchListener((view, event) -> {
            onPreviewTouch(event);
            return true;
        });
        findViewById(R.id.btn_mode).setOnClickListener(view -> videoMode = !videoMode);
        findViewById(R.id.btn_shutter).setOnClickListener(view -> shutter());
        findViewById(R.id.btn_timer).setOnClickListener(view -> startTimer());

        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The request pauses this activity; onResume opens the camera once it is granted.
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without the camera permission the camera stays closed, and the actions below return
        // early through isCameraClosed.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraView.onResume();
        }
        levelSensor.start();
        // Runs only when the preference is on, yet onPause calls stop regardless.
        if (isFaceDetectionEnabled()) {
            faceDetector.reset();
            faceDetector.start(this);
        }
    }

    @Override
    protected void onPause() {
        // The detector and sensor stop before cameraView.onPause closes the camera, which also
        // ends any recording.
        faceDetector.stop();
        levelSensor.stop();
        cameraView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        drawPreview.release();
        super.onDestroy();
    }

    @Override
    public void onFaceDetected() {
        StudioApp.faceDetected = true;
    }

    /**
     * A tap inside the tap-to-capture icon takes a picture; elsewhere it focuses there and shows
     * the exposure bar.
     */
    private void onPreviewTouch(MotionEvent event) {
        // Runs on every touch event, down and move included, so the bar stays up while a finger is
        // on the preview.
        keepExposureSeekBar();
        // Only ACTION_UP acts, so a tap triggers at most one focus or capture.
        if (event.getAction() != MotionEvent.ACTION_UP || cameraView.getCameraEngine().isCameraClosed()) {
            return;
        }
        float x = event.getX();
        float y = event.getY();
        // Until DrawPreview sets the bounds they are all 0, and that empty RectF contains no
        // point.
        if (new RectF(focusRectLeft, focusRectTop, focusRectRight, focusRectBottom).contains(x, y)) {
            takePicture();
            return;
        }
        cameraView.focus((int) x, (int) y);
        drawPreview.setFocusAnimation(true);
        // The exposure range is read on each tap, and the bar is set to the camera's current
        // value.
        Camera.Parameters params = cameraView.getCameraEngine().getParameters();
        minExposure = params.getMinExposureCompensation();
        exposureSeekBar.setMax(params.getMaxExposureCompensation() - minExposure);
        exposureSeekBar.setProgress(params.getExposureCompensation() - minExposure);
        exposureSeekBar.setVisibility(View.VISIBLE);
    }

    private void keepExposureSeekBar() {
        handler.removeCallbacks(hideExposureSeekBar);
        handler.postDelayed(hideExposureSeekBar, EXPOSURE_BAR_MILLIS);
    }

    private void takePicture() {
        if (capturing) {
            return;
        }
        // Set before the call; the callback clears it only after the file is written and the
        // preview has restarted, because taking a picture stops the preview.
        capturing = true;
        cameraView.getCameraEngine().takePicture((data, camera) -> {
            // The app's own external Pictures folder, with the current millisecond time in the
            // name.
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                // The picture is lost; the preview goes on.
            }
            // Restarts the preview even when the write failed.
            cameraView.startPreview();
            capturing = false;
        });
    }

    /** Takes a picture in photo mode; starts or stops recording in video mode. */
    private void shutter() {
        if (cameraView.getCameraEngine().isCameraClosed()) {
            return;
        }
        if (!videoMode) {
            takePicture();
        } else if (cameraView.isRecording()) {
            cameraView.stopRecording();
        } else {
            cameraView.startRecording(new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "VID_" + System.currentTimeMillis() + ".mp4"));
        }
    }

    /** Counts 10 s down, then does what the shutter does. */
    private void startTimer() {
        // Further presses are ignored while a countdown runs.
        if (isTimerRunning()) {
            return;
        }
        // Wall-clock end time, used only to show the countdown; the handler's delay is what
        // actually fires timerDone.
        timerEndTime = System.currentTimeMillis() + TIMER_MILLIS;
        // The flag follows the mode at start, but shutter reads videoMode when the timer ends, so
        // a mode switch during the countdown changes what happens.
        if (videoMode) {
            StudioApp.countdownRecording = true;
        } else {
            StudioApp.countdownCapture = true;
        }
        handler.postDelayed(timerDone, TIMER_MILLIS);
    }

    public boolean isTimerRunning() {
        return timerEndTime != 0;
    }

    /** When the self-timer ends, in System.currentTimeMillis() time. */
    public long getTimerEndTime() {
        return timerEndTime;
    }

    public boolean isVideoRecording() {
        return cameraView.isRecording();
    }

    /** The camera has no autofocus. */
    public boolean isFocusIndicatorDisabled() {
        return !cameraView.getCameraEngine().hasAutoFocus();
    }

    /** The self-timer runs. */
    public boolean isFocusIndicatorHidden() {
        return isTimerRunning();
    }

    public boolean isFaceDetectionEnabled() {
        // Defaults to false, so face detection stays off until the setting is written.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PreferenceKeys.getFaceDetectionKey(), false);
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    public FaceDetector getFaceDetector() {
        return faceDetector;
    }

    public LevelSensor getLevelSensor() {
        return levelSensor;
    }
}
