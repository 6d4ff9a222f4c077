/*
 * Reports high-quality capture as enabled only when the device compatibility config allows it with
 * a nonzero capture type and the static hqEnabled switch is on, and reports the feature as enabled
 * when account setting 20153 is 0.
 */
package com.lemon.faceu.plugin.camera.render;

import com.lemon.faceu.common.compatibility.CompatConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lm.fucamera.display.CaptureOptions;

public class CameraCapability extends CaptureOptions {

    /**
     * A process-wide switch that every instance reads, so setting it affects all instances at
     * once.
     */
    public static boolean hqEnabled = false;

    @Override
    public boolean isHqCaptureEnabled() {
        return CompatConfig.cameraInfo.hqCaptureEnabled &&
                CompatConfig.cameraInfo.hqCaptureType != 0 &&
                hqEnabled;
    }

    @Override
    public boolean isFeatureEnabled() {
        return (AppContext.getInstance().getAccount().getSettings().getInt(20153, 0) == 0);
    }
}
