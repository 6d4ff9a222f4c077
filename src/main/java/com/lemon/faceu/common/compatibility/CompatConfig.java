package com.lemon.faceu.common.compatibility;

import android.os.Build;

/**
 * Per-device compatibility settings: defaults that suit most phones, adjusted in {@link #init()}.
 */
public class CompatConfig {
    public static class CameraConfig {
        /** Camera workarounds the camera layer applies, as bit flags; 0 for none. */
        public int cameraCompatFlag = 0;
    }

    public static class EncoderConfig {
        /** Record and compose with ffmpeg instead of MediaCodec. */
        public boolean useFfmpeg = false;
    }

    public static class SdkSelection {
        /** Which capture path the device uses: 0 system, 1 texture, 2 yuv. */
        public int value = 1;
    }

    public static class PreviewSize {
        /** Whether this fixed preview size replaces the one the camera config would pick. */
        public boolean enable = false;
        public int width;
        public int height;
    }

    public static class CameraInfo {
        public boolean hqCaptureEnabled = false;
        /** 0 none, else the high-quality capture path the device supports. */
        public int hqCaptureType = 0;
        public final PreviewSize frontPreviewSize = new PreviewSize();
        public final PreviewSize backPreviewSize = new PreviewSize();
        public int previewBufferCount = 3;
        /** Longest picture side for a normal capture. */
        public int defaultPictureSize = 1280;
        public int hqMaxSide = 2560;
        public int hq3xMaxSide = 3264;
        public boolean frontZsl = false;
        public boolean backZsl = false;

        /** Whether zero-shutter-lag capture works on the front (true) or back camera. */
        public boolean isSupportZsl(boolean front) {
            return front ? frontZsl : backZsl;
        }
    }

    public static class FeatureSwitch {
        public boolean enabled = false;
        public int value = 0;
    }

    public static final CameraConfig cameraConfig = new CameraConfig();
    public static final CameraInfo cameraInfo = new CameraInfo();
    /** The background compatibility filter of the effect chain. */
    public static final FeatureSwitch backgroundCompat = new FeatureSwitch();
    /** Extra effect features that weak devices go without. */
    public static final FeatureSwitch featureCompat = new FeatureSwitch();
    public static final EncoderConfig encoderConfig = new EncoderConfig();
    public static final SdkSelection current = new SdkSelection();

    public static void init() {
        // MediaCodec is dependable from Lollipop on; older devices encode with ffmpeg.
        encoderConfig.useFfmpeg = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }
}
