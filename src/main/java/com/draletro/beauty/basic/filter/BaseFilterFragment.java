package com.draletro.beauty.basic.filter;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draletro.beauty.basic.filter.style.FilterManager;
import com.draletro.beauty.filter.FilterDownloader;
import com.draletro.beauty.filter.FilterSelector;
import com.draletro.beauty.filter.FilterShowDataLoader;
import com.draletro.beauty.stats.EventReporter;
import com.draletro.beauty.uimodule.fragment.FuFragment;
import android.widget.Toast;

import com.lemon.app.display.NetworkStatus;
import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.config.UrlConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.StyleGroup;
import com.lemon.faceu.plugin.camera.misc.CameraParams;
import com.lemon.ltui.view.tab.TabPagerView;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A filter panel of the camera page: one page per style group (from the filter group store) in a
 * TabPagerView with the group names above it, each page listing the group's effects; the selected
 * effect per group id is kept in the page adapter's selected map (3 = the looks the swipes step
 * through). Choosing an effect applies it through the FilterController; the strength slider
 * (levelView in bottomContainer) changes the strength of the filter in use. Subclasses give the
 * layout (with the ids filter_pager, ll_filter_category, rl_filter_bottom_container,
 * filter_level_view) and react to the hooks.
 */
public abstract class BaseFilterFragment extends FuFragment {

    /** The page that draws the chosen look: an activity implementing this gets its shader data. */
    public interface FilterHost {
        /**
         * Called from onModelApplied after the filter is applied, only when the activity
         * implements this.
         */
        void onLooksApplied(EffectInfo effectInfo, CameraParams cameraParams);
    }

    protected FilterController filterController;
    protected FilterSelector filterSelector;
    /**
     * An empty array rather than null, so the loops and getItemCount work before any load.
     */
    protected StyleGroup[] styleGroups = new StyleGroup[0];
    protected boolean restoring;
    protected FilterLevelView levelView;
    protected View bottomContainer;
    protected LinearLayout categoryView;
    protected TabPagerView pager;
    protected int bottomHeight;
    protected boolean hasClickedScreen;
    protected PageAdapter pageAdapter;

    public abstract void initFilterController();

    protected abstract int getLayoutResource();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // True when the fragment is recreated from saved state.
        restoring = savedInstanceState != null;
        View view = inflater.inflate(getLayoutResource(), container, false);
        levelView = (FilterLevelView) view.findViewById(R.id.filter_level_view);
        bottomContainer = view.findViewById(R.id.rl_filter_bottom_container);
        categoryView = (LinearLayout) view.findViewById(R.id.ll_filter_category);
        pager = (TabPagerView) view.findViewById(R.id.filter_pager);

        // Loaded before the adapter is set, so the first layout already has its pages.
        styleGroups = loadStyleGroups();
        pageAdapter = new PageAdapter();
        pager.setLayoutManager(new TabPagerView.PagerLayoutManager(inflater.getContext()));
        pager.setAdapter(pageAdapter);
        buildCategoryView();
        levelView.setOnLevelChangeListener(new FilterLevelView.OnLevelChangeListener() {
            @Override
            public void onLevelChanged(int level, boolean fromUser) {
                // Every change is saved, whether or not it came from the user.
                filterController.getStrengthStore().applyAndSaveStrength(level);
            }
        });
        // With no groups the controller is left alone; reloadStyleGroups sets it up once groups
        // are found.
        if (styleGroups.length > 0) {
            initFilterController();
        }
        init();
        return view;
    }

    /** The style groups with their effects, in stored order. */
    private static StyleGroup[] loadStyleGroups() {
        List<StyleGroup> groups = AppContext.getInstance().getFilterGroupStorage().getAll();
        List<StyleGroup> result = new ArrayList<>();
        if (groups != null) {
            for (StyleGroup group : groups) {
                // A group with effects keeps them; one with neither effects nor item ids ends with
                // an empty list.
                if ((group.getEffects() == null || group.getEffects().isEmpty()) && group.getItems() != null) {
                    // The filter executor keeps its type-15 looks in the effect store, the rest in
                    // the filter store.
                    group.setEffects(AppContext.getInstance().getFilterStorage().getByIds(group.getItems()));
                    if (group.getEffects().isEmpty()) {
                        group.setEffects(AppContext.getInstance().getEffectStorage().getByIds(group.getItems()));
                    }
                }
                // Never null afterwards, so the list adapter can always take its size.
                if (group.getEffects() == null) {
                    group.setEffects(new ArrayList<EffectInfo>());
                }
                result.add(group);
            }
        }
        // Every stored group becomes a page, empty ones included.
        return result.toArray(new StyleGroup[0]);
    }

    /**
     * Reads the style groups again: the panel is made at the camera page's start, before the first
     * catalogue update has stored any group, so an empty panel looks again when it is shown.
     */
    public void reloadStyleGroups() {
        styleGroups = loadStyleGroups();
        buildCategoryView();
        pageAdapter.notifyDataSetChanged();
        if (styleGroups.length > 0) {
            initFilterController();
        }
    }

    private void buildCategoryView() {
        // Tabs are rebuilt from scratch; each click carries the index its tab had when built.
        categoryView.removeAllViews();
        for (int i = 0; i < styleGroups.length; i++) {
            final int index = i;
            TextView tab = new TextView(categoryView.getContext());
            tab.setText(styleGroups[i].name);
            tab.setTextColor(Color.WHITE);
            tab.setGravity(Gravity.CENTER);
            // Zero width with weight 1: the tabs share the row equally.
            tab.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPageSelected(index, false);
                }
            });
            categoryView.addView(tab);
        }
    }

    /** The selected effect of the group with this id, -1 when none. */
    public long getSelectedId(long groupId) {
        Long id = pageAdapter == null ? null : pageAdapter.getSelectedMap().get(groupId);
        // -1 both before the adapter exists and when the group has nothing selected.
        return id == null ? -1 : id;
    }

    /**
     * A look the host restored at its start is the current one of the looks (group 3) and of its own
     * group, where a tap shows the selection and a swipe steps from.
     */
    public void setCurrentLook(long id) {
        // Key 3 is the looks group, the one the swipes step through.
        pageAdapter.getSelectedMap().put(3L, id);
        for (StyleGroup group : styleGroups) {
            // A look listed in several groups becomes the selection of each.
            if (group.getItems().contains(id)) {
                pageAdapter.getSelectedMap().put(group.groupId, id);
            }
        }
        pageAdapter.notifyDataSetChanged();
        if (filterSelector != null) {
            filterSelector.setSelectedId(id);
        }
    }

    /** The page of the group with this id, -1 when there is none. */
    public int getIndexForId(long groupId) {
        for (int i = 0; i < styleGroups.length; i++) {
            if (styleGroups[i].groupId == groupId) {
                return i;
            }
        }
        return -1;
    }

    public void selectPage(int index) {
        // Indexes outside the pages are ignored; the tab row's selected state follows the page.
        if (pager != null && index >= 0 && index < pageAdapter.getItemCount()) {
            pager.scrollToPosition(index);
            for (int i = 0; i < categoryView.getChildCount(); i++) {
                categoryView.getChildAt(i).setSelected(i == index);
            }
        }
    }

    /** Height of the panel below the slider: the category tabs and the pager. */
    protected int getBaseBottomHeight() {
        return DeviceInfo.dpToPx(120f);
    }

    public void setBottomHeight(int bottomHeight) {
        this.bottomHeight = bottomHeight;
    }

    protected void reportClick(String panel, String action) {
        Map<String, String> params = new HashMap<>(2);
        params.put("panel", panel);
        params.put("action", action);
        EventReporter.report("click_filter_panel", params);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onFragmentHidden();
        } else {
            // A panel still empty when shown reads the groups again.
            if (styleGroups.length == 0) {
                reloadStyleGroups();
            }
            onFragmentShown();
        }
    }

    public void onFragmentShown() {
    }

    public void onFragmentHidden() {
    }

    /** The user leaves the panel (the host hides it). */
    public void onPageLeave() {
    }

    /** A model (look) chosen through the selector is ready to be shown. */
    protected void onModelApplied(int downloadState, long categoryId, CameraParams cameraParams, EffectInfo effectInfo,
                                  boolean downloading, boolean needToast) {
        if (cameraParams != null) {
            // The loaders give the id as filterId; the look is kept under effectId.
            if (cameraParams.effectId == 0 && effectInfo != null) {
                cameraParams.effectId = effectInfo.getId();
            }
            // Kept under its group's id, as a tap keeps it, and in the selector a swipe steps from.
            pageAdapter.getSelectedMap().put(categoryId, cameraParams.effectId);
            if (filterSelector != null) {
                filterSelector.setSelectedId(cameraParams.effectId);
            }
            filterController.applyFilter(cameraParams.effectId, 0);
            if (getActivity() instanceof FilterHost) {
                ((FilterHost) getActivity()).onLooksApplied(effectInfo, cameraParams);
            }
        }
    }

    /** A look was picked in a page; downloading is 0 while it is not ready yet. */
    protected void onLooksSelected(long looksId, int downloading) {
    }

    protected void init() {
    }

    public void onSlideShown() {
    }

    public void onSlideStart() {
    }

    public void onSlideEnd() {
    }

    public void onPageSelected(int position, boolean enabled) {
        selectPage(position);
    }

    public void showCategoryView() {
    }

    public void selectStyleByName(String name) {
    }

    /** Marks a tap on the preview while the panel is open. */
    public void onScreenClicked() {
        hasClickedScreen = true;
    }

    private void onEffectClicked(final StyleGroup group, final EffectInfo effect) {
        // The store's status, not the list's copy; a look whose folder is gone is downloaded again.
        EffectInfo stored = AppContext.getInstance().getEffectStorage().getById(effect.getId());
        if (stored != null) {
            effect.setStatus(stored.getStatus() == 3 && !FilterManager.isDownloaded(stored) ? 2 : stored.getStatus());
        }
        // Recorded at the tap, so the item highlights before any download ends.
        pageAdapter.getSelectedMap().put(group.groupId, effect.getId());
        // Each pager child is a list made by PageAdapter; all redraw so the old selection clears
        // too.
        for (int i = 0; i < pager.getChildCount(); i++) {
            RecyclerView.Adapter<?> list = ((RecyclerView) pager.getChildAt(i)).getAdapter();
            if (list != null) {
                list.notifyDataSetChanged();
            }
        }
        // The filter is applied at the tap, before the look's data is read.
        filterController.applyFilter(effect.getId(), 0);
        onLooksSelected(effect.getId(), effect.getStatus() == 3 ? 1 : 0);
        if (effect.getStatus() == 3) {
            loadLook(group, effect);
        } else if (!NetworkStatus.instance.isConnected()) {
            Toast.makeText(getActivity(), R.string.str_net_error_tips, Toast.LENGTH_SHORT).show();
        } else {
            // A look not stored yet is downloaded, then drawn once it is ready.
            new FilterDownloader(new FilterDownloader.DownloadCallback() {
                @Override
                public void onDownloadFinished() {
                    EffectInfo stored = AppContext.getInstance().getEffectStorage().getById(effect.getId());
                    // Rechecks the store: only a look stored with status 3 is drawn; any other
                    // result is left as is.
                    if (stored != null && stored.getStatus() == 3) {
                        effect.setStatus(3);
                        // The follow-up runs through handler, not inside the download callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onLooksSelected(effect.getId(), 1);
                                loadLook(group, effect);
                            }
                        });
                    }
                }
            }).start(UrlConfig.effectResourcePrefix, effect, effect.getType());
        }
    }

    /** Reads the look's shader data and applies it as a model chosen in the panel. */
    private void loadLook(StyleGroup group, final EffectInfo effect) {
        new FilterShowDataLoader(group, effect.getId(), new FilterShowDataLoader.FilterLoadCallback() {
            @Override
            public void onFilterDataReady(final long sourceType, long filterId, final CameraParams data) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may be gone by the time the data arrives.
                        if (isAdded()) {
                            onModelApplied(3, sourceType, data, effect, false, false);
                        }
                    }
                });
            }
        }).requestShowData();
    }

    /** The pages: one horizontal effect list per style group. */
    public class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Map<Long, Long> selectedMap = new HashMap<>();

        public Map<Long, Long> getSelectedMap() {
            return selectedMap;
        }

        /** The page index for a category position (clamped to the pages). */
        public int getPageIndex(int position) {
            // With 4 pages, 7 gives 3 and -2 gives 0; with no pages max(0, -1) still gives 0.
            return Math.max(0, Math.min(position, getItemCount() - 1));
        }

        @Override
        public int getItemCount() {
            return styleGroups.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView list = new RecyclerView(parent.getContext());
            list.setLayoutManager(new LinearLayoutManager(parent.getContext(), LinearLayoutManager.HORIZONTAL, false));
            // Before the pager is laid out its width is 0, so a page takes the screen width
            // instead.
            list.setLayoutParams(new RecyclerView.LayoutParams(parent.getWidth() > 0 ? parent.getWidth()
                    : DeviceInfo.getScreenWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
            return new RecyclerView.ViewHolder(list) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((RecyclerView) holder.itemView).setAdapter(new EffectListAdapter(styleGroups[position]));
        }
    }

    private class EffectListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final StyleGroup group;

        EffectListAdapter(StyleGroup group) {
            this.group = group;
        }

        @Override
        public int getItemCount() {
            return group.getEffects().size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView item = new TextView(parent.getContext());
            int pad = DeviceInfo.dpToPx(10f);
            item.setPadding(pad, pad, pad, pad);
            item.setGravity(Gravity.CENTER);
            item.setTextColor(Color.WHITE);
            return new RecyclerView.ViewHolder(item) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final EffectInfo effect = group.getEffects().get(position);
            TextView item = (TextView) holder.itemView;
            item.setText(effect.getDisplayName());
            // The selection comes from selectedMap by group id, so it survives rebinds.
            item.setSelected(getSelectedId(group.groupId) == effect.getId());
            item.setBackgroundColor(item.isSelected() ? 0x66FF8AB4 : Color.TRANSPARENT);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEffectClicked(group, effect);
                }
            });
        }
    }
}
