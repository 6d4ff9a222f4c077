/*
 * Converts float, int and string collections to and from comma-joined text, and declares small
 * callback interfaces that each hand over a pair of editor objects or signal completion. The
 * writers turn a null input into an empty string and join elements with a bare comma. The parsers
 * split on commas, so each undoes its matching writer; parseStringList also trims the spaces
 * around each part.
 */
package com.lemon.faceu.editor.config;

import com.lemon.faceu.editor.config.MultiSectionConfigFragment.StateEntry;
import com.lemon.faceu.openglfilter.gpuimage.group.FilterGroup2.FilterEntry;
import com.lemon.faceu.openglfilter.gpuimage.group.FilterGroup2.SectionEntry;
import com.lemon.faceu.openglfilter.gpuimage.sticker.StickerItem;
import com.lemon.faceu.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ConfigArrays {


    public interface ItemPairCallback {
        void onChanged(StickerItem a, StickerItem b);
    }

    public interface FramePairCallback {
        void onChanged(StateEntry a, StateEntry b);
    }

    public interface TextureInfoPairCallback {
        void onChanged(SectionEntry a, SectionEntry b);
    }

    public interface ShapeInfoPairCallback {
        void onChanged(FilterEntry a, FilterEntry b);
    }

    public interface CompletionCallback {
        void onComplete();
    }

    /**
     * Writes each value in StringBuilder's float form, so {1.5f, 2f} becomes "1.5,2.0".
     */
    static String floatArrayToString(float[] a) {
        if (a == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < a.length; ++i) {
            builder.append(a[i]);
            if (i != a.length - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    /**
     * The input must be non-null, since split is called on it directly; String.split also drops
     * trailing empty parts, so "1,2," yields only two values.
     */
    static float[] parseFloatArray(String arrayString) {
        String[] parts = arrayString.split(",");
        float[] a = new float[parts.length];
        for (int i = 0; i < a.length; ++i) {
            a[i] = (float)StringUtils.parseDouble(parts[i]);
        }
        return a;
    }

    static String listToString(List<String> a) {
        if (a == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < a.size(); ++i) {
            builder.append(a.get(i));
            if (i != a.size() - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    /**
     * Splitting "a, b" gives ["a", "b"] because each part is trimmed; unlike parseIntArray, an
     * empty input is not special-cased and becomes a one-element list holding an empty string.
     */
    static List<String> parseStringList(String arrayString) {
        String[] parts = arrayString.split(",");
        List<String> a = new ArrayList<String>();
        for (int i = 0; i < parts.length; ++i) {
            a.add(parts[i].trim());
        }
        return a;
    }

    static String intArrayToString(int[] a) {
        if (a == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < a.length; ++i) {
            builder.append(a[i]);
            if (i != a.length - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    static int [] parseIntArray(String arrayString) {
        String[] parts = arrayString.split(",");
        int[] a;
        // An empty input splits to a single empty part, and this check turns it into a zero-length
        // array instead of a one-element array.
        if (parts.length == 1 && StringUtils.isEmpty(parts[0])) {
            a = new int[0];
        } else {
            a = new int[parts.length];
            for(int i = 0; i < a.length; ++i) {
                // Each part goes through StringUtils.parseInt with 0 as its second argument, so
                // "3,,5" still yields three slots.
                a[i] = StringUtils.parseInt(parts[i], 0);
            }
        }
        return a;
    }

}
