/*
 * View holder for a child row in the fold list. It implements FilterItemView by switching the
 * visibility and alpha of the icon, the loading indicator and the refresh icon. mode decides how
 * faint the icon is while loading. isSelected and getTag both read from the icon view rather than
 * the row root. The end dot's drawable changes with the pressed or selected state.
 */
package com.draletro.beauty.basic.filter.beautyfilter.holder;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.view.fold.holder.FoldChildHolder;
import com.lemon.faceu.common.core.AppContext;
import com.draletro.beauty.basic.filter.beautyfilter.FilterItemView;
import com.draletro.beauty.uimodule.view.TwoFaceImageView;
import com.draletro.beauty.uimodule.view.loading.AVLoadingIndicatorView;
import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * 滤镜列表Item的ViewHolder
 */
public class FilterItemViewHolder extends FoldChildHolder implements FilterItemView {
    /**
     * Only showLoading reads it: 0 gives alpha 0.4, and any other value gives 0.1.
     */
    private int mode;

    public RelativeLayout contentLayout;
    public TwoFaceImageView iconView;
    public ImageView refreshIcon;
    public TextView nameView;
    public AVLoadingIndicatorView loadingIndicator;

    private ImageView endDot;
    public FilterItemViewHolder(View itemView, int mode) {
        super(itemView);
        this.mode = mode;
        contentLayout = (RelativeLayout) itemView.findViewById(R.id.rl_filter_item_content);
        iconView = (TwoFaceImageView) itemView.findViewById(R.id.iv_filter_item_icon);
        refreshIcon = (ImageView) itemView.findViewById(R.id.iv_filter_item_icon_refresh);
        nameView = (TextView) itemView.findViewById(R.id.tv_filter_item_name);
        loadingIndicator = (AVLoadingIndicatorView) itemView.findViewById(R.id.av_indicator);
        endDot = (ImageView) itemView.findViewById(R.id.iv_end_dot);
    }

    @Override
    public void setSelected(boolean selected) {

    }

    /**
     * The drawable is swapped only when the dot is shown. Hiding it keeps the last drawable.
     */
    public void setEndDot(boolean isPressSelected, int visibilty) {
        if (visibilty == View.VISIBLE) {
            int resId = isPressSelected ? R.drawable.drawable_red_dot_white : R.drawable.drawable_red_dot;
            endDot.setBackground(ContextCompat.getDrawable(AppContext.getInstance().getContext(), resId));
        }
        endDot.setVisibility(visibilty);
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        // Both holders use the same highlight colour string.
        iconView.setHighlight(highlighted, "#FF8AB4");
    }

    @Override
    public void showNormal() {
        // Hides the icon and shows the loading indicator while keeping the content area visible.
        iconView.setVisibility(View.GONE);
        refreshIcon.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoading() {
        iconView.setVisibility(View.VISIBLE);
        // The final alpha comes from the mode branch below, so 0.5 never stays on screen.
        iconView.setAlpha(0.5f);
        refreshIcon.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        if (mode == 0) {
            iconView.setAlpha(0.4f);
        } else {
            iconView.setAlpha(0.1f);
        }
    }

    @Override
    public void showError() {
        // showError and showEmpty differ only in the refresh icon, hidden here and shown in
        // showEmpty.
        iconView.setVisibility(View.VISIBLE);
        iconView.setAlpha(1f);
        loadingIndicator.setVisibility(View.GONE);
        refreshIcon.setVisibility(View.GONE);
    }

    @Override
    public void showEmpty() {
        iconView.setVisibility(View.VISIBLE);
        iconView.setAlpha(1f);
        loadingIndicator.setVisibility(View.GONE);
        refreshIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void setBackgroundResource(int resId) {
        contentLayout.setBackgroundResource(resId);
    }

    @Override
    public boolean isSelected() {
        // Click handlers call this to decide the selection path, so the icon view's selected flag
        // is what counts.
        return iconView.isSelected();
    }

    @Override
    public void setTextColor(int color) {
        nameView.setTextColor(color);
    }

    @Override
    public Object getTag(int key) {
        // The click handler expects a CameraParams stored under filter_data_key on the icon view,
        // not on the row.
        return iconView.getTag(key);
    }
}
