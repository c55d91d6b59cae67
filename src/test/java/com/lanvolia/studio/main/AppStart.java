/*
 * Helpers that start the launcher activity under Robolectric with one back camera registered and
 * camera and audio permissions granted. They then read what resulted: the camera object held by
 * the preview's engine, a bitmap drawn from the preview's parent view, and the distinct colours
 * inside a rectangle of that bitmap. Call launch first; the readers take the activity it returns.
 */
package com.lanvolia.studio.main;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.lanvolia.studio.main.glessential.CameraView;
import com.lanvolia.studio.main.ui.CameraPreviewActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

/**
 * Starts the app as Android's launcher would, on a device with one back camera and the
 * permissions granted, and reads what its screen shows.
 */
public class AppStart {

    /**
     * Finds the activity through the manifest's launch intent rather than by class and then casts
     * it, so the cast throws if the launcher activity is not a CameraPreviewActivity.
     */
    public static CameraPreviewActivity launch() throws ClassNotFoundException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The face-rectangle test in DrawPreviewTest checks positions that assume this 90-degree
        // orientation.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        CameraPreviewActivity activity = (CameraPreviewActivity) Robolectric
                .buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The host makes the preview's surface.
        CameraView cameraView = activity.getCameraView();
        // Uses the laid-out view size, so this must come after setup(), which measures and lays
        // out the views.
        shadowOf(cameraView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, cameraView.getWidth(), cameraView.getHeight());
        // Runs the work that the surface callback posted to the main thread before the activity is
        // handed back.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The device camera that the app opened. */
    public static Camera camera(CameraPreviewActivity activity) {
        // Reads the engine's field named camera by reflection, so renaming that field makes this
        // throw.
        return ReflectionHelpers.getField(activity.getCameraView().getCameraEngine(), "camera");
    }

    /** The app's screen below the status bar, in the preview's coordinates. */
    public static Bitmap screen(CameraPreviewActivity activity) {
        View root = (View) activity.getCameraView().getParent();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The colours of the pixels within area. */
    public static Set<Integer> colors(Bitmap screen, Rect area) {
        // Rect bounds are half-open: Rect(100, 20, 113, 40) reads 13 x 20 pixels. An empty rect
        // gives an empty set, and a rect past the bitmap's edge makes getPixel throw.
        Set<Integer> colors = new HashSet<>();
        for (int y = area.top; y < area.bottom; y++) {
            for (int x = area.left; x < area.right; x++) {
                colors.add(screen.getPixel(x, y));
            }
        }
        return colors;
    }
}
