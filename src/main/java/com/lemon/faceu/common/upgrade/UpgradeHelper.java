package com.lemon.faceu.common.upgrade;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lemon.faceu.common.bitmap.FileUriUtil;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.events.UpdateResultEvent;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Date;

/**
 * The upgrade prompt's rules and the install of a downloaded package.
 */
public class UpgradeHelper {
    private static final String TAG = "UpgradeHelper";
    /** 1 once the user chose never to see the upgrade prompt again. */
    public static final String KEY_NEVER_SHOW = "sys_upgrade_never_show";
    /** Day start (millis) of the last day the prompt was allowed. */
    public static final String KEY_LAST_SHOW_DAY = "sys_upgrade_last_show_day";

    /**
     * Upgrade data from the global config: when it names a newer build ("version_code" above this
     * one, or without a code a "version" other than this one) it goes to the upgrade prompt as an
     * UpdateResultEvent carrying the data's JSON text.
     */
    public static void handleUpgradeInfo(JSONObject upgradeData) {
        if (upgradeData == null) {
            return;
        }
        // optString gives "" for a missing key, so the empty check also catches a missing version.
        String version = upgradeData.optString("version");
        if (TextUtils.isEmpty(version)) {
            Logger.i(TAG, "upgrade data without version");
            return;
        }
        boolean newer;
        // When version_code is present it alone decides. A value that is not a number reads as 0
        // through optInt.
        if (upgradeData.has("version_code")) {
            newer = upgradeData.optInt("version_code") > AppConfig.VERSION_CODE;
        } else {
            // Without a code, any version name different from this one counts as newer, even an
            // older one.
            newer = !version.equals(AppContext.getInstance().getAppVersion());
        }
        if (!newer) {
            Logger.i(TAG, "no newer version than this one: %s", version);
            return;
        }
        UpdateResultEvent event = new UpdateResultEvent();
        // resultPath carries the whole JSON text of the upgrade data.
        event.resultPath = upgradeData.toString();
        EventBus.getInstance().post(event);
    }

    public static boolean neverShowUpgrade() {
        return AppContext.getInstance().getSettings().getInt(KEY_NEVER_SHOW, 0) == 1;
    }

    /**
     * The prompt shows at most once a day: true (and today is taken) when it has not been allowed
     * yet today.
     */
    public static boolean canShowUpgradeToday() {
        long today = StringUtils.getDayStartMillis(new Date());
        // Only an exact match with today's day start blocks the prompt; any other stored day,
        // earlier or later, allows it.
        if (AppContext.getInstance().getSettings().getLong(KEY_LAST_SHOW_DAY, 0L) == today) {
            return false;
        }
        // Asking uses up today. A caller that checks and then does not show the prompt still loses
        // it until tomorrow.
        AppContext.getInstance().getSettings().setLong(KEY_LAST_SHOW_DAY, today);
        AppContext.getInstance().getSettings().flush();
        return true;
    }

    /**
     * Opens the package installer for the downloaded package at path; nothing when the file is
     * missing or its md5 (when given) does not match.
     */
    public static void install(Context context, String path, String md5) {
        File file = new File(path);
        if (!file.isFile()) {
            Logger.e(TAG, "install: no package at %s", path);
            return;
        }
        // A null or empty md5 skips the check. fileMd5 gives "" when the file cannot be read,
        // which never matches a given md5.
        if (!TextUtils.isEmpty(md5) && !md5.equalsIgnoreCase(fileMd5(file))) {
            Logger.e(TAG, "install: md5 of %s does not match", path);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileUriUtil.getUriForFile(file), "application/vnd.android.package-archive");
        // NEW_TASK lets a context that is not an activity start the installer; the read grant lets
        // the installer open the file's uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Lowercase hex of the file's MD5, 32 characters long, or "" when reading fails.
     */
    static String fileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the file, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps leading zeros, so 0x0a prints as "0a". A negative byte prints
                // unsigned, so -1 becomes "ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
