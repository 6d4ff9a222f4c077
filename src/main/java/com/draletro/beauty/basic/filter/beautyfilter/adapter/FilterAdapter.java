/*
 * Loads the adapter's data on each setFilterContent. It may first reset the panel's selection to
 * id 90001 when usage right is lacking and an effect was selected. It then works out which effect
 * to report through onPanelItemChanged. On an IO thread it looks up each group in effect storage,
 * counts type-4 groups and seeds missing levels, then redraws on the main thread.
 */
package com.draletro.beauty.basic.filter.beautyfilter.adapter;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.effect.EffectInfo;
import com.lemon.faceu.common.effect.StyleGroup;
import com.draletro.beauty.basic.filter.beautyfilter.BeautyFilterFactory;
import com.draletro.beauty.basic.filter.beautyfilter.data.FilterSelectionData;

/*
 * Filter Adapter for the filter list, including image processing filters and effect items
 * */
public class FilterAdapter extends BaseFilterAdapter {

    /**
     * Number of groups whose stored type is 4, rebuilt on each load. handleSelection subtracts it
     * from positions while a group is expanded.
     */
    private int effectCount = 0;

    /**
     * Set on subscribe and disposed when the load completes or fails.
     */
    private Disposable disposable;

    //检查使用权是否为true
    private boolean checkEnabled = true;

    /**
     * Passing false skips the usage right check, so isConsumed stays false.
     */
    public void setCheckEnabled(boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
    }

    public FilterAdapter(Context context, FilterListener filterListener) {
        super(context, filterListener);
    }

    @Override
    public void loadData(final StyleGroup groups) {
        //update selected smart effect
        boolean isConsumed = checkEnabled && !AppContext.getInstance().hasUsageRight();
        // The reset runs once: clearing the static flag makes later loads skip it until something
        // sets the flag again.
        if (isConsumed && FilterSelectionData.effectSelected) {
            //消耗完毕，如果当前选中了effect滤镜，则需要清理
            filterData.getSelectedIds().put(panelType, 90001L);
            resetGroup(2);
            listener.onShowChanged(false);
            FilterSelectionData.effectSelected = false;
        }

        // The listener first gets null, then the effect resolved below, which may also be null.
        listener.onPanelItemChanged(panelType, null);
        long selectedEffectFilterId = getSelectedGroup();
        if (selectedEffectFilterId > 0) {
            //1.当前选中子项属于group中的子项，直接返回group项
            EffectInfo effectInfo = findItem(selectedEffectFilterId);
            if (effectInfo != null) {
                listener.onPanelItemChanged(panelType, effectInfo);
            } else {
                //2.当前选中id不属于group，从内部滤镜中查找
                effectInfo = BeautyFilterFactory.findFilterById(mContext, selectedEffectFilterId);
                if (effectInfo == null) {
                    //3.若被删除了，则在无效状态前提下从group中选择最后记录的子项
                    if (getSelectedChildren().containsKey(selectedEffectFilterId)) {
                        effectInfo = findItem(getSelectedChildren().get(selectedEffectFilterId));
                    }
                }
                listener.onPanelItemChanged(panelType, effectInfo);
            }
        } else {
            if (isConsumed || !FilterSelectionData.effectSelected) {
                // With no selected group, the item shown is the recorded child of 90001, if any.
                Long childId = getSelectedChildren().get(90001L);
                EffectInfo effectInfo = childId == null ? null : findItem(childId);
                listener.onPanelItemChanged(panelType, effectInfo);
            } else {
                listener.onPanelItemChanged(panelType, null);
            }
        }

        // Reset before the background pass so the count does not add onto the previous load.
        effectCount = 0;
        Observable.just(this.groups)
                .map(new Function<EffectInfo[], Boolean>() {
                    public Boolean processGroups(EffectInfo[] filterGroupInfos) throws Exception {
                        for (EffectInfo cmpGroup : filterGroupInfos) {
                            // Only groups found in storage are counted or seeded; a group missing
                            // there adds nothing.
                            EffectInfo fromDb = AppContext.getInstance().getEffectStorage().getById(cmpGroup.getId());
                            if (fromDb != null) {
                                if (fromDb.getType() == 4) {
                                    effectCount ++;
                                }
                                // Existing levels, such as those set by updateLevel, are not
                                // overwritten.
                                if (!filterLevels.containsKey(fromDb.getId())) {
                                    filterLevels.put(fromDb.getId(), fromDb.getLevel());
                                }

                            }
                        }
                        return (filterGroupInfos.length > 0) ? true : false;
                    }

                    @Override
                    public Boolean apply(EffectInfo[] groupInfos) throws Exception {
                        return processGroups(groupInfos);
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Boolean>() {
                    // The result is not checked, so an empty group array also triggers a redraw.
                    public void refresh(Boolean result) {
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onSubscribe(Disposable subscription) {
                        disposable = subscription;
                    }

                    @Override
                    public void onNext(Boolean t) {
                        refresh(t);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The subscription is disposed on error just as on completion, and the
                        // error itself is not reported.
                        disposeSubscription(disposable);
                    }

                    @Override
                    public void onComplete() {
                        disposeSubscription(disposable);
                    }
                });

    }

    private void disposeSubscription(Disposable subscription) {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    @Override
    public int getEffectCount() {
        return effectCount;
    }
}
