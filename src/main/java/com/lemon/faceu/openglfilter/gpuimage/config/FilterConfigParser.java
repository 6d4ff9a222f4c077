/*
 * Reads and writes the JSON "params" files that describe camera effects, turning them into sticker
 * lists, shader parameter sets, shape-change, makeup, distortion and layout configs, and a
 * section-based state machine (FilterGroup2), and writes most of these back to JSON. Each load*Dir
 * method looks for "params.txt" in a folder, falls back to "params", reads the text with
 * FileDeleter.readText and passes it to the matching parse method; some then read shader text from
 * sibling files. parseFilterStateJson sends each "filterlist" entry, by its "type", to a per-kind
 * parser, and filterStateToJson with the *ToJson methods walks the same kinds the other way.
 * detectParamsType picks which of these readers fits a folder from the top-level keys of its
 * params text. Every method is static and no fields hold state between calls.
 */
package com.lemon.faceu.openglfilter.gpuimage.config;

import android.content.res.AssetManager;
import android.graphics.PointF;
import android.text.TextUtils;

import com.lemon.faceu.openglfilter.debug.DebugFlags;
import com.lemon.faceu.openglfilter.gpuimage.background.BlankFilter;
import com.lemon.faceu.openglfilter.gpuimage.distortion.DistortionFilterParams;
import com.lemon.faceu.openglfilter.gpuimage.distortion.RepresentParam;
import com.lemon.faceu.openglfilter.gpuimage.distortion.SubFilterConfig;
import com.lemon.faceu.openglfilter.gpuimage.group.FaceModelLoader;
import com.lemon.faceu.openglfilter.gpuimage.group.FaceSplitFilter;
import com.lemon.faceu.openglfilter.gpuimage.group.FilterGroup2;
import com.lemon.faceu.openglfilter.gpuimage.group.ShapeChangeFilter;
import com.lemon.faceu.openglfilter.gpuimage.layout.LayoutConfig;
import com.lemon.faceu.openglfilter.gpuimage.makeup.TriangleFilter;
import com.lemon.faceu.openglfilter.gpuimage.model.ModelConfig;
import com.lemon.faceu.openglfilter.gpuimage.params.ParamsConfig;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.PiFilterConfig;
import com.lemon.faceu.openglfilter.gpuimage.multiface.FilterConfig;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FaceStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FilterParams;
import com.lemon.faceu.openglfilter.gpuimage.sticker.FlipStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.HandStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.ImageStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.PlainStickerItem;
import com.lemon.faceu.openglfilter.gpuimage.sticker.StickerItem;
import com.lemon.faceu.sdk.utils.FileDeleter;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterConfigParser {

    /**
     * Parses a sticker list. "D", "V", "C" and "A" items are kept, as itemListToJson writes them;
     * any other type is skipped without error, so the result may hold fewer items than the input
     * array.
     */
    public static FilterParams parseItemListJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);

        FilterParams cfg = new FilterParams();
        // Top-level "audio", "looping", "tips" and "count" are all optional: missing strings
        // become empty, looping is true only when the value is 1, and count falls back to 5.
        cfg.audio = obj.optString("audio");
        cfg.looping = obj.optInt("looping") == 1;
        cfg.tips = obj.optString("tips");
        cfg.count = obj.optInt("count", 5);

        cfg.itemList = new ArrayList<>();
        // "itemList" is required; getJSONArray throws JSONException when it is missing or not an
        // array, so the whole parse fails rather than returning an empty list.
        JSONArray list = obj.getJSONArray("itemList");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            // Every item needs a "type" string; the branches below choose the subclass from it,
            // and the shared fields are filled afterwards for all four kept kinds.
            String t = o.getString("type");

            StickerItem item = null;
            if ("D".equals(t)) {
                ImageStickerItem imageStickerItem = new ImageStickerItem();
                // Each element of "alignIndexLst" must be an integer; an empty array gives a
                // zero-length frameIndices.
                JSONArray frames = o.getJSONArray("alignIndexLst");
                imageStickerItem.frameIndices = new int[frames.length()];
                for (int j = 0; j < frames.length(); j++) {
                    imageStickerItem.frameIndices[j] = frames.getInt(j);
                }
                imageStickerItem.frameRate = o.getInt("alignX");
                imageStickerItem.loopCount = o.getInt("alignY");
                imageStickerItem.scaleWidth = o.getInt("scaleWidth");
                imageStickerItem.startFrame = o.getInt("leftIndex");
                imageStickerItem.endFrame = o.getInt("rightIndex");
                // A missing "convertTo3D" leaves the item enabled.
                imageStickerItem.enabled = o.optBoolean("convertTo3D", true);
                item = imageStickerItem;
            } else if ("V".equals(t)) {
                FlipStickerItem flipStickerItem = new FlipStickerItem();
                flipStickerItem.flipped = o.getInt("showTop") == 1;
                item = flipStickerItem;
            } else if ("C".equals(t)) {
                item = new PlainStickerItem();
            } else if ("A".equals(t)) {
                // "A" items take their placement from the nested "layout" object, parsed by
                // parseLayoutItem.
                item = parseLayoutItem(o);
            } else {
                // Unknown types skip the shared-field block below, so they need none of its keys.
                continue;
            }

            // These keys are required for every kept item, and a missing one throws and aborts the
            // whole list. The JSON key names differ from the field names, so renaming one side
            // needs the same change in itemListToJson, itemToJson and parseItem.
            item.width = o.getInt("width");
            item.height = o.getInt("height");
            item.duration = o.getInt("frames");
            item.name = o.getString("folderName");
            item.layer = o.getInt("frameDuration");
            item.type = o.getInt("triggerType");
            // Per-item "looping" and "showUtilFinish" are 0/1 flags; only 1 means true.
            item.loop = o.getInt("looping") == 1;
            item.mirrored = o.getInt("showUtilFinish") == 1;
            // "audio" is optional here: when it is absent, iconPath becomes empty and alignAudio
            // defaults to 0. This matches itemListToJson, which writes both keys only for a
            // non-empty iconPath.
            item.iconPath = o.optString("audio");
            item.dynamic = o.optInt("alignAudio", 0) == 1;
            // id is set to 5 for every item parsed here, whereas parseItem reads it from
            // "maxcount".
            item.id = 5;
            cfg.itemList.add(item);
        }

        return cfg;
    }

    /**
     * Writes a FilterParams back in the layout parseItemListJson reads.
     */
    public static String itemListToJson(FilterParams cfg) throws JSONException {
        JSONObject obj = new JSONObject();

        // Items are written in list order, so a round trip through parseItemListJson keeps their
        // order.
        JSONArray itemList = new JSONArray();
        for (StickerItem item : cfg.itemList) {
            JSONObject o = new JSONObject();

            // The type letter comes from the runtime class. An item matching none of these four
            // classes gets no "type" key, so parseItemListJson would throw when reading it back.
            if (item instanceof ImageStickerItem) {
                ImageStickerItem imageStickerItem = (ImageStickerItem) item;
                o.put("alignX", imageStickerItem.frameRate);
                o.put("alignY", imageStickerItem.loopCount);
                o.put("scaleWidth", imageStickerItem.scaleWidth);
                o.put("leftIndex", imageStickerItem.startFrame);
                o.put("rightIndex", imageStickerItem.endFrame);
                JSONArray frames = new JSONArray();
                for (int j = 0; j < imageStickerItem.frameIndices.length; j++) {
                    frames.put(imageStickerItem.frameIndices[j]);
                }
                o.put("alignIndexLst", frames);
                o.put("type", "D");
            } else if (item instanceof FlipStickerItem) {
                FlipStickerItem flipStickerItem = (FlipStickerItem) item;
                o.put("showTop", flipStickerItem.flipped ? 1 : 0);
                o.put("type", "V");
            } else if (item instanceof PlainStickerItem) {
                o.put("type", "C");
            } else if (item instanceof FaceStickerItem) {
                o.put("type", "A");
                FaceStickerItem faceItem = (FaceStickerItem) item;
                JSONObject layout = new JSONObject();
                {
                    JSONObject pos = new JSONObject();
                    pos.put("horizOffset", faceItem.offsetX);
                    pos.put("vertOffset", faceItem.offsetY);
                    // horizontalMode 1, 2 and 3 map back to "left", "right" and "center". Any
                    // other value, including the 7 that parseLayoutItem gives unknown strings, is
                    // written as "stretch", which parses back to 7.
                    if (faceItem.horizontalMode == 1) {
                        pos.put("horiz", "left");
                    } else if (faceItem.horizontalMode == 2) {
                        pos.put("horiz", "right");
                    } else if (faceItem.horizontalMode == 3) {
                        pos.put("horiz", "center");
                    } else {
                        pos.put("horiz", "stretch");
                    }
                    // Vertical modes follow the same scheme: 4, 5 and 6 for "top", "bottom" and
                    // "middle", and "stretch" for everything else.
                    if (faceItem.verticalMode == 4) {
                        pos.put("vert", "top");
                    } else if (faceItem.verticalMode == 5) {
                        pos.put("vert", "bottom");
                    } else if (faceItem.verticalMode == 6) {
                        pos.put("vert", "middle");
                    } else {
                        pos.put("vert", "stretch");
                    }

                    JSONObject pivot = new JSONObject();
                    pivot.put("x", faceItem.pivotX);
                    pivot.put("y", faceItem.pivotY);

                    layout.put("pos", pos);
                    layout.put("anchor", pivot);
                    // hiddenRatios is written as stored, so an "F199" that parseLayoutItem
                    // appended on reading is now part of the output.
                    layout.put("hiddenRatios", new JSONArray(faceItem.hiddenRatios));
                    // The "scale" block is written only for a positive scale; without it,
                    // parseLayoutItem leaves scaleMode and scale unset when the output is read
                    // again.
                    if (faceItem.scale > 0) {
                        JSONObject scale = new JSONObject();
                        // scaleMode 1 is written as "width" and any other mode as "height", so
                        // mode 2 round-trips while any other value comes back as 2.
                        scale.put("ref", faceItem.scaleMode == 1 ? "width" : "height");
                        scale.put("val", faceItem.scale);
                        layout.put("scale", scale);
                    }
                }
                o.put("layout", layout);
            }

            o.put("width", item.width);
            o.put("height", item.height);
            o.put("frames", item.duration);
            o.put("folderName", item.name);
            o.put("frameDuration", item.layer);
            o.put("triggerType", item.type);
            o.put("looping", item.loop ? 1 : 0);
            o.put("showUtilFinish", item.mirrored ? 1 : 0);
            // audio and alignAudio are dropped for an empty iconPath, which parseItemListJson
            // reads back as an empty string and false.
            if (!StringUtils.isEmpty(item.iconPath)) {
                o.put("audio", item.iconPath);
                o.put("alignAudio", item.dynamic ? 1 : 0);
            }

            itemList.put(o);
        }
        // "count" is always written; parseItemListJson uses 5 only when the key is missing.
        obj.put("itemList", itemList);
        obj.put("count", cfg.count);

        // The same tips text goes under both "tips" and "triggerTips"; parseItemListJson reads
        // only "tips".
        if (!StringUtils.isEmpty(cfg.tips)) {
            obj.put("tips", cfg.tips);
            obj.put("triggerTips", cfg.tips);
        }
        // Top-level "looping" is written only alongside a non-empty audio, so without audio it
        // reads back as false.
        if (!StringUtils.isEmpty(cfg.audio)) {
            obj.put("audio", cfg.audio);
            obj.put("looping", cfg.looping ? 1 : 0);
        }

        return obj.toString();
    }

    /**
     * Unlike parseItemListJson, this method requires "params", "reslist", "tips" and
     * "soundPlayMode"; only "audio" and "disableEnvFilter" are optional.
     */
    public static ParamsConfig parseParamsJson(String json) throws JSONException {
        ParamsConfig config = new ParamsConfig();
        JSONObject object = new JSONObject(json);

        JSONArray params = object.getJSONArray("params");
        config.params = new float[params.length()];
        for (int i = 0; i < params.length(); i++) {
            // Each parameter is read as a double and narrowed to float; a non-numeric entry
            // throws.
            config.params[i] = (float) params.getDouble(i);
        }

        JSONArray reslist = object.getJSONArray("reslist");
        config.resourceNames = new String[reslist.length()];
        for (int i = 0; i < reslist.length(); i++) {
            config.resourceNames[i] = reslist.getString(i);
        }

        config.tips = object.getString("tips");
        config.soundPlayMode = object.getInt("soundPlayMode");
        config.audio = object.optString("audio");
        // disableEnvFilter is true only for the value 1.
        config.disableEnvFilter = object.optInt("disableEnvFilter", 0) == 1;

        return config;
    }

    /**
     * Reads a "pointIndexArray" shape file into one FaceRegion per listed point, tagging each
     * region with the index of the group it came from. "tips" and "count" are required;
     * "soundPlayMode" and "audio" are optional.
     */
    public static FilterConfig parseShapeJson(String json) throws JSONException {
        FilterConfig config = new FilterConfig();
        JSONObject object = new JSONObject(json);

        config.name = object.getString("tips");
        config.kind = object.optInt("soundPlayMode");
        config.maskPath = object.optString("audio");
        config.angleCount = object.getInt("count");
        config.faceRegions = new ArrayList<FilterConfig.FaceRegion>();

        JSONArray reslist = object.getJSONArray("reslist");
        config.resourceNames = new String[reslist.length()];
        for (int i = 0; i < reslist.length(); i++) {
            config.resourceNames[i] = reslist.getString(i);
        }

        JSONArray pointindexarray = object.getJSONArray("pointIndexArray");
        for (int i = 0; i < pointindexarray.length(); i++) {
            // Groups beyond "count" are ignored: with count 2 and three groups, only groups 0 and
            // 1 produce regions, and a count of 0 or less produces none.
            if (i >= config.angleCount) {
                break;
            }
            JSONArray group = pointindexarray.getJSONArray(i);
            for (int j = 0; j < group.length(); j++) {
                FilterConfig.FaceRegion region = new FilterConfig.FaceRegion();
                // faceIndex is the group's position in the outer array, so an empty inner group
                // adds no regions but still shifts the index of every later group.
                region.faceIndex = i;
                region.pointIndex = group.getInt(j);
                config.faceRegions.add(region);
            }
        }

        return config;
    }

    /**
     * Builds a ParamsConfig from a folder: the params text is parsed first, then the fragment
     * shader is read from the required "glsl" file in the same folder.
     */
    public static ParamsConfig loadParamsDir(String dir) throws IOException, JSONException {
        ParamsConfig config;
        {
            // "params.txt" wins when both names exist. When neither exists, opening "params"
            // throws FileNotFoundException, which is an IOException.
            File file = new File(dir, "params.txt");
            if (!file.exists()) {
                file = new File(dir, "params");
            }
            FileInputStream stream = new FileInputStream(file);
            String json = FileDeleter.readText(stream);
            config = parseParamsJson(json);
        }

        {
            // A missing "glsl" file throws, so a folder without it cannot load even when its
            // params parse.
            File file = new File(dir, "glsl");
            FileInputStream stream = new FileInputStream(file);
            config.fragmentShader = FileDeleter.readText(stream);
        }

        return config;
    }

    /**
     * Text of the folder's "params.txt", or of "params" when that does not exist.
     */
    public static String readGroupConfig(String dir) throws IOException {
        File file = new File(dir, "params.txt");
        if (!file.exists()) {
            file = new File(dir, "params");
        }
        // try-with-resources closes the stream whether reading succeeds or throws.
        try (FileInputStream stream = new FileInputStream(file)) {
            return FileDeleter.readText(stream);
        }
    }

    /**
     * Builds the state machine of an item-list effect (params type 2) from its params text.
     */
    public static FilterGroup2 parseFilterGroup(String dir, String json) throws JSONException {
        // The folder path is used only to build each entry's path; nothing is read from disk here.
        return buildConvertFilterState(dir, parseItemListJson(json));
    }

    /**
     * Uses the same file lookup as loadParamsDir, but the folder needs no shader file.
     */
    public static FilterParams loadItemListDir(String dir) throws IOException, JSONException {
        FilterParams cfg;
        {
            File file = new File(dir, "params.txt");
            if (!file.exists()) {
                file = new File(dir, "params");
            }
            FileInputStream stream = new FileInputStream(file);
            String json = FileDeleter.readText(stream);
            cfg = parseItemListJson(json);
        }
        return cfg;
    }

    /**
     * Like loadParamsDir, but the text is parsed as a shape file; the "glsl" file is also required
     * here.
     */
    public static FilterConfig loadShapeDir(String dir) throws IOException, JSONException {
        FilterConfig config;
        {
            File file = new File(dir, "params.txt");
            if (!file.exists()) {
                file = new File(dir, "params");
            }
            FileInputStream stream = new FileInputStream(file);
            String json = FileDeleter.readText(stream);
            config = parseShapeJson(json);
        }

        {
            File file = new File(dir, "glsl");
            FileInputStream stream = new FileInputStream(file);
            config.fragmentShader = FileDeleter.readText(stream);
        }

        return config;
    }

    /**
     * Reads the folder's params text and builds the full state machine. dir is passed on so that
     * nested filters can load their shader and representation files from subfolders named after
     * them.
     */
    public static FilterGroup2 loadFilterStateDir(String dir) throws IOException, JSONException {
        FilterGroup2 group;
        File file = new File(dir, "params.txt");
        if (!file.exists()) {
            file = new File(dir, "params");
        }
        FileInputStream stream = new FileInputStream(file);
        String json = FileDeleter.readText(stream);
        group = parseFilterStateJson(dir, json);
        return group;
    }

    /**
     * Layout folders need no shader; everything comes from the params text.
     */
    public static LayoutConfig loadLayoutDir(String dir) throws IOException, JSONException {
        LayoutConfig config;
        File file = new File(dir, "params.txt");
        if (!file.exists()) {
            file = new File(dir, "params");
        }
        FileInputStream stream = new FileInputStream(file);
        String json = FileDeleter.readText(stream);
        config = parseLayoutJson(json);
        return config;
    }

    /**
     * Builds a FilterGroup2 in three passes over arrays that the parse needs. "filterlist" becomes
     * the filters map keyed by name, "sections" becomes the sections map keyed by section name,
     * and "statemachine" becomes a two-level map from old section to trigger type to transition.
     * "initsection" is required as well.
     */
    public static FilterGroup2 parseFilterStateJson(String dir, String json) throws JSONException, IOException {
        FilterGroup2 group = new FilterGroup2();
        JSONObject object = new JSONObject(json);

        // selfFilter defaults to an empty string, and faceModelName to the empty string that
        // optString returns for a missing key.
        group.selfFilter = object.optString("selffilter", "");
        group.faceModelName = object.optString("faceModelName");

        JSONArray filterlist = object.getJSONArray("filterlist");
        group.filters = new HashMap<>();
        for (int i = 0; i < filterlist.length(); i++) {
            JSONObject e = filterlist.getJSONObject(i);
            FilterGroup2.FilterEntry entry = new FilterGroup2.FilterEntry();
            entry.name = e.getString("name");
            // path points at a subfolder named after the entry; a "dsticker" entry replaces it
            // below with its item's "folderName".
            entry.path = dir + "/" + entry.name;
            entry.reload = e.optInt("reload", 0) == 1;
            // An unrecognized type is not an error: the entry is still stored with no target set,
            // and filterStateToJson later drops it.
            String type = e.getString("type");
            if ("dsticker".equals(type)) {
                JSONObject data = e.getJSONObject("data");
                StickerItem item = parseItem(dir, data);
                entry.target = item;
                entry.path = dir + "/" + item.name;
            } else if ("shapechange".equals(type)) {
                JSONObject data = e.getJSONObject("data");
                ShapeChangeFilter shapeChangeFilter = loadShapeChangeFilter(dir, data);
                entry.target = shapeChangeFilter;
            } else if ("makeup".equals(type)) {
                JSONObject data = e.getJSONObject("data");
                TriangleFilter triangleFilter = parseMakeupFilter(dir, data);
                entry.target = triangleFilter;
            } else if ("pi".equals(type)) {
                JSONObject data = e.getJSONObject("data");
                ModelConfig config = parseModelConfig(dir, data);
                entry.target = config;
            } else if ("advancedmakeup".equals(type)) {
                JSONObject data = e.getJSONObject("data");
                TriangleFilter triangleFilter = parseAdvancedMakeupFilter(dir, data);
                entry.target = triangleFilter;
            } else if ("distortion".equals(type)) {
                JSONObject data = e.getJSONObject("data");
                // Distortion entries are always loaded with compact set, so each shader found gets
                // the extra #define line.
                DistortionFilterParams params = loadDistortionFilter(dir, data, true);
                entry.target = params;
            }
            // Entries are keyed by name, so a later entry with the same name replaces the earlier
            // one.
            group.filters.put(entry.name, entry);
        }

        JSONArray sections = object.getJSONArray("sections");
        group.sections = new HashMap<>();
        for (int i = 0; i < sections.length(); i++) {
            JSONObject o = sections.getJSONObject(i);
            FilterGroup2.SectionEntry entry = new FilterGroup2.SectionEntry();
            // Sections are keyed by "sectionname", and a duplicate name keeps the last section.
            // Each section lists filter names as given, without checking that they exist in
            // filters.
            entry.sectionName = o.getString("sectionname");
            entry.tips = o.getString("tips");
            entry.duration = o.getInt("duration");

            entry.filterList = new ArrayList<>();
            JSONArray filterList = o.getJSONArray("filterlist");
            for (int j = 0; j < filterList.length(); j++) {
                entry.filterList.add(filterList.getString(j));
            }
            group.sections.put(entry.sectionName, entry);
        }

        JSONArray statemachine;
        // With strictStateMachine off, a missing "statemachine" throws. With it on, a missing or
        // non-array value is treated as an empty list, so the group has no transitions.
        if (!DebugFlags.strictStateMachine) {
            statemachine = object.getJSONArray("statemachine");
        } else {
            statemachine = object.optJSONArray("statemachine");
            if (statemachine == null) {
                statemachine = new JSONArray();
            }
        }
        group.transitions = new HashMap<>();
        for (int i = 0; i < statemachine.length(); i++) {
            JSONObject o = statemachine.getJSONObject(i);
            String oldsection = o.getString("oldsection");
            int triggerType = o.getInt("triggerType");
            String newsection = o.getString("newsection");
            // sectionduration defaults to 0 when missing.
            int sectionduration = o.optInt("sectionduration", 0);

            Map<Integer, FilterGroup2.TransitionEntry> transitions;
            // Transitions are grouped by source section, and within one section a repeated
            // triggerType overwrites the earlier entry. For example, two rows from section "a"
            // with trigger 1 leave only the later target.
            if (group.transitions.containsKey(oldsection)) {
                transitions = group.transitions.get(oldsection);
            } else {
                transitions = new HashMap<>();
                group.transitions.put(oldsection, transitions);
            }

            FilterGroup2.TransitionEntry entry = new FilterGroup2.TransitionEntry();
            entry.duration = sectionduration;
            entry.newSection = newsection;
            transitions.put(triggerType, entry);
        }

        // facetips defaults to on; only an explicit value other than 1 turns it off.
        group.faceTips = object.optInt("facetips", 1) == 1;
        group.initSection = object.getString("initsection");
        // detectFlags defaults to the empty string.
        group.detectFlags = object.optString("detectFlags");

        return group;
    }

    /**
     * Writes the state machine in the shape parseFilterStateJson reads. Because filters, sections
     * and transitions are hash maps, the order of the written arrays follows map iteration, not
     * the order of the original file.
     */
    public static JSONObject filterStateToJson(FilterGroup2 cfg) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("selffilter", cfg.selfFilter);
        obj.put("faceModelName", cfg.faceModelName);

        JSONArray filterlist = new JSONArray();
        // Set when any written entry holds a BlankFilter, which adds "detectFlags" =
        // "seg_background" at the end.
        boolean hasBack = false;
        for (Map.Entry<String, FilterGroup2.FilterEntry> entry : cfg.filters.entrySet()) {
            JSONObject e = new JSONObject();
            e.put("name", entry.getValue().name);
            e.put("reload", entry.getValue().reload ? 1 : 0);
            // A TriangleFilter holding a face entry came from "advancedmakeup"; an entry of any
            // other kind is not written.
            if (entry.getValue().target instanceof StickerItem) {
                e.put("type", "dsticker");
            } else if (entry.getValue().target instanceof ShapeChangeFilter) {
                e.put("type", "shapechange");
            } else if (entry.getValue().target instanceof TriangleFilter) {
                e.put("type", ((TriangleFilter) entry.getValue().target).triangle instanceof TriangleFilter.TriangleFaceEntry ? "advancedmakeup" : "makeup");
            } else if (entry.getValue().target instanceof ModelConfig) {
                e.put("type", "pi");
            } else if (entry.getValue().target instanceof DistortionFilterParams) {
                e.put("type", "distortion");
            } else {
                continue;
            }
            // BlankFilter is a StickerItem, since parseItem stores one under that type. It is
            // therefore written as a "dsticker" entry with type "B" and also turns on the
            // background flag.
            if (entry.getValue().target instanceof BlankFilter) {
                hasBack = true;
            }

            if (entry.getValue().target instanceof ShapeChangeFilter) {
                JSONObject data = shapeChangeToJson((ShapeChangeFilter) entry.getValue().target);
                e.put("data", data);
            } else if (entry.getValue().target instanceof TriangleFilter) {
                JSONObject data = triangleFilterToJson((TriangleFilter) entry.getValue().target);
                e.put("data", data);
            } else if (entry.getValue().target instanceof ModelConfig) {
                JSONObject data = modelConfigToJson((ModelConfig) entry.getValue().target);
                e.put("data", data);
            } else if (entry.getValue().target instanceof DistortionFilterParams) {
                JSONObject data = distortionFilterToJson((DistortionFilterParams) entry.getValue().target);
                e.put("data", data);
            } else {
                JSONObject data = itemToJson((StickerItem) entry.getValue().target);
                e.put("data", data);
            }
            filterlist.put(e);
        }
        obj.put("filterlist", filterlist);

        JSONArray sections = new JSONArray();
        for (Map.Entry<String, FilterGroup2.SectionEntry> entry : cfg.sections.entrySet()) {
            JSONObject e = new JSONObject();
            e.put("sectionname", entry.getValue().sectionName);
            e.put("tips", entry.getValue().tips);
            e.put("duration", entry.getValue().duration);

            // Each section's filter names are written in their stored list order.
            JSONArray filterlist1 = new JSONArray();
            for (int i = 0; i < entry.getValue().filterList.size(); i++) {
                filterlist1.put(entry.getValue().filterList.get(i));
            }
            e.put("filterlist", filterlist1);

            sections.put(e);
        }
        obj.put("sections", sections);

        JSONArray statemachine = new JSONArray();
        // The nested map is flattened back into one row per source section and trigger.
        for (Map.Entry<String, Map<Integer, FilterGroup2.TransitionEntry>> entry : cfg.transitions.entrySet()) {
            for (Map.Entry<Integer, FilterGroup2.TransitionEntry> subEntry : entry.getValue().entrySet()) {
                JSONObject e = new JSONObject();
                e.put("oldsection", entry.getKey());
                e.put("triggerType", subEntry.getKey());
                e.put("newsection", subEntry.getValue().newSection);
                e.put("sectionduration", subEntry.getValue().duration);

                statemachine.put(e);
            }
        }
        obj.put("statemachine", statemachine);

        obj.put("initsection", cfg.initSection);
        obj.put("facetips", cfg.faceTips ? 1 : 0);

        // When no BlankFilter is written, "detectFlags" is left out entirely, even if the group
        // was parsed with a non-empty value.
        if (hasBack) {
            obj.put("detectFlags", "seg_background");
        }

        return obj;
    }

    /**
     * Writes a single triangle entry: "res" for an image entry, "frames" and "frameDuration" for a
     * frame entry, and every resFacePoint (106, or 248 for a face entry). Without an entry the
     * triangle list is empty.
     */
    public static JSONObject triangleFilterToJson(TriangleFilter cfg) throws JSONException {
        // "resloadtype", "foldername" and "maxcount" are read back by parseMakeupFilter and
        // parseAdvancedMakeupFilter, which parse the triangle only when maxcount is above 0.
        JSONObject obj = new JSONObject();
        obj.put("resloadtype", cfg.resLoadType);
        obj.put("foldername", cfg.name);
        obj.put("maxcount", cfg.maxCount);

        JSONArray triangles = new JSONArray();
        if (cfg.triangle != null) {
            TriangleFilter.TriangleBase entry = cfg.triangle;
            JSONObject e = new JSONObject();
            if (entry instanceof TriangleFilter.TriangleFrameEntry) {
                e.put("frames", ((TriangleFilter.TriangleFrameEntry) entry).frames);
                e.put("frameDuration", ((TriangleFilter.TriangleFrameEntry) entry).frameDuration);
            } else {
                e.put("res", ((TriangleFilter.TriangleResEntry) entry).res);
            }

            JSONArray vertexIndexes = new JSONArray();
            // Vertex indexes are written as stored, in order.
            for (int i = 0; i < entry.vertexIndexes.length; i++) {
                vertexIndexes.put(entry.vertexIndexes[i]);
            }
            e.put("vertexIndexes", vertexIndexes);

            // Each offset is flattened into five numbers in the order the parsers read them, so n
            // offsets give 5n values; for example, 2 offsets give 10.
            JSONArray facePointOffset = new JSONArray();
            for (int i = 0; i < entry.facePointOffsets.length; i++) {
                TriangleFilter.FacePointOffset e2 = entry.facePointOffsets[i];
                facePointOffset.put(e2.fromIndex);
                facePointOffset.put(e2.toIndex);
                facePointOffset.put(e2.fromWeight);
                facePointOffset.put(e2.refIndex);
                facePointOffset.put(e2.refWeight);
            }
            e.put("facePointOffset", facePointOffset);

            JSONArray resFacePoints = new JSONArray();
            // Every point is written as an x,y pair: 106 for makeup, 248 for advanced makeup.
            for (int i = 0; i < entry.resFacePoints.length; i++) {
                PointF point = entry.resFacePoints[i];
                resFacePoints.put(point.x);
                resFacePoints.put(point.y);
            }
            e.put("resFacePoints", resFacePoints);

            // inheritOffset is written as 1 or 0, and the parsers treat only 1 as true.
            e.put("inheritoffset", entry.inheritOffset ? 1 : 0);

            triangles.put(e);
        }
        obj.put("triangles", triangles);

        return obj;
    }

    /**
     * A params object with no sub-filters is written with only the model name and folder name.
     */
    public static JSONObject distortionFilterToJson(DistortionFilterParams distortionFilterParams) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("faceModelName", distortionFilterParams.modelName);
        obj.put("foldername", distortionFilterParams.name);

        List<SubFilterConfig> filterConfigs = distortionFilterParams.subFilterConfigs;
        // A single sub-filter is written flat, and its own folder name replaces the params' name.
        // loadDistortionFilter parses an object without "steps" as that one step, so the name read
        // back is the sub-filter's.
        if (filterConfigs.size() == 1) {
            SubFilterConfig filterConfig = filterConfigs.get(0);
            obj.put("foldername", filterConfig.name);
            obj.put("vertexShader", filterConfig.vertexShaderFile);
            obj.put("fragmentShader", filterConfig.fragmentShaderFile);
            obj.put("represent", filterConfig.representFileName);
            JSONArray reslist = new JSONArray();
            for (int i = 0; i < filterConfig.texturePaths.size(); i++) {
                reslist.put(filterConfig.texturePaths.get(i));
            }
            obj.put("reslist", reslist);
        } else if (filterConfigs.size() > 1) {
            JSONArray steps = new JSONArray();
            for (SubFilterConfig filterConfig : filterConfigs) {
                JSONObject step = new JSONObject();
                step.put("foldername", filterConfig.name);
                step.put("vertexShader", filterConfig.vertexShaderFile);
                step.put("fragmentShader", filterConfig.fragmentShaderFile);
                step.put("represent", filterConfig.representFileName);
                JSONArray reslist = new JSONArray();
                for (int i = 0; i < filterConfig.texturePaths.size(); i++) {
                    reslist.put(filterConfig.texturePaths.get(i));
                }
                step.put("reslist", reslist);
                steps.put(step);
            }
            obj.put("steps", steps);
        }
        return obj;
    }

    /**
     * Unlike itemListToJson, this always writes "audio", "alignAudio" and "maxcount" (from id),
     * and it also writes BlankFilter as type "B"; parseItem is its reader.
     */
    public static JSONObject itemToJson(StickerItem item) throws JSONException {
        JSONObject o = new JSONObject();

        if (item instanceof ImageStickerItem) {
            o.put("type", "D");
            ImageStickerItem imageStickerItem = (ImageStickerItem) item;

            JSONArray frames = new JSONArray();
            for (int j = 0; j < imageStickerItem.frameIndices.length; j++) {
                frames.put(imageStickerItem.frameIndices[j]);
            }
            o.put("alignIndexLst", frames);
            o.put("alignX", imageStickerItem.frameRate);
            o.put("alignY", imageStickerItem.loopCount);
            o.put("scaleWidth", imageStickerItem.scaleWidth);
            o.put("leftIndex", imageStickerItem.startFrame);
            o.put("rightIndex", imageStickerItem.endFrame);
        } else if (item instanceof FlipStickerItem) {
            FlipStickerItem flipStickerItem = (FlipStickerItem) item;
            o.put("type", "V");
            // showTop is written as the string "1" or "0" here, while itemListToJson writes a
            // number. parseItem reads it with getInt, which in org.json also accepts a numeric
            // string.
            o.put("showTop", flipStickerItem.flipped ? "1" : "0");
        } else if (item instanceof PlainStickerItem) {
            o.put("type", "C");
        } else if (item instanceof FaceStickerItem) {
            o.put("type", "A");
            FaceStickerItem faceItem = (FaceStickerItem) item;
            JSONObject layout = new JSONObject();
            {
                JSONObject pos = new JSONObject();
                pos.put("horizOffset", faceItem.offsetX);
                pos.put("vertOffset", faceItem.offsetY);
                if (faceItem.horizontalMode == 1) {
                    pos.put("horiz", "left");
                } else if (faceItem.horizontalMode == 2) {
                    pos.put("horiz", "right");
                } else if (faceItem.horizontalMode == 3) {
                    pos.put("horiz", "center");
                } else {
                    pos.put("horiz", "stretch");
                }
                if (faceItem.verticalMode == 4) {
                    pos.put("vert", "top");
                } else if (faceItem.verticalMode == 5) {
                    pos.put("vert", "bottom");
                } else if (faceItem.verticalMode == 6) {
                    pos.put("vert", "middle");
                } else {
                    pos.put("vert", "stretch");
                }

                JSONObject pivot = new JSONObject();
                pivot.put("x", faceItem.pivotX);
                pivot.put("y", faceItem.pivotY);

                layout.put("pos", pos);
                layout.put("anchor", pivot);

                JSONArray hiddenRatios = new JSONArray();
                // Ratios are copied one by one, in list order.
                for (String ratio : faceItem.hiddenRatios) {
                    hiddenRatios.put(ratio);
                }
                layout.put("hiddenRatios", hiddenRatios);

                if (faceItem.scale > 0) {
                    JSONObject scale = new JSONObject();
                    scale.put("ref", faceItem.scaleMode == 1 ? "width" : "height");
                    scale.put("val", faceItem.scale);

                    layout.put("scale", scale);
                }
            }
            o.put("layout", layout);
        } else if (item instanceof BlankFilter) {
            o.put("type", "B");
        }

        o.put("width", item.width);
        o.put("height", item.height);
        o.put("frames", item.duration);
        o.put("folderName", item.name);
        o.put("frameDuration", item.layer);
        o.put("triggerType", item.type);
        o.put("looping", item.loop ? 1 : 0);
        o.put("showUtilFinish", item.mirrored ? 1 : 0);
        o.put("audio", item.iconPath);
        o.put("alignAudio", item.dynamic ? 1 : 0);
        // id is stored under "maxcount", the key parseItem reads it from.
        o.put("maxcount", item.id);

        return o;
    }

    /**
     * Writes the shape change in the layout parseShapeChange reads, including the lower-case
     * "pointindexarray" key, unlike the "pointIndexArray" key of parseShapeJson.
     */
    public static JSONObject shapeChangeToJson(ShapeChangeFilter filter) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("foldername", filter.name);
        object.put("maxcount", filter.maxCount);
        object.put("resloadtype", filter.resLoadType);
        object.put("audio", filter.audio);
        object.put("soundPlayMode", filter.soundPlayMode);
        object.put("triggerType", filter.type);

        // The number of groups is one more than the highest groupIndex, and groups without points
        // are written as empty arrays. For groupIndex values 0 and 2, three arrays come out and
        // the middle one is empty; with no points at all, a single empty group is written.
        int pointindexarrayLength = 0;
        for (int i = 0; i < filter.pointEntries.size(); i++) {
            if (pointindexarrayLength < filter.pointEntries.get(i).groupIndex) {
                pointindexarrayLength = filter.pointEntries.get(i).groupIndex;
            }
        }
        JSONArray pointindexarray = new JSONArray();
        for (int i = 0; i <= pointindexarrayLength; i++) {
            JSONArray indexes = new JSONArray();
            for (int j = 0; j < filter.pointEntries.size(); j++) {
                if (filter.pointEntries.get(j).groupIndex == i) {
                    indexes.put(filter.pointEntries.get(j).pointIndex);
                }
            }
            pointindexarray.put(indexes);
        }
        object.put("pointindexarray", pointindexarray);

        {
            JSONArray timeparam = new JSONArray();
            // Exactly eight time parameters are written, so timeParams must hold at least eight
            // values.
            for (int i = 0; i < 8; i++) {
                timeparam.put(filter.timeParams[i]);
            }
            object.put("timeparam", timeparam);
        }

        JSONArray reslist = new JSONArray();
        for (int i = 0; i < filter.resList.size(); i++) {
            reslist.put(filter.resList.get(i));
        }
        object.put("reslist", reslist);

        // "levels" is optional on both sides: it is left out on write when null, and stays null on
        // read when missing.
        if (filter.levels != null) {
            JSONArray levels = new JSONArray();
            for (int i = 0; i < filter.levels.length; i++) {
                levels.put(filter.levels[i]);
            }
            object.put("levels", levels);
        }
        return object;
    }

    /**
     * modelKey is not written; parseModelConfig rebuilds it from the folder name and the model.
     */
    public static JSONObject modelConfigToJson(ModelConfig config) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("foldername", config.folderName);
        object.put("model", config.model);
        object.put("maxcount", config.maxCount);
        object.put("copyHeadModel", config.copyHeadModel);
        return object;
    }

    /**
     * Reads a "tips" string and an "itemlist" of layout entries; every key read for an entry is
     * required.
     */
    static LayoutConfig parseLayoutJson(String json) throws JSONException {
        LayoutConfig config = new LayoutConfig();
        JSONObject object = new JSONObject(json);

        config.items = new ArrayList<>();
        config.tips = object.getString("tips");
        JSONArray itemlist = object.getJSONArray("itemlist");
        for (int i = 0; i < itemlist.length(); i++) {
            LayoutConfig.LayoutItemEntry entry = new LayoutConfig.LayoutItemEntry();
            JSONObject e = itemlist.getJSONObject(i);

            entry.resName = e.getString("resname");
            JSONArray vertexidx = e.getJSONArray("vertexidx");
            entry.vertexIndexes = new int[vertexidx.length()];
            for (int j = 0; j < vertexidx.length(); j++) {
                entry.vertexIndexes[j] = vertexidx.getInt(j);
            }

            JSONArray resFacePointsKey = e.getJSONArray("resFacePointsKey");
            entry.resFacePointsKey = new int[resFacePointsKey.length()];
            for (int j = 0; j < resFacePointsKey.length(); j++) {
                entry.resFacePointsKey[j] = resFacePointsKey.getInt(j);
            }

            JSONArray resFacePointsValue = e.getJSONArray("resFacePointsValue");
            // Coordinates come as flat x,y pairs, and the array is sized by integer division, so
            // an odd trailing value is ignored: 5 numbers give 2 points.
            entry.resFacePointsValue = new PointF[resFacePointsValue.length() / 2];
            for (int j = 0; j < entry.resFacePointsValue.length; j++) {
                entry.resFacePointsValue[j] = new PointF();
                entry.resFacePointsValue[j].x = (float) resFacePointsValue.getDouble(j * 2);
                entry.resFacePointsValue[j].y = (float) resFacePointsValue.getDouble(j * 2 + 1);
            }

            JSONArray scaleIdx = e.getJSONArray("scaleIdx");
            // Exactly two scale indices are read; extra values are ignored, and fewer than two
            // throw.
            entry.scaleIdx = new int[2];
            entry.scaleIdx[0] = scaleIdx.getInt(0);
            entry.scaleIdx[1] = scaleIdx.getInt(1);

            JSONArray baselineIdx = e.getJSONArray("baselineIdx");
            entry.baselineIdx = new int[baselineIdx.length()];
            for (int j = 0; j < baselineIdx.length(); j++) {
                entry.baselineIdx[j] = baselineIdx.getInt(j);
            }

            JSONArray fakePosScaleRatio = e.getJSONArray("fakePosScaleRatio");
            // Uses the same pairing as resFacePointsValue, so 4 numbers give 2 ratios.
            entry.fakePosScaleRatio = new PointF[fakePosScaleRatio.length() / 2];
            for (int j = 0; j < entry.fakePosScaleRatio.length; j++) {
                entry.fakePosScaleRatio[j] = new PointF();
                entry.fakePosScaleRatio[j].x = (float) fakePosScaleRatio.getDouble(j * 2);
                entry.fakePosScaleRatio[j].y = (float) fakePosScaleRatio.getDouble(j * 2 + 1);
            }

            config.items.add(entry);
        }

        return config;
    }

    /**
     * Parses the shape-change fields without touching disk. vertexShader and fragmentShader hold
     * file names at this point, the fragment one defaulting to "glsl", and loadShapeChangeFilter
     * replaces them with file contents. "foldername", "maxcount", "resloadtype", "audio",
     * "soundPlayMode", "triggerType", "pointindexarray", "timeparam" and "reslist" are required.
     */
    public static ShapeChangeFilter parseShapeChange(JSONObject obj) throws JSONException {
        ShapeChangeFilter filter = new ShapeChangeFilter();
        filter.name = obj.getString("foldername");
        filter.maxCount = obj.getInt("maxcount");
        filter.resLoadType = obj.getInt("resloadtype");
        filter.audio = obj.getString("audio");
        filter.soundPlayMode = obj.getInt("soundPlayMode");
        filter.type = obj.getInt("triggerType");
        filter.vertexShader = obj.optString("vertexShader");
        filter.fragmentShader = obj.optString("fragmentShader", "glsl");

        {
            filter.pointEntries = new ArrayList<>();
            JSONArray pointindexarray = obj.getJSONArray("pointindexarray");
            for (int i = 0; i < pointindexarray.length(); i++) {
                JSONArray e = pointindexarray.getJSONArray(i);
                for (int j = 0; j < e.length(); j++) {
                    ShapeChangeFilter.ShapeChangePointEntry entry = new ShapeChangeFilter.ShapeChangePointEntry();
                    // groupIndex is the position of the inner array, which is the inverse of how
                    // shapeChangeToJson regroups the points.
                    entry.groupIndex = i;
                    entry.pointIndex = e.getInt(j);
                    filter.pointEntries.add(entry);
                }
            }
        }

        {
            filter.timeParams = new float[8];
            JSONArray timeparam = obj.getJSONArray("timeparam");
            // "timeparam" must hold at least eight numbers; extras are ignored.
            for (int i = 0; i < 8; i++) {
                filter.timeParams[i] = (float) timeparam.getDouble(i);
            }
        }

        {
            JSONArray reslist = obj.getJSONArray("reslist");
            filter.resList = new ArrayList<>();
            for (int i = 0; i < reslist.length(); i++) {
                String path = reslist.getString(i);
                filter.resList.add(path);
            }
        }

        {
            JSONArray levels = obj.optJSONArray("levels");
            if (levels != null) {
                filter.levels = new float[levels.length()];
                for (int i = 0; i < levels.length(); i++) {
                    filter.levels[i] = (float) levels.getDouble(i);
                }
            }
        }

        return filter;
    }

    /**
     * Shader files are looked up in the subfolder dir/foldername; the fragment file is required,
     * and the vertex file is read only when one is named.
     */
    public static ShapeChangeFilter loadShapeChangeFilter(String dir, JSONObject obj) throws JSONException, IOException {
        ShapeChangeFilter filter = parseShapeChange(obj);

        {
            // filter.fragmentShader holds the file name here and is overwritten with the file's
            // text on the next line, so the name is not kept.
            File file = new File(dir + "/" + filter.name, filter.fragmentShader);
            FileInputStream stream = new FileInputStream(file);
            filter.fragmentShader = FileDeleter.readText(stream, true);
        }
        // An empty vertexShader name means no vertex shader, and the field then stays an empty
        // string rather than null.
        if (!StringUtils.isEmpty(filter.vertexShader)) {
            File file = new File(dir + "/" + filter.name, filter.vertexShader);
            FileInputStream stream = new FileInputStream(file);
            filter.vertexShader = FileDeleter.readText(stream, true);
        }

        return filter;
    }

    /**
     * Parses one sticker entry of a state-machine file. Besides the six type letters handled
     * below, it reads "maxcount" into id and loads optional shader files from dir/folderName.
     */
    static StickerItem parseItem(String dir, JSONObject object) throws JSONException, IOException {
        String t = object.getString("type");

        StickerItem item = null;
        if ("D".equals(t)) {
            ImageStickerItem imageStickerItem = new ImageStickerItem();
            JSONArray frames = object.getJSONArray("alignIndexLst");
            imageStickerItem.frameIndices = new int[frames.length()];
            for (int j = 0; j < frames.length(); j++) {
                imageStickerItem.frameIndices[j] = frames.getInt(j);
            }
            imageStickerItem.frameRate = object.getInt("alignX");
            imageStickerItem.loopCount = object.getInt("alignY");
            imageStickerItem.scaleWidth = object.getInt("scaleWidth");
            imageStickerItem.startFrame = object.getInt("leftIndex");
            imageStickerItem.endFrame = object.getInt("rightIndex");
            imageStickerItem.enabled = object.optBoolean("convertTo3D", true);
            item = imageStickerItem;
        } else if ("V".equals(t)) {
            FlipStickerItem flipStickerItem = new FlipStickerItem();
            flipStickerItem.flipped = object.getInt("showTop") == 1;
            item = flipStickerItem;
        } else if ("C".equals(t)) {
            item = new PlainStickerItem();
        } else if ("A".equals(t)) {
            item = parseLayoutItem(object);
        } else if ("B".equals(t)) {
            // A "B" item has only the shared keys below.
            item = new BlankFilter();
        } else if ("H".equals(t)) {
            // An "H" item reads its position and anchor from the "layout" object and keeps the
            // "horiz" and "vert" strings as given, instead of mapping them to numeric modes as
            // parseLayoutItem does.
            HandStickerItem handStickerItem = new HandStickerItem();
            item = handStickerItem;

            handStickerItem.scaleWidth = object.getInt("scaleWidth");

            JSONObject layout = object.getJSONObject("layout");
            JSONObject pos = layout.getJSONObject("pos");
            handStickerItem.offsetY = (float) pos.getDouble("vertOffset");
            handStickerItem.offsetX = (float) pos.getDouble("horizOffset");
            handStickerItem.horizontalAnchor = pos.getString("horiz");
            handStickerItem.verticalAnchor = pos.getString("vert");

            JSONObject anchor = layout.getJSONObject("anchor");
            handStickerItem.pivotX = (float) anchor.getDouble("x");
            handStickerItem.pivotY = (float) anchor.getDouble("y");
        }

        item.width = object.getInt("width");
        item.height = object.getInt("height");
        item.duration = object.getInt("frames");
        item.name = object.getString("folderName");
        item.layer = object.getInt("frameDuration");
        item.type = object.getInt("triggerType");
        item.loop = object.getInt("looping") == 1;
        item.mirrored = object.getInt("showUtilFinish") == 1;
        item.iconPath = object.optString("audio");
        item.dynamic = object.optInt("alignAudio", 0) == 1;
        // "maxcount" is required here, unlike in parseItemListJson.
        item.id = object.getInt("maxcount");

        {
            // The vertex shader text goes into title and the fragment shader text into
            // description. A named vertex file must exist or opening it throws. The fragment file,
            // "glsl" by default, is read only when it exists; otherwise description is left
            // unchanged.
            String vertexShader = object.optString("vertexShader");
            String fragmentShader = object.optString("fragmentShader", "glsl");
            if (!StringUtils.isEmpty(vertexShader)) {
                File file = new File(dir + "/" + item.name, vertexShader);
                FileInputStream stream = new FileInputStream(file);
                item.title = FileDeleter.readText(stream);
            }
            {
                File file = new File(dir + "/" + item.name, fragmentShader);
                if (file.exists()) {
                    FileInputStream stream = new FileInputStream(file);
                    item.description  = FileDeleter.readText(stream);
                }
            }
        }

        return item;
    }

    /**
     * Maps the "layout" object of an "A" item to numeric modes: horizontal 1 left, 2 right, 3
     * center; vertical 4 top, 5 bottom, 6 middle. Any other string, such as "stretch", gives 7 on
     * either axis. "layout", "pos", "horiz", "vert", both offsets, "anchor" and "hiddenRatios" are
     * required.
     */
    static FaceStickerItem parseLayoutItem(JSONObject obj) throws JSONException {
        FaceStickerItem item = new FaceStickerItem();

        JSONObject layout = obj.getJSONObject("layout");
        JSONObject pos = layout.getJSONObject("pos");

        String h = pos.getString("horiz");
        String v = pos.getString("vert");
        if ("left".equals(h)) {
            item.horizontalMode = 1;
        } else if ("right".equals(h)) {
            item.horizontalMode = 2;
        } else if ("center".equals(h)) {
            item.horizontalMode = 3;
        } else {
            item.horizontalMode = 7;
        }
        if ("top".equals(v)) {
            item.verticalMode = 4;
        } else if ("bottom".equals(v)) {
            item.verticalMode = 5;
        } else if ("middle".equals(v)) {
            item.verticalMode = 6;
        } else {
            item.verticalMode = 7;
        }
        item.offsetX = (float) pos.getDouble("horizOffset");
        item.offsetY = (float) pos.getDouble("vertOffset");

        JSONObject anchor = layout.getJSONObject("anchor");
        if (anchor != null) {
            item.pivotX = (float) anchor.getDouble("x");
            item.pivotY = (float) anchor.getDouble("y");
        }

        item.hiddenRatios = new ArrayList<>();
        JSONArray hiddenRatios = layout.getJSONArray("hiddenRatios");
        for (int i = 0; i < hiddenRatios.length(); i++) {
            item.hiddenRatios.add(hiddenRatios.getString(i));
        }
        // short lists that contain F169 also get F199, once
        if (item.hiddenRatios.size() < 3 && item.hiddenRatios.contains("F169") && !item.hiddenRatios.contains("F199")) {
            // For example, ["F169"] becomes ["F169", "F199"], while a three-entry list containing
            // "F169" is left alone.
            item.hiddenRatios.add("F199");
        }

        {
            // "scale" is optional, and when it is absent scaleMode and scale keep their defaults.
            // When it is present, "ref" and "val" are required, and any "ref" other than "width"
            // means mode 2.
            JSONObject scale = layout.optJSONObject("scale");
            if (scale != null) {
                if ("width".equals(scale.getString("ref"))) {
                    item.scaleMode = 1;
                } else {
                    item.scaleMode = 2;
                }
                item.scale = (float) scale.getDouble("val");
            }
        }

        return item;
    }

    public static ModelConfig parseModelConfig(String dir, JSONObject data) throws IOException, JSONException {
        ModelConfig config = new ModelConfig();
        config.folderName = data.getString("foldername");
        config.model = data.getString("model");
        // All four keys are required. modelKey joins the folder name and the model with "@", so
        // "hat" and "m1" give "hat@m1".
        config.modelKey = config.folderName + "@" + config.model;
        config.copyHeadModel = data.getBoolean("copyHeadModel");
        config.maxCount = data.getInt("maxcount");
        return config;
    }

    /**
     * Reads only flags from the params text, each with a default: type "pi2", detectFlags "",
     * innerfilter false, facetips on unless the value is other than 1, faceModelName empty, and
     * colorHair true.
     */
    public static PiFilterConfig loadPiFilterConfig(String path) throws IOException, JSONException {
        File file = new File(path, "params.txt");
        if (!file.exists()) {
            file = new File(path, "params");
        }
        FileInputStream stream = new FileInputStream(file);
        String json = FileDeleter.readText(stream);
        JSONObject obj = new JSONObject(json);

        PiFilterConfig cfg = new PiFilterConfig();
        cfg.label = obj.optString("type", "pi2");
        cfg.tag = obj.optString("detectFlags", "");
        cfg.enabled = obj.optBoolean("innerfilter", false);
        cfg.ready = obj.optInt("facetips", 1) == 1;
        cfg.materialKey = obj.optString("faceModelName");
        cfg.faceFixed = obj.optBoolean("colorHair", true);
        return cfg;
    }

    /**
     * Reads only the first element of "triangles", and only when maxcount is above 0. Otherwise
     * triangle stays unset, and the array, though still required, is not inspected.
     */
    public static TriangleFilter parseMakeupFilter(String dir, JSONObject obj) throws IOException, JSONException {
        TriangleFilter filter = new TriangleFilter();
        filter.resLoadType = obj.getInt("resloadtype");
        filter.name = obj.getString("foldername");
        filter.maxCount = obj.getInt("maxcount");

        JSONArray triangles = obj.getJSONArray("triangles");
        if (filter.maxCount > 0) {
            // getJSONObject(0) throws when maxcount is positive but "triangles" is empty.
            JSONObject entry1 = triangles.getJSONObject(0);
            TriangleFilter.TriangleBase entry;
            {
                // entries without "res" are frame animations
                boolean isFrame = !entry1.has("res");
                // Frame entries need "frames" and "frameDuration"; res entries need only "res".
                if (isFrame) {
                    TriangleFilter.TriangleFrameEntry entry2 = new TriangleFilter.TriangleFrameEntry();
                    entry2.frames = entry1.getInt("frames");
                    entry2.frameDuration = entry1.getInt("frameDuration");
                    entry = entry2;
                } else {
                    TriangleFilter.TriangleResEntry entry2 = new TriangleFilter.TriangleResEntry();
                    entry2.res = entry1.getString("res");
                    entry = entry2;
                }
            }

            // vertexIndexes is required and copied as given, without range checks.
            JSONArray vertexIndexes = entry1.getJSONArray("vertexIndexes");
            entry.vertexIndexes = new int[vertexIndexes.length()];
            for (int j = 0; j < vertexIndexes.length(); j++) {
                entry.vertexIndexes[j] = vertexIndexes.getInt(j);
            }

            // "facePointOffset" is optional. When present it must hold groups of five values (from
            // index, to index, from weight, ref index, ref weight), so 10 values give 2 offsets
            // and 11 throw. A missing array gives an empty offsets array, not null, so
            // triangleFilterToJson can loop over it.
            JSONArray facePointOffset = entry1.optJSONArray("facePointOffset");
            if (facePointOffset != null) {
                if (facePointOffset.length() % 5 != 0) {
                    throw new JSONException("facePointOffset is not multiple of 5");
                }
                entry.facePointOffsets = new TriangleFilter.FacePointOffset[facePointOffset.length() / 5];
                for (int j = 0; j < entry.facePointOffsets.length; j++) {
                    TriangleFilter.FacePointOffset offset = new TriangleFilter.FacePointOffset();
                    offset.fromIndex = facePointOffset.getInt(j * 5);
                    offset.toIndex = facePointOffset.getInt(j * 5 + 1);
                    offset.fromWeight = (float) facePointOffset.getDouble(j * 5 + 2);
                    offset.refIndex = facePointOffset.getInt(j * 5 + 3);
                    offset.refWeight = (float) facePointOffset.getDouble(j * 5 + 4);
                    entry.facePointOffsets[j] = offset;
                }
            } else {
                entry.facePointOffsets = new TriangleFilter.FacePointOffset[0];
            }

            JSONArray resFacePoints = entry1.getJSONArray("resFacePoints");
            // Exactly 106 points as x,y pairs are required, and any other length throws.
            if (resFacePoints.length() != 212) {
                throw new JSONException("resFacePoints size is error");
            }
            entry.resFacePoints = new PointF[106];
            for (int j = 0; j < 106; j++) {
                entry.resFacePoints[j] = new PointF((float) resFacePoints.getDouble(j * 2),
                        (float) resFacePoints.getDouble(j * 2 + 1));
            }

            // A missing "inheritoffset" counts as false.
            entry.inheritOffset = entry1.optInt("inheritoffset") == 1;
            filter.triangle = entry;
        }

        return filter;
    }

    /**
     * Uses the same layout as parseMakeupFilter, but the entry is always a face entry with a
     * required "res", and the point list is larger.
     */
    public static TriangleFilter parseAdvancedMakeupFilter(String dir, JSONObject obj) throws IOException, JSONException {
        TriangleFilter filter = new TriangleFilter();
        filter.resLoadType = obj.getInt("resloadtype");
        filter.name = obj.getString("foldername");
        filter.maxCount = obj.getInt("maxcount");

        JSONArray triangles = obj.getJSONArray("triangles");
        if (filter.maxCount > 0) {
            JSONObject entry1 = triangles.getJSONObject(0);
            TriangleFilter.TriangleFaceEntry entry = new TriangleFilter.TriangleFaceEntry();
            {
                entry.res = entry1.getString("res");
            }

            JSONArray vertexIndexes = entry1.getJSONArray("vertexIndexes");
            entry.vertexIndexes = new int[vertexIndexes.length()];
            for (int j = 0; j < vertexIndexes.length(); j++) {
                entry.vertexIndexes[j] = vertexIndexes.getInt(j);
            }

            JSONArray facePointOffset = entry1.optJSONArray("facePointOffset");
            if (facePointOffset != null) {
                if (facePointOffset.length() % 5 != 0) {
                    throw new JSONException("facePointOffset is not multiple of 5");
                }
                entry.facePointOffsets = new TriangleFilter.FacePointOffset[facePointOffset.length() / 5];
                for (int j = 0; j < entry.facePointOffsets.length; j++) {
                    TriangleFilter.FacePointOffset offset = new TriangleFilter.FacePointOffset();
                    offset.fromIndex = facePointOffset.getInt(j * 5);
                    offset.toIndex = facePointOffset.getInt(j * 5 + 1);
                    offset.fromWeight = (float) facePointOffset.getDouble(j * 5 + 2);
                    offset.refIndex = facePointOffset.getInt(j * 5 + 3);
                    offset.refWeight = (float) facePointOffset.getDouble(j * 5 + 4);
                    entry.facePointOffsets[j] = offset;
                }
            } else {
                entry.facePointOffsets = new TriangleFilter.FacePointOffset[0];
            }

            JSONArray resFacePoints = entry1.getJSONArray("resFacePoints");
            // 248 points as x,y pairs means exactly 496 numbers; any other length throws.
            if (resFacePoints.length() != 496) {
                throw new JSONException("resFacePoints size is error");
            }
            entry.resFacePoints = new PointF[248];
            for (int j = 0; j < 248; j++) {
                entry.resFacePoints[j] = new PointF((float) resFacePoints.getDouble(j * 2),
                        (float) resFacePoints.getDouble(j * 2 + 1));
            }

            entry.inheritOffset = entry1.optInt("inheritoffset") == 1;
            filter.triangle = entry;
        }

        return filter;
    }

    /**
     * Loads two complete effects from the subfolders "0" and "1" of dir, each through
     * loadFilterStateDir and FaceModelLoader, and joins them in a FaceSplitFilter in that order.
     * An exception in either folder aborts the whole load.
     */
    public static FaceSplitFilter loadTwoPersonModels(String dir, AssetManager assetManager) throws IOException, JSONException {
        List<Object> compositeFilters = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // The folder name comes from String.valueOf(i), giving dir + "/0" and dir + "/1".
            String modelDir = dir + "/" + String.valueOf(i);
            compositeFilters.add(FaceModelLoader.createCompositeFilter(assetManager, modelDir, loadFilterStateDir(modelDir)));
        }

        if (compositeFilters.size() != 2) {
            throw new IOException("have not two people");
        }

        return new FaceSplitFilter((CompositeFilter) compositeFilters.get(0), (CompositeFilter) compositeFilters.get(1));
    }

    /**
     * Wraps a flat sticker list in a one-section state machine. Every item becomes a filter entry
     * named after its folder, and all of them are listed in a section named "convert", which is
     * also the initial section. The only transition is on trigger 999 and leads back to "convert".
     */
    public static FilterGroup2 buildConvertFilterState(String dir, FilterParams cfg) {
        FilterGroup2.SectionEntry convertSection = new FilterGroup2.SectionEntry();
        convertSection.filterList = new ArrayList<>();

        FilterGroup2 config = new FilterGroup2();
        config.filters = new HashMap<>();
        for (StickerItem item : cfg.itemList) {
            FilterGroup2.FilterEntry filterEntry = new FilterGroup2.FilterEntry();
            filterEntry.name = item.name;
            filterEntry.reload = false;
            filterEntry.path = dir + "/" + item.name;
            filterEntry.target = item;
            // Items with the same name share one map entry, with the last one winning, but each
            // still adds its name to the section list, so that name appears twice there.
            config.filters.put(item.name, filterEntry);

            convertSection.filterList.add(filterEntry.name);
        }
        convertSection.sectionName = "convert";
        convertSection.tips = cfg.tips;
        // The section gets a fixed duration of 3 and the self-transition a fixed 1000000; this
        // builder uses no other values for them.
        convertSection.duration = 3;
        config.initSection = convertSection.sectionName;

        config.sections = new HashMap<>();
        config.sections.put(convertSection.sectionName, convertSection);

        config.transitions = new HashMap<>();
        Map<Integer, FilterGroup2.TransitionEntry> convertEntries = new HashMap<>();
        FilterGroup2.TransitionEntry convertEntry = new FilterGroup2.TransitionEntry();
        convertEntry.newSection = convertSection.sectionName;
        convertEntry.duration = 1000000L;
        convertEntries.put(999, convertEntry);
        config.transitions.put(convertSection.sectionName, convertEntries);
        return config;
    }

    // returns a numeric filter type code for the params file in the given folder
    public static int detectParamsType(String path, long iconID) throws IOException, JSONException {
        File paramsFile = new File(path, "params.txt");
        if (!paramsFile.exists()) {
            paramsFile = new File(path, "params");
        }

        int nRet = 0;
        // With a params file, the first key found decides, in this order: "itemList" gives 2,
        // "pointIndexArray" 3, "sections" 4, "params" 1 and "type" 9. A file with none of these
        // keys gives 5 for icon 50246 and 0 otherwise, and a file with both "itemList" and
        // "sections" counts as 2.
        if (paramsFile.exists()) {
            FileInputStream stream = new FileInputStream(paramsFile);
            String json = FileDeleter.readText(stream);

            JSONObject obj = new JSONObject(json);
            if (obj.opt("itemList") != null) {
                nRet = 2;
            } else if (obj.opt("pointIndexArray") != null) {
                nRet = 3;
            } else if (obj.opt("sections") != null) {
                nRet = 4;
            } else if (obj.opt("params") != null) {
                nRet = 1;
            } else if (obj.opt("type") != null) {
                nRet = 9;
            } else if (iconID == 50246L) {
                nRet = 5;
            }
        } else {
            // Without any params file, the icon id alone decides: 6 or 7 for the two listed ids,
            // and 8 for any other.
            if (iconID == 10017L) {
                nRet = 6;
            } else if (iconID == 170014L) {
                nRet = 7;
            } else {
                nRet = 8;
            }
        }

        return nRet;
    }

    /**
     * Builds one distortion step: the names come from the JSON, then the shader and representation
     * files are read from dir/foldername.
     */
    private static SubFilterConfig parseDistortionStep(String dir, JSONObject item, boolean compact) throws JSONException, IOException {
        SubFilterConfig filterConfig = new SubFilterConfig();
        if (item != null) {
            filterConfig.name = item.getString("foldername");
            // Both shader file names are required keys.
            filterConfig.fragmentShaderFile = item.getString("fragmentShader"); // fragment
            filterConfig.vertexShaderFile = item.getString("vertexShader"); // vertex
            // texturePaths stays empty when "reslist" is absent.
            JSONArray reslist = item.optJSONArray("reslist");
            if (reslist != null) {
                filterConfig.texturePaths = new ArrayList<>();
                for (int i = 0; i < reslist.length(); i++) {
                    filterConfig.texturePaths.add(reslist.getString(i));
                }
            }
            // The representation file name defaults to "represent".
            filterConfig.representFileName = item.optString("represent", "represent");
        }

        {
            File glsl = new File(dir + "/" + filterConfig.name, filterConfig.fragmentShaderFile); // fragment
            // A missing fragment or vertex file is not an error; that shader is simply set to
            // null.
            if (glsl.exists() && glsl.isFile()) {
                FileInputStream glsStream = new FileInputStream(glsl);
                filterConfig.fragmentShader = FileDeleter.readText(glsStream, true);
            } else {
                filterConfig.fragmentShader = null;
            }
            glsl = new File(dir + "/" + filterConfig.name, filterConfig.vertexShaderFile); // vertex
            if (glsl.exists() && glsl.isFile()) {
                FileInputStream glsStream = new FileInputStream(glsl);
                filterConfig.vertexShader = FileDeleter.readText(glsStream, true);
            } else {
                filterConfig.vertexShader = null;
            }
            {
                boolean fileExists = false;

                // The representation file is looked up under its plain name first, then with
                // ".txt" appended; when neither exists, representParams is left unset.
                glsl = new File(dir + File.separator + filterConfig.name, filterConfig.representFileName);
                if (glsl.exists() && glsl.isFile()) {
                    fileExists = true;
                }
                if (!fileExists) {
                    glsl = new File(dir + File.separator + filterConfig.name, filterConfig.representFileName + ".txt");
                    if (glsl.exists() && glsl.isFile()) {
                        fileExists = true;
                    }
                }
                if (fileExists) {
                    List<String> repParams = FileDeleter.readLines(glsl.getAbsolutePath());
                    // Each non-blank line becomes one RepresentParam, in file order, and lines
                    // that are empty or only whitespace are skipped.
                    if (repParams != null && repParams.size() > 0) {
                        filterConfig.representParams = new ArrayList<>(repParams.size());
                        for (String param : repParams) {
                            if (param != null && !TextUtils.isEmpty(param.trim())) {
                                RepresentParam repParam = RepresentParam.parseParam(param);
                                filterConfig.representParams.add(repParam);
                            }
                        }
                    }
                }
            }
            {
                // In compact mode a define line is prepended to each shader that was found, and
                // null shaders stay null. For example, the shader text "void main(){}" becomes the
                // define line, a newline and then that text.
                if (compact) {
                    if (filterConfig.fragmentShader != null) {
                        filterConfig.fragmentShader = "#define ALTERNATIVE_FOR_ANDROID 1\n" + filterConfig.fragmentShader;
                    }
                    if (filterConfig.vertexShader != null) {
                        filterConfig.vertexShader = "#define ALTERNATIVE_FOR_ANDROID 1\n" + filterConfig.vertexShader;
                    }
                }
            }
        }
        return filterConfig;
    }

    /**
     * An object with "steps" yields one sub-filter per step, in array order. Without "steps", the
     * object itself is the single step, which is the shape distortionFilterToJson writes for one
     * sub-filter. A null obj returns params with none of these fields set.
     */
    public static DistortionFilterParams loadDistortionFilter(String dir, JSONObject obj, boolean compact) throws JSONException, IOException {
        DistortionFilterParams distortionFilterConfig = new DistortionFilterParams();
        if (obj != null) {
            distortionFilterConfig.subFilterConfigs = new ArrayList<>();
            distortionFilterConfig.name = obj.getString("foldername");
            // path records the parent folder, and each step's folder is resolved inside it.
            distortionFilterConfig.path = dir;
            distortionFilterConfig.modelName = obj.optString("faceModelName");
            JSONArray stepsArray = obj.optJSONArray("steps");
            if (stepsArray != null) {
                for (int i = 0; i < stepsArray.length(); i++) {
                    JSONObject item = stepsArray.getJSONObject(i);
                    SubFilterConfig filterConfig = parseDistortionStep(dir, item, compact);
                    distortionFilterConfig.subFilterConfigs.add(filterConfig);
                }
            } else {
                SubFilterConfig filterConfig = parseDistortionStep(dir, obj, compact);
                distortionFilterConfig.subFilterConfigs.add(filterConfig);
            }
        }
        return distortionFilterConfig;
    }
}
