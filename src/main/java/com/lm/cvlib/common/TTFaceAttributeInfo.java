/*
 * Holds up to five attributes for one face, and toString joins the first attributeCount of them,
 * each followed by ", ".
 */
package com.lm.cvlib.common;

public class TTFaceAttributeInfo {
    /**
     * 属性检测结果数目
     */
    public int attributeCount;
    /**
     * 人脸属性信息 最大5-1
     */
    public TTAttribute[] attributes = new TTAttribute[TT_MOBILE_HUMAN_ACTION_MAX_FACE_ATTRIBUTE_COUNT];


    /**
     * 定义人脸属性结果的数目，为5
     */
    public static final int TT_MOBILE_HUMAN_ACTION_MAX_FACE_ATTRIBUTE_COUNT = 5;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // attributeCount must be at most 5 and the slots it covers must be non-null, or this
        // throws.
        for (int i = 0; i < attributeCount; i++) {
            sb.append(attributes[i].toString()).append(", ");
        }
        return sb.toString();
    }
}
