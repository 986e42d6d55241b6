/*
 * Turns each accelerometer reading into its magnitude minus standard gravity, and calls the
 * listener when ten times that excess is above the threshold. After a reported shake, further
 * readings are ignored for one second. start registers with the sensor manager and stop
 * unregisters. The threshold is static, so a new value applies to every detector.
 */
package com.meltevel.flashblink;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Listens to the accelerometer and reports a shake when the acceleration beyond gravity passes the
 * threshold, given in tenths of m/s².
 */
public class ShakeDetector implements SensorEventListener {

    public interface ShakeListener {
        void onShake();
    }

    /**
     * Movements within this time of a shake belong to that shake.
     */
    private static final long SHAKE_GAP_MILLIS = 1000;
    private static int threshold;
    private final ShakeListener listener;
    private SensorManager sensorManager;
    /**
     * Starts one gap before zero so that the first shake is reported even right after boot: 0 -
     * (-1000) reaches the 1000 ms gap.
     */
    private long lastShakeMillis = -SHAKE_GAP_MILLIS;

    public ShakeDetector(ShakeListener listener) {
        this.listener = listener;
    }

    public static void setThreshold(int value) {
        threshold = value;
    }

    public void start(SensorManager sensorManager, int sensitivity) {
        threshold = sensitivity;
        this.sensorManager = sensorManager;
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        double acceleration = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
        long now = SystemClock.uptimeMillis();
        // Example: a threshold of 50 needs more than 5.0 m/s² beyond gravity; a reading of 15 m/s²
        // gives about 5.19, which times ten is 51.9 and passes.
        if (acceleration * 10 > threshold && now - lastShakeMillis >= SHAKE_GAP_MILLIS) {
            lastShakeMillis = now;
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
