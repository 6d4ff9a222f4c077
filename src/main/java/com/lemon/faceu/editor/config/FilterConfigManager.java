/*
 * Manages editor configuration folders kept under configDir, where config.json names the currently
 * selected folder. loadFilterData reads that folder's params file and parses it either as a filter
 * state or as an item list, returning the folder path together with the parsed object.
 * loadFilterGroup and loadStickerGroup instead scan a folder's subfolders and classify each one by
 * detectConfigType or by name prefix. They build sticker items through fillFilterInfo, which
 * derives the frame count and size from numbered PNG frames. loadFilterData and saveParams report
 * failures with toasts, while the group loaders let exceptions propagate.
 */
package com.lemon.faceu.editor.config;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.Pair;
import android.widget.Toast;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.bitmap.IOUtil;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterConfigParser;
import com.lemon.faceu.openglfilter.gpuimage.group.FilterGroup2;
import com.lemon.faceu.openglfilter.gpuimage.group.FilterGroup2.FilterEntry;
import com.lemon.faceu.openglfilter.gpuimage.group.FilterGroup2.SectionEntry;
import com.lemon.faceu.openglfilter.gpuimage.group.FilterGroup2.TransitionEntry;
import com.lemon.faceu.openglfilter.gpuimage.model.ModelConfig;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FilterParams;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FlipStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.ImageStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PlainStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.StickerItem;
import com.lemon.faceu.sdk.utils.FileDeleter;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class FilterConfigManager {

    /**
     * Names a config folder and its modification time, and orders entries newest first.
     */
    public static class ConfigEntry implements Comparable{
        String fileName;
        long lastModified;

        public ConfigEntry(String fileName, long lastModified) {
            this.fileName = fileName;
            this.lastModified = lastModified;
        }

        /**
         * Compares whole seconds with the other entry first: this at 5000 ms and another at 8000
         * ms give 8 - 5 = 3, so this sorts after the newer entry, and times within the same second
         * compare equal.
         */
        public int compareLastModified(ConfigEntry another) {
            return (int)((another.lastModified / 1000) - (lastModified / 1000));
        }

        @Override
        public int compareTo(Object another) {
            return compareLastModified((ConfigEntry)another);
        }
    }

    /**
     * Root for every path built here; the selection file and each config folder live directly
     * inside it.
     */
    public static final String configDir = AppConfig.rootDir + "/config";

    public static String getSelectedConfig() {
        // Any failure, including a missing file, malformed JSON or an absent "select" key, is
        // swallowed and yields null.
        try {
            FileInputStream stream = new FileInputStream(new File(configDir + "/config.json"));
            String content = FileDeleter.readText(stream);
            JSONObject obj = new JSONObject(content);
            return obj.getString("select");
        }catch (Exception ex) {
            return null;
        }
    }

    /**
     * Replaces config.json with a single "select" field; configDir must already exist, and write
     * errors propagate to the caller.
     */
    public static void saveSelectedConfig(String name) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("select", name);
        String content = obj.toString();
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(configDir + "/config.json");
            stream.write(content.getBytes());
        }finally {
            StringUtils.closeQuietly(stream);
        }
    }

    public static Pair<String, Object> loadFilterData() {
        // A null selection makes the path end in "/null", so the read below fails and the method
        // returns null after showing the toast.
        String selectedConfig = getSelectedConfig();
        final String workingPath = configDir + "/" + selectedConfig;
        String content = null;
        try {
            FileInputStream stream = new FileInputStream(new File(workingPath + "/params"));
            content = FileDeleter.readText(stream);
            stream.close();
        }catch (IOException e) {
            // Posting to the main looper lets the toast be shown even when this method runs on a
            // worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AppContext.getInstance().getContext(), "读取文件失败", Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }

        try {
            // The word "initsection" anywhere in the text decides the format; a parse failure is
            // logged, shown as a toast and falls through to return null.
            if (content.contains("initsection")) {
                return new Pair<String, Object>(workingPath, FilterConfigParser.parseFilterStateJson(workingPath, content));
            } else {
                return new Pair<String, Object>(workingPath, FilterConfigParser.parseItemListJson(content));
            }
        } catch (Exception e) {
            Logger.e("ConfigFilterData", "parse content failed!", e);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AppContext.getInstance().getContext(), "解析配置文件失败", Toast.LENGTH_LONG).show();
                }
            });
        }

        return null;
    }

    /**
     * Only subdirectories become entries. An absent configDir gives an empty list.
     */
    public static List<ConfigEntry> listConfigEntries() {
        File file = new File(configDir);
        File[] files = file.listFiles();
        List<ConfigEntry> entries = new ArrayList<>();
        if (files == null) {
            return entries;
        }
        for (File f: files) {
            if (f.isDirectory()) {
                // Entries keep listFiles order; sorting the list with ConfigEntry's compareTo puts
                // the newest first.
                entries.add(new ConfigEntry(f.getName(), f.lastModified()));
            }
        }

        return entries;
    }

    /**
     * Classifies a config folder by its contents and throws IOException when the path cannot be
     * listed. Files are checked in listing order and the first decisive one wins: a frame image
     * such as "cat_001.png" in folder "cat" (3 + 8 characters) means "dsticker", while a .dae or
     * .obj file met earlier returns "pi" at once. Without either, a glsl entry selects
     * "shapechange", and anything else is "makeup".
     */
    public static String detectConfigType(String path) throws IOException{
        File[] files = new File(path).listFiles();
        if (files == null) {
            throw new IOException("can't find any file in directory");
        }
        boolean hasParticalFile = false;
        String fileName = new File(path).getName();
        for (File file: files) {
            // frame images are named <folder>_NNN.png
            if (file.getName().startsWith(fileName) && file.getName().length() == fileName.length() + 8) {
                hasParticalFile = true;
                break;
            } else if (file.getName().endsWith(".dae") || file.getName().endsWith(".obj")) {
                return "pi";
            }
        }
        if (hasParticalFile) {
            return "dsticker";
        } else {
            File glsl = new File(path + "/glsl");
            if (glsl.exists()) {
                return "shapechange";
            } else {
                return "makeup";
            }
        }
    }

    /**
     * Name prefixes pick the kind of sticker item; the loaders test the climate prefix before the
     * background one.
     */
    public static boolean isBackgroundConfig(String name) {
        return name.startsWith("bg");
    }

    public static boolean isClimateConfig(String name) {
        return name.startsWith("climate");
    }

    /**
     * Creates the folder if needed and overwrites its params file. Unlike loadFilterData, a failed
     * write shows its toast directly on the calling thread instead of posting it.
     */
    public static void saveParams(String folderName, String content) {
        File file = new File(configDir + "/" + folderName + "/params");
        StringUtils.ensureDir(file.getParent());
        FileOutputStream s = null;
        try {
            s = new FileOutputStream(file);
            s.write(content.getBytes());
        } catch (Exception e) {
            Toast.makeText(AppContext.getInstance().getContext(), "保存失败！", Toast.LENGTH_LONG).show();
        } finally {
            StringUtils.closeQuietly(s);
        }

    }

    /**
     * The map is keyed by folder name, so a second entry with the same name replaces the first;
     * the stored path joins the group path and the name.
     */
    public static void addFilterEntry(Map<String, FilterEntry> map, String path, String name, Object info) {
        FilterEntry entry = new FilterEntry();
        entry.name = name;
        entry.path = path + "/" + name;
        entry.target = info;
        map.put(name, entry);
    }

    public static PlainStickerItem loadClimateFilter(String path) {
        PlainStickerItem plainStickerItem = new PlainStickerItem();
        fillFilterInfo(path, plainStickerItem);
        return plainStickerItem;
    }

    /**
     * The fixed 360 by 640 size overrides the size that fillFilterInfo measured from the last
     * frame.
     */
    public static FlipStickerItem loadBackgroundFilter(String path) {
        FlipStickerItem flipStickerItem = new FlipStickerItem();
        fillFilterInfo(path, flipStickerItem);
        flipStickerItem.flipped = false;
        flipStickerItem.width = 360;
        flipStickerItem.height = 640;
        return flipStickerItem;
    }

    public static ImageStickerItem loadStickerFilter(String dir) {
        ImageStickerItem imageStickerItem = new ImageStickerItem();
        fillFilterInfo(dir, imageStickerItem);
        // frameRate and loopCount are half the measured frame width and height, so a 400 by 300
        // frame gives 200 and 150.
        imageStickerItem.scaleWidth = 200;
        imageStickerItem.frameRate = imageStickerItem.width / 2;
        imageStickerItem.loopCount = imageStickerItem.height / 2;;
        imageStickerItem.startFrame = 0;
        imageStickerItem.endFrame = 32;
        // {46} is the default; the name prefixes below replace it, checked in this order, and a
        // name that matches none keeps it.
        imageStickerItem.frameIndices = new int[]{46};
        if (imageStickerItem.name.startsWith("tou")) {
            imageStickerItem.frameIndices = new int[]{43};
        } else if (imageStickerItem.name.startsWith("bizi")) {
            imageStickerItem.frameIndices = new int[]{46};
        } else if (imageStickerItem.name.startsWith("sh")) {
            imageStickerItem.frameIndices = new int[]{74, 77};
        } else if (imageStickerItem.name.startsWith("bozi")) {
            imageStickerItem.frameIndices = new int[]{16};
        }

        return imageStickerItem;
    }

    /**
     * The default head stays in use unless a model file starting with "pihead_" exists. Any other
     * .dae/.obj becomes model, and the last one listed wins. When the default is used,
     * head.dae is copied from assets once.
     */
    public static ModelConfig loadPiHead(String path, String name) {
        ModelConfig modelConfig = new ModelConfig();
        modelConfig.folderName = name;
        modelConfig.copyHeadModel = true;
        modelConfig.maxCount = 5;
        // path must be a listable directory, because listFiles returns null otherwise and the loop
        // below then throws NullPointerException.
        File [] files = new File(path).listFiles();
        for (File file: files) {
            String actualFileName = file.getName();
            if (actualFileName.endsWith(".dae") || actualFileName.endsWith(".obj")) {
                if (actualFileName.startsWith("pihead_")) {
                    modelConfig.copyHeadModel = false;
                } else {
                    modelConfig.model= actualFileName;
                }
            }
        }
        if (modelConfig.copyHeadModel) {
            // The default head file is shared in configDir, so it is copied only if no earlier
            // call has already created it.
            File config = new File(configDir + "/" + "pi3dhead_default.dae");
            if (!config.exists()) {
                IOUtil.copyAssetFile(AppContext.getInstance().getContext(), "head.dae", configDir + "/" + "pi3dhead_default.dae");
            }
        }
        return modelConfig;
    }

    /**
     * Builds a group with one section "a" that lists every subfolder yielding parameters, in
     * listing order, plus a single transition back to that same section. Any exception from
     * detectConfigType, file reading or JSON parsing propagates to the caller.
     */
    public static FilterGroup2 loadFilterGroup(String name) throws Exception {
        FilterGroup2 filterGroup = new FilterGroup2();
        String path = configDir + "/" + name;
        File[] files = new File(path).listFiles();
        SectionEntry sectionEntry = new SectionEntry();
        sectionEntry.filterList = new ArrayList<>();
        filterGroup.filters = new HashMap<>();

        for (File file: files) {
            if (file.isDirectory()) {
                String currentPath = path + "/" + file.getName();
                String type = detectConfigType(currentPath);
                Object params = null;
                // Sticker folders are split further by name prefix; the other types read
                // config.txt and are skipped when it is empty.
                if ("dsticker".equals(type)) {
                    if (isClimateConfig(file.getName())) {
                        params = loadClimateFilter(currentPath);
                    } else if (isBackgroundConfig(file.getName())){
                        params = loadBackgroundFilter(currentPath);
                    } else {
                        params = loadStickerFilter(currentPath);
                    }
                } else if ("shapechange".equals(type)) {
                    String content = IOUtil.readStringFromFile(currentPath + "/config.txt");
                    if (!StringUtils.isEmpty(content)) {
                        params = FilterConfigParser.loadShapeChangeFilter(path, new JSONObject(content));
                    }
                } else if ("makeup".equals(type)) {
                    String content = IOUtil.readStringFromFile(currentPath + "/config.txt");
                    if (!StringUtils.isEmpty(content)) {
                        params = FilterConfigParser.parseMakeupFilter(currentPath, new JSONObject(content));
                    }
                } else if ("pi".equals(type)) {
                    params = loadPiHead(currentPath, file.getName());
                }

                // Folders that produce no parameters are left out of both the filter map and the
                // section list, so the two stay in step.
                if (params == null) {
                    continue;
                } else {
                    addFilterEntry(filterGroup.filters, path, file.getName(), params);
                    sectionEntry.filterList.add(file.getName());
                }
            }
        }

        filterGroup.initSection = "a";
        sectionEntry.sectionName = filterGroup.initSection;
        sectionEntry.duration = -1;
        sectionEntry.tips = "";

        filterGroup.sections = new HashMap<>();
        filterGroup.sections.put(filterGroup.initSection, sectionEntry);

        filterGroup.transitions = new HashMap<>();
        Map<Integer, TransitionEntry> transitionEntrys = new HashMap<>();
        // The only transition, stored under key 99, leads from the initial section back to itself
        // with a duration of 1000 × 1000 = 1,000,000.
        TransitionEntry transitionEntry= new TransitionEntry();
        transitionEntry.newSection = filterGroup.initSection;
        transitionEntry.duration = 1000 * 1000;
        transitionEntrys.put(99, transitionEntry);
        filterGroup.transitions.put(filterGroup.initSection, transitionEntrys);

        return filterGroup;
    }

    /**
     * Unlike loadFilterGroup, every subfolder becomes a sticker item chosen by name prefix alone,
     * without detectConfigType. A top-level .mp3 sets audio, and with several the last one listed
     * wins. The directory must be listable, or the loop throws NullPointerException.
     */
    public static FilterParams loadStickerGroup(String name) throws IOException{
        final FilterParams params = new FilterParams();
        String path = configDir + "/" + name;
        File[] files = new File(path).listFiles();
        params.itemList = new ArrayList<>();
        for (File f: files) {
            if (f.isDirectory()) {
                if (isClimateConfig(f.getName())) {
                    params.itemList.add(loadClimateFilter(path + "/" + f.getName()));
                } else if (isBackgroundConfig(f.getName())){
                    params.itemList.add(loadBackgroundFilter(path + "/" + f.getName()));
                } else {
                    params.itemList.add(loadStickerFilter(path + "/" + f.getName()));
                }
            } else if (f.getName().endsWith(".mp3")){
                    params.audio = f.getName();
            }
        }

        return params;
    }

    /**
     * Sets fixed sticker defaults, then takes the duration and size from the numbered PNG frames
     * in dir; an .mp3 name is stored as iconPath.
     */
    public static void fillFilterInfo(String dir, StickerItem stickerItem) {
        File[] files = new File(dir).listFiles();
        int maxFrameIndex = 0;
        for (File f : files) {
            String name = f.getName();
            if (name.endsWith(".mp3")) {
                stickerItem.iconPath = name;
            } else if (name.endsWith(".png")) {
                // three-digit frame number before ".png"
                String frameIndexString = name.substring(name.length() - 7, name.length() - 4);
                // For "cat_012.png" the substring is "012", giving 12; any .png name shorter than
                // 7 characters makes substring throw.
                int frameIndex = StringUtils.parseInt(frameIndexString);
                if (frameIndex > maxFrameIndex) {
                    maxFrameIndex = frameIndex;
                }
            }
        }
        stickerItem.id = 5;
        // Frames numbered 000 to 011 give a duration of 12; a folder without PNGs keeps the
        // maximum at 0 and gets a duration of 1.
        stickerItem.duration = maxFrameIndex + 1;
        stickerItem.layer = 50;
        stickerItem.name = new File(dir).getName();
        stickerItem.mirrored = true;
        stickerItem.loop = true;
        stickerItem.dynamic = true;
        stickerItem.type = 2;
        // Only the bounds of the highest-numbered frame are decoded, for example
        // "dir/cat_012.png", so width and height come from that one frame alone.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(String.format(Locale.US, "%s/%s_%03d.png", dir, stickerItem.name, maxFrameIndex), opts);
        stickerItem.width = opts.outWidth;
        stickerItem.height = opts.outHeight;
    }

}
