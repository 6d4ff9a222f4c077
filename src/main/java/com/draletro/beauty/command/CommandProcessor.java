/*
 * Handles developer commands typed as text starting with "//". processCommand matches the start of
 * the string against a fixed set of prefixes and dispatches to a static helper. The helpers change
 * stored settings or static config flags, copy device or build details to the clipboard, show text
 * in SimpleTextActivity, bundle ANR trace files into a zip on a background thread, or compress and
 * queue logs for upload. Settings writes go through AppContext, and results are reported to the
 * user with Toast messages.
 */
package com.draletro.beauty.command;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import com.lemon.faceu.common.compatibility.CompatConfig;
import com.lemon.faceu.common.compatibility.DeviceCompat;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.bitmap.IOUtil;
import com.lemon.faceu.common.info.BuildInfo;
import com.lemon.faceu.common.log.LogCompressThread;
import com.lemon.faceu.openglfilter.config.FilterConfig;
import com.lemon.faceu.sdk.utils.DateUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.draletro.beauty.basisplatform.log.LogUploader;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.msgpack.MessagePack;

public class CommandProcessor {
    /**
     * Returns true when the command was matched and handled, except that //useffmpeg and
     * //usemediacodec return false even though they switch the encoder; unmatched text also
     * returns false. Matching uses startsWith, so extra text after a keyword is accepted, and for
     * //setdeviceinfo and //uploadlog it is read as an argument. The first matching branch wins.
     */
    public static boolean processCommand(Context context, final String command) {
        boolean ret = true;
        if (command.startsWith("//version")) {
            showVersionInfo(context);
        } else if (command.startsWith("//setdeviceinfo")) {
            // For "//setdeviceinfo abc " the argument becomes "abc". With no argument it is empty,
            // which clears the stored value.
            String deviceInfo = command.substring("//setdeviceinfo".length()).trim();
            setDeviceInfo(context, deviceInfo);
        } else if (command.startsWith("//uploadlog")) {
            uploadLog(command);
        } else if (command.startsWith("//getfingerprint")) {
            copyDeviceInfo(context);
        } else if (command.startsWith("//showerrorlog")) {
            showErrorLog(context);
        } else if (command.startsWith("//showdirection")) {
            setDirectionVisible(context, true);
        } else if (command.startsWith("//hidedirection")) {
            setDirectionVisible(context, false);
        } else if (command.startsWith("//enableforcehighphone")) {
            // The toast tells the user to reopen the camera for the new value of setting 20100 to
            // take effect.
            AppContext.getInstance().getAccount().getSettings().setInt(20100, 1);
            Toast.makeText(context,"已设置，请重新打开摄像头！", Toast.LENGTH_LONG).show();
        } else if (command.startsWith("//disableforcehighphone")) {
            AppContext.getInstance().getAccount().getSettings().setInt(20100, 0);
            Toast.makeText(context,"已设置，请重新打开摄像头！", Toast.LENGTH_LONG).show();
        } else if (command.startsWith("//copyanr")) {
            copyAnrLog();
        } else if (command.startsWith("//goindebugmode")) {
            enterDebugMode();
        } else if (command.startsWith("//gooutdebugmode")) {
            exitDebugMode();
        } else if ( command.startsWith("//gettdid") ){
            copyDeviceIds(context);
        } else if ( command.startsWith("//useffmpeg") ){
            // Changes a static flag in CompatConfig only, so the choice lives in memory and is not
            // written to settings.
            CompatConfig.encoderConfig.useFfmpeg = true;
            Toast.makeText(context,"已切换到软编",Toast.LENGTH_LONG).show();
            ret = false;
        } else if ( command.startsWith("//usemediacodec") ){
            CompatConfig.encoderConfig.useFfmpeg = false;
            Toast.makeText(context,"已切换到硬编",Toast.LENGTH_LONG).show();
            ret = false;
        } else {
            ret = false;
        }

        return ret;
    }

    private static void copyDeviceIds(Context context) {
        String tdID = AppContext.getInstance().getDeviceId();
        String uid = AppContext.getInstance().getAccount().getUid();
        String installId = AppContext.getInstance().getInstallId();
        String ssid = AppContext.getInstance().getSsid();

        // Builds four labelled lines, one value each; a null value appears as "null" through
        // String.format.
        String deviceInfo = String.format("tdid:%s\n" +
                "uid:%s\n" +
                "iid:%s\n" +
                "ssid:%s",
                tdID,
                uid,
                installId,
                ssid
        );
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("value", deviceInfo);
        cm.setPrimaryClip(clipData);

        Toast.makeText(context, String.format("%s 已复制到粘贴板", deviceInfo), Toast.LENGTH_SHORT).show();
        // The same text is both copied and shown in SimpleTextActivity.
        showTextActivity(context, deviceInfo);
    }

    private static void setDirectionVisible(Context context, boolean visible) {
        // Stores 1 or 0 in account setting 20095 and flushes it so the value is saved.
        AppContext.getInstance().getAccount().getSettings().setInt(20095, visible ? 1 : 0);
        AppContext.getInstance().getAccount().getSettings().flush();

        Toast.makeText(context,context.getString(R.string.str_device_saved), Toast.LENGTH_LONG).show();
    }

    static void enterDebugMode() {
        AppContext.getInstance().getSettings().setInt(22, 1);
        setLogEnabled(true);
    }

    static void setLogEnabled(boolean enabled) {
        // Uses log level 0 when debugging and 2 otherwise, and the two FilterConfig flags follow
        // the same switch.
        Logger.setLogLevel(enabled ? 0 : 2);
        FilterConfig.logEnabled = enabled;
        FilterConfig.verboseEnabled = enabled;
    }

    static void exitDebugMode() {
        AppContext.getInstance().getSettings().setInt(22, 0);
        setLogEnabled(false);
    }

    static void copyAnrLog() {

        // The mapping to zipAnrTraces runs on the io scheduler, so file copying and zipping stay
        // off the main thread. The result is delivered on the main thread, where the toast is
        // shown.
        Observable.just(1)
                .map(new Function<Object, Object>() {
                    @Override
                    public Object apply(Object o) throws Exception {
                        return zipTraces((Integer) o);
                    }

                    public Boolean zipTraces(Integer v) {
                        return CommandProcessor.zipAnrTraces();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        // The value is the Boolean from zipAnrTraces. It is true when anr.zip was
                        // written, and false when nothing was copied or zipFiles returned false.
                        showCopyResult((Boolean) o);
                    }

                    public void showCopyResult(Boolean aBoolean) {
                        Context context = AppContext.getInstance().getContext();
                        if (aBoolean) {
                            Toast.makeText(context, "已复制anr！", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, "复制出错！", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Missing sources are skipped silently, and a failed copy is logged and skipped, so results
     * lists only destination paths that were actually copied.
     */
    static void copyAnrFile(List<String> results, File srcFile, File dstFile) {
        if (srcFile.exists()) {
            try {
                IOUtil.copyFile(srcFile, dstFile);
                results.add(dstFile.getAbsolutePath());
            } catch (IOException e) {
                Logger.e("CommandProcessor", "copy anr file failed");
            }
        }
    }

    //检查anr文件，打包保存
    static boolean zipAnrTraces() {
        //复制anr文件
        List<String> results = new ArrayList<>();
        // Both target directories are ensured before copying and zipping.
        StringUtils.ensureDir(AppConfig.ANR_COPY_DIR);
        StringUtils.ensureDir(AppConfig.EXPORT_DIR);
        // Copies traces.txt and then traces_1.txt through traces_9.txt from /data/anr, up to ten
        // files in all, each under the same name in ANR_COPY_DIR.
        copyAnrFile(results, new File("/data/anr", "traces.txt"), new File(AppConfig.ANR_COPY_DIR, "traces.txt"));
        for (int i = 1; i < 10; ++i) {
            String fileName = "traces_" + i + ".txt";
            File traceFile = new File("/data/anr", fileName);
            File destFile = new File(AppConfig.ANR_COPY_DIR, fileName);
            copyAnrFile(results, traceFile, destFile);
        }

        // With no file copied there is nothing to zip, so it returns false and no zip is written.
        // Otherwise the result is whatever zipFiles returns for EXPORT_DIR/anr.zip.
        if (results.isEmpty()) {
            return false;
        }
        return IOUtil.zipFiles(results.toArray(new String[results.size()]), IOUtil.joinPath(AppConfig.EXPORT_DIR, "anr.zip"));
    }

    static void showErrorLog(Context context) {
        String errorLog = AppContext.getInstance().getErrorLogStorage().getErrorLog();
        showTextActivity(context, errorLog);
    }

    static void copyDeviceInfo(Context context) {
        // Each line is "label: value", with a trailing newline after the display line.
        String fingerPrint = "manufacture: " + Build.MANUFACTURER
                + "\n" + "model: " + Build.MODEL
                + "\n" + "version_release: " + Build.VERSION.RELEASE
                + "\n" + "version_incremental: " + Build.VERSION.INCREMENTAL
                + "\n" + "display: " + Build.DISPLAY + "\n";
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("value", fingerPrint);
        cm.setPrimaryClip(clipData);
        Toast.makeText(context,"内容已复制粘贴板！", Toast.LENGTH_LONG).show();
    }

    /**
     * 手动打包并上传日志
     */
    static class ManualLogUploader implements LogCompressThread.Listener {
        /**
         * The type is passed through to the upload record as a decimal string.
         */
        int logType;

        public ManualLogUploader(int logType) {
            this.logType = logType;
        }

        public void start() {
            // Compression runs on a new LogCompressThread, which reports back through
            // onCompressFinished on this instance.
            new LogCompressThread("manuallog", this).start();
        }

        @Override
        public void onCompressFinished(boolean success, String file, String compress) {
            Context context = AppContext.getInstance().getContext();
            if (success) {
                // The record holds the compressed file details, creation time, date and type;
                // network is set to "mobile" in every case.
                LogUploader.UploadInfo uploadConfig = new LogUploader.UploadInfo();
                uploadConfig.createTime = System.currentTimeMillis();
                uploadConfig.file = file;
                uploadConfig.compress = compress;
                uploadConfig.date = DateUtils.getCurrentDate();
                uploadConfig.logType = String.valueOf(logType);
                uploadConfig.network = "mobile";

                byte[] uploadData = null;
                try {
                    // If MessagePack serialization throws, the error is logged and uploadData
                    // stays null, so neither the upload nor any toast happens.
                    uploadData = new MessagePack().write(uploadConfig);
                } catch (Exception ex) {
                    Logger.e("CommandProcessor", "serialize failed, " + ex.getMessage());
                }

                if (null != uploadData) {
                    // The serialized record is first stored through insertFailedScene with kind 1,
                    // and the returned id is what LogUploader is given to upload.
                    long taskId = AppContext.getInstance().getAccount().getFailedSceneStorage().insertFailedScene(1, uploadData, 0);
                    new LogUploader().upload(taskId);
                    Toast.makeText(context,context.getString(R.string.str_manual_log_success), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context,context.getString(R.string.str_manual_log_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    static void uploadLog(final String command) {
        String logType = command.substring("//uploadlog".length()).trim();
        // For "//uploadlog 3" the type is 3. For an empty argument, 1 is passed as the default to
        // parseInt.
        int t = StringUtils.parseInt(logType, 1);
        ManualLogUploader controller = new ManualLogUploader(t);
        controller.start();
    }

    static void showVersionInfo(Context context) {
        StringBuilder sb = new StringBuilder();

        sb.append(BuildInfo.info());
        // Prints the version code as eight hex digits, so 300 shows as 0x0000012c.
        sb.append("[ver   ] ").append(String.format("0x%08x", AppConfig.VERSION_CODE)).append("\n");
        sb.append("[ch    ] ").append(AppConfig.CHANNEL).append("\n");
        sb.append("[verN  ] ").append(DeviceCompat.getAppVersion()).append("\n");
        sb.append("[Manu  ] ").append(Build.MANUFACTURER).append("\n");
        sb.append("[Model ] ").append(Build.MODEL).append("\n");

        showTextActivity(context, sb.toString());
    }

    static void setDeviceInfo(Context context, String deviceInfo) {
        // An empty argument stores null under settings key 1, otherwise the text is stored; flush
        // then saves the change.
        if (StringUtils.isEmpty(deviceInfo)) {
            AppContext.getInstance().getSettings().setString(1, null);
        } else {
            AppContext.getInstance().getSettings().setString(1, deviceInfo);
        }
        AppContext.getInstance().getSettings().flush();

        Toast.makeText(context,context.getString(R.string.str_device_saved), Toast.LENGTH_LONG).show();
    }

    static void showTextActivity(Context context, String text) {
        // The text travels in the "text" extra, which SimpleTextActivity reads.
        Intent intent = new Intent(context, SimpleTextActivity.class);
        intent.putExtra("text", text);
        context.startActivity(intent);
    }
}
