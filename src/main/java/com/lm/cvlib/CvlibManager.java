/*
 * Wraps one native detector instance behind a builder-configured manager. Builder collects an
 * ability bitmask and a list of tracking ids. The constructor creates the native instance,
 * requests face ability if bit 8 is set, and pushes both configurations down. Ability and Track
 * are fluent editors over the shared mAbilityConfig bitmask and mTrackConfigArray set, and each
 * one's commit pushes that state to the native side. The doDetect variants fill one of three
 * reused result objects in turn. destroy stops the IMU, releases the native instance and frees any
 * native result handles the buffered results still hold.
 */
package com.lm.cvlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.SparseIntArray;

import com.lm.cvlib.common.TTDetectResult;
import com.lm.cvlib.jni.LMDetector;
import com.lm.cvlib.jni.LMSetupParam;
import com.lm.cvlib.utils.CvlibLog;
import com.lm.cvlib.utils.ImuManager;
import com.lm.cvlib.utils.TTResHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CvlibManager extends CvlibDefinition
{
    /**
     * Logging sink handed to setLogger, which forwards it to CvlibLog.setLog; one debug, one info
     * and two error variants.
     */
    public interface ICvlibLog
    {
        void d(String tag, String msg);

        void i(String tag, String msg);

        void e(String tag, String msg);

        void e(String tag, String msg, Throwable throwable);
    }

    private static final String TAG = "CvlibManager";

    private static final String DEVICE = Build.MODEL;
    /**
     * Tracking ids added by Builder.detectFace: 28 matches Track.setEnableFace, and 0 to 5 match
     * the eye blink through mouth pout setters.
     */
    private static final Integer[] DEFAULT_CONFIG = {28, 0, 1, 2, 3, 4, 5};
    /**
     * Number of result objects rotated by getDetectResult; a result returned by doDetect is reset
     * and overwritten by the third detection after it.
     */
    private int RST_BUFFER_LEN = 3;

    /**
     * Next slot getDetectResult hands out; it reaches 3 and is then wrapped back to 0.
     */
    private int mRstBufferIndex = 0;
    private TTDetectResult[] mRstBufferArray = new TTDetectResult[RST_BUFFER_LEN];
    private Context mContext;
    private ImuManager mImuManager;
    /**
     * Native instance pointer; 0 means creation failed or destroy has run. addAbility and
     * removeAbility test for 0, while the other native calls pass it as is.
     */
    private long mLMDetectorHandle;
    private LMDetector mJniDetector;
    /**
     * Caps error logging in the byte-array doDetect at 10 lines for the life of the manager.
     */
    private int mDoDetectErrorLogCount = 0;

    /**
     * Bitmask of abilities the native side accepted; bits 8, 16, 32, 64, 128, 256, 512, 1024, 4096
     * and 8192 each belong to one Ability setter.
     */
    private int mAbilityConfig;
    /**
     * Tracking ids stored as key equal to value; SparseIntArray keeps keys sorted, so duplicates
     * collapse and setTrackingConfig sends ids in ascending order.
     */
    private SparseIntArray mTrackConfigArray;

    private Ability mAbility;
    private Track mTrack;

    /**
     * The native instance is created before face ability is requested, because addAbility returns
     * false while the handle is 0. For ability 8 the face setter runs its resource check and
     * addDetection, then setAbilityConfig sends only the bits that were accepted.
     */
    private CvlibManager(Context context, int ability, List<Integer> track, boolean detectVideo)
    {
        mContext = context.getApplicationContext();
        mJniDetector = new LMDetector();
        mTrackConfigArray = new SparseIntArray();

        mAbility = new Ability(this);
        mTrack = new Track(this);

        long[] handles = new long[1];
        // createInstance writes the pointer into handles[0]; success needs both code 0 and a
        // nonzero handle.
        int code = mJniDetector.createInstance(handles, detectVideo);

        if (code == 0 && handles[0] != 0)
        {
            mLMDetectorHandle = handles[0];
            CvlibLog.i(TAG, "create LMDetector success，and use toutiao");
        }
        else
        {
            CvlibLog.i(TAG, "create LMDetector fail , code = " + code);
        }

        // Only bit 8 of ability is read here, and it is the only bit Builder sets.
        if ((ability & 8) > 0)
        {
            mAbility.setEnableTtFace(true);
        }

        // The list can hold duplicates, for example after detectFace twice; put with the same key
        // keeps one entry.
        for (Integer pair : track)
        {
            mTrackConfigArray.put(pair, pair);
        }

        setAbilityConfig();
        setTrackingConfig();
    }

    /**
     * The IMU is stopped first because ImuManager was built with this handle. Zeroing the handle
     * makes later addAbility and removeAbility return false. Freed result handles are zeroed, so a
     * second destroy does not free them again.
     */
    public void destroy()
    {
        startImu(false);

        mJniDetector.destroyInstance(mLMDetectorHandle);
        mLMDetectorHandle = 0;

        for (TTDetectResult result : mRstBufferArray)
        {
            if (result != null && result.cvResultHandle != 0)
            {
                mJniDetector.destroyLMResult(result.cvResultHandle);
                result.cvResultHandle = 0;
            }
        }
    }

    public Ability editAbility()
    {
        return mAbility;
    }

    /**
     * Returns true with no native call when any bit of abilityConfig is already set, and false
     * when there is no native instance. Otherwise the bits are recorded only when addDetection
     * returns 0. Example: mask 8, add 16 succeeds, and the mask becomes 24.
     */
    private boolean addAbility(int abilityConfig, LMSetupParam param)
    {
        boolean result;
        if ((mAbilityConfig & abilityConfig) > 0)
        {
            result = true;
        }
        else if (mLMDetectorHandle == 0)
        {
            result = false;
        }
        else
        {
            int code = mJniDetector.addDetection(mLMDetectorHandle, abilityConfig, param);

            result = (code == 0);
            if (result)
            {
                mAbilityConfig |= abilityConfig;
                CvlibLog.i(TAG, "addAbility success, type = " + abilityConfig);
            }
            else
            {
                CvlibLog.e(TAG, "addAbility fail, type = " + abilityConfig + ", code = " + code);
            }
        }
        return result;
    }

    /**
     * Returns true when none of the bits are set. The bits are cleared even when removeDetection
     * fails, so a later add retries natively. Example: mask 24, remove 8 gives 16.
     */
    private boolean removeAbility(int abilityConfig)
    {
        boolean result;
        if ((mAbilityConfig & abilityConfig) == 0)
        {
            result = true;
        }
        else if (mLMDetectorHandle == 0)
        {
            result = false;
        }
        else
        {
            int code = mJniDetector.removeDetection(mLMDetectorHandle, abilityConfig);
            mAbilityConfig &= ~abilityConfig;
            result = (code == 0);
            if (result)
            {
                CvlibLog.e(TAG, "removeAbility success , config = " + abilityConfig);
            }
            else
            {
                CvlibLog.e(TAG, "removeAbility fail, config = " + abilityConfig + ", code = " + code);
            }
        }
        return result;
    }

    /**
     * Sends the whole current mask; this is the step Ability.commit and the constructor rely on.
     */
    private void setAbilityConfig()
    {
        CvlibLog.d(TAG, "setAbilityConfig: " + mAbilityConfig);
        mJniDetector.setAbility(mLMDetectorHandle, mAbilityConfig);
    }

    /**
     * Only stages the change; nothing reaches native code until setTrackingConfig runs.
     */
    private void setEnableTrack(int track, boolean enable)
    {
        if (enable)
        {
            mTrackConfigArray.put(track, track);
        }
        else
        {
            mTrackConfigArray.delete(track);
        }
    }

    /**
     * Copies values in key order; an empty set sends a zero-length array, replacing whatever the
     * native side had.
     */
    private void setTrackingConfig()
    {
        int[] config = new int[mTrackConfigArray.size()];
        for (int i = 0; i < mTrackConfigArray.size(); i++)
        {
            config[i] = mTrackConfigArray.valueAt(i);
        }
        CvlibLog.d(TAG, "setTrackingConfig: " + Arrays.toString(config));
        mJniDetector.setTrackingConfig(mLMDetectorHandle, config);
    }

    public Track editTrack()
    {
        return mTrack;
    }

    /**
     * Calls 1, 2 and 3 use slots 0, 1 and 2; call 4 sees index 3, resets it to 0 and reuses slot
     * 0. Counts and the mask are cleared so the previous frame's data does not leak, and
     * resultCode stays -1 until the native call writes it. cvResultHandle is left as is; destroy
     * releases it.
     */
    private TTDetectResult getDetectResult()
    {
        if (mRstBufferIndex == RST_BUFFER_LEN)
        {
            mRstBufferIndex = 0;
        }
        int writeIndex = (mRstBufferIndex++) % RST_BUFFER_LEN;
        if (mRstBufferArray[writeIndex] == null)
        {
            mRstBufferArray[writeIndex] = new TTDetectResult();
        }

        TTDetectResult result = mRstBufferArray[writeIndex];

        result.faceCount = 0;
        result.cvBagMask = null;
        result.hasCvBgMask = false;
        result.resultCode = -1;
        result.faceAttributeCount = 0;
        result.handCount = 0;
        result.faceExtraCount = 0;

        return result;
    }

    /**
     * The native call takes width and height before orientation, unlike this method's parameter
     * order; the timestamp is wall-clock milliseconds.
     */
    public TTDetectResult doDetect(byte[] image, int pixelFormat, int orientation, int width, int height)
    {
        TTDetectResult result = getDetectResult();
        result.resultCode = mJniDetector.doDetectWithByte(result, mLMDetectorHandle, image, pixelFormat, width, height, orientation, System.currentTimeMillis());
        if (result.resultCode != 0 && mDoDetectErrorLogCount < 10)
        {
            mDoDetectErrorLogCount += 1;
            CvlibLog.e(TAG, "doDetect err = " + result.resultCode);
        }
        return result;
    }

    /**
     * A heap buffer goes through array(), which throws for read-only buffers or ones without an
     * accessible backing array. The direct path does no error logging.
     */
    public TTDetectResult doDetect(ByteBuffer imageBuffer, int format, int orientation, int width, int height)
    {
        TTDetectResult result;
        if (!imageBuffer.isDirect())
        {
            result = doDetect(imageBuffer.array(), format, orientation, width, height);
        }
        else
        {
            result = getDetectResult();
            result.resultCode = mJniDetector.doDetectWithBuffer(result, mLMDetectorHandle, imageBuffer, format, width, height, orientation, System.currentTimeMillis());
        }
        return result;
    }

    /**
     * Orientation is fixed at 0, and errors are not logged.
     */
    public TTDetectResult doDetect(Bitmap bitmap)
    {
        TTDetectResult result = getDetectResult();
        result.resultCode = mJniDetector.doDetectWithBitmap(result, mLMDetectorHandle, bitmap, 0, System.currentTimeMillis());
        return result;
    }

    /**
     * Static, so it is set once on CvlibLog rather than per manager.
     */
    public static void setLogger(ICvlibLog log)
    {
        CvlibLog.setLog(log);
    }

    /**
     * Forwarded only while the IMU is running, that is after startImu(true) or
     * setEnableSlam(true); the native call takes no handle.
     */
    public void updateSlamLocation(float x, float y)
    {
        if (mImuManager != null)
        {
            mJniDetector.updateSlamLocation(x, y);
        }
    }


    /**
     * Repeat calls are harmless: starting twice keeps one ImuManager, and stopping when none
     * exists does nothing. The ImuManager receives the handle current at start time.
     */
    public void startImu(boolean start)
    {
        if (start && mImuManager == null)
        {
            mImuManager = new ImuManager(mContext, mLMDetectorHandle);
            mImuManager.start();
        }
        if (!start && mImuManager != null)
        {
            mImuManager.stop();
            mImuManager = null;
        }
    }

    /**
     * Passes the interval under dynamic parameter key 1000 with no range check.
     */
    public void setTtFaceDetectInterval(int interval)
    {
        mJniDetector.setParamDynamic(mLMDetectorHandle, 1000, interval);
        CvlibLog.i(TAG, "setTtFaceDetectInterval " + interval);
    }

    /**
     * Same path as the interval, under key 1001; setEnableTtFace sets 1.6 on every enable.
     */
    public void setTtFaceSmoothLevel(float level)
    {
        mJniDetector.setParamDynamic(mLMDetectorHandle, 1001, level);
    }

    public void resize(int key, int width, int height)
    {
        mJniDetector.resize(mLMDetectorHandle, key, width, height);
    }

    /**
     * 9:16 and 3:4 both give 98 by 168; 1:1 and any other value give 128 by 128, since outHeight
     * keeps its initial value. Example: RATIO_3_4 leads to resize(8192, 98, 168).
     */
    public void resizeSkeleton(@Ratio int type)
    {
        int outWidth = 128;
        int outHeight = 128;
        switch (type)
        {
            case RATIO_9_16:
            case RATIO_3_4:
                outWidth = 98;
                outHeight = 168;
                break;
            case RATIO_1_1:
            default:
                outWidth = 128;
                break;
        }
        // 8192 is the skeleton ability key
        resize(8192, outWidth, outHeight);
    }

    /**
     * Source-only marker for the RATIO_* values; it names no allowed values, so the compiler does
     * not restrict the argument.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Ratio
    {
    }

    public static final int RATIO_9_16 = 0;
    public static final int RATIO_3_4 = 1;
    public static final int RATIO_1_1 = 2;

    /**
     * Fluent staging of tracking ids on the owning manager: each setter adds or removes one id,
     * and nothing takes effect until commit.
     */
    public static class Track
    {
        private CvlibManager manager;

        public Track(CvlibManager manager)
        {
            this.manager = manager;
        }

        public Track setEnableEyeBlink(boolean value)
        {
            manager.setEnableTrack(0, value);
            return this;
        }

        public Track setEnableMouthOpen(boolean value)
        {
            manager.setEnableTrack(1, value);
            return this;
        }

        public Track setEnableHeadYaw(boolean value)
        {
            manager.setEnableTrack(2, value);
            return this;
        }

        public Track setEnableHeadPitch(boolean value)
        {
            manager.setEnableTrack(3, value);
            return this;
        }

        public Track setEnableBrowJump(boolean value)
        {
            manager.setEnableTrack(4, value);
            return this;
        }

        public Track setEnableMouthPout(boolean value)
        {
            manager.setEnableTrack(5, value);
            return this;
        }

        /**
         * Stages id 26 only; it does not change the video or image mode chosen when the native
         * instance was created.
         */
        public Track setEnableVideo(boolean value)
        {
            manager.setEnableTrack(26, value);
            return this;
        }

        public Track setEnableImage(boolean value)
        {
            manager.setEnableTrack(27, value);
            return this;
        }

        public Track setEnableFaceExtra(boolean value)
        {
            manager.setEnableTrack(36, value);
            return this;
        }

        public Track setEnableFace(boolean value)
        {
            manager.setEnableTrack(28, value);
            return this;
        }

        public Track setEnableHand(boolean value)
        {
            manager.setEnableTrack(30, value);
            return this;
        }

        public Track setEnableIris(boolean value)
        {
            manager.setEnableTrack(32, value);
            return this;
        }

        public Track setEnableHandGood(boolean value)
        {
            manager.setEnableTrack(12, value);
            return this;
        }

        public Track setEnableHandPalm(boolean value)
        {
            manager.setEnableTrack(11, value);
            return this;
        }

        public Track setEnableHandLove(boolean value)
        {
            manager.setEnableTrack(6, value);
            return this;
        }

        public Track setEnableHandHoldUp(boolean value)
        {
            manager.setEnableTrack(16, value);
            return this;
        }

        public Track setEnableHandCongretulate(boolean value)
        {
            manager.setEnableTrack(24, value);
            return this;
        }

        public Track setEnableHandFingerheart(boolean value)
        {
            manager.setEnableTrack(9, value);
            return this;
        }

        public Track setEnableHandKeyPoint(boolean value)
        {
            manager.setEnableTrack(37, value);
            return this;
        }


        /**
         * Sends the full sorted set, replacing the previous native tracking config.
         */
        public void commit()
        {
            manager.setTrackingConfig();
        }
    }

    /**
     * Each enabling setter first runs a TTResHelper resource check; when that fails it returns
     * false and leaves the mask untouched. Otherwise addAbility calls addDetection immediately,
     * and commit then sends the mask through setAbility.
     */
    public static class Ability
    {
        private CvlibManager manager;

        public Ability(CvlibManager manager)
        {
            this.manager = manager;
        }

        /**
         * The three public face, attribute and hand setters delegate to private counterparts that
         * hold the logic.
         */
        public boolean setEnableFace(boolean enable)
        {
            return setEnableTtFace(enable);
        }

        public boolean setEnableFaceAttribute(boolean enable)
        {
            return setEnableTtFaceAttribute(enable);
        }

        public boolean setEnableHand(boolean enable)
        {
            return setEnableTtHand(enable);
        }


        /**
         * The smoothing level is set after addAbility whatever its result, including when face was
         * already enabled.
         */
        private boolean setEnableTtFace(boolean enable)
        {
            boolean result = false;
            if (enable)
            {
                if (!TTResHelper.handleTtFaceRes(manager.mContext))
                {
                    result = false;
                }
                else
                {
                    result = manager.addAbility(8, null);
                    manager.setTtFaceSmoothLevel(1.6f);
                }
            }
            else
            {
                result = manager.removeAbility(8);
            }
            return result;
        }

        private boolean setEnableTtFaceAttribute(boolean enable)
        {
            boolean result;

            if (enable)
            {
                if (!TTResHelper.handleTtFaceAttriRes(manager.mContext))
                {
                    result = false;
                }
                else
                {
                    result = manager.addAbility(16, null);
                }
            }
            else
            {
                result = manager.removeAbility(16);
            }

            return result;
        }

        private boolean setEnableTtHand(boolean enable)
        {
            boolean result;
            if (enable)
            {
                if (!TTResHelper.handleTtHandRes(manager.mContext))
                {
                    result = false;
                }
                else
                {
                    result = manager.addAbility(32, null);
                }
            }
            else
            {
                result = manager.removeAbility(32);
            }
            return result;
        }

        public boolean setEnableTtPortrait(boolean enable)
        {
            boolean result;

            if (enable)
            {
                if (!TTResHelper.handleTtPmRes(manager.mContext))
                {
                    result = false;
                }
                else
                {
                    result = manager.addAbility(256, null);
                }
            }
            else
            {
                result = manager.removeAbility(256);
            }
            return result;
        }

        public boolean setEnableTtHair(boolean enable)
        {
            boolean result;

            if (enable)
            {
                if (!TTResHelper.handleTtHairRes(manager.mContext))
                {
                    result = false;
                }
                else
                {
                    result = manager.addAbility(512, null);
                }
            }
            else
            {
                result = manager.removeAbility(512);
            }
            return result;
        }

        public boolean setEnableCatFace(boolean enable)
        {
            boolean result;

            if (enable)
            {
                if (!TTResHelper.handleTtCatFaceRes(manager.mContext))
                {
                    result = false;
                }
                else
                {
                    result = manager.addAbility(64, null);
                }
            }
            else
            {
                result = manager.removeAbility(64);
            }
            return result;
        }

        public boolean setEnableSky(boolean enable)
        {
            boolean result;
            if (enable)
            {
                if (!TTResHelper.handleTtSkyRes(manager.mContext))
                {
                    result = false;
                }
                else
                {
                    result = manager.addAbility(1024, null);
                }
            }
            else
            {
                result = manager.removeAbility(1024);
            }
            return result;
        }

        /**
         * The resource check comes first; on failure this returns false without starting the IMU.
         * The IMU starts before the param is built because the sensor flags are read from
         * mImuManager. Disabling stops the IMU before removing the ability.
         */
        public boolean setEnableSlam(boolean enable)
        {
            boolean result = false;
            if (enable)
            {
                if (TTResHelper.handleTtSlamRes(manager.mContext))
                {
                    manager.startImu(true);

                    LMSetupParam param = new LMSetupParam();

                    // Build.MODEL, captured once in DEVICE.
                    param.diviceName = DEVICE;
                    param.hasAcceleratorSeneor = manager.mImuManager.hasAcceleratorSeneor();
                    param.hasGravitySensor = manager.mImuManager.hasGravitySensor();
                    param.hasGyroscopeSensor = manager.mImuManager.hasGyroscopeSensor();
                    param.hasRotationVectorSensor = manager.mImuManager.hasRotationVectorSensor();

                    result = manager.addAbility(4096, param);
                }
            }
            else
            {
                manager.startImu(false);
                result = manager.removeAbility(4096);
            }
            return result;
        }

        public boolean setEnableMug(boolean enable)
        {
            boolean result;

            if (enable)
            {
                if (!TTResHelper.handleTtMugRes(manager.mContext))
                {
                    result = false;
                }
                else
                {
                    result = manager.addAbility(128, null);
                }
            }
            else
            {
                result = manager.removeAbility(128);
            }
            return result;
        }

        public boolean setEnableSkeleton(boolean enable)
        {
            boolean result;

            if (enable)
            {
                if (!TTResHelper.handleTtSkeletonRes(manager.mContext))
                {
                    result = false;
                }
                else
                {
                    result = manager.addAbility(8192, null);
                }
            }
            else
            {
                result = manager.removeAbility(8192);
            }
            return result;
        }


        public void commit()
        {
            manager.setAbilityConfig();
        }
    }

    /**
     * create passes mContext to the constructor, which calls getApplicationContext on it, so
     * context() must be called before create.
     */
    public static class Builder
    {
        private Context mContext;

        private List<Integer> mTrackingConfig = new ArrayList<>();
        private int mAbilityConfig;
        private boolean detectVideo = true;

        public Builder()
        {
        }

        public Builder context(Context context)
        {
            mContext = context.getApplicationContext();
            return this;
        }

        /**
         * Sets face bit 8 and appends the default ids; calling it twice duplicates list entries,
         * which the manager's set collapses.
         */
        public Builder detectFace()
        {
            mAbilityConfig |= 8;
            mTrackingConfig.addAll(Arrays.asList(CvlibManager.DEFAULT_CONFIG));

            return this;
        }

        /**
         * Default mode is already video. When both this and detectImage are called, the last call
         * sets the mode, yet both ids 26 and 27 stay in the list.
         */
        public Builder detectVideo()
        {
            mTrackingConfig.add(26);
            detectVideo = true;
            return this;
        }

        public Builder detectImage()
        {
            mTrackingConfig.add(27);
            detectVideo = false;
            return this;
        }

        /**
         * Each call builds a new manager with its own native instance from the current builder
         * state.
         */
        public CvlibManager create()
        {
            return new CvlibManager(mContext, mAbilityConfig, mTrackingConfig, detectVideo);
        }
    }
}
