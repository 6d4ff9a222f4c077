/*
 * Runs the looks (style) panel of the filter screen. A FilterSelector over the first style group,
 * with a charisma entry placed in front, reports each pick through modelCallback. The handler then
 * shows the slider at the look's saved strength. The radio group picks between the makeup and
 * filter strengths of the current look. Both are kept in FilterStrengthStore under a prefix plus
 * the look id. The last radio choice is saved in the app settings and sets the slider's dot
 * colour. Swipe, page and event-bus callbacks move the selection, and the listener is registered
 * in onCreate and removed in onDestroy.
 */
package com.draletro.beauty.basic.filter.style;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.StyleGroup;
import com.lemon.faceu.common.storage.FilterStrengthStore;
import com.lemon.faceu.common.storage2.SysKvConfigStorage;
import com.lemon.faceu.openglfilter.gpuimage.config.FilterItem;
import com.lemon.faceu.openglfilter.gpuimage.pifilter.PiFilter;
import com.lemon.faceu.plugin.camera.misc.CameraParams;
import com.lemon.faceu.sdk.event.Event;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.event.EventListener;
import com.lemon.faceu.sdk.utils.Logger;
import com.draletro.beauty.basic.filter.BaseFilterFragment;
import com.draletro.beauty.basic.filter.FilterController;
import com.draletro.beauty.basic.filter.state.FilterStateManager;
import com.draletro.beauty.stats.EventReporter;
import com.draletro.beauty.filter.FilterSelector;
import com.draletro.beauty.style.StyleManager;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most view methods here use styleRadioGroup, levelView and bottomContainer, so they expect
 * onCreateView to have run first.
 */
public class StyleFilterFragment extends BaseFilterFragment {

    /**
     * Mirrors the last onHiddenChanged value; onModelApplied leaves the slider alone while it is
     * true.
     */
    private boolean hidden;
    /**
     * Stays -1 until a look is applied or selected. It is the suffix of the strength keys, so look
     * 42 with makeup checked reads "Sytle_Makeup42".
     */
    private long looksId = -1;
    /**
     * Set by applyCircleDotColor and put back on the slider after each look is applied or
     * selected.
     */
    private int circleDotColor;
    private RadioGroup styleRadioGroup;
    StyleManager looksSettings;
    /**
     * Selector results go through handler, so the view work runs on the handler's looper and not
     * on the caller's thread.
     */
    FilterSelector.SelectCallback modelCallback = new FilterSelector.SelectCallback() {
        @Override
        public void onSelected(final int downloadState, final long categoryId, final CameraParams cameraParams, final EffectInfo effectInfo, final boolean downloading) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onModelApplied(downloadState, categoryId, cameraParams, effectInfo, downloading, true);
                    // For category 3, once downloadState is above 0, the slider level is the
                    // stored strength for the effect id and type, replacing whatever
                    // onModelApplied set.
                    if (categoryId == 3L) {
                        if (levelView != null && downloadState > 0) {
                            int level = FilterStrengthStore.getInstance().get(String.valueOf(cameraParams.effectId), cameraParams.type);
                            levelView.setFaceModelLevel(level);
                        }
                    }
                }
            });

        }
    };

    /**
     * Builds the controller bound to this fragment and keeps the StyleManager singleton for the
     * look id and the enabled check.
     */
    public StyleFilterFragment() {
        filterController = new FilterController(this);
        looksSettings = StyleManager.getInstance();
    }

    @Override
    public void initFilterController() {
        // The selector is built only once. While restoring it is built without download and the
        // saved category-3 selection is not pushed into it.
        if (filterSelector == null) {
            boolean needDownload = true;
            filterSelector = new FilterSelector(withCharismaStyle(styleGroups[0]), !restoring ? needDownload : false);
            // -1 from getSelectedId means category 3 has no saved selection.
            if (getSelectedId(3L) != -1 && !restoring) {
                filterSelector.setSelectedId(getSelectedId(3L));
            }
            filterSelector.setCallback(modelCallback);
        }
    }

    // Copies the group and puts the charisma entry in front of its effects
    StyleGroup withCharismaStyle(StyleGroup source) {
        StyleGroup styleGroup = new StyleGroup(source);
        styleGroup.setEffects(new ArrayList<>(source.getEffects()));
        EffectInfo select = new EffectInfo();
        EffectInfo unselect = new EffectInfo();
        // Id 500001 marks the charisma entry; reportLooksClick checks the same id to name it.
        unselect.setId(500001L);
        unselect.setDisplayName(AppContext.getInstance().getContext().getString(R.string.str_style_charisma));
        styleGroup.getEffects().add(0, unselect);
        return styleGroup;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Opens the page of id 10 when the pager has one; -1 means it is absent and the default
        // page stays.
        int index = getIndexForId(10L);
        if (index != -1) {
            selectPage(index);
        }
        styleRadioGroup = (RadioGroup) view.findViewById(R.id.style_radio_group);
        styleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                FilterItem filterItem = filterController.getStrengthStore().getFilter();
                // onLooksSelected sets lastUpdate to 15, so the PiFilter key is switched only when
                // a look selection was the latest strength change.
                boolean isRestored = 15L == filterController.getStrengthStore().getLastUpdate();
                reportLooksClick(checkedId);
                if (filterItem instanceof PiFilter && isRestored) {
                    String key;
                    // The beauty radio maps to the makeup key and any other choice to the filter
                    // key. The strength comes from key plus looksId, with 15 passed to get
                    // alongside that key.
                    if (checkedId == R.id.radio_beauty) {
                        key = "Sytle_Makeup";
                    } else {
                        key = "Sytle_Filter";
                    }
                    ((PiFilter) filterItem).setKey(key);
                    filterItem.setStrength(filterController.getStrengthStore().get(key + looksId, 15));
                    Logger.i("PiFilter", key);
                }
                boolean isBeautyChecked = R.id.radio_beauty == checkedId;
                String key = getStyleKey();
                // getStyleKey reads the radio that is now checked, so the slider shows the
                // strength of the side just chosen.
                if (looksId != -1 && levelView != null) {
                    int currentLevel = filterController.getStrengthStore().get(key, 15);
                    levelView.setFaceModelLevel(currentLevel);
                }
                SysKvConfigStorage config = AppContext.getInstance().getSettings();
                // Saves 1 for beauty and 0 otherwise; applyCircleDotColor reads it back to pick
                // the dot colour.
                config.setInt("sys_last_style_slide_type", isBeautyChecked ? 1 : 0);
                config.flush();
                applyCircleDotColor(config);
            }
        });
        // Marks the looks panel state as 1 once the view exists; onHiddenChanged switches it
        // later.
        FilterStateManager.getInstance().setState(1);
        return view;
    }

    /**
     * Loads both strengths of the look into the filter's percentages, then makes backupKey the
     * active key and strength. With beauty checked and look 7, "Sytle_Filter7" fills the
     * "Sytle_Filter" percentage and "Sytle_Makeup7" becomes the active strength. With no radio
     * group, filterCheck stays false and the filter side ends up active.
     */
    public void applyFilterStrength(PiFilter currentFilter, long looksId) {
        boolean filterCheck = false;
        if (styleRadioGroup != null) {
            filterCheck = styleRadioGroup.getCheckedRadioButtonId() == R.id.radio_beauty;
        }
        String key;
        String backupKey;
        if (filterCheck) {
            key = "Sytle_Filter";
        } else {
            key = "Sytle_Makeup";
        }
        if (filterCheck) {
            backupKey = "Sytle_Makeup";
        } else {
            backupKey = "Sytle_Filter";
        }
        FilterStrengthStore filterStrengthStore = FilterStrengthStore.getInstance();
        currentFilter.putPercentage(key, filterStrengthStore.get(key + looksId, 15));
        int backupLevel = filterStrengthStore.get(backupKey + looksId, 15);
        currentFilter.putPercentage(backupKey, backupLevel);
        currentFilter.setKey(backupKey);
        currentFilter.setStrength(backupLevel);
    }

    private void reportLooksClick(int checkedId) {
        // The look id comes from looksSettings.getLastSyncTime, the same value showStyleSlider
        // uses for its key.
        long looksId = looksSettings.getLastSyncTime();
        EffectInfo effectInfo = AppContext.getInstance().getEffectStorage().getById(looksId);
        String looksName = null;
        // The charisma entry is not looked up in effect storage; its name is the charisma string
        // resource.
        if (looksId == 500001L) {
            looksName = getString(R.string.str_style_charisma);
        } else if (effectInfo != null) {
            looksName = effectInfo.getDisplayName();
        }
        // Nothing is reported when no name is found, for example an id unknown to effect storage.
        if (!TextUtils.isEmpty(looksName)) {
            Map<String, String> extra = new HashMap<>(2);
            extra.put("looks_id", String.valueOf(looksId));
            extra.put("looks", looksName);
            // Which event name is sent depends on the radio just checked: beauty gives the repair
            // event, any other the filter event.
            if (checkedId == R.id.radio_beauty) {
                EventReporter.report("click_looks_repair_button", extra);
            } else {
                EventReporter.report("click_looks_filter_button", extra);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SysKvConfigStorage config = AppContext.getInstance().getSettings();
        // Reapplies the dot colour from the saved slide type each time the fragment starts.
        applyCircleDotColor(config);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered once for the fragment's life and removed in onDestroy.
        EventBus.getInstance().register("FilterSelectEvent", filterSelectListener);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        if (!hidden) {
            FilterStateManager.getInstance().setState(1);
        } else {
            // On hide, the state drops to 0 only if the looks panel is not open; otherwise it
            // keeps its value.
            if (!FilterStateManager.getInstance().isLooksPanelOpen()) {
                FilterStateManager.getInstance().setState(0);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getInstance().unregister("FilterSelectEvent", filterSelectListener);
    }

    // A filter picked elsewhere clears the looks selection
    private EventListener filterSelectListener = new EventListener() {
        @Override
        public boolean onEvent(Event event) {
            // When category 3 holds any look other than 5000000, the controller applies 5000000
            // with 0. The map is updated to match and the adapter redraws. Missing maps or a
            // selection already at 5000000 change nothing.
            if (pageAdapter != null) {
                Map<Long, Long> selectedMap = pageAdapter.getSelectedMap();
                if (selectedMap != null) {
                    Long filter = selectedMap.get(3L);
                    if (filter != null && filter != 5000000L) {
                        if (filterController != null) {
                            filterController.applyFilter(5000000L, 0);
                        }
                        selectedMap.put(3L, 5000000L);
                        pageAdapter.notifyDataSetChanged();
                    }
                }
            }
            // The listener returns false in every case.
            return false;
        }
    };

    /**
     * Saved type 0 picks filter_color and any other value app_color. styleRadioGroup and levelView
     * must both exist.
     */
    private void applyCircleDotColor(SysKvConfigStorage config) {
        int type = config.getInt("sys_last_style_slide_type", 0);
        circleDotColor = ContextCompat.getColor(styleRadioGroup.getContext(), type == 0 ? R.color.filter_color : R.color.app_color);
        levelView.setCircleDotColor(circleDotColor);
    }

    public String getStyleKey() {
        // Example: makeup checked and looksId 7 give "Sytle_Makeup7"; before any look, looksId -1
        // gives "Sytle_Makeup-1".
        return getCurrentStylePrefix() + looksId;
    }

    @Override
    public void setBottomHeight(int bottomHeight) {
        if (bottomContainer != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomContainer.getLayoutParams();
            // With base height 100, a height of 150 gives a bottom margin of 50 px plus 6 dp. Any
            // height at or below the base gives just 6 dp. The height is stored even when
            // bottomContainer is null.
            if (bottomHeight <= getBaseBottomHeight()) {
                params.bottomMargin = DeviceInfo.dpToPx(6.0F);
            } else {
                params.bottomMargin = (bottomHeight - getBaseBottomHeight()) + DeviceInfo.dpToPx(6.0F);
            }
            bottomContainer.setLayoutParams(params);
        }
        this.bottomHeight = bottomHeight;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_style_filter;
    }

    @Override
    public void onFragmentShown() {
        super.onFragmentShown();
        // The slider is shown again only while looksSettings.isSyncDue is true.
        if (isLooksEnabled()) {
            showStyleSlider();
        }
    }

    @Override
    public void onFragmentHidden() {
        super.onFragmentHidden();
        if (bottomContainer != null) {
            bottomContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageLeave() {
        super.onPageLeave();
        // A screen-click report goes out on leave only when no screen click was recorded on this
        // page.
        if (!hasClickedScreen) {
            reportClick("looks", "click_screen");
        }
        if (null != bottomContainer) {
            bottomContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Needs styleRadioGroup; beauty gives the makeup prefix and any other choice the filter
     * prefix.
     */
    private String getCurrentStylePrefix() {
        boolean isBeautyChecked = styleRadioGroup.getCheckedRadioButtonId() == R.id.radio_beauty;
        return isBeautyChecked ? "Sytle_Makeup" : "Sytle_Filter";
    }

    private boolean isLooksEnabled() {
        return looksSettings.isSyncDue();
    }

    @Override
    protected void onModelApplied(final int downloadState, final long categoryId, final CameraParams cameraParams, final EffectInfo effectInfo, final boolean downloading, final boolean needToast) {
        super.onModelApplied(downloadState, categoryId, cameraParams, effectInfo, downloading, needToast);
        try {
            // Nothing is updated while hidden or before levelView exists, though the base class
            // still handles the model.
            if (levelView != null && !hidden) {
                int detailType;
                // Without extra JSON the detail type is the camera type; with it, "detail_type" is
                // read and is -1 when absent. Malformed JSON throws before looksId is set, so the
                // previous look id stays.
                if (effectInfo.getExtraJson() == null) {
                    detailType = cameraParams.type;
                } else {
                    JSONObject jsonObject = new JSONObject(effectInfo.getExtraJson());
                    detailType = jsonObject.optInt("detail_type", -1);
                }
                looksId = cameraParams.effectId;
                String key = getCurrentStylePrefix() + looksId;
                // The controller picks the level from the detail type, the prefixed key and the
                // camera type.
                int level = filterController.resolveStrength(detailType, key, cameraParams.type);
                levelView.setFaceModelLevel(level);
                levelView.resetLevel();
                bottomContainer.setVisibility(View.VISIBLE);
                styleRadioGroup.animate().alpha(1).setDuration(200L).start();
                if (levelView != null)
                    levelView.setCircleDotColor(circleDotColor);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onLooksSelected(long looksId, int downloading) {
        // downloading 0 fades the radio group out, and any other value fades it in.
        styleRadioGroup.animate().alpha(downloading == 0 ? 0 : 1).setDuration(200L).start();
        this.looksId = looksId;
        FilterStrengthStore filterStrengthStore = FilterStrengthStore.getInstance();
        // Sets lastUpdate to 15, the value the radio listener checks before switching the PiFilter
        // key.
        filterStrengthStore.setLastUpdate(15L);
        int level = filterStrengthStore.get(getStyleKey(), 15);
        // The slider range is set from the look's default strength before its stored level is
        // shown.
        levelView.setLevelRange(true, filterStrengthStore.getDefaultStrength(String.valueOf(looksId), 15));
        levelView.setFaceModelLevel(level);
        // With downloading 0 the slider area and its text are hidden; otherwise the dot colour is
        // restored and the slider shown.
        if (downloading == 0) {
            bottomContainer.setVisibility(View.GONE);
            levelView.setTextVisible(View.GONE);
        } else {
            if (levelView != null)
                levelView.setCircleDotColor(circleDotColor);
            showStyleSlider();
        }
    }

    @Override
    protected void init() {
        super.init();
        if (isLooksEnabled()) {
            showStyleSlider();
        }
    }

    private void showStyleSlider() {
        // Does nothing unless all three views exist. The level key uses the StyleManager's last
        // id, not looksId, with 15 passed for both type arguments of resolveStrength.
        if (levelView != null && styleRadioGroup != null && bottomContainer != null) {
            styleRadioGroup.animate().alpha(1).setDuration(200L).start();
            bottomContainer.setVisibility(View.VISIBLE);
            levelView.resetLevel();
            if (looksSettings != null) {
                long lastId = looksSettings.getLastSyncTime();
                String currentPrefix = getCurrentStylePrefix();
                String key = currentPrefix + String.valueOf(lastId);
                int level = filterController.resolveStrength(15, key, 15);
                levelView.setFaceModelLevel(level);
            }
        }
    }

    @Override
    public void onSlideShown() {
        // Only reshows the slider; the level is not reloaded here, unlike in showStyleSlider.
        if (isLooksEnabled() && levelView != null) {
            levelView.resetLevel();
            styleRadioGroup.animate().alpha(1).setDuration(200L).start();
            bottomContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSlideStart() {
        // Swiping steps to the previous look only while slide switching is enabled.
        if (FilterStateManager.getInstance().isSlideSwitchEnabled()) {
            EventReporter.report("switch_looks_with_slide");
            if (filterSelector != null) {
                filterSelector.selectPrevious();
            }
        }
    }

    @Override
    public void onSlideEnd() {
        if (FilterStateManager.getInstance().isSlideSwitchEnabled()) {
            EventReporter.report("switch_looks_with_slide");
            if (filterSelector != null) {
                // pageAdapter is used here without a null check, so it must exist before a swipe
                // ends.
                Map<Long, Long> selectedMap = pageAdapter.getSelectedMap();
                Long currentId = selectedMap.get(3L);
                // If the looks selection is missing, cleared (5000000) or 0, the slide goes to
                // index 0 instead of stepping forward.
                if (currentId != null && currentId != 5000000L && currentId != 0L) {
                    filterSelector.selectNext();
                } else {
                    filterSelector.selectFilter(0);
                }
            }
        }
    }

    @Override
    public void onPageSelected(int position, boolean enabled) {
        // When enabled, the page index is one ahead of position; otherwise the adapter maps
        // position to a page index.
        if (enabled) {
            selectPage(position + 1);
        } else {
            if (pageAdapter != null) {
                selectPage(pageAdapter.getPageIndex(position));
            }
        }
    }

    @Override
    public void showCategoryView() {
        if (categoryView != null) {
            categoryView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void selectStyleByName(String name) {
        // Searches styleGroups[0], which lacks the charisma entry the selector list starts with.
        if (styleGroups != null) {
            StyleGroup group = styleGroups[0];
            if (group != null) {
                List<EffectInfo> items = group.getEffects();
                int index = 0;
                boolean found = false;
                if (items != null) {
                    // The selector's list starts with the charisma entry, hence the count runs one ahead
                    for (EffectInfo info : items) {
                        index++;
                        // The search stops at the first name containing name. index is the
                        // 1-based position in the group, which is also that entry's index in the
                        // selector.
                        if (name != null && info.getDisplayName() != null && info.getDisplayName().contains(name)) {
                            found = true;
                            break;
                        }
                    }
                    // When no name matches, the selection stays as it was.
                    if (found) {
                        if (filterSelector != null) {
                            filterSelector.selectFilter(index);
                        }
                    }
                }
            }
        }
    }
}
