/*
 * Handles a tap on one filter item. The constructor captures the item's view, position, filter
 * data, parent group and adapter. onClick hides the settings content, then asks the subclass's
 * handleSelection. If that returns true and the filter is available, the listener is told and the
 * adapter selects the filter. Otherwise the tap falls through to level handling based on the
 * adapter's filterLevels: level 2 starts a download, and level 3 applies the effect through the
 * subclass's applyEffect and posts a FilterUseEvent. Download callbacks come back through a
 * main-looper Handler and refresh the stored level from the effect store.
 */
package com.draletro.beauty.basic.filter.beautyfilter.click;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.lemon.app.display.NetworkStatus;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.GroupItem;
import com.lemon.faceu.common.events.FilterUseEvent;
import com.lemon.faceu.common.events.HideSettingContentEvent;
import com.lemon.faceu.plugin.camera.misc.CameraParams;
import com.lemon.faceu.sdk.event.EventBus;
import com.draletro.beauty.basic.filter.beautyfilter.FilterItemView;
import com.draletro.beauty.basic.filter.beautyfilter.adapter.BaseFilterAdapter;
import com.draletro.beauty.basic.filter.beautyfilter.data.FilterInfo;
import com.draletro.beauty.filter.FilterDownloader;
import com.draletro.beauty.stats.EventReporter;
import com.draletro.beauty.style.FilterUpdateExecutor;
import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * 处理滤镜Item的选中点击事件
 */
abstract class BaseClickHandler implements View.OnClickListener {

    int position;
    FilterItemView filterView;
    FilterInfo filterInfo;
    /**
     * Copied from filterInfo.getId() in the constructor, so it always equals filterInfo's id for
     * this handler.
     */
    long filterId;
    GroupItem filterItem;
    BaseFilterAdapter adapter;
    long groupId;
    BaseFilterAdapter.FilterListener listener;
    /**
     * Bound to the main looper whatever thread builds the handler, so download callbacks touch the
     * adapter on the UI thread.
     */
    Handler handler;

    BaseClickHandler(FilterItemView filterView, int position, FilterInfo filterInfo, GroupItem filterItem, BaseFilterAdapter adapter, long groupId, BaseFilterAdapter.FilterListener callback) {
        this.position = position;
        this.filterView = filterView;
        this.filterInfo = filterInfo;
        this.filterId = filterInfo.getId();
        this.filterItem = filterItem;
        this.adapter = adapter;
        this.groupId = groupId;
        this.listener = callback;
        this.handler = new Handler(Looper.getMainLooper
                ());
    }

    @Override
    public void onClick(View v) {
        // Posted on every tap, before any selection or level logic runs.
        EventBus.getInstance().post(new HideSettingContentEvent());
        //选中当前滤镜
        if (handleSelection(this.filterItem)) {
            //当前滤镜可用,直接应用
            if (filterInfo.isAvailable()) {
                // An available filter is applied directly and returns early, skipping the level
                // switch below.
                if (listener != null) {
                    listener.onFilterDownload(filterInfo.getEffectInfo());
                }
                selectFilter(filterInfo.getId());
                return;
            }
            // An unavailable filter goes to the adapter and then still reaches the level handling
            // below. A false result from handleSelection also reaches it, skipping only this
            // block.
            adapter.onItemClicked(this.position);
        }

        // The null check guards the unboxing on the next line. A filter with no recorded level
        // does nothing further.
        if (adapter.getFilterLevels().get(filterInfo.getId()) != null) {
            int level = adapter.getFilterLevels().get(this.filterId);
            // Level 3 proceeds offline. Any other level needs a network connection, and otherwise
            // shows the network tip and stops.
            if (!NetworkStatus.instance.isConnected() && level != 3) {
                //无网络
                Toast.makeText(AppContext.getInstance().getContext(), AppContext.getInstance().getContext().getResources().getString(R.string.str_net_error_tips), Toast.LENGTH_SHORT).show();
                return;
            }
            switch (level) {
                case 2:
                    //下载滤镜
                    adapter.getFilterLevels().put(this.filterId, 1);
                    EffectInfo effectInfo = AppContext.getInstance().getEffectStore().getById(this.filterId);
                    if (effectInfo != null) {
                        startDownload(adapter.getPrefix(), effectInfo);
                    }
                    adapter.refreshItem(position);
                    break;
                case 3: {
                    // The same tip appears when the id is missing from the adapter's loaded ids,
                    // but applying still continues.
                    if (!adapter.getLoadedIds().contains(this.filterId)) {
                        Toast.makeText(AppContext.getInstance().getContext(), AppContext.getInstance().getContext().getResources().getString(R.string.str_net_error_tips), Toast.LENGTH_SHORT).show();
                    }
                    // showError shows the icon fully opaque and hides the loading and refresh
                    // indicators.
                    this.filterView.showError();
                    if (listener != null) {
                        Object tagObj = this.filterView.getTag(R.id.filter_data_key);
                        if (tagObj != null) {
                            boolean alreadyEnable = false;
                            // alreadyEnable can become true only when filter updates are enabled.
                            // Otherwise it stays false and the parameters are always reported.
                            if (FilterUpdateExecutor.isFilterUpdateEnabled()) {
                                // containsKey comes first because the map returns a Long, and
                                // unboxing a missing entry for the == comparison would throw.
                                if (adapter.getSelectedIds().containsKey(this.groupId) && adapter.getSelectedIds().get(this.groupId) == this.filterId) {
                                    alreadyEnable = true;
                                }
                                adapter.getSelectedIds().put(this.groupId, this.filterId);
                            }

                            // The view's tag under filter_data_key must be a CameraParams, or this
                            // cast throws.
                            CameraParams params = (CameraParams) tagObj;
                            applyEffect(params);
                            if (!alreadyEnable) {
                                EventReporter.reportEffectParams(params);
                            }

                        }
                        // The event and the listener callback run even when the view has no tag.
                        postFilterEvent(this.filterId, this.filterInfo.getName());
                        listener.onFilterDownload(filterInfo.getEffectInfo());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * 处理点击后的选中
     */
    abstract boolean handleSelection(GroupItem filterItem);

    /**
     * 下载选中的Filter
     */
    void startDownload(String prefix, EffectInfo effectInfo) {
        // The callback is keyed by the effect id, so each download updates only its own level.
        FilterDownloader filterDownloader = new FilterDownloader(new FilterDownloadListener(effectInfo.getId()));
        filterDownloader.start(prefix, effectInfo, effectInfo.getType());
    }

    /**
     * 将当前选中的Filter选中到Adapter上
     */
    void selectFilter(long filterId) {
        // Delegates to the adapter, passing this handler's group item and list position.
        adapter.handleSelection(filterId, this.filterItem, this.position);
    }

    /**
     * 将选中的Filter应用到Camera
     */
    abstract void applyEffect(CameraParams cameraParams);

    /**
     * 滤镜下载回调
     * 将下载完成事件转到主线程处理
     */
    class FilterDownloadListener implements FilterDownloader.DownloadCallback {
        /**
         * Carries its own copy of the id, so it stays independent of the enclosing handler's
         * fields.
         */
        long filterId;

        FilterDownloadListener(long filterId) {
            this.filterId = filterId;
        }

        @Override
        public void onDownloadFinished() {
            // Both callbacks do the same thing: re-read the level from the effect store on the
            // main thread and refresh the whole list.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    EffectInfo effectInfo = AppContext.getInstance().getEffectStore().getById(filterId);
                    if (effectInfo != null) {
                        adapter.getFilterLevels().put(filterId, effectInfo.getLevel());
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onDownloadUpdated() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    EffectInfo effectInfo = AppContext.getInstance().getEffectStore().getById(filterId);
                    if (effectInfo != null) {
                        adapter.getFilterLevels().put(filterId, effectInfo.getLevel());
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    void postFilterEvent(long filterId, String effectName) {
        FilterUseEvent event = new FilterUseEvent();
        // Narrows the long id to an int, so ids beyond the int range lose their high bits.
        event.filterId = (int) filterId;
        event.filterName = effectName;
        EventBus.getInstance().post(event);
    }
}
