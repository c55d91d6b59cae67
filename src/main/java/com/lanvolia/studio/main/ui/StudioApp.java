/*
 * Process-wide state for the camera screen: the application Context and plain static boolean flags
 * that the activity, face detector and overlay read and write. onCreate runs before any activity
 * starts. The two HardCodeData init calls run before HardCodeHelper.initEffects.
 */
package com.lanvolia.studio.main.ui;

import android.app.Application;
import android.content.Context;

import com.lanvolia.studio.main.shader.hardcode.HardCodeData;
import com.lanvolia.studio.main.shader.hardcode.HardCodeHelper;

public class StudioApp extends Application {
    /**
     * Null until onCreate runs; it holds the Application, so it lives as long as the process.
     */
    private static Context context;

    /** Set by the face detector's listener once a frame counts as a face. */
    public static boolean faceDetected;
    /** Makes FaceDetector drop every frame. */
    public static boolean skipFaceDetection;
    public static boolean sessionActive;
    public static boolean previewing;
    /** True while the self-timer runs in video mode. */
    public static boolean countdownRecording;
    /** True while the self-timer runs in photo mode. */
    public static boolean countdownCapture;

    public static Context getContext() {
        return context;
    }

    /**
     * Stores the context first: DemoConstants needs it when it loads. Then re-extracts the
     * bundled effects.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        HardCodeData.initEffectItems();
        HardCodeData.initBeautyEffectItems();
        HardCodeHelper.initEffects(this);
    }
}
