/*
 * Runs the app's start end to end with native graphics. One test calls the application's onCreate
 * and checks that it removes the local effect folder. It then launches through AppStart, feeds
 * preview frames and checks for a grid line on the saved screenshot. The other test starts the
 * activity without permissions and checks that the camera opens only after they are granted and
 * the activity resumes.
 */
package com.lanvolia.studio.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.preference.PreferenceManager;

import com.lanvolia.studio.main.shader.hardcode.DemoConstants;
import com.lanvolia.studio.main.ui.CameraPreviewActivity;
import com.lanvolia.studio.main.ui.PreferenceKeys;
import com.lanvolia.studio.main.ui.StudioApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: run it with `mvn -B test -Dtest=CameraAppStartTest`; it leaves the screen in
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraAppStartTest {

    @Test
    public void startsCameraAndDrawsOverlay() throws Exception {
        StudioApp app = (StudioApp) RuntimeEnvironment.getApplication();
        // Places a file in the local effect folder so the check after onCreate shows the whole
        // folder is removed, not just left absent.
        File stale = new File(DemoConstants.getLocalEffectPath(), "old/effect.png");
        stale.getParentFile().mkdirs();
        stale.createNewFile();
        // Robolectric has already created the application once, so this second call is the one
        // that runs with the stale file present.
        app.onCreate();
        assertFalse(new File(DemoConstants.getLocalEffectPath()).exists());

        // Saved before launch so the first drawn overlay already has a 3x3 grid. The final check
        // then expects more than one colour around x = 106, a third of the 320-pixel width.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PreferenceKeys.getGridKey(), "preference_grid_3x3").commit();
        CameraPreviewActivity activity = AppStart.launch();
        assertFalse(activity.getCameraView().getCameraEngine().isCameraClosed());
        assertTrue(shadowOf(AppStart.camera(activity)).isPreviewing());
        for (int i = 0; i < 3; i++) {
            // 640 * 480 * 3 / 2 = 460800 bytes, the size of one YUV 4:2:0 frame such as NV21 at
            // 640 x 480, which uses 12 bits per pixel.
            shadowOf(AppStart.camera(activity)).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        }
        Bitmap screen = AppStart.screen(activity);
        // The path is relative to the working directory; FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A grid line crosses x = 106 on the overlay.
        assertTrue(AppStart.colors(screen, new Rect(100, 20, 113, 40)).size() > 1);
    }

    @Test
    public void asksForPermissionsAndOpensTheCameraOnceGranted() {
        // A default CameraInfo has facing 0, which is CAMERA_FACING_BACK, so a back camera exists;
        // no permissions are granted this time.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<CameraPreviewActivity> controller = Robolectric.buildActivity(CameraPreviewActivity.class).setup();
        CameraPreviewActivity activity = controller.get();
        // The request must name the camera first and the microphone second, in one call.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(activity.getCameraView().getCameraEngine().isCameraClosed());

        // The user grants them in the dialog, which pauses the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // onRequestPermissionsResult is never delivered here, so the check below passes only if
        // resuming opens the camera once the permissions are held.
        controller.pause().resume();
        assertFalse(activity.getCameraView().getCameraEngine().isCameraClosed());
    }
}
