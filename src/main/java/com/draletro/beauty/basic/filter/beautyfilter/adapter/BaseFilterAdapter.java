/*
 * Binds a two-level folding list of filter groups and their children, where each row shows an
 * icon, a name, a selected look and a loading, empty or error state. setFilterContent stores the
 * selection maps and the group array, then calls the subclass loadData. The fold framework then
 * calls the create and bind methods, which read the shared selection maps, the level map and the
 * data cache. Binding starts icon loads, whose LoadCallback marks ids as loaded, and thumbnail
 * data requests, whose ThumbnailCallback fills the cache on the main thread. filterData must
 * exist, through setFilterContent or setSelectedChild, before any bind or selection getter runs.
 */
package com.draletro.beauty.basic.filter.beautyfilter.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.common.view.fold.FoldAdapter;
import com.common.view.fold.holder.FoldChildHolder;
import com.common.view.fold.holder.FoldGroupHolder;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.GroupItem;
import com.lemon.faceu.common.effect.StyleGroup;
import com.lemon.faceu.common.record.EffectUsageRecorder;
import com.lemon.faceu.plugin.camera.misc.CameraParams;
import com.lemon.faceu.sdk.utils.Logger;
import com.draletro.beauty.basic.filter.ExtraFilter;
import com.draletro.beauty.basic.filter.beautyfilter.BeautyFilterFactory;
import com.draletro.beauty.basic.filter.beautyfilter.FilterItemView;
import com.draletro.beauty.basic.filter.beautyfilter.data.FilterConfigStore;
import com.draletro.beauty.basic.filter.beautyfilter.data.FilterInfo;
import com.draletro.beauty.basic.filter.beautyfilter.data.FilterItem;
import com.draletro.beauty.basic.filter.beautyfilter.data.FilterSelectionData;
import com.draletro.beauty.basic.filter.beautyfilter.holder.FilterItemViewHolder;
import com.draletro.beauty.basic.filter.beautyfilter.holder.SelectableFilterViewHolder;
import com.draletro.beauty.basic.filter.beautyfilter.click.MultiSelectClickHandler;
import com.draletro.beauty.basic.filter.beautyfilter.click.SingleSelectClickHandler;
import com.draletro.beauty.filter.FilterImageLoader;
import com.draletro.beauty.filter.FilterShowDataLoader;
import com.draletro.beauty.style.FilterUpdateExecutor;
import com.draletro.beauty.uimodule.view.TwoFaceImageView;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Subclasses supply loadData and may override getEffectCount. Folding behaviour such as
 * isExpanded, isExpandable, toggleGroup and collapseGroup comes from FoldAdapter.
 */
public abstract class BaseFilterAdapter extends FoldAdapter {
    protected static final String TAG = BaseFilterAdapter.class.getSimpleName();
    /**
     * Prepended to each custom icon path when icons load, and set by setFilterContent.
     */
    private String filterPrefix;
    /**
     * Last StyleGroup given to setFilterContent. Its groupId keys the usage record, and it is
     * passed to every thumbnail data request.
     */
    private StyleGroup filterContent;
    protected Handler mainHandler;
    protected FilterListener listener;
    private ExtraFilter extraFilter;
    //显示模式
    private int displayMode;
    private LayoutInflater inflater;
    //filter panel type
    protected long panelType;

    /**
     * CameraParams per filter id, filled only by ThumbnailCallback. A hit lets a bind attach the
     * data to the icon at once instead of requesting it again.
     */
    protected HashMap<Long, CameraParams> filterDataCache;

    protected Context mContext;

    /**
     * Holds the selection maps read by every bind. It is created lazily by setFilterContent or
     * setSelectedChild, and the getters below dereference it without a check.
     */
    protected FilterSelectionData filterData;

    /*滤镜使用的级别*/
    protected HashMap<Long, Integer> filterLevels;

    /**
     * Group effects from the last StyleGroup that had groups. findItem and getItems scan it, and
     * it starts empty so both work before any content arrives.
     */
    protected EffectInfo[] groups = new EffectInfo[0];

    /**
     * True when the first group's type is 4. Together with editing, it turns on the editing look
     * of the selected icon.
     */
    private boolean groupEditable = false;
    private boolean editing = false;
    /**
     * Ids whose icon finished loading. Only these show their level state in updateItemState; the
     * others show the normal state.
     */
    private HashSet<Long> loadedIds = new HashSet<>();


    /**
     * Ids are positions, so a row keeps its id only while the list order stays the same.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The cast matches the holder type that createChildHolder builds, as the group cast below
     * matches createGroupHolder.
     */
    @Override
    public void onBindChildHolder(FoldChildHolder p1, int p2, GroupItem p3, int p4) {
        bindChildItem((FilterItemViewHolder) p1, p2, p3, p4);
    }

    @Override
    public void onBindGroupHolder(FoldGroupHolder p1, int p2, GroupItem p3) {
        bindGroupItem((SelectableFilterViewHolder) p1, p2, p3);
    }

    @Override
    public FoldGroupHolder onCreateGroupHolder(ViewGroup p1, int p2) {
        return createGroupHolder(p1, p2);
    }

    @Override
    public FoldChildHolder onCreateChildHolder(ViewGroup p1, int p2) {
        return createChildHolder(p1, p2);
    }

    /**
     * Folding is switched on here. The handler on the main looper lets ThumbnailCallback apply
     * results on the UI thread, whichever thread the loader calls back on.
     */
    public BaseFilterAdapter(Context context, FilterListener listener) {
        this.mContext = context;
        inflater = LayoutInflater.from(mContext);

        setFoldEnabled(true);

        this.listener = listener;

        filterLevels = new HashMap<>();

        filterDataCache = new HashMap<>();

        mainHandler = new Handler(Looper.getMainLooper());
    }


    /**
     * Mode 0 gives white or translucent text, shadowed icons and selected icon art; any other
     * value gives the grey child style. Holders get the mode when they are created and binding
     * reads it, so the whole list is redrawn.
     */
    public void setDisplayMode(int mode) {
        this.displayMode = mode;
        notifyDataSetChanged();
    }

    /**
     * In mode 0 no row is highlighted, child rows get a background chosen by whether panelType is
     * 2, and text is white when selected and translucent white otherwise. In other modes child
     * rows get the child background, group rows are highlighted by the rule below, and all text is
     * grey.
     */
    private void applyItemStyle(FilterItemView view, boolean isGroup) {
        if (displayMode == 0) {

            view.setHighlighted(false);

            if (view instanceof FoldChildHolder) {
                //child

                if (panelType == 2L) {
                    view.setBackgroundResource(R.drawable.filter_item_fullscreen_bg);
                } else {
                    view.setBackgroundResource(R.drawable.filter_item_fullscreen_background);
                }
            }

            if (view.isSelected()) {
                view.setTextColor(Color.WHITE);
            } else {
                view.setTextColor(Color.parseColor("#4cffffff"));
            }

        } else {
            if (view instanceof FoldChildHolder) {
                //child
                view.setBackgroundResource(R.drawable.filter_item_child_bg);
            } else {
                // A row is highlighted only when it is selected and is not a folding group.
                // isGroup true and selected gives false, isGroup false and selected gives true,
                // and unselected gives false.
                view.setHighlighted(isGroup && view.isSelected() ? false : view.isSelected() ? true : false);
            }
            view.setTextColor(Color.parseColor("#969696"));

        }

    }

    /**
     * Id 1 always shows the error state. Any other id whose icon has not loaded shows normal, and
     * a loaded one maps its level: 1 shows loading, 2 shows empty and 3 shows error. No level, or
     * any other value, leaves the view as it is.
     */
    private void updateItemState(long id, FilterItemView holder) {
        if (id == 1L) {
            holder.showError();
        } else {
            if (!loadedIds.contains(id)) {
                holder.showNormal();
            } else {
                if (filterLevels.get(id) != null) {
                    switch (filterLevels.get(id)) {
                        case 1:
                            holder.showLoading();
                            break;
                        case 2:
                            holder.showEmpty();
                            break;
                        case 3:
                            holder.showError();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Set new filter content data
     */
    public void setFilterContent(String prefix, long panelType, StyleGroup styleGroup, HashMap<Long, Long> selectedIds, HashMap<Long, Long> selectedChildren) {
        Logger.i(TAG, "setFilterContent : " + panelType);
        this.filterPrefix = prefix;
        //update filter data
        if (this.filterData == null) {
            // The selection object is made once and reused, so later calls only swap its maps.
            this.filterData = new FilterSelectionData();
            this.filterData.setSelections(selectedIds, selectedChildren);
        } else {
            this.filterData.setSelections(selectedIds, selectedChildren);
        }
        this.panelType = panelType;
        filterContent = new StyleGroup(styleGroup);
        // With no groups, the previous group array stays and loadData is not called, so the list
        // keeps its old rows.
        if (styleGroup.getGroups() == null) {
            Logger.e(TAG, "setFilterContent by groups is null");

        } else {
            Logger.i(TAG, "setFilterContent by groups size " + styleGroup.getGroups().size());
            EffectInfo[] infos = new EffectInfo[styleGroup.getGroups().size()];
            for (int i = 0; i < styleGroup.getGroups().size(); i ++) {
                infos[i] = styleGroup.getGroups().get(i);
            }
            // Editing is allowed only when the first group has type 4; an empty list gives false.
            groupEditable = infos.length > 0 && infos[0].getType() == 4;

            // The id selected for this group is recorded only when editing is allowed and
            // FilterUpdateExecutor enables updates.
            if (groupEditable && this.filterData.getSelectedIds().get(this.filterContent.groupId) != null) {
                if (FilterUpdateExecutor.isFilterUpdateEnabled()) {
                    EffectUsageRecorder.record(this.filterData.getSelectedIds().get(this.filterContent.groupId));
                }
            }

            groups = infos;
            // loadData runs after groups is replaced, so the subclass sees the new array through
            // findItem and getItems.
            loadData(this.filterContent);
        }


    }

    /**
     * The list is refreshed only when notify is true; passing false stores the level without
     * redrawing.
     */
    public void updateLevel(EffectInfo info, boolean notify) {
        if (info != null) {
            // A null info is ignored, and a later level for the same id replaces the earlier one.
            filterLevels.put(info.getId(), info.getLevel());
            if (notify) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Called by setFilterContent after groups is set; subclasses redraw the list when their data
     * is ready.
     */
    public abstract void loadData(StyleGroup groups);


    /**
     * Both holder kinds get the display mode current at creation time.
     */
    public SelectableFilterViewHolder createGroupHolder(ViewGroup parent, int viewType) {
        return new SelectableFilterViewHolder(inflater.inflate(R.layout.beauty_filter_item, parent, false), displayMode);
    }

    public FilterItemViewHolder createChildHolder(ViewGroup parent, int viewType) {
        return new FilterItemViewHolder(inflater.inflate(R.layout.beauty_filter_child_item, parent, false), displayMode);
    }

    /**
     * Binds the group row's name, click handler, icon, selected state, style, thumbnail data and
     * item state, in that order. Binding also writes back into the selection data (states,
     * selected child or selected group), so a redraw can change what getSelectedChild and
     * getSelectedGroup return.
     */
    public void bindGroupItem(SelectableFilterViewHolder holder, final int position, final GroupItem group) {
        FilterItem filterItem = (FilterItem) group;
        final Long id = filterItem.getFilterId();
        String text = filterItem.getDisplayName();
        if (holder.nameView != null) {
            holder.nameView.setVisibility(View.VISIBLE);
            holder.nameView.setText(text);
        }

        // A recycled holder that last showed another filter has its old image cleared before the
        // new id is tagged.
        if (holder.iconView.getTag(R.id.filter_id_key) == null || ((Long)holder.iconView.getTag(R.id.filter_id_key)).longValue() != id.longValue()) {
            holder.iconView.clear();
        }

        //tag the icon with its filter id so late thumbnail data can be matched
        holder.iconView.setTag(R.id.filter_id_key, id);

        // A new click handler is made on each bind, so it holds this row's position and effect.
        MultiSelectClickHandler clickHandler = new MultiSelectClickHandler(holder, position, FilterConfigStore.toFilterInfo(filterItem.getEffectInfo()), group, this, panelType, listener);

        holder.setOnClickListener(clickHandler);

        //load filter assets
        loadGroupImage(holder, filterItem, id);

        if (getSelectedIds() != null) {

            boolean childChecked = false;
            // On panel 2 a group also counts as selected when its id is the stored selected child.
            if (getSelectedChild() == id && panelType == 2L) {
                childChecked = true;
            }

            // Makeup groups show as unavailable while an enabled extra filter is set, and they
            // skip selection handling.
            if (extraFilter != null && extraFilter.isEnabled() && BeautyFilterFactory.isMakeupType(id)) {
                holder.showUnavailable(id, displayMode == 0);
            } else {
                holder.enable();
                // A group is selected when the id stored for this panel in selectedIds equals its
                // id, or when the child check above passed. The state map records 1 for selected
                // and 0 otherwise.
                if (!(getSelectedIds().get(panelType) != null && getSelectedIds().get(panelType).longValue() == id.longValue()) && !childChecked) {
                    filterItem.setSelected(false);
                    getSelectionStates().put(id, 0);
                    holder.iconView.setSelected(false);
                    holder.iconView.setIsEditing(false);
                    holder.contentLayout.setSelected(false);
                } else {
                    // Panel 2 stores the group as the selected child; any other panel stores it as
                    // the selected group.
                    if (panelType == 2L) {
                        setSelectedChild(id);
                    } else {
                        setSelectedGroup(id);
                    }
                    filterItem.setSelected(true);
                    holder.iconView.setSelected(true);
                    holder.iconView.setIsEditing(groupEditable && editing);
                    holder.contentLayout.setSelected(true);
                    getSelectionStates().put(id, 1);
                }
            }
        } else {
            holder.iconView.setSelected(false);
            holder.contentLayout.setSelected(false);
        }

        // The group flag is true only for a folding group that has children.
        applyItemStyle(holder, group.getItemCount() > 0 && isExpandable(group));

        // Data is requested only when nothing is cached for this id and the level is 3. The
        // callback stores the result in the cache, so later binds skip the request.
        if (filterDataCache.get(id) == null) {

            // Panel 1 fetches data for the group's own effect.
            if (panelType == 1L) {
                EffectInfo effectInfo = findItem(id);
                Integer level = filterLevels.get(id);
                if (effectInfo != null && level != null && level == 3) {
                    FilterShowDataLoader dataLoader = new FilterShowDataLoader(effectInfo, filterContent, id, new ThumbnailCallback(holder.iconView));
                    dataLoader.requestShowData();
                }
            } else {
                // A makeup without children is itself the effect whose data is fetched.
                Long childId = group.getItemCount() > 0 ? getSelectedChildren().get(id) : id;
                // A missing child id, or one that is zero or negative, skips the request.
                if (childId != null && childId > 0) {
                    EffectInfo effectInfo = findItem(childId);
                    // The level is read for the group id, while the data is fetched for the
                    // selected child; its kind is read from the stored effect.
                    Integer level = filterLevels.get(id);
                    if (effectInfo != null && level != null && level == 3) {
                        FilterShowDataLoader dataLoader = new FilterShowDataLoader(null, filterContent, childId, new ThumbnailCallback(holder.iconView));
                        dataLoader.requestShowData();
                    }
                }
            }


        } else {
            //use cached data directly
            holder.iconView.setTag(R.id.filter_data_key, filterDataCache.get(id));
        }

        // Built-in groups keep the state set in loadGroupImage and skip the level state.
        if (!filterItem.isBuiltIn()) {
            updateItemState(id, holder);
        }
    }

    /**
     * Binds one child of a group at childPosition, while position is the row position passed to
     * handlers and listener calls. Unlike group binding, it never writes selection data, but it
     * calls the listener on every bind.
     */
    public void bindChildItem(FilterItemViewHolder holder, final int position, final GroupItem group, int childPosition) {
        FilterInfo filterInfo = FilterConfigStore.toFilterInfo(group.getChildren().get(childPosition));
        FilterItem filterItem = (FilterItem) group;
        final Long id = filterInfo.getFilterId();
        String text = filterInfo.getDisplayName();
        if (holder.nameView != null) {
            holder.nameView.setVisibility(View.VISIBLE);
            holder.nameView.setText(text);
        }
        /*last child shows the end dot, except in group 204*/
        if (childPosition == group.getItemCount() - 1 && filterItem.getFilterId().longValue() != 204L) {
            holder.setEndDot(displayMode == 0, View.VISIBLE);
        } else {
            holder.setEndDot(displayMode == 0, View.GONE);
        }

        // The click handler goes on contentLayout, not on the holder as it does for groups.
        SingleSelectClickHandler clickHandler = new SingleSelectClickHandler(holder, position, filterInfo, group, this, panelType, listener);

        holder.contentLayout.setOnClickListener(clickHandler);

        if (holder.iconView.getTag(R.id.filter_id_key) == null || ((Long)holder.iconView.getTag(R.id.filter_id_key)).longValue() != id.longValue()) {
            holder.iconView.clear();
        }

        //tag the icon with its filter id so late thumbnail data can be matched
        holder.iconView.setTag(R.id.filter_id_key, id);

        //load filter assets
        loadChildImage(holder, filterInfo, id);

        if (getSelectedChildren() != null) {
            // A child is selected when the group's recorded child id equals its own id.
            if (getSelectedChildren().get(filterItem.getFilterId()) != null && getSelectedChildren().get(filterItem.getFilterId()).longValue() == id.longValue()) {
                // When cached data exists, each bind of the selected child reports it again
                // through onFilterSelected, with the group id as originId.
                if (filterDataCache.get(id) != null) {
                    //update to listeners
                    listener.onFilterSelected(position, panelType, filterDataCache.get(id), filterInfo.getEffectInfo(), filterItem.getFilterId());
                }
                holder.iconView.setSelected(true);
                holder.iconView.setIsEditing(groupEditable && editing);
                holder.contentLayout.setSelected(true);
            } else {
                holder.iconView.setSelected(false);
                holder.iconView.setIsEditing(false);
                holder.contentLayout.setSelected(false);
            }
        } else {
            holder.iconView.setSelected(false);
            holder.contentLayout.setSelected(false);
        }

        // Example: in mode 0, an unselected child on panel 1 gets the mask flag true. A selected
        // child, another mode or another panel gets false.
        boolean disabled = displayMode == 0 && !holder.isSelected();
        holder.iconView.setMaskColor(panelType == 1L && disabled, "#BBAFA9");

        //set style
        applyItemStyle(holder, false);

        // Unlike groups, children always fetch data for their own id and check their own level.
        if (filterDataCache.get(id) == null) {
            EffectInfo effectInfo = findItem(id);
            Integer level = filterLevels.get(id);
            if (effectInfo != null && level != null && level == 3) {
                FilterShowDataLoader dataLoader = new FilterShowDataLoader(effectInfo, filterContent, id, new ThumbnailCallback(holder.iconView));
                dataLoader.requestShowData();
            }
        } else {
            holder.iconView.setTag(R.id.filter_data_key, filterDataCache.get(id));
        }

        if (!filterInfo.isBuiltIn()) {
            updateItemState(id, holder);
        }

        // onFilterChanged fires on every bind of every child, not only on clicks.
        listener.onFilterChanged(position, id, group);
    }

    /**
     * Applies thumbnail data on the main thread and matches it against the icon's current tag,
     * because the holder may have been rebound to another filter in the meantime.
     */
    class ThumbnailCallback implements FilterShowDataLoader.FilterLoadCallback {
        TwoFaceImageView imageView;

        ThumbnailCallback(TwoFaceImageView iconView) {
            imageView = iconView;
        }

        @Override
        public void onFilterDataReady(long groupId, final long id, final CameraParams cameraParams) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Object checkTag = imageView.getTag(R.id.filter_id_key);
                    // The data is cached even when the icon now shows another filter, so a later
                    // bind finds it.
                    filterDataCache.put(id, cameraParams);
                    // The icon gets the data when its tag is this id, when it has no tag, or when
                    // its tag is a group whose recorded child is this id. The last case covers
                    // group rows that fetch their child's data.
                    if (checkTag != null && ((Long)checkTag).longValue() == id) {
                        imageView.setTag(R.id.filter_data_key, cameraParams);
                    } else if (checkTag == null) {
                        imageView.setTag(R.id.filter_data_key, cameraParams);
                    } else if (checkTag != null && getSelectedChildren().containsKey(checkTag) && getSelectedChildren().get(checkTag) == id) {
                        imageView.setTag(R.id.filter_data_key, cameraParams);
                    }
                }
            });
        }
    }

    /**
     * Custom children load from files under filterPrefix with a plain path and a selected path. In
     * mode 0 the selected path uses the selected icon; otherwise both paths use the plain icon.
     * Built-in children use resource icons for both states, shadowed in mode 0.
     */
    private void loadChildImage(final FilterItemViewHolder holder, final FilterInfo childFilter, final Long id) {
        if (!childFilter.isBuiltIn()) {
            String solidPath = filterPrefix + childFilter.getIconPath();

            String selectPath = filterPrefix + ((displayMode != 0) ? childFilter.getIconPath() : childFilter.getSelectedIconPath());

            new FilterImageLoader(mContext, holder.iconView, id, solidPath, selectPath, new LoadCallback(id, holder)).start();
        } else {
            boolean hasShadow = displayMode == 0 ? true : false;
            holder.iconView.setIcons(BeautyFilterFactory.getFilterIconRes(id.longValue(), hasShadow), BeautyFilterFactory.getFilterIconRes(id.longValue(), hasShadow));
            // Built-ins are put in the error state here, because bind does not call
            // updateItemState for them.
            holder.showError();
        }

    }

    /**
     * Uses the same path rules as loadChildImage and also sets the start dot. The dot is hidden
     * for custom groups and for groups without children, and visible for built-in folding groups
     * with children, except id 201. Those folding built-in groups use an arrow image as their
     * selected icon.
     */
    private void loadGroupImage(final SelectableFilterViewHolder holder, FilterItem filterItem, final Long id) {
        boolean hasShadow = displayMode == 0 ? true : false;

        if (!filterItem.isBuiltIn()) {
            String solidPath = filterPrefix + filterItem.getIconPath();
            String selectPath = filterPrefix + ((displayMode == 0) ? filterItem.getSelectedIconPath() : filterItem.getIconPath());
            new FilterImageLoader(mContext, holder.iconView, id, solidPath, selectPath, new LoadCallback(id, holder)).start();
            holder.setStartDot(hasShadow, View.GONE);
        } else {
            hasShadow = displayMode == 0 ? true : false;

            if (isExpandable(filterItem) && filterItem.getItemCount() > 0) {
                holder.iconView.setIcons(BeautyFilterFactory.getFilterIconRes(id.longValue(), hasShadow), hasShadow ? R.drawable.ic_makeups_arrow_w_s : R.drawable.ic_makeups_arrow_s);
                holder.showError();
                if (id.longValue() != 201L) {
                    holder.setStartDot(hasShadow, View.VISIBLE);
                } else {
                    holder.setStartDot(hasShadow, View.GONE);
                }
            } else {
                holder.setStartDot(hasShadow, View.GONE);
                holder.iconView.setIcons(BeautyFilterFactory.getFilterIconRes(id.longValue(), hasShadow), BeautyFilterFactory.getFilterIconRes(id.longValue(), hasShadow));
                holder.showError();
            }
        }

    }

    /**
     * Reports the result of one icon load to the holder it was started for.
     */
    class LoadCallback implements FilterImageLoader.LoadListener {
        long id;
        FilterItemView holder;

        LoadCallback(long id, FilterItemView holder) {
            this.id = id;
            this.holder = holder;
        }

        @Override
        public void onLoadSuccess() {
            // Adding the id before updateItemState makes the level state apply, instead of the
            // normal state shown for ids that have not loaded.
            loadedIds.add(id);
            updateItemState(id, holder);
        }

        @Override
        public void onLoadStart() {
            //do nothing
        }

        @Override
        public void onLoadFailed() {
            // The id has not loaded, so updateItemState shows normal (error for id 1), and
            // showEmpty is then applied last.
            updateItemState(id, holder);
            holder.showEmpty();
        }
    }

    /**
     * These getters read from filterData and need it to exist.
     */
    public HashMap<Long, Integer> getSelectionStates() {
        return filterData.getSelectionStates();
    }

    public HashMap<Long, Long> getSelectedIds() {
        return filterData.getSelectedIds();
    }

    public HashMap<Long, Long> getSelectedChildren() {
        return filterData.getSelectedChildren();
    }


    /**
     * Returns the live map, so a caller that changes it changes what binding shows.
     */
    public HashMap<Long, Integer> getFilterLevels() {
        return filterLevels;
    }


    public EffectInfo[] getItems() {
        return groups;
    }

    public String getPrefix() {
        return filterPrefix;
    }

    /**
     * Goes through handleSelection with no group and position -1.
     */
    public void selectFilterId(long id) {
        handleSelection(id, null, -1);
    }

    /**
     * Creates the selection data when it is absent, so this can run before setFilterContent;
     * setSelectedGroup does not do this.
     */
    public void setSelectedChild(long childId) {
        if (filterData == null) {
            filterData = new FilterSelectionData();
        }
        filterData.setSelectedChild(childId);
    }

    public long getSelectedChild() {
        return filterData.getSelectedChild();
    }

    public void setSelectedGroup(long groupId) {
        filterData.setSelectedGroup(groupId);
    }

    public long getSelectedGroup() {
        return filterData.getSelectedGroup();
    }


    /**
     * Clicks are forwarded only while no group is expanded.
     */
    public void onItemClicked(int position) {
        if (!isExpanded()) {
            listener.onItemClick(position);
        }
    }

    /**
     * Callbacks to the screen that hosts the panels. Several are called from the bind methods, so
     * they run each time a row is drawn.
     */
    public interface FilterListener {

        /*
        GroupItem clicked
        */
        void onItemClick(int pos);

        void onItemLongClick(int position);

        /*Filter data changed*/
        void onFilterChanged(int pos, long id, GroupItem item);

        void onPanelItemChanged(long panelType, EffectInfo info);

        void onFilterSelected(int position, long panelType, CameraParams cameraParams, EffectInfo info, long originId);

        void onFilterDownload(EffectInfo info);

        void onShowChanged(boolean show);

    }

    /**
     * On panels other than 1, only a folding group reacts: the listener is hidden and gets
     * onFilterChanged. On panel 1, id 90001 is stored as the selection and its row refreshed. Any
     * other id is looked up in the group array and, when found, is stored, redrawn and reported;
     * an id not in the array does nothing.
     */
    public void handleSelection(long filterId, GroupItem groupItem, int pos) {
        if (panelType != 1L) {
            if (isExpandable(groupItem)) {
                listener.onShowChanged(false);
                listener.onFilterChanged(pos, filterId, groupItem);
            }
        } else {
            if (filterId == 90001L) {
                getSelectedIds().put(panelType, filterId);
                refreshGroup(pos);
            } else {
                for (int i = 0; i < getItems().length; i ++) {
                    if (getItems()[i].getId() == filterId) {
                        getSelectedIds().put(1L, filterId);
                        notifyDataSetChanged();
                        if (isExpanded()) {
                            // When expanded, the position is shifted back by getEffectCount and
                            // originId is -1; otherwise the position is kept and originId is -2.
                            // Example: pos 5 with an effect count of 2 reports 3.
                            listener.onFilterSelected(pos - getEffectCount(), 1L, null, getItems()[i], -1L);
                        } else {
                            listener.onFilterSelected(pos, 1L, null, getItems()[i], -2L);
                        }
                        return;
                    }
                }
            }
        }

    }

    /**
     * The base class counts no effects; FilterAdapter overrides this.
     */
    public int getEffectCount() {
        return 0;
    }

    public void setExtraFilter(ExtraFilter extraFilter) {
        this.extraFilter = extraFilter;
    }

    public HashSet<Long> getLoadedIds() {
        return loadedIds;
    }

    /**
     * Scans groups in order: the first entry whose effectId matches is returned, and null means no
     * match.
     */
    public EffectInfo findItem(long effectId) {
        if (groups != null) {
            for (EffectInfo cmp: groups) {
                if (effectId == cmp.effectId.longValue()) {
                    return cmp;
                }
            }
        }

        return null;
    }

    /**
     * A group is highlighted (edit state) when it is the selected one and folds open.
     */
    public boolean shouldHighlight(GroupItem group) {
        return group != null && isExpandable(group) && getSelectedIds() != null
                && getSelectedIds().get(panelType) != null
                && getSelectedIds().get(panelType).longValue() == group.getId();
    }

    /** Folds the group open, or closed when it is the open one. */
    public void updateFilterGroup(GroupItem group) {
        toggleGroup(group);
    }

    /** Clears every selection state and closes the open group. */
    public void clearSelection() {
        // Selection states are cleared only when selection data exists; collapsing and redrawing
        // happen either way.
        if (filterData != null) {
            getSelectionStates().clear();
        }
        collapseGroup();
        notifyDataSetChanged();
    }

    /** Redraws the children of the group. */
    public void updateChild(GroupItem group) {
        notifyDataSetChanged();
    }
}
