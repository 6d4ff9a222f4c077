/*
 * Hosts two full-size horizontal lists, a retry text and a centered loading indicator in one
 * FrameLayout. Each state of updateStatus shows one of the four and hides the rest. setPanelType
 * records which list is current and shows it; showLoading and showNetworkError switch to states 3
 * and 4 without touching mType, so scrolling still targets the list chosen last. scrollToPosition
 * and centerItem act only on the list that getCurrentRv picks. Adapters for both lists come from
 * the FilterAdapterProvider passed to setAdapter.
 */
package com.draletro.beauty.basic.filter.beautyfilter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.util.Preconditions;
import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.sdk.utils.Logger;
import com.draletro.beauty.basic.filter.ExpandLinearLayoutManager;
import com.draletro.beauty.basic.filter.beautyfilter.adapter.FilterAdapterProvider;
import com.draletro.beauty.uimodule.view.loading.AVLoadingIndicatorView;
import com.meiyanmeizhuangzipaixangji.com.R;

public class BeautyPanelLayout extends FrameLayout {

    private static final String TAG = BeautyPanelLayout.class.getSimpleName();

    private RecyclerView beautyRv;
    private RecyclerView makeupsRv;

    private TextView errorView;
    private AVLoadingIndicatorView loadingView;

    /**
     * Holds 1 for the beauty list or 2 for the effects list; getCurrentRv and getCurrentLm treat
     * any value other than 1, including the initial 0, as the effects list.
     */
    private int mType;
    private LinearLayoutManager beautyLm;
    private LinearLayoutManager makeupsLm;

    public BeautyPanelLayout(Context context) {
        this(context, null);
    }

    public BeautyPanelLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so initViews runs once per instance whichever one is
     * used.
     */
    public BeautyPanelLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        beautyRv = new RecyclerView(context);
        makeupsRv = new RecyclerView(context);

        // This one params object is shared by both lists, so they overlap and fill the panel, and
        // visibility alone decides which one shows.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        beautyLm = new ExpandLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        makeupsLm = new ExpandLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

        beautyRv.setItemAnimator(null);
        // Both lists start hidden, so the panel shows nothing until setPanelType, showLoading or
        // showNetworkError is called.
        beautyRv.setVisibility(View.GONE);
        beautyRv.setHorizontalFadingEdgeEnabled(false);
        beautyRv.setLayoutManager(beautyLm);
        beautyRv.setOverScrollMode(View.OVER_SCROLL_NEVER);

        makeupsRv.setItemAnimator(null);
        makeupsRv.setVisibility(View.GONE);
        makeupsRv.setHorizontalFadingEdgeEnabled(false);
        makeupsRv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        makeupsRv.setLayoutManager(makeupsLm);

        // Children added later draw above earlier ones, so the error text and loading indicator
        // sit over the lists.
        addView(beautyRv, lp);
        addView(makeupsRv, lp);

        // A new params object is built because the previous one is still attached to both lists.
        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;

        Drawable reset = getResources().getDrawable(R.drawable.ic_reset_n_w);
        // setCompoundDrawables uses the drawable's existing bounds, so they are set to its minimum
        // size first; without this the icon would have zero size.
        reset.setBounds(0, 0, reset.getMinimumWidth(), reset.getMinimumHeight());

        errorView = new TextView(context);
        errorView.setGravity(Gravity.CENTER);
        errorView.setText(getResources().getText(R.string.str_network_failed));
        errorView.setTextColor(Color.parseColor("#818181"));
        errorView.setVisibility(View.GONE);
        errorView.setClickable(true);
        errorView.setCompoundDrawables(reset, null, null, null);
        errorView.setCompoundDrawablePadding(10);
        addView(errorView, lp);

        // The indicator is a fixed 25 dp square centered in the panel.
        lp = new FrameLayout.LayoutParams(DeviceInfo.dpToPx(25), DeviceInfo.dpToPx(25));
        lp.gravity = Gravity.CENTER;
        loadingView = new AVLoadingIndicatorView(context);
        loadingView.setVisibility(View.GONE);
        addView(loadingView, lp);
    }

    /**
     * Only 0 selects the beauty list; every other value, such as 1 or 5, selects the effects list.
     */
    public void setPanelType(int type) {
        if (type == 0) {
            mType = 1;//美颜
        } else {
            mType = 2;//特效
        }
        updateStatus(mType);
    }

    public void showLoading() {
        updateStatus(3);
    }

    public void showNetworkError() {
        updateStatus(4);
    }

    public void setRetryClickLsn(View.OnClickListener listener) {
        if (errorView != null) errorView.setOnClickListener(listener);
    }

    /**
     * A null provider throws before either adapter is replaced.
     */
    public void setAdapter(FilterAdapterProvider provider) {
        Preconditions.checkNotNull(provider);
        beautyRv.setAdapter(provider.getFilterAdapter());
        makeupsRv.setAdapter(provider.getEffectAdapter());
    }

    /**
     * Each case sets all four children, so the result does not depend on the previous state;
     * values outside 1 to 4 are logged but change nothing.
     */
    private void updateStatus(int status) {
        Logger.d(TAG, "updateStatus:" + status);
        switch (status) {
            case 1://美颜
                setViewVisibility(beautyRv, View.VISIBLE);
                setViewVisibility(makeupsRv, View.GONE);
                setViewVisibility(errorView, View.GONE);
                setViewVisibility(loadingView, View.GONE);
                break;

            case 2://特效
                setViewVisibility(beautyRv, View.GONE);
                setViewVisibility(makeupsRv, View.VISIBLE);
                setViewVisibility(errorView, View.GONE);
                setViewVisibility(loadingView, View.GONE);
                break;

            case 3://loading
                setViewVisibility(beautyRv, View.GONE);
                setViewVisibility(makeupsRv, View.GONE);
                setViewVisibility(errorView, View.GONE);
                setViewVisibility(loadingView, View.VISIBLE);
                break;

            case 4://网络错误
                setViewVisibility(beautyRv, View.GONE);
                setViewVisibility(makeupsRv, View.GONE);
                setViewVisibility(errorView, View.VISIBLE);
                setViewVisibility(loadingView, View.GONE);
                break;
        }
    }

    /**
     * Skips setVisibility when the view already has the requested value.
     */
    private void setViewVisibility(View targetView, int visibility) {
        if (targetView.getVisibility() != visibility) targetView.setVisibility(visibility);
    }

    /**
     * Chooses how to scroll by where position lies against the visible window of the current list.
     * Example: first 2, last 6, position 4 takes the middle branch and scrolls by the left edge of
     * that item. On an empty list both bounds are -1, so any non-negative position falls to the
     * last branch.
     */
    public void scrollToPosition(int position) {
        int firstItem = getCurrentLm().findFirstVisibleItemPosition();
        int lastItem = getCurrentLm().findLastVisibleItemPosition();
        Logger.i(TAG, "firstItem lastItem " + firstItem + "  " + lastItem);

        if (position <= firstItem) {
            // 当要置顶的项在当前显示的第一个项的前面时
            // 对于置顶的项自动滚动到可视范围内
            getCurrentRv().smoothScrollToPosition(position);
        } else if (position <= lastItem) {
            // 当要置顶的项已经在屏幕上显示时
            // 计算它离屏幕原点的距离，然后对其使用滚动偏移
            int left = getCurrentRv().getChildAt(position - firstItem).getLeft();
            // left comes from child position - firstItem because children are counted from the
            // first one on screen; with first 2 and position 4 that is child 2, and scrolling by
            // its left edge, say 300 px, brings it to the list's left edge.
            getCurrentRv().smoothScrollBy(left, 0);
        } else {
            // 对于置底的项先使它滚动到可视区域
            getCurrentRv().smoothScrollToPosition(position);
        }
    }

    /**
     * Does nothing unless center is true. The scroll is posted, 50 ms later when fold is true and
     * with no delay otherwise, and the math assumes every item has the width of child 0.
     */
    public void centerItem(final int position, final boolean fold, boolean center) {
        if (center) {
            Logger.i(TAG, "checkPosition:" + position);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips when the current list has no laid-out children, which also keeps
                    // computeScrollOffset from running without a view.
                    if (getCurrentRv().getChildAt(0) != null) {
                        int itemWidth = getCurrentRv().getChildAt(0).getWidth();
                        // Item center relative to the list's left edge: its content position minus
                        // the scroll offset. Example: width 200, position 5, offset 400 gives 1000
                        // + 100 - 400 = 700; on a 1080 px list the center is 540, so it scrolls by
                        // 160.
                        int itemOffset =
                                position * itemWidth + (itemWidth / 2) - BeautyPanelLayout.this.computeScrollOffset((LinearLayoutManager) getCurrentRv().getLayoutManager());
                        int center = (getCurrentRv().getWidth() / 2);
                        if (itemOffset != center) {
                            getCurrentRv().smoothScrollBy(itemOffset - center, 0);
                        }
                    }
                }
            }, fold ? 50 : 0);
        }
    }

    public RecyclerView getBeautyRv() {
        return beautyRv;
    }

    public RecyclerView getMakeupsRv() {
        return makeupsRv;
    }

    /**
     * Estimates how far the list has scrolled as the first visible position times that item's
     * width, minus its left edge. Example: position 3, width 200, left -50 gives 600 + 50 = 650.
     * It needs a laid-out view at that position.
     */
    private int computeScrollOffset(LinearLayoutManager manager) {
        int pos = manager.findFirstVisibleItemPosition();
        View v = manager.findViewByPosition(pos);

        int scrollLength = pos * v.getWidth();
        return scrollLength - v.getLeft();
    }

    private RecyclerView getCurrentRv() {
        return mType == 1 ? beautyRv : makeupsRv;
    }

    private LinearLayoutManager getCurrentLm() {
        return mType == 1 ? beautyLm : makeupsLm;
    }

}
