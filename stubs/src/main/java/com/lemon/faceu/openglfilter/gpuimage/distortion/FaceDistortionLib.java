// Stand-in for the native face-distortion mesh library (libFaceDistortion), which is not available
// here. Meshes stay a full-screen quad and control parameters are never computed.
package com.lemon.faceu.openglfilter.gpuimage.distortion;

public class FaceDistortionLib {
    private long handle;

    public FaceDistortionLib() {
    }

    public long createFaceMeshHandle() {
        handle = 1;
        return handle;
    }

    public void computeFaceMesh(float[] points, FaceMesh mesh) {
    }

    /** Returns nonzero: no native library computed the parameters. */
    public int computeControlParams(float[] landmarks, int[] actions, int actionStride, float[] coeffs, int coeffStride,
                                    int[] symmetryOut, int symmetryStride, float[] stepOut, int stepStride, int count) {
        return -1;
    }
}
