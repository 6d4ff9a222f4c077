/*
 * Builds the shader sources and resource URLs for one effect and hands them to a callback from a
 * task run through TaskExecutor. The constructors choose the storage (the extra storage when the
 * source id is 10, the main one otherwise), find the effect type and seed a CameraParams with the
 * ids, an empty fragment shader, no resource URLs and the detail_type from the effect's extra
 * JSON. requestShowData submits showDataTask, which reloads the effect, reads params and shader
 * files from its folder and calls onFilterDataReady before each return. When the folder is missing
 * or unlistable, or params cannot be parsed, the task also saves the effect back with status 2.
 */
package com.draletro.beauty.filter;

import android.text.TextUtils;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.effect.StyleGroup;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.EffectStorage;
import com.lemon.faceu.plugin.camera.misc.CameraParams;
import com.lemon.faceu.plugin.camera.misc.MixCameraParams;
import com.lemon.faceu.sdk.thread.TaskExecutor;
import com.lemon.faceu.sdk.utils.FileDeleter;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * These fields are set by the constructors and read later by showDataTask; filterData may be
 * replaced with a MixCameraParams during the task.
 */
public class FilterShowDataLoader {
    FilterLoadCallback callback;
    long sourceType;
    long filterId;
    int mType;
    StyleGroup itemInfo;
    CameraParams filterData;

    private EffectStorage repository;

    public static interface FilterLoadCallback {
        void onFilterDataReady(long sourceType, long filterId, CameraParams filterData);
    }

    /**
     * Passes a null effect, so the delegated constructor looks the effect up in storage by
     * filterId.
     */
    public FilterShowDataLoader(StyleGroup info, long filterId, FilterLoadCallback callback) {
        this(null, info, filterId, callback);
    }

    public FilterShowDataLoader(EffectInfo filterInfo, StyleGroup itemInfo, long filterId, FilterLoadCallback callback) {
        // Source id 10 selects the extra effect storage; every other id uses the main storage.
        if (itemInfo.id == 10L) {
            repository = AppContext.getInstance().getExtraEffectStorage();
        } else {
            repository = AppContext.getInstance().getEffectStorage();
        }

        this.itemInfo = itemInfo;
        EffectInfo effectInfo = filterInfo;
        if (effectInfo == null) {
            // Looked up only when the caller gave no effect.
            effectInfo = repository.getById(filterId);
        }
        // An effect that cannot be found gets type 0, which later sends the task down the plain
        // "glsl" branch.
        mType = effectInfo != null ? effectInfo.getType() : 0;
        sourceType = this.itemInfo.id;
        this.filterId = filterId;
        this.callback = callback;
        this.filterData = new CameraParams();
        filterData.type = mType;
        // The long ids are narrowed with int casts, so values beyond the int range wrap.
        filterData.sourceId = (int) itemInfo.id;
        filterData.filterId = (int) filterId;
        filterData.fragmentShader = "";
        filterData.resUrls = new String[0];

        if (effectInfo != null && !StringUtils.isEmpty(effectInfo.getExtra())) {
            try {
                JSONObject jsonObject = new JSONObject(effectInfo.getExtra());
                // A missing key gives -1; malformed extra JSON is only printed and leaves
                // detailType unset by this code.
                filterData.detailType = jsonObject.optInt("detail_type", -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the other constructor, this one does no storage lookup when info is null and leaves
     * itemInfo null.
     */
    public FilterShowDataLoader(EffectInfo info, long sourceType, long filterId, FilterLoadCallback callback) {
        this.sourceType = sourceType;

        if (sourceType == 10L) {
            repository = AppContext.getInstance().getExtraEffectStorage();
        } else {
            repository = AppContext.getInstance().getEffectStorage();
        }

        mType = info != null ? info.getType() : 0;
        this.filterId = filterId;
        this.callback = callback;
        this.filterData = new CameraParams();
        filterData.type = mType;
        filterData.sourceId = (int) sourceType;
        filterData.filterId = (int) filterId;
        filterData.fragmentShader = "";
        filterData.resUrls = new String[0];

        if (info != null && !StringUtils.isEmpty(info.getExtra())) {
            try {
                JSONObject jsonObject = new JSONObject(info.getExtra());
                filterData.detailType = jsonObject.optInt("detail_type", -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    Runnable showDataTask = new Runnable() {
        @Override
        public void run() {
            EffectInfo effectInfo = repository.getById(filterId);
            // Only effects in status 3 are loaded; any other status, or a missing effect, gets the
            // constructor defaults, meaning an empty fragment shader and no URLs.
            if (effectInfo == null || 3 != effectInfo.getStatus()) {
                callback.onFilterDataReady(sourceType, filterId, filterData);
                return;
            }

            // resPath is set before the folder checks, so the callbacks on the failure paths below
            // still carry it.
            filterData.resPath = effectInfo.getFolderPath();

            filterData.resUrls = new String[0];

            File filterDir = new File(effectInfo.getFolderPath());
            if (!filterDir.exists()) {
                //文件夹不存在
                callback.onFilterDataReady(sourceType, filterId, filterData);
                // The callback runs before the status is changed and saved.
                updateItemStatus(effectInfo);
                return;
            } else {
                // listFiles returns null when the path is not a directory or cannot be read.
                File[] list = filterDir.listFiles();
                if (null == list) {
                    //无法列出文件夹内容
                    callback.onFilterDataReady(sourceType, filterId, filterData);
                    updateItemStatus(effectInfo);
                    return;
                }
            }

            // Types 3 and 5 are described by a params JSON file; every other type reads only the
            // "glsl" file as its fragment shader.
            if (mType == 3 || mType == 5) {
                //先通过params生成filterData
                String path = effectInfo.getFolderPath() + "/params";
                String[] pathyRes = new String[0];
                try {
                    InputStream fileInputStream = new FileInputStream(path);
                    String params = FileDeleter.readText(fileInputStream);
                    fileInputStream.close();

                    JSONObject paramsObj = new JSONObject(params);

                    // Mix mode wraps the current data and reads up to six shader file names; keys
                    // that are absent leave their fields unset by this code.
                    if ("mix".equals(paramsObj.optString("mode"))) {
                        MixCameraParams mixFilterData = new MixCameraParams(filterData);
                        // optDouble yields NaN when "strength" is missing, so the float becomes
                        // NaN.
                        mixFilterData.strength = (float)paramsObj.optDouble("strength");
                        String filterName = paramsObj.optString("h_vertex");
                        if (!StringUtils.isEmpty(filterName)) {
                            mixFilterData.horizontalVertexShader = readShaderFile(effectInfo.getFolderPath(), filterName);
                        }

                        filterName = paramsObj.optString("h_fragment");
                        if (!StringUtils.isEmpty(filterName)) {
                            mixFilterData.horizontalFragmentShader = readShaderFile(effectInfo.getFolderPath(), filterName);
                        }

                        filterName = paramsObj.optString("v_vertex");
                        if (!StringUtils.isEmpty(filterName)) {
                            mixFilterData.verticalVertexShader = readShaderFile(effectInfo.getFolderPath(), filterName);
                        }

                        filterName = paramsObj.optString("v_fragment");
                        if (!StringUtils.isEmpty(filterName)) {
                            mixFilterData.verticalFragmentShader = readShaderFile(effectInfo.getFolderPath(), filterName);
                        }

                        filterName = paramsObj.optString("m_vertex");
                        if (!StringUtils.isEmpty(filterName)) {
                            mixFilterData.mixVertexShader = readShaderFile(effectInfo.getFolderPath(), filterName);
                        }

                        filterName = paramsObj.optString("m_fragment");
                        if (!StringUtils.isEmpty(filterName)) {
                            mixFilterData.mixFragmentShader = readShaderFile(effectInfo.getFolderPath(), filterName);
                        }
                        // Replacing the field makes the callback receive the mix subclass.
                        filterData = mixFilterData;
                    } else {
                        String vertexFilterName = paramsObj.optString("vertexShader");
                        if (!StringUtils.isEmpty(vertexFilterName)) {
                            filterData.vertexShader = readShaderFile(effectInfo.getFolderPath(), vertexFilterName);
                        } else {
                            // Without a vertexShader entry, a built-in vertex shader passes
                            // position and texture coordinate through unchanged.
                            filterData.vertexShader = "attribute vec4 position;\n" +
                                    "attribute vec4 inputTextureCoordinate;\n" +
                                    " \n" +
                                    "varying vec2 textureCoordinate;\n" +
                                    " \n" +
                                    "void main()\n" +
                                    "{\n" +
                                    "    gl_Position = position;\n" +
                                    "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                                    "}";
                        }

                        String fragmentFilterName = paramsObj.optString("fragmentShader");
                        if (StringUtils.isEmpty(fragmentFilterName)) {
                            // The fragment shader file defaults to "glsl" in the effect folder.
                            fragmentFilterName = "glsl";
                        }
                        filterData.fragmentShader = readShaderFile(effectInfo.getFolderPath(), fragmentFilterName);
                    }

                    // Each resource URL is urlpre joined to a res entry, e.g. urlpre "base/" and
                    // res ["a.dat"] give "base/a.dat"; with no urlpre the list stays empty.
                    String urlPre = paramsObj.optString("urlpre");
                    if (!TextUtils.isEmpty(urlPre)) {
                        JSONArray jsonArray =  paramsObj.optJSONArray("res");
                        if (jsonArray != null) {
                            pathyRes = new String[jsonArray.length()];
                            for (int i = 0; i < jsonArray.length(); i++) {
                                pathyRes[i] = urlPre + jsonArray.getString(i);
                            }
                        }
                    }
                } catch (Exception e) {
                    //解析失败时使用默认着色器
                    filterData.fragmentShader = "varying highp vec2 textureCoordinate;\n" +
                            " \n" +
                            "uniform sampler2D inputImageTexture;\n" +
                            " \n" +
                            "void main()\n" +
                            "{\n" +
                            "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                            "}";
                    filterData.vertexShader = "attribute vec4 position;\n" +
                            "attribute vec4 inputTextureCoordinate;\n" +
                            " \n" +
                            "varying vec2 textureCoordinate;\n" +
                            " \n" +
                            "void main()\n" +
                            "{\n" +
                            "    gl_Position = position;\n" +
                            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                            "}";
                    // Any exception while reading or parsing params falls back to pass-through
                    // shaders, then reports the data and marks the effect with status 2.
                    callback.onFilterDataReady(sourceType, filterId, filterData);
                    updateItemStatus(effectInfo);
                    return;
                }

                // Assigned only after parsing succeeds, replacing the empty array set earlier.
                filterData.resUrls = pathyRes;
            } else {
                // Missing or unreadable "glsl" files give an empty shader string through
                // readShaderFile.
                filterData.fragmentShader = readShaderFile(effectInfo.getFolderPath(), "glsl");
            }

            callback.onFilterDataReady(sourceType, filterId, filterData);
        }
    };

    /**
     * Sets status 2 and saves it, so later runs for this id stop at the status 3 check until the
     * status is changed elsewhere.
     */
    void updateItemStatus(EffectInfo filterItem) {
        filterItem.setStatus(2);
        repository.save(filterItem);
    }

    /**
     * Runs asynchronously and returns at once; results arrive only through the callback.
     */
    public void requestShowData() {
        TaskExecutor.execute(showDataTask, "getFilterShowData");
    }

    /**
     * Joins the two arguments with "/" and returns an empty string when the file is absent or
     * reading throws, so callers always receive a non-null string.
     */
    String readShaderFile(String font, String relPath) {
        File filterFile = new File(font + "/" + relPath);
        String filterContent = "";
        if (!filterFile.exists()) {
            return filterContent;
        }

        try {
            FileInputStream fileInputStream = new FileInputStream(filterFile);
            filterContent = FileDeleter.readText(fileInputStream);
            fileInputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return filterContent;
    }
}
