package com.lm.camerabase.camera;

/**
 * What the camera layer knows of the open camera: facing, display rotation, preview format and
 * the preview and picture sizes in use.
 */
public class CameraInfo {
    public boolean frontFacing;
    /** Whether preview and pictures are shown mirrored. */
    public boolean mirrored;
    public int displayRotation;
    public int previewFormat;
    public int previewWidth;
    public int previewHeight;
    public int pictureWidth;
    public int pictureHeight;

    /**
     * The display rotation as a direction: 0, 1, 2 or 3 quarter turns.
     */
    public int getDirection() {
        // Integer division: 90 gives 1 and 270 gives 3. A value between quarter turns rounds down,
        // so 135 gives 1.
        return displayRotation / 90;
    }

    /**
     * Copies field by field, so a caller can change the result without touching the recorder's
     * record.
     */
    public CameraInfo copy() {
        CameraInfo info = new CameraInfo();
        info.frontFacing = frontFacing;
        info.mirrored = mirrored;
        info.displayRotation = displayRotation;
        info.previewFormat = previewFormat;
        info.previewWidth = previewWidth;
        info.previewHeight = previewHeight;
        info.pictureWidth = pictureWidth;
        info.pictureHeight = pictureHeight;
        return info;
    }

    @Override
    public String toString() {
        return "CameraInfo{front=" + frontFacing + ", mirrored=" + mirrored + ", rotation=" + displayRotation + ", format=" + previewFormat
                + ", preview=" + previewWidth + "x" + previewHeight + ", picture=" + pictureWidth + "x" + pictureHeight + '}';
    }
}
