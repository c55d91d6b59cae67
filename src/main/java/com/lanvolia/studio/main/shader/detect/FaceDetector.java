/*
 * Gates camera frames into a face-detection step and reports a face count through shared app
 * state. start() sets started and launches a one-shot thread whose run() copies started into
 * ready, and stop() clears both, so a stop that beats the thread leaves ready false. onFrame drops
 * frames unless the detector is ready, not processing, not paused and not globally skipped, then
 * records the frame size, rotation and camera side and calls detect, which notifies the listener.
 * getFaces reads the recorded dimensions and the saved picture or video size preferences.
 */
package com.lanvolia.studio.main.shader.detect;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.preference.PreferenceManager;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.lanvolia.studio.main.constant.Rotation;
import com.lanvolia.studio.main.shader.IFaceDetector;
import com.lanvolia.studio.main.ui.CameraPreviewActivity;
import com.lanvolia.studio.main.ui.PreferenceKeys;
import com.lanvolia.studio.main.ui.StudioApp;

/**
 * Gates camera frames for face detection. Frames are accepted only after the thread started in
 * start() has run and set ready, and until stop() clears it. onFrame, stop and that thread guard
 * this state with lock.
 */
public class FaceDetector implements IFaceDetector, Runnable {
    /**
     * Last accepted rotation as Rotation.asInt(), 0 until the first frame is recorded.
     */
    private int rotation = 0;
    /**
     * Width and height of the last recorded frame; -1 means no frame has been recorded since
     * construction or reset().
     */
    private int width = -1;
    private int height = -1;
    final Object lock = new Object();
    private boolean ready = false;
    private boolean processing = false;
    private int mode = 0;
    private FaceDetectorListener listener;
    private boolean paused = false;
    /**
     * Picks the front or back picture-size preference in getFaces; set only when updateFrameInfo
     * records a frame.
     */
    private boolean frontCamera;
    private boolean started = false;


    public FaceDetector(FaceDetectorListener listener) {
        this.listener = listener;
    }

    @Override
    public void start(Context context) {
        // ready turns true only when this thread runs, so frames that arrive before then are
        // dropped, and only if stop() has not come first.
        synchronized (lock) {
            started = true;
        }
        new Thread(this, "FaceDetector").start();
    }

    @Override
    public void stop() {
        synchronized (lock) {
            // Cancels a start whose thread has not run yet; else does nothing if the detector
            // never became ready.
            started = false;
            if (ready) {
                processing = false;
                ready = false;
                StudioApp.faceDetected = false;
                paused = false;
            }
        }
    }

    /**
     * Setting both sizes to -1 makes the next accepted frame always differ in updateFrameInfo, so
     * its full frame info is written.
     */
    @Override
    public void reset() {
        height = -1;
        width = -1;
        StudioApp.faceDetected = false;
    }

    @Override
    public void setMode(int mode) {
        updateMode(mode);
    }

    @Override
    public void onFrame(int width, int height, Rotation rotation, boolean frontCamera, byte[] nv21Bytes, int fps) {
        synchronized (lock) {
            if (!ready) {
                return;
            }
            if (processing) {
                return;
            }
            if (paused) {
                return;
            }
            if (StudioApp.skipFaceDetection) {
                return;
            }
            // Both calls run on the caller's thread while lock is held, so stop() waits until
            // detect and its listener callback have finished.
            updateFrameInfo(width, height, rotation, frontCamera);
            detect(nv21Bytes);
        }
    }

    @Override
    public int getFaces(PointF[][] points, int maxCount, int orientation, int w, int h) {
        // Synchronizes on the class object rather than lock, so it neither waits for nor blocks
        // onFrame and stop.
        synchronized (FaceDetector.class) {
            int screenWidth = ScreenUtils.getScreenWidth();
            if (screenWidth > this.height && orientation > this.width) {
                int previewHeight = this.height;
                int previewWidth = this.width;
            } else {
                int previewHeight = this.height;
                int previewWidth = this.width;
            }
            ConvertUtils.dp2px(5.0f);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(StudioApp.getContext());
            String cameraValue;
            if (frontCamera) {
                cameraValue = sp.getString(PreferenceKeys.frontPictureSizeKey(), " ");
            } else {
                cameraValue = sp.getString(PreferenceKeys.backPictureSizeKey(), " ");
            }
            // A saved picture size is two space-separated numbers; a missing one (default " ")
            // counts as full screen "fs", otherwise parseAspectRatio maps it to "1x1", "4x3" or
            // "fs".
            if (cameraValue.equals(" ")) {
                cameraValue = "fs";
            } else {
                cameraValue = parseAspectRatio(cameraValue);
            }
            // Video mode takes precedence over the picture aspect: VGA or 1:1 video on either
            // camera follows the same steps as the 1x1/4x3 picture branch below, and any other
            // video size follows the "fs" branch.
            if (CameraPreviewActivity.isVideoMode()) {
                String frontVideoSize = sp.getString(PreferenceKeys.frontVideoSizeKey(), "video_size_hd");
                String backVideoSize = sp.getString(PreferenceKeys.backVideoSizeKey(), "video_size_fhd");
                if (frontVideoSize.equals("video_size_vga")
                        || backVideoSize.equals("video_size_vga")
                        || frontVideoSize.equals("video_size_1_1")
                        || backVideoSize.equals("video_size_1_1")) {
                    ConvertUtils.dp2px(2.0f);
                    ConvertUtils.dp2px(7.0f);
                    if (com.lanvolia.studio.main.util.ScreenUtils.isTallScreen(CameraPreviewActivity.instance)
                            && screenWidth < this.height && orientation < this.width) {
                        int previewHeight = this.height;
                        int previewWidth = this.width;
                    }
                } else {
                    ConvertUtils.dp2px(2.0f);
                    if (com.lanvolia.studio.main.util.ScreenUtils.isTallScreen(CameraPreviewActivity.instance)) {
                        BarUtils.getStatusBarHeight();
                        if (!BarUtils.isNavBarVisible(CameraPreviewActivity.instance)) {
                            BarUtils.getNavBarHeight();
                        }
                    }
                }
            } else if (cameraValue.equals("fs")) {
                ConvertUtils.dp2px(2.0f);
                if (com.lanvolia.studio.main.util.ScreenUtils.isTallScreen(CameraPreviewActivity.instance)) {
                    BarUtils.getStatusBarHeight();
                    if (!BarUtils.isNavBarVisible(CameraPreviewActivity.instance)) {
                        BarUtils.getNavBarHeight();
                    }
                }
            } else {
                ConvertUtils.dp2px(2.0f);
                ConvertUtils.dp2px(7.0f);
                if (com.lanvolia.studio.main.util.ScreenUtils.isTallScreen(CameraPreviewActivity.instance)
                        && screenWidth < this.height && orientation < this.width) {
                    int previewHeight = this.height;
                    int previewWidth = this.width;
                }
            }
            // Every branch ends here, so the result is 1 whatever preferences and screen checks
            // were read above.
            return 1;
        }
    }

    @Override
    public void run() {
        // Marks the detector as ready to accept frames, unless stop() came first.
        synchronized (lock) {
            ready = started;
        }
    }

    /**
     * Called from onFrame with lock held; the listener is invoked synchronously once per accepted
     * frame.
     */
    public void detect(byte[] nv21) {
        processing = true;
        processing = false;
        listener.onFaceDetected();
    }

    /**
     * 1 while a face counts as detected (StudioApp.faceDetected), else 0.
     */
    public int getFaceCount() {
        return StudioApp.faceDetected ? 1 : 0;
    }

    public void updateMode(int mode) {
        if (mode == this.mode) {
            return;
        }
        this.mode = mode;
    }

    /**
     * Splits "W H" and classifies W/H within 0.05: "1080 1080" gives 1.0, so "1x1"; "1440 1080"
     * gives 1.333, so "4x3"; "1920 1080" gives 1.778, so "fs". Fewer than two tokens gives "4x3",
     * and non-numeric tokens make Integer.parseInt throw NumberFormatException. Double division
     * means H = 0 yields Infinity or NaN, and both fall through to "fs".
     */
    public String parseAspectRatio(String cameraValue) {
        String[] cameraSplits = cameraValue.split(" ");
        if (cameraSplits.length < 2) {
            return "4x3";
        }
        int width = Integer.parseInt(cameraSplits[0]);
        int height = Integer.parseInt(cameraSplits[1]);
        double ratio = width / (double) height;
        if (Math.abs(ratio - 1) < 0.05) {
            return "1x1";
        } else if (Math.abs(ratio - 1.33333333f) < 0.05) {
            return "4x3";
        } else {
            return "fs";
        }
    }


    public void updateFrameInfo(int width, int height, Rotation rotation, boolean frontCamera) {
        // Returns early when size and rotation both match, so a frame that differs only in
        // frontCamera does not update that field.
        if (this.width == width && this.height == height && this.rotation == rotation.asInt()) {
            return;
        }
        this.rotation = rotation.asInt();
        this.width = width;
        this.height = height;
        this.frontCamera = frontCamera;
    }

}
