/*
 * The activity calls reset and then start on resume, and stop on pause. Between those calls,
 * CameraView passes every preview frame to onFrame with the cached size, rotation, facing and
 * frame rate.
 */
package com.lanvolia.studio.main.shader;

import android.content.Context;
import android.graphics.PointF;

import com.lanvolia.studio.main.constant.Rotation;

/**
 * A face detector that the camera view hands its preview frames to.
 */
public interface IFaceDetector {
    void start(Context context);

    void stop();

    void reset();

    void setMode(int mode);

    void onFrame(int width, int height, Rotation rotation, boolean frontCamera, byte[] nv21Bytes, int fps);

    int getFaces(PointF[][] points, int maxCount, int orientation, int w, int h);
}
