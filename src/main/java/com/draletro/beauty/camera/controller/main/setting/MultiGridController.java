/*
 * Links a grid button to a collapsible panel holding a MultiGridView, so the user can pick a
 * preview layout type. Pressing the button while it is unselected hides the settings panel through
 * SettingHideable, fills the grid view and shows the container; pressing it again just hides the
 * panel. Picking an item closes the panel, stores the type in gridType, reports index and type to
 * SettingCallback.onPreviewLayout and swaps the button icon. The button's selected flag doubles as
 * the open or closed state of the panel, so code that shows or hides gridContainer directly should
 * keep it in step.
 */
package com.draletro.beauty.camera.controller.main.setting;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.bitmap.ScreenUtils;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.plugin.camera.grid.GridItemProvider;
import com.lemon.faceu.plugin.camera.grid.MultiGridView;
import com.draletro.beauty.uimodule.view.EffectsButton;
import com.meiyanmeizhuangzipaixangji.com.R;

public class MultiGridController {

    /**
     * Current grid type. The 0 here is replaced in init by the stored setting and later by each
     * selection, and setupGridView passes it to the grid view as the preselected item.
     */
    public int gridType = 0;
    private MultiGridViewHolder viewHolder;
    private SettingHideable panelCallback;
    private SettingCallback callback;

    EffectsButton.OnClickEffectButtonListener buttonClickListener = new EffectsButton.OnClickEffectButtonListener() {
        @Override
        public void onClickEffectButton() {

            // The button's selected state is the only record of whether the panel is open, so both
            // branches set visibility and selection together.
            if (viewHolder.gridButton.isSelected() == false) {

                //隐藏设置Panel
                panelCallback.hideSettingIfShown();
                //显示多宫格
                setupGridView();

                viewHolder.gridContainer.setVisibility(View.VISIBLE);
                viewHolder.gridButton.setSelected(true);
            } else {
                viewHolder.gridContainer.setVisibility(View.GONE);
                viewHolder.gridButton.setSelected(false);
            }

        }
    };

    MultiGridView.MultiGridSelectCallback gridSelectListener = new MultiGridView.MultiGridSelectCallback() {
        @Override
        public void onGridSelected(int index, int gridType) {

            viewHolder.gridContainer.setVisibility(View.GONE);
            // gridType is updated before the callback fires, so anything reading this public field
            // from there gets the new value.
            MultiGridController.this.gridType = gridType;
            viewHolder.gridButton.setSelected(false);
            callback.onPreviewLayout(index, gridType);

            setButtonBackground(getGridIconRes(gridType));
        }
    };

    public MultiGridController(View gridLayout, SettingCallback callback,SettingHideable panelCallback) {

        this.callback = callback;
        viewHolder = new MultiGridViewHolder(gridLayout);
        this.panelCallback = panelCallback;

        // init reads viewHolder, so the holder must be built first.
        init();
    }


    /**
     * 初始化
     */
    private void init() {

        // Restores the grid type from settings key 159, falling back to 1, which gives the 3:4
        // icon in getGridIconRes.
        MultiGridController.this.gridType = AppContext
                .getInstance().getSettings().getInt(159, 1);

        setButtonBackground(getGridIconRes(gridType));

        viewHolder.gridButton.setOnClickEffectButtonListener(buttonClickListener);

        applyTopMargin();
    }


    /**
     * 异形屏时下移多宫格面板
     */
    private void applyTopMargin() {

        RelativeLayout.LayoutParams llp;

        int topMargin = ScreenUtils.getNotchHeight(AppContext.getInstance().getContext());

        // Only devices with a notch get new params; elsewhere the container keeps whatever params
        // it already has.
        if (topMargin > 0) {
            llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The panel sits 63 dp plus the notch height from the top. For example, an 80 px notch
            // at 3 px per dp gives 80 + 189 = 269 px. The new params object replaces any other
            // margins or rules the container had.
            llp.topMargin = topMargin + DeviceInfo.dpToPx(63.0F);

            viewHolder.gridContainer.setLayoutParams(llp);
        }
    }

    /**
     * 便于其他类设置透明度
     */
    public void setButtonAlpha(float alpha) {
        viewHolder.setViewAlpha(viewHolder.gridButton, alpha);
    }

    /**
     * 开启多宫格设置
     */
    public void setupGridView() {
        viewHolder.gridView.setMultiGridSelectCallback(gridSelectListener);
        // The listener is registered each time before data is set. Then the full item list is
        // passed with the current gridType as the selection and the availability flag.
        viewHolder.gridView.setData(GridItemProvider.getGridItems(true), this.gridType,
                isGridAvailable());
        viewHolder.gridView.setUpClickAble(true);
    }

    /**
     * 判断是不是可以用
     */
    public boolean isGridAvailable() {
        // Returns true in every case, so setupGridView always passes true.
        return true;
    }

    /**
     * 根据比例类型和是否异形屏返回按钮图标
     */
    private int getGridIconRes(int grid) {

        // Any type outside 0 to 3 leaves res at 0, and setBackgroundResource(0) then clears the
        // button background.
        int res = 0;

        boolean isSpecialDevice = false;
        // A notch height above zero selects the variant icons for types 0 and 1. Types 2 and 3 use
        // one icon on every device.
        int topMargin = ScreenUtils.getNotchHeight(AppContext.getInstance().getContext());

        if (topMargin > 0) {
            isSpecialDevice = true;
        }

        switch (grid) {
            case 0:
                res = isSpecialDevice ? R.drawable.ic_main_full : R.drawable.ic_main_9_16;
                break;
            case 1:
                res = isSpecialDevice ? R.drawable.ic_main_3_4_heter : R.drawable.ic_main_3_4;
                break;
            case 2:
                res = R.drawable.ic_main_1_1;
                break;
            case 3:
                res = R.drawable.ic_main_circle;
                break;
        }

        return res;
    }


    /**
     * 设置按钮是否显示
     */
    public void setButtonVisible(boolean isShow) {
        if (isShow) {
            viewHolder.gridButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.gridButton.setVisibility(View.GONE);
        }
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE. Unlike the button
     * handler it leaves the button's selected state alone, so callers should call setSelected to
     * match.
     */
    public void setGridViewVisibility(int mode) {
        viewHolder.gridContainer.setVisibility(mode);
    }

    public void setButtonBackground(int backgroundRes) {
        viewHolder.gridButton.setBackgroundResource(backgroundRes);
    }

    public void setSelected(boolean selected) {
        viewHolder.gridButton.setSelected(selected);
    }

    public boolean isSelected() {
        return viewHolder.gridButton.isSelected();
    }

    public void setButtonClickable(boolean clickable) {
        viewHolder.gridButton.setClickable(clickable);
    }
}
