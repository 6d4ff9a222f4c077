/*
 * Defines the integer constants used by the cvlib Java layer: bit flags that choose which trackers
 * run, gesture and action codes, pixel formats, screen rotations, a result code and
 * tracking-parameter selectors. Gesture codes come in pairs: an LM_TRACKING_* index n and an
 * LM_ACTION_* mask equal to 1 << n, so several results fit in one int and can be tested with AND.
 * The LM_TRACKING_ENABLE_* codes continue the same index sequence, so they never reuse a gesture
 * index. Nothing here holds state.
 */
package com.lm.cvlib;

/**
 * Every member is a static final int initialised from a constant, so javac copies the value into
 * each class that reads it, and changing a value means recompiling those readers.
 */
public class CvlibDefinition {

    public static final int LM_TT_FACE_DETECT_INTERVAL = 1000;

    /*for track type*/
    public static final int LM_TT_HAIR = 512;
    /**
     * Track types are distinct powers of two from 8 to 8192, skipping 2048, so each one owns a
     * bit: LM_TT_HUMAN_FACE | LM_TT_HUMAN_HAND gives 40, and 40 & LM_TT_HUMAN_HAND is nonzero.
     */
    public static final int LM_TT_CAT_FACE = 64;

    public static final int LM_TT_MUG = 128;
    public static final int LM_TT_PORTRAIT = 256;


    /*for human gesture type,you can combine them as you like*/
    public static final int LM_TT_HUMAN_FACE = 8;
    public static final int LM_TT_HUMAN_FACEATTRIBUTE = 16;
    public static final int LM_TT_HUMAN_HAND = 32;


    public static final int LM_TT_SLAM = 4096;
    public static final int LM_TT_SKELETON = 8192;
    public static final int LM_TT_SKY = 1024;

    /*default*/
    public static final int LM_ST_HUMAN_FACE = 1;
    /**
     * LM_ST_* flags use bits 1, 2 and 4, all below the lowest LM_TT bit of 8, so the two groups
     * never set the same bit.
     */
    public static final int LM_ST_HUMAN_FACEATTRIBUTE = 1 << 1;
    public static final int LM_ST_HUMAN_HAND = 1 << 2;

    /**
     * Unlike the flags around them, these two are plain selectors numbered 0 and 1, not bits, so
     * ORing them has no meaning.
     */
    public static final int LM_ST_FACE_MODEL = 0;
    public static final int LM_ST_FACEATTRI_MODEL = 1;

    /**
     * error code
     */
    public static class ResultCode {
        /**
         * Zero is the only result given a name here.
         */
        public static final int OK = 0;
    }

    public static class LMPixelFormatType {
        /**
         * Consecutive codes 0 to 4 that name channel order, not bit flags; GRAY is the
         * single-channel case.
         */
        public static final int ePixelFormat_RGBA8888 = 0;//<! RGBA color format
        public static final int ePixelFormat_BGRA8888 = 1;//<! BGRA color format
        public static final int ePixelFormat_BGR888 = 2;//<! BGR color format
        public static final int ePixelFormat_RGB888 = 3;//<! RGB color format
        public static final int ePixelFormat_GRAY = 4;//<! Gray scale


    }

    /**
     * screen orient
     */
    public static class LMScreenOrient {
        /**
         * Codes count clockwise quarter turns, so degrees / 90 gives the code (180 gives 2); 99
         * sits outside 0 to 3 to mark an unknown orientation.
         */
        public static final int eClockwiseRotate_Unknown = 99;
        public static final int eClockwiseRotate_0 = 0;
        public static final int eClockwiseRotate_90 = 1;
        public static final int eClockwiseRotate_180 = 2;
        public static final int eClockwiseRotate_270 = 3;

    }

    /**
     * gesture type,you can combine them as you like
     */
    //human face
    public static final int LM_TRACKING_HUMAN_EYE_BLINK   = 0x00;
    /**
     * LM_TRACKING_* values are consecutive indices, 0x00 to 0x19 across face and hand gestures,
     * not bit flags.
     */
    public static final int LM_TRACKING_HUMAN_MOUTH_AH    = 0x01;
    public static final int LM_TRACKING_HUMAN_HEAD_YAW    = 0x02;
    public static final int LM_TRACKING_HUMAN_HEAD_PITCH  = 0x03;
    public static final int LM_TRACKING_HUMAN_BROW_JUMP   = 0x04;
    public static final int LM_TRACKING_HUMAN_MOUTH_POUT  = 0x05;

    /**
     * Each action mask is 1 << its tracking index: blink at index 0 gives 0x01 and pout at index 5
     * gives 0x20.
     */
    public static final int LM_ACTION_HUMAN_EYE_BLINK   = 0x01;
    public static final int LM_ACTION_HUMAN_MOUTH_AH    = 0x02;
    public static final int LM_ACTION_HUMAN_HEAD_YAW    = 0x04;
    public static final int LM_ACTION_HUMAN_HEAD_PITCH  = 0x08;
    public static final int LM_ACTION_HUMAN_BROW_JUMP   = 0x10;
    public static final int LM_ACTION_HUMAN_MOUTH_POUT  = 0x20;

    //for human hand detect
    public static final int LM_TRACKING_HUMAN_HAND_HEART_A            = 0x06;
    public static final int LM_TRACKING_HUMAN_HAND_HEART_B            = 0x07;
    public static final int LM_TRACKING_HUMAN_HAND_HEART_C            = 0x08;
    public static final int LM_TRACKING_HUMAN_HAND_HEART_D            = 0x09;
    public static final int LM_TRACKING_HUMAN_HAND_OK                 = 0x0A;
    public static final int LM_TRACKING_HUMAN_HAND_PALM               = 0x0B;
    public static final int LM_TRACKING_HUMAN_HAND_GOOD               = 0x0C;
    public static final int LM_TRACKING_HUMAN_HAND_BAD                = 0x0D;
    public static final int LM_TRACKING_HUMAN_HAND_ROCK               = 0x0E;
    public static final int LM_TRACKING_HUMAN_HAND_NAMASTE            = 0x0F;
    public static final int LM_TRACKING_HUMAN_HAND_PALM_UP            = 0x10;
    public static final int LM_TRACKING_HUMAN_HAND_FIST               = 0x11;
    public static final int LM_TRACKING_HUMAN_HAND_SINGLE_FINGER_UP   = 0x12;
    public static final int LM_TRACKING_HUMAN_HAND_DOUBLE_FINGER_UP   = 0x13;
    public static final int LM_TRACKING_HUMAN_HAND_VICTORY            = 0x14;
    public static final int LM_TRACKING_HUMAN_HAND_BIG_V              = 0x15;
    public static final int LM_TRACKING_HUMAN_HAND_PHONE_CALL         = 0x16;
    public static final int LM_TRACKING_HUMAN_HAND_BEG                = 0x17;
    public static final int LM_TRACKING_HUMAN_HAND_THANK              = 0x18;
    public static final int LM_TRACKING_HUMAN_HAND_TWO_INDEX_FINGER   = 0x19;







    /**
     * Hand masks keep the same rule: OK has index 0x0A, and 1 << 10 = 0x400. The last one, two
     * index fingers at index 25, gives 0x2000000, which still fits in a 32-bit int. Blink together
     * with OK combines to 0x401.
     */
    public static final int LM_ACTION_HUMAN_HAND_HEART_A              = 0x40;
    public static final int LM_ACTION_HUMAN_HAND_HEART_B              = 0x80;
    public static final int LM_ACTION_HUMAN_HAND_HEART_C              = 0x100;
    public static final int LM_ACTION_HUMAN_HAND_HEART_D              = 0x200;
    public static final int LM_ACTION_HUMAN_HAND_OK                   = 0x400;
    public static final int LM_ACTION_HUMAN_HAND_PALM                 = 0x800;
    public static final int LM_ACTION_HUMAN_HAND_GOOD                 = 0x1000;
    public static final int LM_ACTION_HUMAN_HAND_BAD                  = 0x2000;
    public static final int LM_ACTION_HUMAN_HAND_ROCK                 = 0x4000;
    public static final int LM_ACTION_HUMAN_HAND_NAMASTE              = 0x8000;
    public static final int LM_ACTION_HUMAN_HAND_PALM_UP              = 0x10000;
    public static final int LM_ACTION_HUMAN_HAND_FIST                 = 0x20000;
    public static final int LM_ACTION_HUMAN_HAND_SINGLE_FINGER_UP     = 0x40000;
    public static final int LM_ACTION_HUMAN_HAND_DOUBLE_FINGER_UP     = 0x80000;
    public static final int LM_ACTION_HUMAN_HAND_VICTORY              = 0x100000;
    public static final int LM_ACTION_HUMAN_HAND_BIG_V                = 0x200000;
    public static final int LM_ACTION_HUMAN_HAND_PHONE_CALL           = 0x400000;
    public static final int LM_ACTION_HUMAN_HAND_BEG                  = 0x800000;
    public static final int LM_ACTION_HUMAN_HAND_THANK                = 0x1000000;
    public static final int LM_ACTION_HUMAN_HAND_TWO_INDEX_FINGER     = 0x2000000;

    //cat face actions
    public static final int LM_ACTION_CAT_OPEN_LEFT_EYE   = 0x01;
    public static final int LM_ACTION_CAT_OPEN_RIGHT_EYE  = 0x02;
    public static final int LM_ACTION_CAT_OPEN_MOUTH      = 0x04;


    public static final int LM_HAND_KEYPOINT     = 0x1;


    /**
     * VIDEO takes 0x1A = 26, one past the last gesture index of 25, and IMAGE takes 27, so these
     * mode codes follow the gesture indices without overlapping them.
     */
    public static final int LM_TRACKING_ENABLE_VIDEO      = 0x1A;
    public static final int LM_TRACKING_ENABLE_IMAGE      = 0x1B;

    /**
     * Feature switches are offsets from VIDEO that start at +2, because +1 is already IMAGE: FACE
     * is 28, and the list runs up to HAND_KEYPOIN at 26 + 11 = 37.
     */
    public static final int LM_TRACKING_ENABLE_FACE         = LM_TRACKING_ENABLE_VIDEO + 2;
    public static final int LM_TRACKING_ENABLE_FACE_EXTRA   = LM_TRACKING_ENABLE_VIDEO + 3;
    public static final int LM_TRACKING_ENABLE_HAND         = LM_TRACKING_ENABLE_VIDEO + 4;
    public static final int LM_TRACKING_ENABLE_EYEBALL      = LM_TRACKING_ENABLE_VIDEO + 5;
    public static final int LM_TRACKING_ENABLE_IRISH        = LM_TRACKING_ENABLE_VIDEO + 6;
    public static final int LM_TRACKING_ENABLE_EYE          = LM_TRACKING_ENABLE_VIDEO + 7;
    public static final int LM_TRACKING_ENABLE_BROW         = LM_TRACKING_ENABLE_VIDEO + 8;
    public static final int LM_TRACKING_ENABLE_MOUTH        = LM_TRACKING_ENABLE_VIDEO + 9;
    public static final int LM_TRACKING_ENABLE_FACE_240_EXTRA         = LM_TRACKING_ENABLE_VIDEO + 10;
    public static final int LM_TRACKING_ENABLE_HAND_KEYPOIN   = LM_TRACKING_ENABLE_VIDEO + 11;


    /**
     * 0x800 is 2048, the one power of two between LM_TT_SKY and LM_TT_SLAM that no track type
     * uses.
     */
    public static final int LM_APPLE_ARKIT                               = 0x800; //for ios arkit




    /*for tracking param type*/
    public static final int LM_TT_HAIR_PARAM = 2;
    /**
     * Parameter selectors are plain codes that use each value from 2 through 17 once. They are
     * listed out of numeric order, and CATFACE is written in hex as 0x10 = 16.
     */
    public static final int LM_TT_PORTRAIT_PARAM = 3;
    public static final int LM_TT_PORTRAIT_METAL_PARAM = 4;
    public static final int LM_TT_PORTRAIT_METAL_SHADER = 5;
    public static final int LM_TT_SLAM_PARAM = 7;
    public static final int LM_TT_SKY_PARAM = 6;
    public static final int LM_TT_MUG_PARAM = 8;
    public static final int LM_TT_FACE_PARAM = 9;
    public static final int LM_TT_CATFACE_PARAM = 0x10;
    public static final int LM_TT_FACEATTRI_PARAM = 10;
    public static final int LM_TT_FACE_EXTRA_PARAM = 11;
    public static final int LM_TT_HAND_DETETION_PARAM = 13;
    public static final int LM_TT_HAND_REG_PARAM = 12;
    public static final int LM_TT_HAND_GESTURE_PARAM = 14;
    public static final int LM_TT_HAND_KEYPOINT_PARAM = 15;
    public static final int LM_TT_SKELETON_PARAM = 17;


}
