package com.draletro.beauty.basic.filter.beautyfilter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.lemon.faceu.common.effect.StyleGroup;
import com.lemon.faceu.common.storage.UpdateData;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The tab bar over the beauty panel: a horizontal list on a FilterBarAdapter (whose constructor
 * and listener are package-private, so the adapter lives in this view). It shows the built-in
 * groups of the panel, beauty (tab 0) and makeups (tab 1), with their icons read as drawable
 * resource ids, and reports the chosen tab.
 */
public class FilterBarView extends RecyclerView {

    public interface OnTabSelectListener {
        void onTabSelected(int position);
    }

    private final FilterBarAdapter adapter;
    private OnTabSelectListener tabSelectListener;

    public FilterBarView(Context context) {
        this(context, null);
    }

    public FilterBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setItemAnimator(null);
        setOverScrollMode(OVER_SCROLL_NEVER);
        // autoSelected is not passed on; every selection the adapter reports reaches
        // onTabSelected, which does nothing until a listener is set.
        adapter = new FilterBarAdapter(context, new FilterBarAdapter.OnFilterSelectListener() {
            @Override
            public void onFilterSelected(int position, boolean autoSelected) {
                if (tabSelectListener != null) {
                    tabSelectListener.onTabSelected(position);
                }
            }
        });
        setAdapter(adapter);
        // Set after setAdapter in the constructor, so the bar always starts with these two
        // built-in tabs.
        adapter.setFilterGroups(buildPanelGroups(context));
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.tabSelectListener = listener;
    }

    public void setSelectedTab(int position) {
        adapter.setSelectedPosition(position);
    }

    /** The tab colours follow the preview ratio (0 full screen: white; else pink and grey). */
    public void setCameraRatio(int cameraRatio) {
        adapter.setCameraRatio(cameraRatio);
        // A full rebind, because the ratio changes the colours of every tab and not of one item.
        adapter.notifyDataSetChanged();
    }

    private static UpdateData buildPanelGroups(Context context) {
        List<StyleGroup> groups = new ArrayList<>();
        // The add order fixes the positions: beauty is tab 0 and makeups is tab 1. Each id is also
        // used as the group id.
        groups.add(panelGroup(1L, context.getString(R.string.str_beauty),
                R.drawable.filter_bar_beauty_n, R.drawable.filter_bar_beauty_s));
        groups.add(panelGroup(2L, context.getString(R.string.str_local_makeups),
                R.drawable.filter_bar_makeups_n, R.drawable.filter_bar_makeups_s));
        UpdateData data = new UpdateData();
        data.setGroups(groups);
        return data;
    }

    private static StyleGroup panelGroup(long id, String name, int icon, int selectedIcon) {
        StyleGroup group = new StyleGroup();
        group.id = id;
        group.groupId = id;
        group.name = name;
        // The icon fields hold drawable resource ids as strings, not urls, and are read back as
        // resource ids.
        group.iconUrl = String.valueOf(icon);
        group.selectedIconUrl = String.valueOf(selectedIcon);
        return group;
    }
}
