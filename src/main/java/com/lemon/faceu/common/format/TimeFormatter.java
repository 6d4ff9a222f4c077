package com.lemon.faceu.common.format;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.effect.EffectInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Describes a stored effect by its id for reports: id, name, version and the time of its record,
 * formatted as "yyyy-MM-dd HH:mm:ss".
 */
public class TimeFormatter {

    public static class Entry {
        public long id;
        public String name;
        public int version;
        public String time;

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", id);
                json.put("name", name);
                json.put("version", version);
                json.put("time", time);
            } catch (JSONException e) {
                // Keys are fixed and values plain: not reached.
            }
            return json;
        }
    }

    /**
     * The effect with this id among the effects and then the makeups, or null when neither holds
     * it.
     */
    public static Entry fromId(long id) {
        AppContext app = AppContext.getInstance();
        EffectInfo info = app.getEffectStorage().getById(id);
        if (info == null) {
            info = app.getExtraEffectStorage().getById(id);
        }
        if (info == null) {
            return null;
        }
        Entry entry = new Entry();
        entry.id = info.getEffectId();
        entry.name = info.getName();
        entry.version = info.getVersion();
        entry.time = format(info.getTimestamp());
        return entry;
    }

    static String format(long timestamp) {
        return timestamp <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timestamp));
    }


    /**
     * Reshape levels (0..100) of the face parts a reshape effect takes, handed to the effect as the
     * percentages of its Internal_Deform_* keys.
     */
    public static class DeformParams {
        public int eye;
        public int face;
        public int chin;
        public int nose;
        public int forehead;
        public int cutFace;
        public int smallFace;
        public int movNose;
        public int zoomMouth;
        public int cornerEye;
        public int mouthCorner;
        public int zoomCheekbone;
        public int zoomJawbone;
        public int movMouth;
    }
}
