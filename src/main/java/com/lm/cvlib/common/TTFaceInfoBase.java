/*
 * Holds one face's basic detection: box, score, pose angles, direction, eye distance, 106 landmark
 * points with visibility, and a bit set of facial actions. The private setters write into the
 * preallocated rect and arrays, dropping out-of-range indices and creating points on first use.
 * Each is-method tests one action bit, and getSensetimeDefAction moves every known bit one place
 * left into a second encoding.
 */
package com.lm.cvlib.common;

/**
 * @Description 用于存储单个人脸的基本检测结果，当前包括人脸区域、人脸角度以及得分。
 */
public class TTFaceInfoBase {

    /**
     * 人脸信息ID，在视频或直播流中的人脸ID
     */
    public int ID;

    /**
     * 人脸矩形区域用左上角和右下角两个坐标描述，0表示左，1表示上，2表示右，3表示下
     */
    public TTRect rect = new TTRect();

    /**
     * 人脸置信度
     */
    public float score;


    /**
     * 人脸旋转角度
     */
    public float pitch;

    /**
     * 人脸方向,(0:上  1:左  2:下  3:右)
     */
    public int faceDirection;

    /**
     * 眼间距
     */
    public float eye_dist;

    /**
     * 图像人脸信息，用3个欧拉角描述
     */
    public float yaw;

    /**
     * 人脸角度，用3个欧拉角描述
     */
    public float roll;


    /**
     * 106关键点的坐标数组
     */
    public TTPoint[] points_array = new TTPoint[106];

    /**
     * points关键点可见性检测结果
     */
    public float[] visibility_array = new float[106];

    /**
     * 人脸议题，在视频或直播流中的人脸动作
     */
    public int faceAction;


    /**
     * 设置人脸框坐标
     */
    private void setRect(int left, int top, int right, int bottom) {

        // Updates the existing rect object rather than replacing it.
        rect.setRect(left, top, right, bottom);
    }

        /**
     * 设置人脸点可见性
     *
     * @param i          索引
     * @param visibility 可见性数据
     */
    private void setVisibilitys(int i, float visibility) {
        // Indices outside 0 to 105 are dropped without error.
        if (i >= 0 && i < 106) {
            visibility_array[i] = visibility;
        }
    }

    /**
     * 设置人脸点点位数据
     *
     * @param x 坐标x
     * @param y 坐标y
     */
    private void setPoints(int i, float x, float y) {

        if (i >= 0 && i < 106) {
            // The points array starts all null, so a point is made on the first write to its index
            // and then reused.
            TTPoint point = points_array[i];
            if (point == null) {
                point = new TTPoint();
                points_array[i] = point;
            }
            point.setY(y);
            point.setX(x);
        }

    }


    /**
     * 眨眼
     *
     * @return 眨眼动作
     */
    public boolean isEyeBink() {
        // Tests only bit 0x01 of faceAction and ignores the other bits.
        return ((faceAction & 0x01) > 0);
    }


    /**
     * 嘴巴
     *
     * @return 嘴巴动作
     */
    public boolean isMouthOpen() {
        return ((faceAction & 0x02) > 0);
    }

    /**
     * 摇头
     *
     * @return 摇头动作
     */
    public boolean isHeadYaw() {
        return ((faceAction & 0x04) > 0);
    }


    /**
     * 点头动作
     *
     * @return 点头
     */
    public boolean isHeadPitch() {
        return ((faceAction & 0x08) > 0);
    }

    /**
     * 挑眉
     *
     * @return 挑眉
     */
    public boolean isBrowJump() {
        return ((faceAction & 0x10) > 0);
    }


    /**
     * 嘟嘴
     *
     * @return 嘟嘴
     */
    public boolean isMouthPout() {
        return ((faceAction & 0x20) > 0);
    }



    /**
     * 返回标准的face动作数据
     *
     * @return 动作数据
     */
    public int getSensetimeDefAction() {
        // Each of the six low bits doubles, e.g. faceAction 0x03 (blink and open mouth) becomes
        // 0x02 | 0x04 = 0x06, and bits above 0x20 are dropped.
        int ret = 0;
        if ((faceAction & 0x01) > 0) ret |= TT_FACEACTION_EYE_BLINK;
        if ((faceAction & 0x02) > 0) ret |= TT_FACEACTION_MOUTH_AH;
        if ((faceAction & 0x04) > 0) ret |= TT_FACEACTION_HEAD_YAW;
        if ((faceAction & 0x08) > 0) ret |= TT_FACEACTION_HEAD_PITCH;
        if ((faceAction & 0x10) > 0) ret |= TT_FACEACTION_BROW_JUMP;
        if ((faceAction & 0x20) > 0) ret |= TT_FACEACTION_MOUTH_POUT;
        return ret;
    }


    /**
     * Output values for the remap, each twice the matching input bit.
     */
    private static final int TT_FACEACTION_EYE_BLINK = 0x02;       ///< 眨眼
    private static final int TT_FACEACTION_MOUTH_AH = 0x04;       ///< 嘴巴大张
    private static final int TT_FACEACTION_HEAD_YAW = 0x08;       ///< 摇头
    private static final int TT_FACEACTION_HEAD_PITCH = 0x10;       ///< 点头
    private static final int TT_FACEACTION_BROW_JUMP = 0x20;       ///< 眉毛挑动
    private static final int TT_FACEACTION_MOUTH_POUT = 0x40;       ///< 嘟嘴


}
