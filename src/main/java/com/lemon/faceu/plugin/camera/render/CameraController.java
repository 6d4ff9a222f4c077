/*
 * Declares the camera lifecycle, the GL surface to render into, raw preview frames with their size
 * and camera id, and filter, filter mode and orientation settings.
 */
package com.lemon.faceu.plugin.camera.render;

import android.opengl.GLSurfaceView;

import com.lemon.faceu.openglfilter.gpuimage.config.CompositeFilter;

public interface CameraController {


    void startCamera();

    void stopCamera();

    void releaseCamera();

    void setSurfaceView(GLSurfaceView surfaceView);

    void onPreviewFrame(byte[] data, int width, int height, int cameraId);

    void setFilter(CompositeFilter filter);

    void setFilterMode(String mode);

    void setOrientation(int orientation);

}
