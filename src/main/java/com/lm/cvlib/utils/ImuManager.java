/*
 * Feeds motion sensor readings into a native detector instance. The constructor looks up the
 * default accelerometer, gyroscope, gravity and rotation-vector sensors. start registers this
 * object as the listener for each sensor present, at the fastest rate. Each event is then
 * forwarded through LMDetector.updateSLAMImuData with the handle given at construction. The mStart
 * flag gates forwarding, and stop clears it before unregistering. The handle is only borrowed:
 * nothing here destroys it.
 */
package com.lm.cvlib.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lm.cvlib.jni.LMDetector;

public class ImuManager implements SensorEventListener {

    /**
     * Stateless wrapper. Creating it also triggers LMDetector's static block, which loads the
     * native library.
     */
    private LMDetector mDetector = new LMDetector();
    private SensorManager mSensorManager;
    private Sensor mGyroscopeSensor;
    private Sensor mAcceleratorSeneor;
    private Sensor mGravitySensor;
    private Sensor mRotationVectorSensor;
    /**
     * Native instance handle. It must stay valid from start until stop, because every forwarded
     * event carries it.
     */
    private long mHandle;
    /**
     * Set by start and cleared by stop. Only events seen while it is true are forwarded.
     */
    private boolean mStart = false;

    public ImuManager(Context context, long handle) {
        mHandle = handle;
        // getDefaultSensor returns null when the device lacks a sensor type. Those fields stay
        // null, and every method below skips them.
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mGyroscopeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mAcceleratorSeneor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mGravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    }

    public boolean hasGyroscopeSensor() {
        return mGyroscopeSensor != null;
    }

    public boolean hasAcceleratorSeneor() {
        return mAcceleratorSeneor != null;
    }

    public boolean hasGravitySensor() {
        return mGravitySensor != null;
    }

    public boolean hasRotationVectorSensor() {
        return mRotationVectorSensor != null;
    }

    /**
     * mStart is set even if a registration throws partway, so sensors registered before the
     * failure still deliver.
     */
    public void start() {
        try {
            if (mAcceleratorSeneor != null) {
                mSensorManager.registerListener(this, mAcceleratorSeneor, SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (mGyroscopeSensor != null) {
                mSensorManager.registerListener(this, mGyroscopeSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (mGravitySensor != null) {
                mSensorManager.registerListener(this, mGravitySensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
            if (mRotationVectorSensor != null) {
                mSensorManager.registerListener(this, mRotationVectorSensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
        } catch (Throwable e) {
            CvlibLog.e("ImuManager", "registerListener fail", e);
        }
        mStart = true;
    }

    /**
     * Clearing mStart first drops events that arrive while unregistering. Each sensor is
     * unregistered in its own try, so one failure does not leave the rest registered. A field is
     * nulled only after its unregister succeeds. Afterwards the has methods return false for those
     * sensors, and a later start registers nothing for them.
     */
    public void stop() {
        mStart = false;
        try {
            if (mAcceleratorSeneor != null) {
                mSensorManager.unregisterListener(this, mAcceleratorSeneor);
                mAcceleratorSeneor = null;
            }
        } catch (Throwable e) {

        }

        try {
            if (mGyroscopeSensor != null) {
                mSensorManager.unregisterListener(this, mGyroscopeSensor);
                mGyroscopeSensor = null;
            }
        } catch (Throwable e) {

        }
        try {
            if (mGravitySensor != null) {
                mSensorManager.unregisterListener(this, mGravitySensor);
                mGravitySensor = null;
            }
        } catch (Throwable e) {

        }
        try {
            if (mRotationVectorSensor != null) {
                mSensorManager.unregisterListener(this, mRotationVectorSensor);
                mRotationVectorSensor = null;
            }
        } catch (Throwable e) {

        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mStart) {
            // Event timestamps are in nanoseconds, and dividing by 1e9 gives seconds:
            // 2,500,000,000 ns becomes 2.5.
            long timestamps = event.timestamp;
            switch (event.sensor.getType()) {
                // Acceleration values X, Y, or Z axis, including gravity.
                // Units are m/s^2.
                case Sensor.TYPE_ACCELEROMETER:
                    // A fresh 3-element array is built per event from the first three values, one
                    // per axis.
                    float[] gsensor = new float[]{event.values[0], event.values[1], event.values[2]};
                    if (mStart) {
                        mDetector.updateSLAMImuData(mHandle, gsensor, null, null, null,
                                LMDetector.LM_IMU_ACC, timestamps / 1000000000.0);
                    }
                    break;
                // Rate of rotation for the device around the X, Y, or Z axis.
                // Units are radians/second.
                case Sensor.TYPE_GYROSCOPE:
                    float[] gyroscope = new float[]{event.values[0], event.values[1], event.values[2]};
                    if (mStart) {
                        mDetector.updateSLAMImuData(mHandle, null, gyroscope, null, null,
                                LMDetector.LM_IMU_GYR, timestamps / 1000000000.0);
                    }
                    break;
                // Gravity vector values X, Y, or Z axis.
                // Units are m/s^2.
                case Sensor.TYPE_GRAVITY:
                    float[] gravity = new float[]{event.values[0], event.values[1], event.values[2]};
                    if (mStart) {
                        mDetector.updateSLAMImuData(mHandle, null, null, gravity, null,
                                LMDetector.LM_IMU_GRA, timestamps / 1000000000.0);
                    }
                    break;
                // Rotation vector, converted to a 3x3 rotation matrix.
                case Sensor.TYPE_ROTATION_VECTOR:
                    // getRotationMatrixFromVector fills a 9-element array as a row-major 3x3
                    // matrix, so orientation is sent as a matrix rather than the raw
                    // rotation-vector values.
                    float[] rotationMatrix9 = new float[9];
                    SensorManager.getRotationMatrixFromVector(rotationMatrix9, event.values);
                    if (mStart) {
                        mDetector.updateSLAMImuData(mHandle, null, null, null, rotationMatrix9,
                                LMDetector.LM_IMU_ORI, timestamps / 1000000000.0);
                    }
                    break;
                // Other sensor types are ignored.
                default:
                    break;
            }
        }
    }

    /**
     * Accuracy changes are ignored; readings are forwarded whatever their reported accuracy.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
