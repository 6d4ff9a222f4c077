/*
 * Holds a mask of width * height bytes plus a result code, the same shape as TTHairParserResult
 * but backed by a heap buffer, not a direct one.
 */
package com.lm.cvlib.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TTPmResult {
    public ByteBuffer buffer;   ///< pm mask buffer数据
    public int outputWidth;     ///< mask的维度
    public int outputHeight;    ///< mask的维度
    public int resultCode;      ///< 返回码

    public TTPmResult(int outputWidth, int outputHeight) {
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        // Byte order only matters for multi-byte reads, since single mask bytes read the same
        // either way.
        buffer = ByteBuffer.allocate(outputWidth * outputHeight).order(ByteOrder.nativeOrder());
    }
}
