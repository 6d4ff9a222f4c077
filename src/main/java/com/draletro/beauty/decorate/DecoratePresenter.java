package com.draletro.beauty.decorate;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Logic of a decorate page that does not touch its views: the report data of a save or share.
 */
public interface DecoratePresenter {
    /**
     * The report data shared by all decorate pages for one action (type 1 save, 2 share), built
     * from the page arguments and its current state.
     */
    JSONObject collectBaseReportData(int type, Bundle pageArgs, DecorateState state);

    /** The page state the report reads. */
    class DecorateState {
        /**
         * Only 1 means a picture; any other value is reported as video, and isLongVideo overrides
         * both.
         */
        public int decorateType;
        public boolean isLongVideo;
        public boolean isVideoSaved;
        public boolean hasMixAudio;
        public String audioTag;
        public long effectId;
        public int phoneDirection;
        public int recordIntroFrom;
        /**
         * When non-empty, this string itself becomes a report key, with faceLevelValue as its
         * value (null sent as empty).
         */
        public String faceLevelKey;
        public String faceLevelValue;
    }
}
