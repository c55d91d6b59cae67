/*
 * The activity implements this, and its onFaceDetected sets StudioApp.faceDetected.
 */
package com.lanvolia.studio.main.shader.detect;

/**
 * Told by FaceDetector of each frame that it detects on.
 */
public interface FaceDetectorListener {
    void onFaceDetected();
}
