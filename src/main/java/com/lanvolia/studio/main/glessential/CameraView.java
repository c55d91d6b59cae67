/*
 * Ties a CameraEngine to this view's surface and lifecycle. The camera opens in onResume and the
 * surface arrives through surfaceChanged; whichever comes second starts the preview. Starting the
 * preview caches the facing, frame rotation, preview size and display orientation. Each frame then
 * goes to the face detector with those cached values, while the camera's own face callbacks
 * replace the faces array. Taps go through focus, which maps view points back into camera space
 * with the inverse of getFaceMatrix and runs a small none/waiting/success/failed state machine.
 */
package com.lanvolia.studio.main.glessential;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.lanvolia.studio.main.camera.CameraEngine;
import com.lanvolia.studio.main.constant.Rotation;
import com.lanvolia.studio.main.shader.IFaceDetector;

import java.io.File;
import java.io.IOException;

/**
 * The camera preview. It shows the back camera while the activity runs, hands each preview frame
 * to the face detector, and keeps the faces, focus and recording state that DrawPreview draws.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback, Camera.FaceDetectionListener {
    /**
     * focusState goes from NONE to WAITING in focus(), to SUCCESS or FAILED when the callback
     * answers, and back to NONE FOCUS_STATE_MILLIS later.
     */
    private static final int FOCUS_NONE = 0;
    private static final int FOCUS_WAITING = 1;
    private static final int FOCUS_SUCCESS = 2;
    private static final int FOCUS_FAILED = 3;
    /** How long a focus answer stays after it came. */
    private static final long FOCUS_STATE_MILLIS = 1000;

    private final CameraEngine cameraEngine = new CameraEngine();
    private IFaceDetector faceDetector;
    /**
     * Set by surfaceChanged and cleared by surfaceDestroyed; onResume starts the preview only
     * while it is true.
     */
    private boolean surfaceReady;
    /**
     * Degrees the preview is turned on screen, computed in startPreview and reused by
     * getFaceMatrix.
     */
    private int displayOrientation;
    /** The open camera's facing and frame rotation, taken when its preview starts. */
    private boolean frontCamera;
    private Rotation frameRotation;
    private Camera.Size previewSize;
    private int previewFps;
    /**
     * Replaced as a whole on each face callback, never edited in place; null after onPause.
     */
    private CameraEngine.Face[] faces;
    private Pair<Integer, Integer> focusPoint;
    private int focusState = FOCUS_NONE;
    private long focusStartTime;
    private long recordingStartTime;
    /**
     * One shared instance, so that removeCallbacks in focus() can cancel a clear that is still
     * pending.
     */
    private final Runnable clearFocusState = () -> focusState = FOCUS_NONE;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public CameraEngine getCameraEngine() {
        return cameraEngine;
    }

    public void setFaceDetector(IFaceDetector faceDetector) {
        this.faceDetector = faceDetector;
    }

    /** Opens the back camera; the preview starts once the surface is there too. */
    public void onResume() {
        // Short-circuit order: open only a closed camera, then preview only if the surface already
        // exists; otherwise surfaceChanged starts the preview.
        if (cameraEngine.isCameraClosed() && cameraEngine.open(Camera.CameraInfo.CAMERA_FACING_BACK) && surfaceReady) {
            startPreview();
        }
    }

    public void onPause() {
        cameraEngine.close();
        // Dropping the faces keeps old boxes from showing when the camera comes back.
        faces = null;
    }

    /**
     * Starts the preview again, with the camera's face detection, e.g. after a picture.
     */
    public void startPreview() {
        Camera.CameraInfo info = cameraEngine.getCameraInfo();
        frontCamera = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Orientation is a multiple of 90; for example, 270 / 90 = 3 gives ROTATION_270.
        frameRotation = Rotation.values()[info.orientation / 90];
        // getRotation gives 0..3 for a display turned 0, 90, 180 or 270 degrees.
        int degrees = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() * 90;
        // A front camera is mirrored, so the sensor and display angles are added and the sum is
        // inverted: orientation 270 with display 0 gives (360 - 270) % 360 = 90. A back camera
        // subtracts: orientation 90 with display 90 gives (90 - 90 + 360) % 360 = 0.
        if (frontCamera) {
            displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        Camera.Parameters params = cameraEngine.getParameters();
        // Cached here so that onPreviewFrame reports the size and rate that were in force when
        // this preview began.
        previewSize = params.getPreviewSize();
        previewFps = params.getPreviewFrameRate();
        try {
            cameraEngine.startPreview(getHolder(), displayOrientation, this, this);
        } catch (IOException e) {
            // No surface to show on: the preview starts again when it comes.
        }
    }

    /**
     * Nothing to do here: surfaceChanged follows creation and does the work.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Every size change restarts the preview, so the orientation and cached values are taken
        // again.
        surfaceReady = true;
        if (!cameraEngine.isCameraClosed()) {
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (faceDetector != null) {
            // previewSize is already set, because startPreview caches it before it registers this
            // callback.
            faceDetector.onFrame(previewSize.width, previewSize.height, frameRotation, frontCamera, data, previewFps);
        }
    }

    @Override
    public void onFaceDetection(Camera.Face[] detected, Camera camera) {
        // Fills a fresh array and assigns it at the end, so faces only ever points at a fully
        // built array.
        CameraEngine.Face[] found = new CameraEngine.Face[detected.length];
        for (int i = 0; i < detected.length; i++) {
            found[i] = new CameraEngine.Face(detected[i]);
        }
        faces = found;
    }

    /** The faces that the camera found last, or null. */
    public CameraEngine.Face[] getFaces() {
        return faces;
    }

    /**
     * Maps the camera's -1000..1000 face space onto this view: mirrored for a front camera, then
     * turned as the preview is.
     */
    public Matrix getFaceMatrix() {
        Matrix matrix = new Matrix();
        // The order matters: mirror, rotate by displayOrientation, scale 2000 units to the view's
        // size, then move the origin to the centre. On a 1080x1920 view, camera point (0, 0) lands
        // at (540, 960).
        matrix.setScale(frontCamera ? -1 : 1, 1);
        matrix.postRotate(displayOrientation);
        matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
        matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        return matrix;
    }

    /**
     * Focuses on the point (x, y) of this view; the answer stays about 1 s.
     */
    public void focus(int x, int y) {
        focusPoint = new Pair<>(x, y);
        focusState = FOCUS_WAITING;
        focusStartTime = SystemClock.elapsedRealtime();
        // Cancels a clear left pending by an earlier focus, so it can't reset this new WAITING
        // state.
        removeCallbacks(clearFocusState);
        Matrix toCamera = new Matrix();
        // The inverse takes view pixels back to camera space: with displayOrientation 0 on a
        // 1080x1920 back-camera view, a tap at (1080, 960) maps to (1000, 0).
        getFaceMatrix().invert(toCamera);
        float[] point = {x, y};
        toCamera.mapPoints(point);
        // A 200x200 box around the point, clipped to the valid range: around (1000, 0) it becomes
        // (900, -100, 1000, 100).
        Rect area = new Rect((int) point[0] - 100, (int) point[1] - 100, (int) point[0] + 100, (int) point[1] + 100);
        area.intersect(-1000, -1000, 1000, 1000);
        cameraEngine.autoFocus(area, (success, camera) -> {
            focusState = success ? FOCUS_SUCCESS : FOCUS_FAILED;
            // The answer shows for FOCUS_STATE_MILLIS, and then clearFocusState returns the state
            // to NONE.
            postDelayed(clearFocusState, FOCUS_STATE_MILLIS);
        });
    }

    public boolean hasFocusPoint() {
        return focusPoint != null;
    }

    public Pair<Integer, Integer> getFocusPoint() {
        return focusPoint;
    }

    public boolean isFocusWaiting() {
        return focusState == FOCUS_WAITING;
    }

    public boolean isFocusSuccess() {
        return focusState == FOCUS_SUCCESS;
    }

    public boolean isFocusFailed() {
        return focusState == FOCUS_FAILED;
    }

    /** Milliseconds since the last focus() began, or 0 before the first. */
    public long getFocusElapsedTime() {
        // A focusStartTime of 0 means focus() has never run.
        return focusStartTime == 0 ? 0 : SystemClock.elapsedRealtime() - focusStartTime;
    }

    /** Records into file; a recorder that won't start leaves nothing recording. */
    public void startRecording(File file) {
        try {
            cameraEngine.startRecording(file.getPath());
        } catch (IOException e) {
            // A failed start leaves a half-built recorder; stopRecording releases it and relocks
            // the camera so the preview keeps working.
            cameraEngine.stopRecording();
            return;
        }
        // Set only after a successful start, so getRecordingTime counts from the real start.
        recordingStartTime = SystemClock.elapsedRealtime();
    }

    public void stopRecording() {
        cameraEngine.stopRecording();
    }

    public boolean isRecording() {
        return cameraEngine.isRecording();
    }

    /** Milliseconds since the recording started, or 0 while none runs. */
    public long getRecordingTime() {
        return isRecording() ? SystemClock.elapsedRealtime() - recordingStartTime : 0;
    }
}
