/*
 * Holds a hair mask in a direct buffer of width * height bytes, e.g. 224 * 224 gives 50176 bytes,
 * along with a result code.
 */
package com.lm.cvlib.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TTHairParserResult {
    public ByteBuffer buffer;   ///< 头发mask buffer数据
    public int outputWidth;     ///< mask的维度
    public int outputHeight;    ///< mask的维度
    public int resultCode;      ///< 返回码

    public TTHairParserResult(int outputWidth, int outputHeight) {
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        // Direct allocation keeps the bytes outside the Java heap, where native code can reach
        // them by address.
        buffer = ByteBuffer.allocateDirect(outputWidth * outputHeight).order(ByteOrder.nativeOrder());
    }
}
