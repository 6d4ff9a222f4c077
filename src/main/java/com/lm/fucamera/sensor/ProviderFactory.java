/*
 * Keeps one accelerometer listener per SensorManager and turns each reading into a quarter-turn
 * direction that getDirection returns to any thread. create reuses the shared provider while the
 * caller's context yields the same manager. Otherwise it unregisters the old listener and builds a
 * new provider. A null context gives a provider that never registers and stays at direction 0.
 */
package com.lm.fucamera.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lm.camerabase.detect.OrientationProvider;

/**
 * Makes the device-direction provider: gravity from the accelerometer, as quarter turns
 * (0 upright, 1 left side down, 2 upside down, 3 right side down).
 */
public class ProviderFactory {

    private static AccelerometerProvider shared;

    /** The provider every caller shares: one accelerometer listener for the device's sensors. */
    public static synchronized OrientationProvider create(Context context) {
        SensorManager manager = context == null ? null : (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Same manager as last time: the registered provider is reused, so repeated calls add no
        // listeners.
        if (shared == null || shared.manager != manager) {
            if (shared != null && shared.manager != null) {
                shared.manager.unregisterListener(shared);
            }
            shared = new AccelerometerProvider(manager);
        }
        return shared;
    }

    static class AccelerometerProvider implements OrientationProvider, SensorEventListener {
        private final SensorManager manager;
        /**
         * volatile because it is written on the sensor callback thread and read from others.
         */
        private volatile int direction = 0;

        AccelerometerProvider(SensorManager manager) {
            this.manager = manager;
            if (manager == null) {
                return;
            }
            Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        }

        @Override
        public int getDirection() {
            return direction;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            // The axis with the larger magnitude wins: x=-9, y=1 gives 3, and x=1, y=9.8 gives 0.
            // A tie with non-zero values goes to the y branch, and x=y=0 keeps the previous
            // direction.
            if (Math.abs(x) > Math.abs(y)) {
                direction = x > 0 ? 1 : 3;
            } else if (Math.abs(y) > 0) {
                direction = y > 0 ? 0 : 2;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
