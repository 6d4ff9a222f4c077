/*
 * Steps through the effects of one StyleGroup, tracks the current one by id, and starts loading
 * the chosen effect's data, whose result comes back through SelectCallback. Effects are kept as an
 * array with a parallel id list, and index lookups go through the id list. With keepSelection set,
 * getCurrentIndex recomputes the index from selectedId on every call. Without it, the index comes
 * from the last setSelectedId.
 */
package com.draletro.beauty.filter;

import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.StyleGroup;
import com.lemon.faceu.plugin.camera.misc.CameraParams;

import java.util.ArrayList;
import java.util.List;

public class FilterSelector {

    private boolean keepSelection; //是否保持选中状态

    private int currentIndex = 0;
    private EffectInfo[] effects;
    private SelectCallback callback;

    private List<Long> idList;
    private StyleGroup group;

    private long currentIdCache;
    private long selectedId;

    public FilterSelector(StyleGroup styleGroup, boolean keepSelection) {
        this.keepSelection = keepSelection;
        this.group = styleGroup;
        init();
    }

    private void init(){

        if (group != null) {
            effects = group.getEffectList().toArray(new EffectInfo[group.getEffectList().size()]);
            buildIdList();

        } else {
            effects = null;
        }

        if (keepSelection) {
            // selectedId is still 0 here, so the index is -1 unless some effect has id 0.
            currentIdCache = selectedId;
            currentIndex = indexOfId(currentIdCache);
        }
    }

    public void setSelectedId(long id) {

        if (keepSelection) {
            selectedId = id;
        }
        currentIdCache = id;
        currentIndex = indexOfId(currentIdCache);
    }

    private void buildIdList() {

        // idList matches effects index for index, and is null when there are no effects.
        if (effects == null || effects.length <= 0) {
            idList = null;
            return;
        }

        idList = new ArrayList<>();
        for (int i = 0; i < effects.length; ++i)
            idList.add(effects[i].getEffectId());
    }

    public long selectPrevious() {

        int idx = getCurrentIndex();
        if (idx < 0)
            idx = 0;
        if (idList == null || idList.size() <= 0) {
            return 0;
        }

        // Wraps backwards: with 4 effects, index 0 goes to 3. An unknown current id (-1) is
        // clamped to 0 first, so it also goes to the last effect.
        idx = idx <= 0 ? (idList.size() - 1) : idx - 1;
        return selectFilter(idx);
    }

    public long selectNext() {

        int idx = getCurrentIndex();
        if (idx < 0)
            idx = 0;

        //没有可选择的滤镜
        if (idList == null || idList.size() <= 0) {
            return 0;
        }
        // With 4 effects, 3 wraps to 0; an unknown id, clamped to 0, moves to index 1.
        idx = (idx + 1) % idList.size();

        return selectFilter(idx);

    }

    /**
     * @return 当前滤镜索引
     */
    public int getCurrentIndex() {

        if (keepSelection) {
            currentIdCache = selectedId;
            currentIndex = indexOfId(currentIdCache);
        }
        return currentIndex;
    }

    int indexOfId(long id) {

        if (idList == null || idList.size() <= 0) {
            // -1 means the id is absent or there is no list.
            return -1;
        }
        return idList.indexOf(id);
    }

    /**
     * Returns the id at once and makes it the current one. The callback fires later, when
     * FilterShowDataLoader has the data.
     */
    public long selectFilter(final int currentIndex) {

        // currentIndex must lie in 0..effects.length-1, since the array access below is not
        // range-checked.
        if (group == null || effects == null) {
            return 0;
        }

        final EffectInfo effect = effects[currentIndex];
        if (effect == null)
            return 0;
        setSelectedId(effect.getEffectId());

        FilterShowDataLoader filterShowDataLoader = new FilterShowDataLoader(group, effect.getEffectId(),
                new FilterShowDataLoader.FilterLoadCallback() {
                    @Override
                    public void onFilterDataReady(long index, long id, CameraParams dataCallback) {

                        if (callback != null) {
                            callback.onSelected(currentIndex, index, dataCallback, effect, true);
                        }
                    }
                });
        // The callback fires only if setCallback has been called by the time data is ready, and it
        // gets the passed index as position.
        filterShowDataLoader.requestShowData();

        return effect.getEffectId();
    }

    public void setCallback(SelectCallback callback) {
        this.callback = callback;
    }

    public interface SelectCallback {
        void onSelected(int position, long id, CameraParams dataCallback, EffectInfo effectInfo, boolean fromSelect);
    }
}
