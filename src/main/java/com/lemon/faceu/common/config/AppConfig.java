/*
 * Holds mutable static strings for the release channel, the version code and storage paths. Every
 * path is built once, at class load, from the external storage root. Reassigning rootDir later
 * therefore does not move the fields derived from it.
 */
package com.lemon.faceu.common.config;

import android.os.Environment;

/**
 * The app's channel, version and directories. The directories sit under the external storage
 * root; logDir, cameraPath and noMediaDir are set again at start.
 */
public class AppConfig {
    /**
     * These are defaults until overwritten. DeviceCompat.getUpdateVersionCode reports VERSION_CODE
     * as is.
     */
    public static String CHANNEL = "DEBUG";
    public static int VERSION_CODE = 1;

    public static String externalStorageDir = Environment.getExternalStorageDirectory().getPath();
    /**
     * For example, with a root of /storage/emulated/0, rootDir is /storage/emulated/0/beauty and
     * cacheDir is /storage/emulated/0/beauty/cache.
     */
    public static String rootDir = externalStorageDir + "/beauty";
    public static String cacheDir = rootDir + "/cache";
    public static String imageDir = rootDir + "/image";
    public static String videoDir = rootDir + "/video";
    public static String audioDir = rootDir + "/audio";
    public static String downloadDir = rootDir + "/download";
    public static String modelDir = rootDir + "/model";
    public static String filterDir = rootDir + "/filter";
    public static String stickerResDir = rootDir + "/sticker";
    public static String fontDir = rootDir + "/font";
    public static String musicDir = rootDir + "/music";
    public static String effectDir = rootDir + "/effect";
    public static String configDir = rootDir + "/config";
    public static String shareDir = rootDir + "/share";
    public static String thumbDir = rootDir + "/thumb";
    public static String patchDir = rootDir + "/patch";
    public static String reportDir = rootDir + "/report";
    public static String tmpImageDir = rootDir + "/tmpimage";
    public static String tempDir = rootDir + "/temp";
    public static String userDataRoot = rootDir + "/user";
    public static String ANR_COPY_DIR = rootDir + "/anr";
    public static String EXPORT_DIR = rootDir + "/export";
    /**
     * This starts equal to rootDir itself, not a subfolder of it.
     */
    public static String noMediaDir = rootDir;
    public static String logDir = rootDir + "/logs";

    /**
     * This is the system camera folder, outside rootDir. PHOTO_DIR and primarySaveDir copy this
     * string at load and do not follow a later change to cameraPath.
     */
    public static String cameraPath = externalStorageDir + "/DCIM/Camera";
    public static String PHOTO_DIR = cameraPath;
    public static String primarySaveDir = cameraPath;
    public static String fallbackSaveDir = imageDir;
}
