/*
 * Plain holder of a device name and sensor and feature flags, passed to addDetection as setup
 * data.
 */
package com.lm.cvlib.jni;

public class LMSetupParam {
    public String diviceName;
    public boolean hasGyroscopeSensor;
    public boolean hasAcceleratorSeneor;
    public boolean hasGravitySensor;
    public boolean hasRotationVectorSensor;
    public boolean includeHandKeyPonint;
}
