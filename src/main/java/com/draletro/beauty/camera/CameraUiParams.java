package com.draletro.beauty.camera;

/**
 * Layout values of the camera page that its controllers share; the page sets them once the
 * preview is laid out.
 */
public class CameraUiParams {
    /** Distance in px from the top of the screen to the top of the camera preview. */
    public static int previewTopMargin = 0;
}
