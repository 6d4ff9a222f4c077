package com.lm.fucamera.display;

import com.lm.fucamera.camera.CameraDevice;

/**
 * An image provider fed by a camera device.
 */
public interface CameraImageProvider extends ImageProvider {
    /**
     * The camera device whose preview frames this provider turns into images.
     */
    CameraDevice getCameraDevice();
}
