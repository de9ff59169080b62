/*
 * A lazily created singleton that wraps the system SensorManager and reports whether the three
 * motion sensors exist.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * What the device's sensors allow activity recognition to tell.
 */
public class Sensors {
    private static Sensors instance = null;

    private final SensorManager sensorManager;

    /**
     * synchronized so only one instance is ever made, and the application context keeps a
     * short-lived Context from being held by the static field.
     */
    public static synchronized Sensors getInstance(Context context) {
        if (instance == null) {
            instance = new Sensors(context.getApplicationContext());
        }
        return instance;
    }

    private Sensors(Context context) {
        sensorManager = context.getSystemService(SensorManager.class);
    }

    /**
     * Whether the device has the accelerometer, gyroscope and magnetometer that tell one motion from another.
     */
    public boolean hasAllActivityRecognitionSensors() {
        // All three sensors must be present; any one missing makes the result false.
        return sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null
                && sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
    }
}
