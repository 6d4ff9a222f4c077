/*
 * Renders a shader effect that pins textures to chosen landmarks of detected faces and turns them
 * with each face. The constructor queues the configured images and an optional mask. onInitialized
 * looks up the uniforms once the program exists. onDrawArraysPre fills those uniforms each frame
 * from faceResult, so onInitialized must run before the first draw.
 */
package com.lemon.faceu.openglfilter.gpuimage.multiface;

import android.graphics.PointF;
import android.net.Uri;
import android.opengl.GLES20;

import com.lemon.faceu.openglfilter.gpuimage.config.BaseGpuFilter;
import com.lemon.faceu.sdk.utils.StringUtils;

public class CloneFaceFilter extends BaseGpuFilter {
    /**
     * One uniform handle per entry of config.faceRegions, in the same order, from uniforms named
     * location0, location1 and so on.
     */
    int[] locationLocations;
    /**
     * Handles for angle0 up to angle(angleCount-1); slot i carries the direction of detected face
     * i.
     */
    int[] angleLocations;
    int orientationLocation;
    /**
     * Sent for regions whose face is not detected, so the shader gets (0, 0) rather than an old
     * point.
     */
    PointF defaultPoint = new PointF(0, 0);

    FilterConfig config;
    String dirPath;

    public CloneFaceFilter(String _dirPath, FilterConfig cfg) {
        super(_dirPath, "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}", cfg.fragmentShader);
        config = cfg;
        dirPath = _dirPath;

        // Resource names are relative to dirPath, and each one becomes an input image in config
        // order.
        for (int i = 0; i < config.resourceNames.length; i++) {
            addImagePath(dirPath + "/" + config.resourceNames[i]);
        }

        if (!StringUtils.isEmpty(config.maskPath)) {
            setMaskUri(Uri.parse(dirPath + "/" + config.maskPath));
        }
        loadImages();
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        locationLocations = new int[config.faceRegions.size()];
        for (int i = 0; i < config.faceRegions.size(); i++) {
            locationLocations[i] = GLES20.glGetUniformLocation(programId, "location" + i);
        }

        angleLocations = new int[config.angleCount];
        for (int i = 0; i < config.angleCount; i++) {
            angleLocations[i] = GLES20.glGetUniformLocation(programId, "angle" + i);
        }

        // A lookup returns -1 when the shader has no such active uniform; only the orientation
        // handle is checked for that before use.
        orientationLocation = GLES20.glGetUniformLocation(programId, "m_orientation");
    }

    @Override
    protected void onDrawArraysPre(int textureId) {
        super.onDrawArraysPre(textureId);

        // Maps orientation 0, 1, 2, 3 to the shader codes 3, 1, 4, 2; any other value sends 0.
        int trueOrientation = 0;
        switch (orientation) {
            case 0:
                trueOrientation = 3;
                break;
            case 1:
                trueOrientation = 1;
                break;
            case 2:
                trueOrientation = 4;
                break;
            case 3:
                trueOrientation = 2;
                break;
        }
        if (-1 != orientationLocation) {
            setInteger(orientationLocation, trueOrientation);
        }

        for (int i = 0; i < locationLocations.length; i++) {
            FilterConfig.FaceRegion region = config.faceRegions.get(i);
            // faceIndex counts from 0, so with faceCount 2 a region for face 2 gets the default
            // point.
            if (region.faceIndex >= faceResult.faceCount) {
                setPoint(locationLocations[i], defaultPoint);
            } else {
                setFacePoint(locationLocations[i], region.faceIndex, region.pointIndex);
            }
        }

        float hx;
        float hy;
        // Angle slot i always follows detected face i, whatever config.faceRegions holds.
        for (int i = 0; i < angleLocations.length; i++) {
            if (i >= faceResult.faceCount) {
                setPoint(angleLocations[i], new PointF(0, 0));
            } else {
                // Each face needs at least 47 landmarks, since points 43 and 46 give the face
                // axis.
                PointF[] point = faceResult.getFacePoints(i);
                hx = point[43].x - point[46].x;
                hy = point[43].y - point[46].y;

                // angle between the face axis (point 46 to point 43) and the vertical
                float rotateAngle = (float) Math.acos((hy * (-1.0) + hx * 0.0)
                    / Math.sqrt((-1.0) * (-1.0) + 0.0 * 0.0) / Math.sqrt(hx * hx + hy * hy));
                // acos only yields 0 to pi, so the sign of hx chooses the side and the result
                // spans -pi to pi.
                if (0.0 > hx) {
                    rotateAngle = (float) -rotateAngle;
                }

                // sin(pi/2 - a) and cos(pi/2 - a) equal cos a and sin a. For example, hx 0 and hy
                // -10 give a = acos(1) = 0 and send (1, 0), while hx 10 and hy 0 give a = pi/2 and
                // send (0, 1).
                setPoint(angleLocations[i], new PointF((float) Math.sin(Math.PI / 2 - rotateAngle),
                    (float) Math.cos(Math.PI / 2 - rotateAngle)));
            }
        }
    }
}
