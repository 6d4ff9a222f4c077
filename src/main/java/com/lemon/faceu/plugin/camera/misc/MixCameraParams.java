package com.lemon.faceu.plugin.camera.misc;

/**
 * A beauty selection drawn by three shader passes (horizontal blur, vertical blur, mix), read
 * from the item's folder, with a 0..1 strength.
 */
public class MixCameraParams extends CameraParams {
    public String horizontalVertexShader;
    public String horizontalFragmentShader;
    public String verticalVertexShader;
    public String verticalFragmentShader;
    public String mixVertexShader;
    public String mixFragmentShader;

    public MixCameraParams(CameraParams base) {
        // Only the base fields are copied; the six shaders start null until read from the item's
        // folder.
        super(base);
    }
}
