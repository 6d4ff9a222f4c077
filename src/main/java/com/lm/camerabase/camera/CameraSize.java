/*
 * Holds the immutable width/height pair that CameraInfoRecorder copies in; toString prints it as
 * e.g. 1280x720.
 */
package com.lm.camerabase.camera;

/**
 * Camera sizes as the camera layer records them.
 */
public class CameraSize {
    public static class SizeInfo {
        public final int width;
        public final int height;

        public SizeInfo(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }
}
