/*
 * Holds hand detection output: a count, up to ten hand slots and a result code, and toString
 * prints the count and then every slot, nulls included.
 */
package com.lm.cvlib.common;

import java.util.Arrays;

public class TTHandAction {
    public int handCount;                     ///< 返回手信息个数
    public TTHand[] hands = new TTHand[TTCommon.TT_MOBILE_HUMAN_ACTION_MAX_HAND_NUM];   ///< 手上关键点信息
    public int resultCode;                      ///< 返回错误信息码

    @Override
    public String toString() {
        return handCount + ":" + Arrays.toString(hands);
    }
}
