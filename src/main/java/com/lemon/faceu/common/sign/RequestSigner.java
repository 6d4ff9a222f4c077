package com.lemon.faceu.common.sign;

import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.core.AppContext;

/**
 * Signs a request header set: the signature is the MD5 hex of the device id, the app version and
 * the request's device time, so the server can tell the time was sent by this install.
 */
public class RequestSigner {
    private static final String SIGN_VERSION = "1";

    public static String sign(String time) {
        AppContext app = AppContext.getInstance();
        // The hashed text is "deviceId|appVersion|time". The same time string must go in the
        // request, since it is part of the hash.
        return DeviceInfo.hash(app.getDeviceId() + "|" + app.getAppVersion() + "|" + time);
    }

    public static String getSignVersion() {
        return SIGN_VERSION;
    }
}
