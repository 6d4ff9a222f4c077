/*
 * Collects one frame's detection output: faces with their extra landmarks and attributes, hands,
 * an optional background mask and a native result pointer. The arrays are sized from TTCommon's
 * limits and start out with null slots. finalize frees the native pointer through a newly made
 * LMDetector when it is nonzero.
 */
package com.lm.cvlib.common;

import com.lm.cvlib.jni.LMDetector;

public class TTDetectResult {
    /**
     * 人脸检测结果数目
     */
    public int faceCount;
    /**
     * 基本人脸信息数组
     */
    public TTFaceInfoBase[] faceInfoBases = new TTFaceInfoBase[TTCommon.TT_MOBILE_HUMAN_ACTION_MAX_FACE_COUNT];
    /**
     * 人脸关键点信息
     */
    public TTFaceInfoExtra[] faceInfoExtras = new TTFaceInfoExtra[TTCommon.TT_MOBILE_HUMAN_ACTION_MAX_FACE_COUNT];
    /**
     * 人脸属性信息数组
     */
    public TTFaceAttributeInfo[] attributeInfos = new TTFaceAttributeInfo[TTCommon.TT_MOBILE_HUMAN_ACTION_MAX_FACE_COUNT];
    /**
     * 手信息数组
     */
    public TTHand[] hands = new TTHand[TTCommon.TT_MOBILE_HUMAN_ACTION_MAX_HAND_NUM];
    public int handCount;
    public byte[] cvBagMask;

    /**
     * Allocates the mask on first call as BgMask_W * BgMsk_H bytes, 128 * 224 = 28672 by default;
     * the static sizes are read only at that point, so changing them later does not resize an
     * existing mask.
     */
    private byte[] getCvBgMask() {
        if (cvBagMask == null) {
            cvBagMask = new byte[BgMask_W * BgMsk_H];
        }
        return cvBagMask;
    }

    /**
     * bg mask 宽
     */
    public static int BgMask_W = 128;
    /**
     * bg mask 高
     */
    public static int BgMsk_H = 224;
    /**
     * c结果的指针
     */
    public long cvResultHandle;

    public int faceAttributeCount;
    public int faceExtraCount;
    public int resultCode;

    public boolean hasCvBgMask;

    @Override
    protected void finalize() throws Throwable {
        // Zero means there is no native result, and resetting it afterwards keeps the pointer from
        // being freed twice.
        if (cvResultHandle != 0) {
            LMDetector lmDetector = new LMDetector();
            lmDetector.destroyLMResult(cvResultHandle);
            cvResultHandle = 0;
        }
        super.finalize();
    }
}
