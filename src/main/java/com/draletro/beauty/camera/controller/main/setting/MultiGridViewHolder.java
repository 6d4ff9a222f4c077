/*
 * Gathers the views of the grid panel. The grid view is looked up inside the given container,
 * while the button and arrow are looked up from the container's root view because they sit outside
 * it. It also sets the arrow's left margin to three eighths of the screen width less 20 dp: with a
 * 1080 px width and 20 dp as 60 px, that is 1020 * 3 / 8 = 382 px after truncation.
 */
package com.draletro.beauty.camera.controller.main.setting;

import android.view.View;
import android.widget.RelativeLayout;

import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.plugin.camera.grid.MultiGridView;
import com.draletro.beauty.uimodule.view.EffectsButton;
import com.meiyanmeizhuangzipaixangji.com.R;

public class MultiGridViewHolder {
    public MultiGridView gridView;
    public EffectsButton gridButton;
    private View arrowView;
    public View gridContainer;

    public MultiGridViewHolder(View v) {
        gridContainer = v;

        initView();
    }


    private void initView() {
        View parent = gridContainer.getRootView();
        gridView = gridContainer.findViewById(R.id.multi_grid_view);
        gridButton = parent.findViewById(R.id.btn_multi_grid);
        arrowView = parent.findViewById(R.id.iv_multi_grid_content_arrow);


        int leftMargin = (int) ((DeviceInfo.getScreenWidth() - DeviceInfo.dpToPx(20.0F)) * 3.0F / 8.0F);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) arrowView.getLayoutParams();
        lp.leftMargin = leftMargin;
        arrowView.setLayoutParams(lp);

    }

    /**
     * 便于设置透明度
     */
    public void setViewAlpha(View view, float alpha) {
        // The null check lets callers pass a view that did not resolve.
        if (view != null) {
            view.setAlpha(alpha);
        }
    }
}
