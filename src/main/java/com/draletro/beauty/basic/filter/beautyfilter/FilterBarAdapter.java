/*
 * Feeds a tab bar of style groups to a RecyclerView in one of two modes: setBeautyMode shows two
 * half-screen placeholder tabs in loading state with no click handling, while setFilterGroups
 * shows at most three groups with their icons. Icons come from drawable ids when iconUrl is all
 * digits, else from files under iconBaseDir; when either bitmap is missing an IconLoader fetches
 * them and IconLoadCallback records the outcome in loadStates and rebinds. The state stored per
 * group id picks each tab's loading, content or fallback look. setSelectedPosition,
 * setFilterGroups and load results apply their changes on the main thread through handler.
 */
package com.draletro.beauty.basic.filter.beautyfilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.config.FileConfig;
import com.lemon.faceu.common.compatibility.CompatConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.events.HideSettingContentEvent;
import com.lemon.faceu.common.effect.StyleGroup;
import com.lemon.faceu.common.storage.UpdateData;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.utils.Logger;
import com.draletro.beauty.filter.IconLoader;
import com.draletro.beauty.style.BaseUpdateExecutor;
import com.draletro.beauty.uimodule.view.TwoFaceImageView;
import com.draletro.beauty.uimodule.view.loading.AVLoadingIndicatorView;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.util.HashMap;

public class FilterBarAdapter extends RecyclerView.Adapter {
    Context mContext;
    /**
     * Starts empty and is read only in mode 1, after setFilterGroups has replaced it.
     */
    StyleGroup[] filterGroups = new StyleGroup[0];
    /**
     * Adapter position of the selected tab; it is not range-checked against itemCount.
     */
    int selectedPosition = 0;
    int itemWidth;
    /**
     * Row count reported to the RecyclerView: 2 in beauty mode, the group count capped at 3 in
     * group mode, and 0 before either mode is set, so groups past the third are never shown.
     */
    int itemCount;
    /**
     * One params instance applied to every bound item layout; replaced whenever the tab width is
     * recomputed.
     */
    RelativeLayout.LayoutParams itemLayoutParams;
    /**
     * Click selection only proceeds while this is true.
     */
    boolean clickable = true;

    OnFilterSelectListener listener;
    Handler handler;
    String iconBaseDir;
    // icon load state per group id: 0 not loaded, 1 loading, 2 loaded, 3 failed
    HashMap<Long, Integer> loadStates;
    /**
     * 0 is the placeholder beauty mode and 1 the group mode; the field starts at 0.
     */
    int mode;
    /**
     * Read once at construction, so later changes to the compat flag do not affect this adapter.
     */
    private boolean featureEnabled = CompatConfig.featureCompat.enabled;
    /**
     * A nonzero value switches titles and the selected icon highlight to the alternate color set.
     */
    int cameraRatio;

    /**
     * autoSelected carries whether the tab's tip view was showing when it was clicked.
     */
    interface OnFilterSelectListener {
        void onFilterSelected(int position, boolean autoSelected);
    }

    FilterBarAdapter(Context context, OnFilterSelectListener listener) {
        this.mContext = context;
        this.listener = listener;
        handler = new Handler(Looper.getMainLooper());
        // The stable ids here are the positions themselves, as getItemId returns.
        setHasStableIds(true);
        loadStates = new HashMap<>();
    }

    /**
     * The change and the full rebind are posted to the main thread, so they land after the current
     * call returns.
     */
    public void setSelectedPosition(final int position) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                selectedPosition = position;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Unlike setFilterGroups this applies at once on the calling thread; each of the two tabs
     * takes half the screen width, and -1 is MATCH_PARENT height.
     */
    public void setBeautyMode() {
        mode = 0;
        itemWidth = DeviceInfo.getScreenWidth() / 2;
        itemLayoutParams = new RelativeLayout.LayoutParams(itemWidth, -1);
        itemCount = 2;
        notifyDataSetChanged();
    }

    /**
     * Tab width is the screen width divided by min(group count, 3). Example: five groups on a 1080
     * px screen give 360 px tabs; an empty list counts as one tab.
     */
    public void setFilterGroups(UpdateData filterGroups) {
        int currentTabSize = Math.max(1, Math.min(filterGroups.getGroups().size(), 3));
        itemWidth = DeviceInfo.getScreenWidth() / currentTabSize;
        itemLayoutParams = new RelativeLayout.LayoutParams(itemWidth, -1);
        iconBaseDir = filterGroups.getIconBaseDir();
        // Groups are copied on the calling thread; a load state is added only for new ids, so a
        // group's state survives repeated calls with the same id.
        final StyleGroup[] groups = new StyleGroup[filterGroups.getGroups().size()];

        for (int i = 0; i < groups.length; i++) {
            groups[i] = filterGroups.getGroups().get(i);

            if (loadStates.get(groups[i].id) == null) {
                loadStates.put(groups[i].id, 0);
            }
        }

        Logger.i("FilterBarAdapter", "set filter bar content by filter groups " + groups.length);

        // The mode, array and count are swapped together on the main thread, so the adapter never
        // reports a count that doesn't match its data.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mode = 1;
                FilterBarAdapter.this.filterGroups = groups;
                itemCount = FilterBarAdapter.this.filterGroups.length;
                // Example: five groups give itemCount 3, so only the first three tabs appear.
                if (itemCount > 3) {
                    itemCount = 3;
                }

                notifyDataSetChanged();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(mContext, R.layout.filter_type_item, null);
        return new ItemViewHolder(view);
    }

    /**
     * Binds in a fixed order: spacer weights, size, click handler, title, icons, load state
     * display, selection colors, then the tip.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder1, int positon) {
        final ItemViewHolder holder = (ItemViewHolder) holder1;
        final int index = positon;
        holder.setHolderWeights(index);

        if (itemLayoutParams != null) {
            holder.itemLayout.setLayoutParams(itemLayoutParams);
        }

        // Beauty mode returns before filterGroups is read, so every tab shows the loading
        // indicator and ignores clicks.
        if (mode == 0) {
            holder.showLoadingState();
            holder.itemLayout.setOnClickListener(null);
            return;
        }
        final StyleGroup group = filterGroups[index];
        // A fresh listener per bind captures this index and group, so a recycled holder acts for
        // the tab it now shows.
        holder.itemLayout.setOnClickListener(new ItemClickListener(index, group, holder.imageView, holder.tipView));
        // The group id tag lets IconLoadCallback tell whether this view still shows the group once
        // a load finishes.
        holder.imageView.setTag(group.id);
        // An empty or null name falls back to the local makeups label.
        if (TextUtils.isEmpty(group.name))
            holder.titleView.setText(mContext.getString(R.string.str_local_makeups));
        else {
            holder.titleView.setText(group.name);
        }

        final Bitmap normal;
        final Bitmap selected;
        // An all-digit iconUrl is read as a drawable resource id, and selectedIconUrl is then
        // parsed the same way.
        if (TextUtils.isDigitsOnly(group.iconUrl)) {
            normal = BitmapFactory.decodeResource(mContext.getResources(),
                    Integer.parseInt(group.iconUrl));

            selected = BitmapFactory.decodeResource(mContext.getResources(),
                    Integer.parseInt(group.selectedIconUrl));
        } else {
            // Otherwise both names are paths relative to iconBaseDir.
            String iconUrl = iconBaseDir + group.iconUrl;
            String selectUrl = iconBaseDir + group.selectedIconUrl;
            normal = AppContext.getInstance().loadBitmap(iconUrl, FileConfig.getDefaultConfig(), null);
            selected = AppContext.getInstance().loadBitmap(selectUrl, FileConfig.getDefaultConfig(), null);
        }

        // With either bitmap missing, state 0 moves to 1 and starts a load; state 2 starts a load
        // again without changing state; states 1 and 3 start nothing here, and 3 is retried only
        // by a click.
        if (normal == null || selected == null) {
            Integer loadState = loadStates.get(group.id);
            if (loadState != null && loadState == 0) {
                loadStates.put(group.id, 1);
                new IconLoader(iconBaseDir, group,
                        new IconLoadCallback(holder.imageView, index)).start();
            }
            if (loadState != null && loadState == 2) {
                new IconLoader(iconBaseDir, group,
                        new IconLoadCallback(holder.imageView, index)).start();
            }
        } else {
            ((ItemViewHolder) holder1).imageView.setHighlight(selectedPosition == index && cameraRatio != 0, "#FF8AB4");
            ((ItemViewHolder) holder1).imageView.setBitmaps(normal, selected);
            // Having both bitmaps marks the group loaded whatever its earlier state; the highlight
            // set above shows only for the selected tab while cameraRatio is nonzero.
            loadStates.put(group.id, 2);
        }

        // Read again because the branch above may have changed it; state 3 shows the fallback
        // title and background chosen by index.
        Integer loadState = loadStates.get(group.id);
        if (loadState != null) {
            switch (loadState) {
                case 0:
                    break;
                case 1:
                    holder.showLoadingState();
                    break;
                case 2:
                    holder.showContentState();
                    break;
                case 3:
                    holder.bindType(index);
                    break;
            }
        }

        holder.imageView.setSelected(selectedPosition == index);
        holder.titleView.setSelected(selectedPosition == index);
        int textColor;
        // The selected and unselected colors each have one variant for a nonzero cameraRatio and
        // one for zero.
        if (selectedPosition == index) {
            textColor = cameraRatio != 0 ?
                    Color.parseColor("#FF8AB4") : Color.parseColor("#FFFFFF");
        } else {
            textColor = cameraRatio != 0 ?
                    Color.parseColor("#818181") : Color.parseColor("#80FFFFFF");
        }

        holder.titleView.setTextColor(textColor);


        // Outside this case the tip view's visibility is left as it is.
        if (featureEnabled && group.getGroupId() == 3) {
            if (BaseUpdateExecutor.hasPendingItem(group)) holder.tipView.setVisibility(View.VISIBLE);
            else holder.tipView.setVisibility(View.GONE);
        }
    }

    /**
     * Ids equal positions, matching setHasStableIds(true) in the constructor.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns itemCount, not the array length, which keeps the three-tab cap.
     */
    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Does not notify; the new ratio shows on the next rebind.
     */
    public void setCameraRatio(int cameraRatio) {
        this.cameraRatio = cameraRatio;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        TwoFaceImageView imageView;
        RelativeLayout itemLayout;
        ImageView tipView;
        AVLoadingIndicatorView loadingView;
        TextView titleView;
        View firstHolderView, secondHolderView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            imageView = (TwoFaceImageView) itemView.findViewById(R.id.iv_filter_type_item);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.rl_filter_type_item);
            tipView = (ImageView) itemView.findViewById(R.id.iv_filter_type_item_tip);
            loadingView = (AVLoadingIndicatorView) itemView.findViewById(R.id.av_indicator);
            titleView = (TextView) itemView.findViewById(R.id.tv_filter_type_title);
            firstHolderView = (View) itemView.findViewById(R.id.first_holder_view);
            secondHolderView = (View) itemView.findViewById(R.id.second_holder_view);
        }

        /**
         * INVISIBLE hides the icon and title but keeps their space while the indicator shows.
         */
        void showLoadingState() {
            imageView.setVisibility(View.INVISIBLE);
            titleView.setVisibility(View.INVISIBLE);
            loadingView.setVisibility(View.VISIBLE);
        }

        void showContentState() {
            imageView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }

        /**
         * Fallback look for a failed icon load: tab 0 gets the beauty label and background, every
         * other tab the local makeups ones.
         */
        void bindType(int index) {
            imageView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.VISIBLE);
            if (index == 0) {
                titleView.setText(mContext.getString(R.string.str_beauty));
                imageView.setBackgroundResource(R.drawable.bg_beauty_filter_bar_beauty);
            } else {
                titleView.setText(mContext.getString(R.string.str_local_makeups));
                imageView.setBackgroundResource(R.drawable.bg_beauty_filter_bar_makeups);
            }
            loadingView.setVisibility(View.GONE);
        }

        /**
         * Sets the weights of the two spacer views, 2 to 1 on the first tab and 1 to 2 on the
         * rest, so free space is split differently on the first tab.
         */
        void setHolderWeights(int position) {
            if (position == 0) {
                LinearLayout.LayoutParams firstParams = (LinearLayout.LayoutParams) firstHolderView.getLayoutParams();
                firstParams.weight = 2;
                firstHolderView.setLayoutParams(firstParams);

                LinearLayout.LayoutParams secondParams = (LinearLayout.LayoutParams) secondHolderView.getLayoutParams();
                secondParams.weight = 1;
                secondHolderView.setLayoutParams(secondParams);
            } else {
                LinearLayout.LayoutParams firstParams = (LinearLayout.LayoutParams) firstHolderView.getLayoutParams();
                firstParams.weight = 1;
                firstHolderView.setLayoutParams(firstParams);

                LinearLayout.LayoutParams secondParams = (LinearLayout.LayoutParams) secondHolderView.getLayoutParams();
                secondParams.weight = 2;
                secondHolderView.setLayoutParams(secondParams);
            }
        }
    }

    class ItemClickListener implements View.OnClickListener {

        int position;
        StyleGroup filterGroup;
        TwoFaceImageView imageView;
        ImageView tipView;

        ItemClickListener(int position, StyleGroup filterGroup, TwoFaceImageView imageView,
                          ImageView tipView) {
            this.position = position;
            this.filterGroup = filterGroup;
            this.imageView = imageView;
            this.tipView = tipView;
        }

        @Override
        public void onClick(View v) {
            Logger.i("FilterBarAdapter",
                    "filter adapter click id is " + filterGroup.getGroupId() + " and position is " + position);
            // Clicks on the already selected tab, or while clickable is false, change nothing
            // here; the HideSettingContentEvent below is posted in every case.
            if (selectedPosition != position && clickable) {
                // A failed icon is retried on click and marked loading.
                if (loadStates.get(filterGroup.id) != null && loadStates.get(filterGroup.id) == 3) {
                    loadStates.put(filterGroup.id, 1);
                    new IconLoader(iconBaseDir, filterGroup,
                            new IconLoadCallback(imageView, position)).start();
                }

                // Group 3 with its tip showing has its pending item state reset.
                if (filterGroup.getGroupId() == 3 && tipView.getVisibility() == View.VISIBLE) {
                    BaseUpdateExecutor.resetItemState(filterGroup);
                }

                selectedPosition = position;
                // tipView still shows its pre-click visibility because the rebind comes after, so
                // autoSelected is true when the tip was showing.
                listener.onFilterSelected(position,
                        tipView.getVisibility() == View.VISIBLE);
                notifyDataSetChanged();
            }

            EventBus.getInstance().post(new HideSettingContentEvent());
        }
    }

    /**
     * Results may arrive on any thread, so both callbacks post to the main handler. The load state
     * is stored even if the view was recycled; the view is updated and the list rebound only when
     * its tag still holds this id.
     */
    class IconLoadCallback implements IconLoader.Callback {
        TwoFaceImageView imageView;
        int position;

        IconLoadCallback(TwoFaceImageView normalImageView, int pos) {
            imageView = normalImageView;
            position = pos;
        }

        @Override
        public void onIconsLoaded(final long id, final Bitmap normal, final Bitmap selected) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Object idInView = imageView.getTag();
                    loadStates.put(id, 2);
                    // The tag is the group id set in onBindViewHolder, unboxed for the comparison.
                    if (idInView != null && id == (long) idInView) {
                        imageView.setBitmaps(normal, selected);
                        notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onIconLoadFailed(final long id) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadStates.put(id, 3);
                    Object idInView = imageView.getTag();
                    if (idInView != null && id == (long) idInView) {
                        // Clearing the bitmaps and rebinding lets state 3 show the fallback look
                        // from bindType.
                        imageView.setBitmaps(null, null);
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
