/*
 * Collects device, account and request-header values into JSON and returns them through the
 * listener's onCallback, using the method name "getInfo" and the callback name given at
 * construction. Everything runs synchronously inside execute; the task takes no parameters and has
 * nothing to cancel.
 */
package com.draletro.beauty.webjs.task;

import android.app.Activity;

import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.compatibility.DeviceCompat;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.sign.RequestSigner;
import com.lemon.faceu.sdk.utils.EncodeUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoTask extends BaseTask {
    /**
     * Passed back unchanged with the result in onCallback.
     */
    private String callbackName;

    public DeviceInfoTask(Activity activity, TaskListener listener, String callbackName) {
        super(activity, listener);
        this.callbackName = callbackName;
    }

    @Override
    public void setParams(String params) {

    }

    @Override
    public void execute() {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("ac", DeviceCompat.getAccessType());
            deviceInfo.put("device_type", DeviceCompat.getManufacturer() + " " + DeviceCompat.getModel());
            deviceInfo.put("uuid", DeviceCompat.getUuid());
            deviceInfo.put("openudid", DeviceCompat.getOpenUdid(activity));
            deviceInfo.put("rom", DeviceCompat.getRomName() + "  " + DeviceCompat.getRomVersion());
            deviceInfo.put("update_version_code", DeviceCompat.getUpdateVersionCode());
            // With no account, uid and token are put as empty strings instead of calling into a
            // null account.
            deviceInfo.put("uid", AppContext.getInstance().getAccount() == null? "": AppContext.getInstance().getAccount().getUid());
            deviceInfo.put("token", AppContext.getInstance().getAccount() == null? "": AppContext.getInstance().getAccount().getToken());

            // Header fields are nested under deviceInfo.header; jsonData below wraps it all as
            // {"deviceInfo": {..., "header": {...}}}.
            JSONObject jsonHeader = new JSONObject();
            jsonHeader.put("lan", DeviceCompat.getLanguage());
            jsonHeader.put("loc", AppContext.getInstance().getLocation());
            jsonHeader.put("pf", String.valueOf(AppContext.getInstance().getPlatform()));
            jsonHeader.put("vr", String.valueOf(AppConfig.VERSION_CODE));
            jsonHeader.put("sysvr", AppContext.getInstance().getSystemVersion());
            jsonHeader.put("ch", AppConfig.CHANNEL);
            jsonHeader.put("ssid", AppContext.getInstance().getSsid());
            String appVersion = AppContext.getInstance().getAppVersion();
            jsonHeader.put("appvr", appVersion);
            jsonHeader.put("HDR-TDID", AppContext.getInstance().getDeviceId());
            jsonHeader.put("HDR-TIID", AppContext.getInstance().getInstallId());
            // One timestamp string feeds both HDR-Device-Time and the signature, so the two values
            // match.
            String time = String.valueOf(DeviceInfo.getCurrentTime());
            jsonHeader.put("HDR-Device-Time", time);
            jsonHeader.put("HDR-Sign", RequestSigner.sign(time));
            jsonHeader.put("HDR-Sign-Ver", RequestSigner.getSignVersion());
            jsonHeader.put("uid", AppContext.getInstance().getAccount() == null? "": AppContext.getInstance().getAccount().getUid());
            jsonHeader.put("COMPRESSED", "1");
            jsonHeader.put("did", DeviceCompat.getUuid());
            // These three values go through EncodeUtils.encode, while device_type above uses the
            // raw manufacturer and model.
            jsonHeader.put("model", EncodeUtils.encode(DeviceCompat.getModel()));
            jsonHeader.put("manu", EncodeUtils.encode(DeviceCompat.getManufacturer()));
            jsonHeader.put("GPURender", EncodeUtils.encode(DeviceCompat.getGpuInfo(AppContext.getInstance().getContext()).renderer));
            deviceInfo.put("header", jsonHeader);

            JSONObject jsonData = new JSONObject();
            jsonData.put("deviceInfo", deviceInfo);
            listener.onCallback("getInfo", jsonData, callbackName);
        } catch (JSONException e) {
            // A JSONException lands here before onCallback, so the caller gets no reply for that
            // request.
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {

    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean isSameTask(BaseTask other) {
        // No two instances count as the same task; type 0 is shared with LogUploadTask.
        return false;
    }
}
