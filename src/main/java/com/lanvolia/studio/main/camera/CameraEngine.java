/*
 * Owns one android.hardware.Camera at a time, plus an optional MediaRecorder that borrows it. open
 * fills the shared cameraInfo and autoFocus fields. startPreview wires up the surface, the frame
 * callback and the face listener, and the focus, exposure and picture calls then act on the
 * running camera. startRecording unlocks the camera and hands it to a new recorder, and
 * stopRecording takes it back with lock. close always runs stopRecording first, so the camera is
 * relocked before it is released; a null camera field is the only open/closed flag.
 */
package com.lanvolia.studio.main.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Collections;

/**
 * Wraps the device's camera, android.hardware.Camera, and the MediaRecorder that films through
 * it. Every method but open, close and isCameraClosed needs the camera open.
 */
public class CameraEngine {
    /**
     * Null whenever no camera is open; isCameraClosed reads only this.
     */
    private Camera camera;
    /**
     * Every getCameraInfo call in open reuses this object, so after a search it holds the last
     * camera examined, which is the chosen one on success.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private boolean autoFocus;
    /**
     * Non-null for exactly as long as a recording runs, and the camera stays unlocked for that
     * whole span.
     */
    private MediaRecorder recorder;

    /**
     * A face that the camera found: score from 1 to 100, rect in the camera's -1000..1000 space.
     */
    public static class Face {
        public final int score;
        public final Rect rect;

        public Face(Camera.Face face) {
            score = face.score;
            // Keeps the same Rect object that Camera.Face holds rather than a new one.
            rect = face.rect;
        }
    }

    /**
     * Opens the first camera that faces that way (a Camera.CameraInfo facing); false when there is
     * none or it won't open.
     */
    public boolean open(int facing) {
        // Cameras are tried in id order, so with two back cameras the lower id wins.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, cameraInfo);
            if (cameraInfo.facing == facing) {
                try {
                    // A camera that is busy or refused makes Camera.open throw, and camera then
                    // keeps its previous value.
                    camera = Camera.open(id);
                } catch (RuntimeException e) {
                    return false;
                }
                // Read once at open; hasAutoFocus returns this cached answer without touching the
                // camera.
                autoFocus = camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO);
                return true;
            }
        }
        return false;
    }

    public void close() {
        if (camera == null) {
            return;
        }
        // Must come before release: stopRecording relocks the camera through this field, which is
        // nulled below.
        stopRecording();
        // Clearing the callback first stops frames from reaching the old listener while the
        // preview winds down.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    public boolean isCameraClosed() {
        return camera == null;
    }

    public Camera.CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public Camera.Parameters getParameters() {
        return camera.getParameters();
    }

    /** Whether the open camera, or the last one opened, can autofocus. */
    public boolean hasAutoFocus() {
        return autoFocus;
    }

    /**
     * (Re)starts the preview on holder, turned by displayOrientation degrees. Each frame goes to
     * previewCallback; the camera's own face detection, where it has one, reports to faceListener.
     */
    public void startPreview(SurfaceHolder holder, int displayOrientation, Camera.PreviewCallback previewCallback,
                             Camera.FaceDetectionListener faceListener) throws IOException {
        // Stopping first lets this also run on a live preview, as happens each time the surface
        // changes size.
        camera.stopPreview();
        camera.setDisplayOrientation(displayOrientation);
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(previewCallback);
        camera.setFaceDetectionListener(faceListener);
        camera.startPreview();
        // Face detection works on the running preview, so it starts after startPreview; a camera
        // that reports 0 detectable faces skips it, and faceListener is then never called.
        if (camera.getParameters().getMaxNumDetectedFaces() > 0) {
            camera.startFaceDetection();
        }
    }

    /**
     * Focuses, on area (in the camera's -1000..1000 space) where the camera takes focus areas.
     */
    public void autoFocus(Rect area, Camera.AutoFocusCallback callback) {
        Camera.Parameters params = camera.getParameters();
        if (params.getMaxNumFocusAreas() > 0) {
            // 1000 is the top of Camera.Area's 1..1000 weight range; with a single area the weight
            // has nothing to compete with.
            params.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            camera.setParameters(params);
        }
        // Focusing runs even when focus areas aren't supported; the camera then picks its own
        // region.
        camera.autoFocus(callback);
    }

    public void setExposureCompensation(int value) {
        Camera.Parameters params = camera.getParameters();
        // value is an index between getMinExposureCompensation and getMaxExposureCompensation, not
        // an EV amount; the activity passes minExposure plus the seek bar progress.
        params.setExposureCompensation(value);
        camera.setParameters(params);
    }

    /**
     * Takes a picture; jpeg gets it. The preview stops until startPreview runs again.
     */
    public void takePicture(Camera.PictureCallback jpeg) {
        // The null shutter and raw callbacks mean that only the compressed JPEG bytes are
        // delivered.
        camera.takePicture(null, null, jpeg);
    }

    /**
     * Films the camera and the microphone into an MPEG-4 file at path, at the preview's size.
     */
    public void startRecording(String path) throws IOException {
        // Read before unlock, while the camera still answers to this process.
        Camera.Size size = camera.getParameters().getPreviewSize();
        camera.unlock();
        // MediaRecorder needs its calls in this order: sources, then output format, then encoders,
        // size and file, then prepare and start.
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoSize(size.width, size.height);
        // The sensor's mounting angle, not the display rotation, is stored as the file's rotation
        // metadata.
        recorder.setOrientationHint(cameraInfo.orientation);
        recorder.setOutputFile(path);
        // If prepare or start throws, recorder stays set and the camera stays unlocked; the caller
        // must call stopRecording to release and relock.
        recorder.prepare();
        recorder.start();
    }

    /**
     * Ends the recording, if there is one, and gives the camera back to this engine.
     */
    public void stopRecording() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded; the file is then unusable anyway.
        }
        // Release runs even after a failed stop, so the recorder is always let go.
        recorder.release();
        recorder = null;
        // Relocks the camera that startRecording unlocked, so this process can use it again.
        camera.lock();
    }

    public boolean isRecording() {
        return recorder != null;
    }
}
