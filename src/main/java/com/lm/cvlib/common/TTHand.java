package com.lm.cvlib.common;

/**
 * rect uses left, top, right, bottom; action is a bit mask of gestures.
 */
public class TTHand {
    public float score;                       ///< 检测出手的置信度
    public TTRect rect = new TTRect();                    ///< 检测到的手的矩形框
    public int action;                        ///< 检测出的手势

    public int id;

    public TTHand() {
    }

    private void setRect(int left, int top, int right, int bottom) {
        rect.setRect(left, top, right, bottom);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id=").append(id)
                .append(",action=").append(action)
                .append(",").append(rect.left)
                .append(",").append(rect.top)
                .append(",").append(rect.right)
                .append(",").append(rect.bottom);
        return sb.toString();
    }

    /**
     * Maps each input bit to a different output bit, for example 0x1000 (hand GOOD) becomes GOOD
     * 0x800 and 0x800 (hand PALM) becomes PALM 0x1000; bits not listed are dropped.
     */
    public int getSensetimeDefAction() {
        int ret = 0;
        if ((action & 0x1000) > 0) ret |= ST_MOBILE_HAND_GOOD;
        if ((action & 0x800) > 0) ret |= ST_MOBILE_HAND_PALM;
        if ((action & 0x40) > 0) ret |= ST_MOBILE_HAND_LOVE;
        if ((action & 0x10000) > 0) ret |= ST_MOBILE_HAND_HOLDUP;
        if ((action & 0x1000000) > 0) ret |= ST_MOBILE_HAND_CONGRATULATE;
        if ((action & 0x200) > 0) ret |= ST_MOBILE_HAND_FINGER_HEART;
        return ret;
    }


    private static final int ST_MOBILE_HAND_GOOD = 0x800;                  ///< 大拇指
    private static final int ST_MOBILE_HAND_PALM = 0x1000;                 ///< 手掌
    private static final int ST_MOBILE_HAND_LOVE = 0x4000;                 ///< 爱心手势
    private static final int ST_MOBILE_HAND_HOLDUP = 0x8000;               ///< 托手
    private static final int ST_MOBILE_HAND_CONGRATULATE = 0x20000;         ///< 恭贺（抱拳）
    private static final int ST_MOBILE_HAND_FINGER_HEART = 0x40000;         ///< 双手比心

}
