/*
 * View holder for a group row that can be selected and disabled. It shares the child holder's
 * loading, error and empty displays, and adds a selected background, a start dot and an
 * unavailable state. showUnavailable sets the disabled flag, swaps in an icon from
 * BeautyFilterFactory and disables the row. enable clears the flag and re-enables the row but
 * leaves the icon and text colour as they are. Clicks attach to the content area only.
 */
package com.draletro.beauty.basic.filter.beautyfilter.holder;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.view.fold.holder.FoldGroupHolder;
import com.lemon.faceu.common.core.AppContext;
import com.draletro.beauty.basic.filter.beautyfilter.BeautyFilterFactory;
import com.draletro.beauty.basic.filter.beautyfilter.FilterItemView;
import com.draletro.beauty.uimodule.view.TwoFaceImageView;
import com.draletro.beauty.uimodule.view.loading.AVLoadingIndicatorView;
import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * 可以支持选中的Item
 */
public class SelectableFilterViewHolder extends FoldGroupHolder implements FilterItemView {
    private int mode;

    private RelativeLayout rootView;
    public RelativeLayout contentLayout;
    public TwoFaceImageView iconView;
    public ImageView refreshIcon;
    public TextView nameView;
    private ImageView startDot;
    private ImageView selectedBg;
    private AVLoadingIndicatorView loadingIndicator;
    /**
     * While true, setTextColor ignores its argument. showUnavailable sets it and enable clears it.
     */
    private boolean disabled;

    public SelectableFilterViewHolder(View itemView, int mode) {
        super(itemView);
        // The row's root view must be a RelativeLayout, or this cast throws.
        rootView = (RelativeLayout) itemView;
        this.mode = mode;
        contentLayout = (RelativeLayout) itemView.findViewById(R.id.rl_filter_item_content);
        iconView = (TwoFaceImageView) itemView.findViewById(R.id.iv_filter_item_icon);
        refreshIcon = (ImageView) itemView.findViewById(R.id.iv_filter_item_icon_refresh);
        nameView = (TextView) itemView.findViewById(R.id.tv_filter_item_name);
        loadingIndicator = (AVLoadingIndicatorView) itemView.findViewById(R.id.av_indicator);
        selectedBg = (ImageView) itemView.findViewById(R.id.iv_selected_bg);
        startDot = (ImageView) itemView.findViewById(R.id.iv_start_dot);
    }

    @Override
    public void setSelected(boolean selected) {
        // Selection shows as the background image's visibility. isSelected reads the icon's own
        // flag instead, so the two can differ.
        selectedBg.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    /**
     * The drawable is swapped only when the dot is shown. Hiding it keeps the last drawable.
     */
    public void setStartDot(boolean isPressSelected, int visibility) {
        if (visibility == View.VISIBLE) {
            int resId = isPressSelected ? R.drawable.drawable_red_dot_white : R.drawable.drawable_red_dot;
            startDot.setBackground(ContextCompat.getDrawable(AppContext.getInstance().getContext(), resId));
        }
        startDot.setVisibility(visibility);
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        iconView.setHighlight(highlighted, "#FF8AB4");
    }

    @Override
    public void showNormal() {
        iconView.setVisibility(View.GONE);
        refreshIcon.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoading() {
        iconView.setVisibility(View.VISIBLE);
        iconView.setAlpha(0.5f);
        refreshIcon.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);
        // The final alpha comes from mode: 0.4 for mode 0, otherwise 0.1.
        if (mode == 0) {
            iconView.setAlpha(0.4f);
        } else {
            iconView.setAlpha(0.1f);
        }
    }

    @Override
    public void showError() {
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

    /**
     * The icon and text colour are not restored here. The caller has to bind them again after
     * re-enabling.
     */
    public void enable() {
        disabled = false;
        contentLayout.setEnabled(true);
        rootView.setEnabled(true);
    }

    public void showUnavailable(long productId, boolean availableForSale) {
        disabled = true;
        contentLayout.setSelected(false);
        int resId = BeautyFilterFactory.getMakeupDisabledIconRes(productId, availableForSale);
        // The bitmap is cleared before the resource icon is set.
        iconView.setImageBitmap(null);
        iconView.setImageResource(resId);
        // disabled is already true, so this call ignores the passed id and resolves the disabled
        // colour itself.
        setTextColor(R.color.text_disable);
        contentLayout.setEnabled(false);
        rootView.setEnabled(false);
    }

    @Override
    public void setBackgroundResource(int resId) {
        contentLayout.setBackgroundResource(resId);
    }

    @Override
    public boolean isSelected() {
        return iconView.isSelected();
    }

    @Override
    public void setTextColor(int color) {
        if (!disabled) {
            nameView.setTextColor(color);
        } else {
            // Every call made while disabled shows the disabled colour, whatever colour was
            // requested.
            nameView.setTextColor(nameView.getResources().getColor(R.color.text_disable));
        }
    }

    @Override
    public Object getTag(int key) {
        return iconView.getTag(key);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        // showUnavailable disables contentLayout, and Android does not run click listeners on a
        // disabled view, so taps do nothing while the row is unavailable.
        contentLayout.setOnClickListener(listener);
    }
}
