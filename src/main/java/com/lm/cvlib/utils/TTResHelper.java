/*
 * Copies model and parameter files bundled in the app's assets under smash-sdk into the app's
 * private files directory at cvlib/smash-sdk, then passes each copied file's absolute path to one
 * shared LMDetector under an integer slot. Each public handle method follows the same path: return
 * at once if its static flag is set, ask isNewInstall whether the package was installed or updated
 * since that feature's last check, then call copyAssetsFile, which reuses an existing same-size
 * file only when the install is not new. A flag is set only when every copy for its feature
 * succeeds, so a failed feature is tried again on the next call. copyAssetsPath copies a whole
 * asset directory tree recursively.
 */
package com.lm.cvlib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.lm.cvlib.jni.LMDetector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * All members are static, so the flags and detector below are shared by every caller in the
 * process.
 */
public class TTResHelper {

    private static final String TAG = "TTResHelper";
    private static final String TT_TAG = "ttTag";
    /**
     * Used twice: as the asset folder prefix and as the last directory of the destination, so
     * asset smash-sdk/face/face_v1.model lands at files/cvlib/smash-sdk/face/face_v1.model.
     */
    private static final String TT_PATH = "smash-sdk";
    /**
     * Each asset path starts with a slash because it is appended directly to TT_PATH or to the
     * destination base directory.
     */
    private static final String TT_FACE_PARAM_ASSET_PATH = "/face/face_v1.model";
    private static final String TT_FACE_EXTR_PARAM_ASSET_PATH = "/face/face_extra_v1.model";
    private static final String TT_FACE_ATTR_PARAM_ASSET_PATH = "/face/face_attribute_v1.model";
    private static final String TT_HAIRNET_PARAM_ASSET_PATH = "/hairparser/hairnet.param";
    private static final String TT_HAND_DET_PARAM_ASSET_PATH = "/hand/hand_det.param";
    private static final String TT_HAND_KP_PARAM_ASSET_PATH = "/hand/hand_kp.param";
    private static final String TT_HAND_GES_PARAM_ASSET_PATH = "/hand/hand_gesture.param";
    private static final String TT_HAND_REG_PARAM_ASSET_PATH = "/hand/hand_box_reg.param";
    private static final String TT_PORTRAIT_PARAM_ASSET_PATH = "/portrait_matting/pm_mobile_v3_9w.param";
    private static final String TT_CUP_PARAM_ASSET_PATH = "/mug/det.param";
    private static final String TT_SKY_PARAM_ASSET_PATH = "/sky/weights_20180302.bin";
    private static final String TT_SLAM_PARAM_ASSET_PATH = "/slam/phoneParam.txt";
    private static final String TT_SKELETON_PARAM_ASSET_PATH = "/skeleton/skeleton.data";
    private static final String TT_CATFACE_PARAM_ASSET_PATH = "/catface/catface_v1.model";

    private static boolean hasHandlSTRes = false;
    /**
     * Per-feature flags: once true, the matching handle method returns true without touching
     * assets, preferences or the detector again.
     */
    private static boolean hasHandleTTFaceRes = false;
    private static boolean hasHandleTTFaceAttriRes = false;
    private static boolean hasHandleTTCatFaceRes = false;
    private static boolean hasHandleTTHandRes = false;
    private static boolean hasHandleTTHairRes = false;
    private static boolean hasHandleTTPmRes = false;
    private static boolean hasHandleTTMugRes = false;
    private static boolean hasHandleTTSkyRes = false;
    private static boolean hasHandleTTSlamRes = false;
    private static boolean hasHandleTTSkeletonRes = false;
    /**
     * Single detector shared by all handle methods; each setModelPath call pairs a slot number
     * with the path of a copied file.
     */
    private static LMDetector mLmDetector = new LMDetector();

    /**
     * With a files dir of /data/x/files this returns /data/x/files/cvlib/smash-sdk, with no
     * trailing slash.
     */
    private static String getCvlibPath(Context c) {
        return c.getFilesDir().getAbsolutePath() + "/cvlib/" + TT_PATH;
    }

    /**
     * Copies the face model to slot 9 and the extra face model to slot 11; both copies are
     * attempted even if the first fails.
     */
    public static boolean handleTtFaceRes(Context context) {
        if (hasHandleTTFaceRes) {
            return true;
        }
        // The tag becomes part of the preferences key, so each feature tracks its own last-copy
        // time.
        boolean isNewInstall = isNewInstall(context, TT_TAG + "face");
        CvlibLog.i(TAG, "handleTtFaceRes start, isNewInstall=" + isNewInstall);
        String path = getCvlibPath(context);
        String faceModelPath = path + TT_FACE_PARAM_ASSET_PATH;
        String faceExtraModelPath = path + TT_FACE_EXTR_PARAM_ASSET_PATH;

        // Negated because after an install or update the file is always overwritten, while
        // otherwise a same-size file on disk is reused.
        boolean copyFaceResult = copyAssetsFile(!isNewInstall, context, TT_PATH + TT_FACE_PARAM_ASSET_PATH, faceModelPath);
        if (copyFaceResult) {
            mLmDetector.setModelPath(9, faceModelPath);
        }
        CvlibLog.i(TAG, "copy " + faceModelPath + " " + copyFaceResult);

        // Not chained to copyFaceResult, so the extra model is still copied and registered when
        // the main model fails.
        boolean copyFaceExtraResult =  copyAssetsFile(!isNewInstall, context, TT_PATH + TT_FACE_EXTR_PARAM_ASSET_PATH, faceExtraModelPath);
        if (copyFaceExtraResult) {
            mLmDetector.setModelPath(11, faceExtraModelPath);
        }
        CvlibLog.i(TAG, "copy " + faceExtraModelPath + " " + copyFaceExtraResult);

        // Only a full success sets the flag; a partial result returns false and is retried next
        // call.
        hasHandleTTFaceRes = copyFaceResult && copyFaceExtraResult;
        return hasHandleTTFaceRes;
    }

    /**
     * Copies the face attribute model and registers it under slot 10.
     */
    public static boolean handleTtFaceAttriRes(Context context) {
        if (hasHandleTTFaceAttriRes) {
            return true;
        }
        boolean isNewInstall = isNewInstall(context, TT_TAG + "faceAttri");
        CvlibLog.i(TAG, "handleTtFaceAttriRes start, isNewInstall=" + isNewInstall);
        String path = getCvlibPath(context);
        String faceAttributePath = path + TT_FACE_ATTR_PARAM_ASSET_PATH;

        boolean copyFaceAttriResult =  copyAssetsFile(!isNewInstall, context, TT_PATH + TT_FACE_ATTR_PARAM_ASSET_PATH, faceAttributePath);
        if (copyFaceAttriResult) {
            mLmDetector.setModelPath(10, faceAttributePath);
        }
        CvlibLog.i(TAG, "copy " + faceAttributePath + " " + copyFaceAttriResult);

        hasHandleTTFaceAttriRes = copyFaceAttriResult;
        return hasHandleTTFaceAttriRes;

    }

    /**
     * Copies the cat face model and registers it under slot 16.
     */
    public static boolean handleTtCatFaceRes(Context context) {
        if (hasHandleTTCatFaceRes) {
            return true;
        }
        boolean isNewInstall = isNewInstall(context, TT_TAG + "catFace");
        CvlibLog.i(TAG, "handleTtCatFaceRes start, isNewInstall=" + isNewInstall);
        String path = getCvlibPath(context);
        String catFacePath = path + TT_CATFACE_PARAM_ASSET_PATH;

        boolean copyCatFaceResult =  copyAssetsFile(!isNewInstall, context, TT_PATH + TT_CATFACE_PARAM_ASSET_PATH, catFacePath);
        if (copyCatFaceResult) {
            mLmDetector.setModelPath(16, catFacePath);
        }
        CvlibLog.i(TAG, "copy " + catFacePath + " " + copyCatFaceResult);

        hasHandleTTCatFaceRes = copyCatFaceResult;
        return hasHandleTTCatFaceRes;
    }

    /**
     * Copies four hand files in order: detection (slot 13), box regression (12), gesture (14),
     * keypoints (15).
     */
    public static boolean handleTtHandRes(Context context) {
        if (hasHandleTTHandRes) {
            return true;
        }
        boolean isNewInstall = isNewInstall(context, TT_TAG + "hand");
        CvlibLog.i(TAG, "handleTtHandRes start, isNewInstall=" + isNewInstall);
        String path = getCvlibPath(context);

        String handDetPath = path + TT_HAND_DET_PARAM_ASSET_PATH;
        String handBoxRegPath = path + TT_HAND_REG_PARAM_ASSET_PATH;
        String handGesPath = path + TT_HAND_GES_PARAM_ASSET_PATH;
        String handKpPath = path + TT_HAND_KP_PARAM_ASSET_PATH;

        boolean copyHandDetResult = copyAssetsFile(!isNewInstall, context, TT_PATH + TT_HAND_DET_PARAM_ASSET_PATH, handDetPath);
        if (copyHandDetResult) {
            mLmDetector.setModelPath(13, handDetPath);
        }
        CvlibLog.i(TAG, "copy " + handDetPath + " " + copyHandDetResult);

        // Chained with && so once one hand copy fails, the later copies are skipped and their
        // slots are never set.
        boolean copyHandBoxRegResult = copyHandDetResult &&  copyAssetsFile(!isNewInstall, context, TT_PATH + TT_HAND_REG_PARAM_ASSET_PATH, handBoxRegPath);
        if (copyHandBoxRegResult) {
            mLmDetector.setModelPath(12, handBoxRegPath);
        }
        CvlibLog.i(TAG, "copy " + handBoxRegPath + " " + copyHandBoxRegResult);

        boolean copyHandGesResult = copyHandBoxRegResult && copyAssetsFile(!isNewInstall, context, TT_PATH + TT_HAND_GES_PARAM_ASSET_PATH, handGesPath);
        if (copyHandGesResult) {
            mLmDetector.setModelPath(14, handGesPath);
        }
        CvlibLog.i(TAG, "copy " + handGesPath + " " + copyHandGesResult);

        boolean copyHandKpResult = copyHandGesResult && copyAssetsFile(!isNewInstall, context, TT_PATH + TT_HAND_KP_PARAM_ASSET_PATH, handKpPath);
        if (copyHandKpResult) {
            mLmDetector.setModelPath(15, handKpPath);
        }
        CvlibLog.i(TAG, "copy " + handKpPath + " " + copyHandKpResult);

        // Because of the chaining, this equals copyHandKpResult alone.
        hasHandleTTHandRes = copyHandDetResult && copyHandBoxRegResult && copyHandGesResult && copyHandKpResult;

        return hasHandleTTHandRes;
    }

    /**
     * Copies the hairnet parameters and registers them under slot 2.
     */
    public static boolean handleTtHairRes(Context context) {
        if (hasHandleTTHairRes) {
            return true;
        }
        boolean isNewInstall = isNewInstall(context, TT_TAG + "hair");
        CvlibLog.i(TAG, "handleTtHairRes start, isNewInstall=" + isNewInstall);
        String path = getCvlibPath(context);
        String hairParamPath = path + TT_HAIRNET_PARAM_ASSET_PATH;

        boolean copyHairParamResult =  copyAssetsFile(!isNewInstall, context, TT_PATH + TT_HAIRNET_PARAM_ASSET_PATH, hairParamPath);
        if (copyHairParamResult) {
            mLmDetector.setModelPath(2, hairParamPath);
        }
        CvlibLog.i(TAG, "copy " + hairParamPath + " " + copyHairParamResult);

        hasHandleTTHairRes = copyHairParamResult;
        return hasHandleTTHairRes;
    }

    /**
     * Copies the portrait matting parameters and registers them under slot 3.
     */
    public static boolean handleTtPmRes(Context context) {
        if (hasHandleTTPmRes) {
            return true;
        }
        boolean isNewInstall = isNewInstall(context, TT_TAG + "pm");
        CvlibLog.i(TAG, "handleTtPmRes start, isNewInstall=" + isNewInstall);
        String path = getCvlibPath(context);
        String portraitPath = path + TT_PORTRAIT_PARAM_ASSET_PATH;

        boolean copyPortraitResult =  copyAssetsFile(!isNewInstall, context, TT_PATH + TT_PORTRAIT_PARAM_ASSET_PATH, portraitPath);
        if (copyPortraitResult) {
            mLmDetector.setModelPath(3, portraitPath);
        }
        CvlibLog.i(TAG, "copy " + portraitPath + " " + copyPortraitResult);

        hasHandleTTPmRes = copyPortraitResult;
        return hasHandleTTPmRes;
    }

    /**
     * Copies the mug detection parameters and registers them under slot 8.
     */
    public static boolean handleTtMugRes(Context context) {
        if (hasHandleTTMugRes) {
            return true;
        }
        boolean isNewInstall = isNewInstall(context, TT_TAG + "mug");
        CvlibLog.i(TAG, "handleTtMugRes start, isNewInstall=" + isNewInstall);
        String path = getCvlibPath(context);
        String cupParamPath = path + TT_CUP_PARAM_ASSET_PATH;

        boolean copyCupParamResult =  copyAssetsFile(!isNewInstall, context, TT_PATH + TT_CUP_PARAM_ASSET_PATH, cupParamPath);
        if (copyCupParamResult) {
            mLmDetector.setModelPath(8, cupParamPath);
        }
        CvlibLog.i(TAG, "copy " + cupParamPath + " " + copyCupParamResult);

        hasHandleTTMugRes = copyCupParamResult;
        return hasHandleTTMugRes;
    }

    /**
     * Copies the sky weights and registers them under slot 6.
     */
    public static boolean handleTtSkyRes(Context context) {
        if (hasHandleTTSkyRes) {
            return true;
        }
        boolean isNewInstall = isNewInstall(context, TT_TAG + "sky");
        CvlibLog.i(TAG, "handleTtSkyRes start, isNewInstall=" + isNewInstall);
        String path = getCvlibPath(context);
        String skyParamPath = path + TT_SKY_PARAM_ASSET_PATH;

        boolean copySkyParamResult =  copyAssetsFile(!isNewInstall, context, TT_PATH + TT_SKY_PARAM_ASSET_PATH, skyParamPath);
        if (copySkyParamResult) {
            mLmDetector.setModelPath(6, skyParamPath);
        }
        CvlibLog.i(TAG, "copy " + skyParamPath + " " + copySkyParamResult);

        hasHandleTTSkyRes = copySkyParamResult;
        return hasHandleTTSkyRes;
    }

    /**
     * Copies the slam phone parameters and registers them under slot 7.
     */
    public static boolean handleTtSlamRes(Context context) {
        if (hasHandleTTSlamRes) {
            return true;
        }
        boolean isNewInstall = isNewInstall(context, TT_TAG + "slam");
        CvlibLog.i(TAG, "handleTtSlamRes start, isNewInstall=" + isNewInstall);
        String path = getCvlibPath(context);
        String slamParamPath = path + TT_SLAM_PARAM_ASSET_PATH;

        boolean copySlamParamResult =  copyAssetsFile(!isNewInstall, context, TT_PATH + TT_SLAM_PARAM_ASSET_PATH, slamParamPath);
        if (copySlamParamResult) {
            mLmDetector.setModelPath(7, slamParamPath);
        }
        CvlibLog.i(TAG, "copy " + slamParamPath + " " + copySlamParamResult);

        hasHandleTTSlamRes = copySlamParamResult;
        return hasHandleTTSlamRes;
    }

    /**
     * Copies the skeleton data and registers it under slot 17.
     */
    public static boolean handleTtSkeletonRes(Context context) {
        if (hasHandleTTSkeletonRes) {
            return true;
        }
        boolean isNewInstall = isNewInstall(context, TT_TAG + "skeleton");
        CvlibLog.i(TAG, "handleTtSkeletonRes start, isNewInstall=" + isNewInstall);
        String path = getCvlibPath(context);
        String skeletonParamPath = path + TT_SKELETON_PARAM_ASSET_PATH;

        boolean copySkeletonParamResult =  copyAssetsFile(!isNewInstall, context, TT_PATH + TT_SKELETON_PARAM_ASSET_PATH, skeletonParamPath);
        if (copySkeletonParamResult) {
            mLmDetector.setModelPath(17, skeletonParamPath);
        }
        CvlibLog.i(TAG, "copy " + skeletonParamPath + " " + copySkeletonParamResult);

        hasHandleTTSkeletonRes = copySkeletonParamResult;
        return hasHandleTTSkeletonRes;
    }

    /**
     * Reports hasHandlSTRes, a flag that none of the handle methods above change.
     */
    public static boolean hasHandleStRes () {
        return hasHandlSTRes;
    }

    /**
     * Returns true on the first check for a tag, and again the first time after each package
     * update. Example: first call stores firstInstallTime 1000 and returns true; the next call
     * finds 1000 not below lastUpdateTime 1000 and returns false; after an update sets
     * lastUpdateTime to 5000, 1000 < 5000 returns true and stores 5000. The time is stored before
     * any copy runs, so after a failed copy the next process falls back to the size check.
     */
    private static boolean isNewInstall(Context context, String tag) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        boolean isNew = true;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            long thisFirstInstallTime = packageInfo.firstInstallTime;
            long thisLastUpdateTime = packageInfo.lastUpdateTime;

            // commit writes synchronously, so the stored time is on disk before the copy decision
            // is made.
            SharedPreferences sp = context.getSharedPreferences("smash-sdk-res-helper", Context.MODE_PRIVATE);
            long lastWholeCopyTime = sp.getLong("lastWholeCopyTime" + tag, -1);
            // -1 is the default for a missing key and marks a tag never seen before.
            if (lastWholeCopyTime == -1) {
                sp.edit().putLong("lastWholeCopyTime" + tag, thisFirstInstallTime).commit();
            } else if (lastWholeCopyTime < thisLastUpdateTime) {
                sp.edit().putLong("lastWholeCopyTime" + tag, thisLastUpdateTime).commit();
            } else {
                isNew = false;
            }
        } catch (Throwable t) {
            // On any error isNew stays true, so the caller overwrites its files instead of
            // trusting what is on disk.
            CvlibLog.e(TAG, "get install info" + " error", t);
        }
        return isNew;
    }

    /**
     * Returns true only when the asset is fully copied or an existing file is reused; any
     * Throwable, including a missing asset, yields false. The asset is opened first, so a missing
     * asset fails even if dst already exists.
     */
    private static boolean copyAssetsFile(boolean isCheckExist, Context context, String src, String dst) {
        boolean result = false;
        InputStream is = null;
        FileOutputStream fos = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        AssetManager assets = context.getAssets();
        try {
            is = assets.open(src);

            File outFile = new File(dst);
            // Creates cvlib/smash-sdk/<feature> on the first copy; FileOutputStream below would
            // fail without the directory.
            if (!outFile.getParentFile().exists()) {
                outFile.getParentFile().mkdirs();
            }
            // Compares the existing file's length with available() on the asset stream just
            // opened; on a match it returns true early, and the finally block still closes is.
            if (isCheckExist) {
                if (outFile.exists() && outFile.length() == is.available()) {
                    // target already present with matching size
                    result = true;
                    return result;
                }
            }
            bis = new BufferedInputStream(is);
            fos = new FileOutputStream(outFile);
            bos = new BufferedOutputStream(fos);
            byte[] buffer = new byte[8192];
            int count = 0;
            // read returns -1 at end of stream, ending the loop; a read of 0 bytes writes nothing
            // and continues.
            while ((count = bis.read(buffer, 0, buffer.length)) >= 0) {
                bos.write(buffer, 0, count);
            }
            // Flushed inside try so a write error here is caught and the method returns false
            // rather than true.
            bos.flush();
            CvlibLog.i(TAG, "copy assets file done ,src = " + src + ", dst = " + dst);
            result = true;
        } catch (Throwable t) {
            t.printStackTrace();
            CvlibLog.e(TAG, "copy assets file error , src = " + src + " ,dst = " + dst, t);
        } finally {
            // bos has already been flushed, so closing fos before bos loses no data; each close is
            // independent of the others.
            closeQuietly(is);
            closeQuietly(fos);
            closeQuietly(bis);
            closeQuietly(bos);
        }
        return result;
    }

    /**
     * Treats src as a directory when list returns entries, creating dst and recursing into each
     * entry; otherwise it copies src as one file. Passing "" as src copies the whole assets root,
     * for example entry smash-sdk goes to dst/smash-sdk.
     */
    public static boolean copyAssetsPath(boolean isCheckExist, Context context, String src, String dst) {
        boolean result = true;
        try {
            String[] files = context.getAssets().list(src);
            if (files != null && files.length > 0) {
                File dstFile = new File(dst);
                if (!dstFile.exists()) {
                    dstFile.mkdirs();
                }
                result = true;
                for (String file : files) {
                    // For the root, the child path is just the entry name, avoiding a leading
                    // separator that assets.open would not resolve.
                    if (!src.equals("")) {
                        // result && short-circuits, so after one failed entry the remaining
                        // entries are skipped and false is returned.
                        if (result && copyAssetsPath(isCheckExist, context, src + File.separator + file, dst + File.separator + file)) {
                            result = true;
                        } else {
                            result = false;
                        }
                    } else {
                        if (result && copyAssetsPath(isCheckExist, context, file, dst + File.separator + file)) {
                            result = true;
                        } else {
                            result = false;
                        }
                    }
                }
            } else {
                // A src whose listing is null or empty is copied as a single file, ending the
                // recursion.
                result =  copyAssetsFile(isCheckExist, context, src, dst);
            }
        } catch (Throwable t) {
            CvlibLog.e(TAG, "copy copyAssetsPath error , src = " + src + " ,dst = " + dst, t);
        }
        return result;
    }

    /**
     * Ignores null and prints any close error instead of throwing, so one failing close in a
     * finally block does not stop the next one.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }


}
