/*
 * Loads one effect bundled in the app's assets and turns it into a CameraParams shader set for a
 * callback. A small state machine drives the work. The copy step unzips the asset into an effect
 * folder, or reuses one that already exists. The prepare step reads that folder's params and
 * shader files into filterData. Each step reports its result through sendAction, which advances
 * the state and calls execute again, until onLoadSuccess or onLoadFailed calls the listener. Both
 * file steps run as tasks on TaskExecutor, and one instance serves a single load.
 */
package com.draletro.beauty.filter;

import android.text.TextUtils;

import com.lemon.faceu.common.bitmap.IOUtil;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.config.FileConfig;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterZipReader;
import com.lemon.faceu.plugin.camera.misc.CameraParams;
import com.lemon.faceu.plugin.camera.misc.MixCameraParams;
import com.lemon.faceu.sdk.state.StateMachine;
import com.lemon.faceu.sdk.thread.TaskExecutor;
import com.lemon.faceu.sdk.utils.FileDeleter;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterLoader {

    LoadCallback listener;
    /**
     * Result passed to the listener; prepareShowData creates it, and the mix branch replaces it
     * with a MixCameraParams. It is still null if the copy step fails.
     */
    CameraParams filterData;
    /**
     * Built from the caller's effect in load; a non-null value also marks this instance as used,
     * which makes a second load throw.
     */
    EffectInfo filterInfo = null;

    private String localUrlPrefix = "local://";
    private int index;

    /**
     * First directory found in the extraction folder; installFilterFolder renames it into the
     * effect directory, so it must be set before that runs.
     */
    File resFolder;
    /**
     * Extraction folder whose name carries the current time and this object's hash code, so each
     * run gets its own path under tempDir.
     */
    File tempFile;

    /**
     * Effect type copied from the EffectInfo in load; types 3 and 5 parse a params file in
     * loadShowDataTask, while other types read only a glsl file.
     */
    private int filterType = 5;
    private int filterIndex;

    public interface LoadCallback {
        /**
         * Called for success and failure alike, with filterIndex as index and the effect's
         * resourceId as id.
         */
        void onFilterLoaded(long index, long id, CameraParams dataCallback);
    }

    public void load(EffectInfo effectInfo, int i, int filterIndex, LoadCallback listener) {
        // A null effect returns below without any callback and leaves filterInfo null, so the
        // instance can still be used afterwards.
        if (this.filterInfo != null) {
            throw new RuntimeException("this object can't use twice, please instantiate another object!");
        }

        if (effectInfo == null) {
            return;
        }

        this.filterInfo = new EffectInfo(effectInfo);
        this.listener = listener;
        this.filterIndex = filterIndex;
        filterType = filterInfo.getType();
        index = i;
        // From here every step continues through sendAction, and results arrive only through the
        // listener.
        execute();
    }

    List<String> pathList = new ArrayList<>();

    /**
     * Background work of STATE_PREPARE_GLSLFILE. resPath and an empty resUrls are set first, so
     * they hold even when a later check fails.
     */
    Runnable loadShowDataTask = new Runnable() {
        @Override
        public void run() {
            filterData.resPath = filterInfo.getUnzipPath();
            filterData.resUrls = new String[]{};
            File folder = new File(filterInfo.getUnzipPath());

            if(!folder.exists()) {
                sendAction(ACT_PREPARE_SHOW_DATA_FAILED);
                return;
            }

            // listFiles gives null when the path is not a directory or cannot be read, and that
            // also fails the step.
            File[] files = folder.listFiles();
            if(files == null) {
                sendAction(ACT_PREPARE_SHOW_DATA_FAILED);
                return;
            }

            // The JSON params file chooses the layout: "mode":"mix" loads six horizontal, vertical
            // and mix shaders, and any other mode loads one vertex and fragment pair plus resource
            // urls.
            if (filterType == 3 || filterType == 5) {
                String[] arrRes = {};
                String paramUrl = filterInfo.getUnzipPath() + "/params";


                try {
                    InputStream paramsInputStream = new FileInputStream(paramUrl);
                    String modeString = FileDeleter.readText(paramsInputStream);
                    paramsInputStream.close();
                    JSONObject jsonObject = new JSONObject(modeString);
                    String mode = jsonObject.optString("mode");
                    // Each mix shader is read only when its key names a file; unnamed ones keep
                    // what MixCameraParams(filterData) gave them. arrRes stays empty in this
                    // branch.
                    if ("mix".equals(mode)) {
                        MixCameraParams mixCameraParams = new MixCameraParams(filterData);
                        // org.json optDouble yields NaN for a missing key, so strength becomes NaN
                        // then.
                        mixCameraParams.strength = (float) (jsonObject.optDouble("strength"));
                        String h_v = jsonObject.optString("h_vertex");
                        if (!StringUtils.isEmpty(h_v)) {
                            mixCameraParams.horizontalVertexShader = readFileContent(filterInfo.getUnzipPath(), h_v);
                        }
                        String h_f = jsonObject.optString("h_fragment");
                        if (!StringUtils.isEmpty(h_f)) {
                            mixCameraParams.horizontalFragmentShader = readFileContent(filterInfo.getUnzipPath(), h_f);
                        }
                        String v_v = jsonObject.optString("v_vertex");
                        if (!StringUtils.isEmpty(v_v)) {
                            mixCameraParams.verticalVertexShader = readFileContent(filterInfo.getUnzipPath(), v_v);
                        }
                        String v_f = jsonObject.optString("v_fragment");
                        if (!StringUtils.isEmpty(v_f)) {
                            mixCameraParams.verticalFragmentShader = readFileContent(filterInfo.getUnzipPath(), v_f);
                        }
                        String m_v = jsonObject.optString("m_vertex");
                        if (!StringUtils.isEmpty(m_v)) {
                            mixCameraParams.mixVertexShader = readFileContent(filterInfo.getUnzipPath(), m_v);
                        }
                        String m_f = jsonObject.optString("m_fragment");
                        if (!StringUtils.isEmpty(m_f)) {
                            mixCameraParams.mixFragmentShader = readFileContent(filterInfo.getUnzipPath(), m_f);
                        }

                        // Later steps and the listener see this mix object, not the plain
                        // filterData built in prepareShowData.
                        filterData = mixCameraParams;
                    } else {
                        String vsName = jsonObject.optString("vertexShader");
                        if (!StringUtils.isEmpty(vsName)) {
                            filterData.vertexShader = readFileContent(filterInfo.getUnzipPath(), vsName);
                        } else {
                            // Without a vertexShader name, the built-in passthrough vertex shader
                            // is used.
                            filterData.vertexShader = NO_FILTER_VERTEX_SHADER;
                        }

                        String fsName = jsonObject.optString("fragmentShader");
                        if (StringUtils.isEmpty(fsName)) {
                            // With no fragmentShader name, the file called glsl in the effect
                            // folder is read.
                            fsName = "glsl";
                        }

                        filterData.fragmentShader = readFileContent(filterInfo.getUnzipPath(), fsName);


                        String urlpre = jsonObject.optString("urlpre");
                        // Urls are built only when urlpre is set: each res entry gets urlpre
                        // prepended, so urlpre "a/" with res ["x.png"] gives "a/x.png".
                        if (!TextUtils.isEmpty(urlpre)) {

                            JSONArray resArray = jsonObject.optJSONArray("res");
                            if (null != resArray) {
                                arrRes = new String[resArray.length()];

                                for (int i = 0; i < resArray.length(); i++) {
                                    arrRes[i] = urlpre + resArray.getString(i);
                                }
                            }
                        }
                    }

                } catch(Exception e) {
                    // A missing params file, bad JSON or a res entry that getString rejects lands
                    // here. The code falls back to passthrough shaders and calls onLoadFailed
                    // directly, without sendAction, so the state stays STATE_PREPARE_GLSLFILE.
                    filterData.fragmentShader = NO_FILTER_FRAGMENT_SHADER;
                    filterData.vertexShader = NO_FILTER_VERTEX_SHADER;
                    onLoadFailed();
                    return;
                }

                // Assigned only after parsing succeeded; a failure leaves resUrls empty.
                filterData.resUrls = arrRes;
            } else {
                // A missing glsl file gives an empty fragmentShader, not a failure, since
                // readFileContent returns "".
                filterData.fragmentShader = readFileContent(filterInfo.getUnzipPath(), "glsl");
            }

            sendAction(ACT_PREPARE_SHOW_DATA_SUCCESS);
        }
    };

    void execute() {

        // Each step ends by calling sendAction, which re-enters here, so the chain runs until one
        // of the two terminal states calls the listener.
        switch (stateMachine.getState()) {
            case STATE_COPY_LOCAL_FILTER:
                unzipLocalFilter();
                break;
            case STATE_PREPARE_GLSLFILE:
                prepareShowData();
                break;
            case STATE_LOAD_SUCCESS: {
                onLoadSuccess();
                break;
            }
            case STATE_LOAD_FAILED: {
                onLoadFailed();
                break;
            }
        }
    }

    void unzipLocalFilter() {

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The effect folder effectDir/<resourceId>_<version>_d is reused when present: id
                // 42 with version 3 gives 42_3_d, and extraction is skipped.
                String filterFolderName = AppConfig.effectDir + "/" + filterInfo.resourceId
                        + "_" + filterInfo.getVersion() + "_d";
                File checkExistFile = new File(filterFolderName);
                if (checkExistFile.exists()) {
                    filterInfo.setUnzipPath(filterFolderName);
                    sendAction(ACT_COPY_LOCAL_FILTER_SUCCESS);
                } else {
                    if (!extractFilterZip()) {
                        sendAction(ACT_COPY_LOCAL_FILTER_FAILED);
                    } else {
                        // Extraction succeeded; installing the folder and deleting the zip copy
                        // decides success or failure.
                        if (cleanupTempFiles()) {
                            sendAction(ACT_COPY_LOCAL_FILTER_SUCCESS);
                        } else {
                            sendAction(ACT_COPY_LOCAL_FILTER_FAILED);
                        }
                    }
                }
            }
        }, "unzip_local_filter");
    }

    boolean extractFilterZip() {
        String url = localUrlPrefix + filterInfo.getZipName();
        long id = filterInfo.resourceId;
        String localFilePath = IOUtil.hashName(url);

        if (!copyZipFromAssets(localFilePath)) {
            return false;
        }

        String tempFilterFolder = AppConfig.tempDir + "/" + filterInfo.resourceId
                + "_" + filterInfo.getVersion();

        // Any leftover at this path is deleted before extraction.
        tempFile = new File(tempFilterFolder + "_temp" + System.currentTimeMillis() + this.hashCode());
        if (tempFile.exists()) {
            FileDeleter.safeDeleteFile(tempFile);
        }

        boolean bSucc = false;
        // 打开文件
        InputStream is = FileConfig.openInputStream(FileConfig.getInstance(), localFilePath, null);
        Map<String, ArrayList<FilterZipReader.FilterZipEntry>> fileList = null;
        try {
            fileList = FilterZipReader.readEntries(is);
        } catch (Exception e) {
            Logger.e(kTag, "Exception on get file list from zip, errorMsg:%s, filterId:%d, url:%s", e.getMessage(), id, url);
        } finally {
            StringUtils.closeQuietly(is);
        }

        // Entries are extracted from a second, freshly opened stream of the same file; a null
        // stream leaves bSucc false.
        if (fileList != null) {
            is = FileConfig.openInputStream(FileConfig.getInstance(), localFilePath, null);

            try {
                if (is != null) {
                    FilterZipReader.extractEntries(is, tempFile, fileList);
                    bSucc = true;
                }
            } catch (Exception e) {
                Logger.e(kTag, "Exception on unzip " + localFilePath + " " +  e.getMessage());
            } finally {
                StringUtils.closeQuietly(is);
            }
        }

        if (bSucc) {
            File[] files = tempFile.listFiles();
            if (files != null) {
                // Extra top-level entries are only logged; the first directory that listFiles
                // returns is used.
                if (files.length != 1) {
                    Logger.e(kTag, "zip file have multiple files, count: " + files.length);
                }

                resFolder = null;
                for (File file : files) {
                    if (file.isDirectory()) {
                        resFolder = file;
                        break;
                    }
                }

                if (resFolder != null) {
                    return true;
                } else {
                    Logger.e(kTag, "res folder can't found!");
                }

            } else {
                Logger.e(kTag, "unzip file? have not file");
            }
        }

        return false;
    }

    void prepareShowData() {
        // A fresh result is built on the calling thread with ids and empty shader and resource
        // fields, then the file parsing runs in loadShowDataTask.
        filterData = new CameraParams();
        filterData.type = filterType;
        filterData.filterIndex = filterIndex;

        // intValue keeps the low 32 bits of the Long resourceId.
        filterData.effectId = filterInfo.resourceId.intValue();
        filterData.fragmentShader = "";
        filterData.resUrls = new String[]{};
        filterData.itemIndex = index;

        TaskExecutor.execute(loadShowDataTask, "getFilterShowData");
    }

    /**
     * Installs the extracted folder, then removes the local zip copy; it returns false only when
     * installing failed, whatever the delete does.
     */
    boolean cleanupTempFiles() {
        boolean b = false;
        if (installFilterFolder()) {
            String localFilePath = IOUtil.hashName(localUrlPrefix + filterInfo.getZipName());
            if (FileConfig.exists(FileConfig.getInstance(), localFilePath)) {
                FileConfig.getInstance().delete(localFilePath);
            }

            b = true;
        }

        return b;
    }

    void onLoadSuccess() {
        Logger.i("FilterLoaderLocalData", "loader filter finish success");
        // Status 3 here; onLoadFailed sets 2.
        filterInfo.setDownloadStatus(3);
        if (listener != null) {
            listener.onFilterLoaded(filterIndex, filterInfo.resourceId, filterData);
        }

    }

    void onLoadFailed() {
        Logger.i("FilterLoaderLocalData", "filter download finish failed");
        // Reached through STATE_LOAD_FAILED or straight from loadShowDataTask's catch; filterData
        // may be null or partly filled.
        filterInfo.setDownloadStatus(2);
        if (listener != null) {
            listener.onFilterLoaded(filterIndex, filterInfo.resourceId, filterData);
        }
    }

    /**
     * Deletes any existing effect folder, then renames resFolder into its place and removes the
     * temp tree. If the delete or the rename fails, it returns false and tempFile is left on disk.
     */
    boolean installFilterFolder() {
        boolean bRet = false;
        String destFile = AppConfig.effectDir + "/" + filterInfo.resourceId
                + "_" + filterInfo.getVersion() + "_d";

        if (IOUtil.fileExists(destFile)) {
            if (!IOUtil.deleteDirectory(destFile)) {
                Logger.e(kTag, "remove directory failed, " + destFile);
                return bRet;
            }
        }

        // Dereferences resFolder, so extractFilterZip must have returned true first.
        if (!resFolder.renameTo(new File(destFile))) {
            Logger.e(kTag, "rename to %s failed!", destFile);
        } else {
            IOUtil.deleteDirectory(tempFile.getAbsolutePath());
            filterInfo.setUnzipPath(destFile);
            bRet = true;
        }

        return bRet;
    }

    /**
     * Streams the asset named by getZipName into FileConfig storage under localFileName; any
     * IOException gives false.
     */
    public boolean copyZipFromAssets(String localFileName) {
        boolean bRet = false;
        InputStream inputStream = null;
        try {

            inputStream = AppContext.getInstance().getContext().getResources().getAssets()
                    .open(filterInfo.getZipName());

            FileConfig.saveStream(inputStream, FileConfig.getInstance(), localFileName, false);
            bRet = true;
        } catch (IOException e) {
            Logger.e(kTag, "copy zip from assert failed, errMsg: " + e.getMessage());
        } finally {
            StringUtils.closeQuietly(inputStream);
        }

        return bRet;
    }

    /**
     * Acts only when a rule exists for the pair (state, action); otherwise it logs and stops, so
     * no later step or callback runs. Action values 0 and 1 are reused across states, so the pair
     * picks the target: action 0 leads from STATE_COPY_LOCAL_FILTER to STATE_PREPARE_GLSLFILE, and
     * from STATE_PREPARE_GLSLFILE to STATE_LOAD_SUCCESS.
     */
    void sendAction(int action) {

        if (!stateMachine.hasRule(stateMachine.getState(), action)) {
            Logger.e(kTag, "no rule for state-action %d-%d", stateMachine.getState(), action);
        } else {
            Logger.i(kTag, "state-action %d-%d", stateMachine.getState(), action);
            stateMachine.doAction(action);
            execute();
        }
    }

    /**
     * Returns the file's text, or "" when the file is absent or reading throws; callers never get
     * an exception.
     */
    String readFileContent(String folderPath, String fileName) {

        File modelFile = new File(folderPath + "/" + fileName);
        String modeString = "";
        if(modelFile.exists()) {
            InputStream inputStream = null;

            try {
                inputStream = new FileInputStream(modelFile);
                modeString = FileDeleter.readText(inputStream);
                inputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return modeString;
    }

    public FilterLoader() {
        // Each working state moves to the next state on success and to STATE_LOAD_FAILED on
        // failure; the two terminal states have no outgoing rules.
        stateMachine.addRule(STATE_COPY_LOCAL_FILTER, ACT_COPY_LOCAL_FILTER_SUCCESS, STATE_PREPARE_GLSLFILE);
        stateMachine.addRule(STATE_COPY_LOCAL_FILTER, ACT_COPY_LOCAL_FILTER_FAILED, STATE_LOAD_FAILED);
        stateMachine.addRule(STATE_PREPARE_GLSLFILE, ACT_PREPARE_SHOW_DATA_SUCCESS, STATE_LOAD_SUCCESS);
        stateMachine.addRule(STATE_PREPARE_GLSLFILE, ACT_PREPARE_SHOW_DATA_FAILED, STATE_LOAD_FAILED);
    }

    /**
     * Java runs field initializers before the constructor body, so addRule already sees this
     * machine even though it is declared after the constructor.
     */
    StateMachine stateMachine = new StateMachine();

    private static final String kTag = "FilterLoaderLocalData";
    private static final int STATE_COPY_LOCAL_FILTER = 0;
    private static final int STATE_PREPARE_GLSLFILE = 1;
    private static final int STATE_LOAD_SUCCESS = 2;
    private static final int STATE_LOAD_FAILED = 3;

    // 每个状态下的动作：0 为成功，1 为失败
    private static final int ACT_COPY_LOCAL_FILTER_SUCCESS = 0;
    private static final int ACT_COPY_LOCAL_FILTER_FAILED = 1;
    private static final int ACT_PREPARE_SHOW_DATA_SUCCESS = 0;
    private static final int ACT_PREPARE_SHOW_DATA_FAILED = 1;

    /**
     * Passthrough vertex shader: position and texture coordinate go through unchanged. It is used
     * when params name no vertex shader or parsing fails.
     */
    private final static String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";
    /**
     * Passthrough fragment shader: it samples inputImageTexture at the unchanged coordinate, and
     * is used only after a parsing failure.
     */
    private final static String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            "uniform sampler2D inputImageTexture;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}";
}
