/*
 * Groups the integer constants used across the detection types: limits on faces and hands, result
 * codes, clockwise rotation steps and pixel formats. The nested classes hold only static
 * constants, so callers read them as TTCommon.TTRstCode.TT_OK and so on without making instances.
 */
package com.lm.cvlib.common;

public class TTCommon {
    /**
     * Sets the length of the per-face arrays in TTDetectResult, so one result holds at most 10
     * faces.
     */
    public final static int TT_MOBILE_HUMAN_ACTION_MAX_FACE_COUNT = 10;    ///< 最大可检测人脸数
    /**
     * Sets the length of the hand arrays in TTDetectResult and TTHandAction.
     */
    public final static int TT_MOBILE_HUMAN_ACTION_MAX_HAND_NUM = 10;        ///< 手势可检测最大手数目

    /**
     * 错误码
     */
    public class TTRstCode {
        /**
         * Zero is success and every other code here is negative, so a check for a result below
         * zero catches each failure listed.
         */
        public final static int TT_OK = 0;                        ///< 成功
        public final static int TT_FAILED = -1;                    ///< 运行结果失败
        public final static int TT_SCALE_FAILED = -2;                    ///< 缩放结果失败
        public final static int TT_NULL = -3;                        ///< 结果为空
        public final static int TT_FILE_OPEN_FAILED = -4;                        ///< 文件打开失败
        public final static int TT_LOAD_MODEL_FAILED = -5;                        ///< 模型加载失败
        public final static int TT_MODEL_COMPUTE_FAILED = -6;                        ///< 模型计算失败
        public final static int TT_IMAGE_FORMAT_WRONG = -7;                        ///< 图像格式有误
        public final static int TT_IMAGE_ORIENT_WRONG = -8;                        ///< 图像旋转无效
        public final static int TT_NOT_IMPLEMENT = -9;                        ///< 功能未实现
        public final static int TT_MODEL_NOT_INIT = -10;                        ///< 模型为初始化
        public final static int TT_NULL_THRUSTOR = -11;                        ///< thrustor为空
        public final static int TT_CREATE_NET_FAIL = -14;                        ///< 创建net失败
        public final static int TT_GET_PARAM_FAIL = -13;                        ///< 获取输出失败
    }


    /**
     * 顺时针旋转
     */
    public class TTRotateType {
        /**
         * Each step is 90 degrees, so value times 90 gives the angle, e.g. 3 means 270 degrees
         * clockwise.
         */
        public final static int TT_CLOCKWISE_ROTATE_0 = 0;          ///< 不旋转
        public final static int TT_CLOCKWISE_ROTATE_90 = 1;          ///< 顺时针旋转90度
        public final static int TT_CLOCKWISE_ROTATE_180 = 2;          ///< 顺时针旋转180度
        public final static int TT_CLOCKWISE_ROTATE_270 = 3;          ///< 顺时针旋转270度
    }


    /**
     * 像素格式
     */
    public class TTPixelFormat {
        /**
         * Formats 0 and 1 use 4 bytes per pixel and 2 and 3 use 3, while NV12 is a full-size luma
         * plane followed by a half-size interleaved chroma plane.
         */
        public final static int kPixelFormat_RGBA8888 = 0;    ///< rgba像素格式
        public final static int kPixelFormat_BGRA8888 = 1;    ///< bgra像素格式
        public final static int kPixelFormat_BGR888 = 2;    ///< bgr像素格式
        public final static int kPixelFormat_RGB888 = 3;    ///< rgb像素格式
        public final static int kPixelFormat_NV12 = 4;    ///< yuv nv12格式
    }

}
