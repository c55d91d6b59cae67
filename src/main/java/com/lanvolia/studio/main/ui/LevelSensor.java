/*
 * Keeps the latest accelerometer reading and turns it into tilt only on request. start and stop
 * register and unregister the listener around the activity's lifecycle. onSensorChanged just
 * copies values, and update() must be called to write roll and pitch into the activity's public
 * fields.
 */
package com.lanvolia.studio.main.ui;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reads the phone's tilt from the accelerometer while the activity runs.
 */
public class LevelSensor implements SensorEventListener {
    private final CameraPreviewActivity activity;
    private final SensorManager sensorManager;
    /** The last accelerometer reading: x, y, z. */
    private final float[] gravity = new float[3];

    public LevelSensor(CameraPreviewActivity activity) {
        this.activity = activity;
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            // With no accelerometer nothing registers, gravity stays all zeros, and update yields
            // 0 for both angles, since atan2(0, 0) is 0.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    /**
     * Writes the last reading into the activity's pitch and roll, in degrees; both are 0 with
     * the phone upright.
     */
    public void update() {
        float x = gravity[0];
        float y = gravity[1];
        float z = gravity[2];
        // Angle of gravity within the screen plane: upright (x 0, y 9.8) gives 0, and turned on
        // its side (x 9.8, y 0) gives 90.
        activity.roll = Math.toDegrees(Math.atan2(x, y));
        // Lying flat face up (z 9.8, x and y 0) gives 90.
        activity.pitch = Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y)));
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Copies only x, y and z; the reading includes motion as well as gravity.
        System.arraycopy(event.values, 0, gravity, 0, 3);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
