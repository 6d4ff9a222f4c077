/*
 * Full-screen base fragment whose root view wraps the subclass layout, an empty overlay layer and
 * a popup tips container. The root takes the id that FuFragment.startChildFragment adds children
 * into, so child views are placed inside this root. When it becomes visible it shows its content
 * and, if shouldListenNotify is true, subscribes to app tip notifications. Every invisible hook
 * unsubscribes, and the content is hidden only when a non-transparent child covers it. Tips are
 * shown in a lazily created queue view inside this fragment instead of being forwarded to a host.
 */
package com.draletro.beauty.uimodule.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.meiyanmeizhuangzipaixangji.com.R;
import com.draletro.beauty.uimodule.util.DisplayUtils;
import com.draletro.beauty.uimodule.widget.QueueTipsView;
import com.lemon.faceu.common.bitmap.ScreenUtils;
import com.lemon.faceu.common.perf.PerfLog;
import com.lemon.faceu.common.notify.TipsNotifier.NotifyListener;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.sdk.utils.Logger;

public abstract class FullScreenFragment extends FuFragment {

    /**
     * rootView and contentView exist from onCreateView on; contentView and tipsView are cleared in
     * onDestroyView.
     */
    FrameLayout rootView;
    QueueTipsView tipsView;
    FrameLayout tipsContainer;

    View contentView;

    /**
     * Layout inflated as the content; initView receives it once the root is assembled.
     */
    protected abstract int getLayoutId();

    protected abstract void initView(View view, Bundle savedInstanceState);

    /**
     * Colour resource applied to the root; subclasses override it to change the background.
     */
    protected int getBackgroundColor() {
        return R.color.bg_app_color;
    }

    protected void applyBackground() {
        int viewColorId = getBackgroundColor();
        if (rootView != null) {
            rootView.setBackgroundResource(viewColorId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PerfLog.begin("FullScreenFragment onCreateView");

        PerfLog.begin("FullScreenFragment inflaterView");
        // Inflated with attachToRoot false so the fragment manager attaches the root later; the
        // content layout is likewise added by hand below.
        rootView = (FrameLayout) inflater.inflate(R.layout.layout_full_screen_fragment, container, false);
        applyBackground();
        contentView = inflater.inflate(getLayoutId(), rootView, false);
        PerfLog.end("FullScreenFragment inflaterView");
        tipsContainer = (FrameLayout) rootView.findViewById(R.id.fl_popup_tips_container);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.addView(contentView, params);

        RelativeLayout fragmentOperationContainer = new RelativeLayout(inflater.getContext());
        RelativeLayout.LayoutParams rContainerParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The id is set after tipsContainer was found through the layout. From here on,
        // startChildFragment places each child's view inside this root.
        rootView.setId(R.id.fl_fragment_content_container);
        rootView.addView(fragmentOperationContainer, rContainerParams);

        // Raised after the other layers are added, so tips draw above the content and the overlay.
        tipsContainer.bringToFront();

        PerfLog.begin("FullScreenFragment initView");
        // Runs after the view tree is complete, so the subclass can look up views and the tips
        // container already exists.
        initView(contentView, savedInstanceState);
        PerfLog.end("FullScreenFragment initView");

        PerfLog.end("FullScreenFragment onCreateView");
        Logger.e("devlog", "this is " + this.toString() + ", rootView is " + rootView + ", id is " + rootView.getId());
        return rootView;
    }

    @Override
    protected void dispatchVisible() {
        // super runs first and may finish this fragment or replay queued children before the
        // content is shown; contentView must still exist here.
        super.dispatchVisible();
        contentView.setVisibility(View.VISIBLE);
        if (shouldListenNotify()) {
            AppContext.getInstance().getTipsNotifier().addListener(notifyListener);
            AppContext.getInstance().getTipsNotifier().dispatchPending();
        }
    }

    /**
     * Clearing tipsView makes showQueueTips build a fresh one for the next view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
        tipsView = null;
    }

    protected boolean isContentMissing() {
        return contentView == null;
    }

    @Override
    protected void onFragmentInvisible(FuFragment childFragment) {
        super.onFragmentInvisible(childFragment);
        // Only a covering child that is not transparent hides the content; pause and pop pass null
        // and leave it shown.
        if (childFragment != null && !childFragment.isTransparent()) {
            contentView.setVisibility(View.GONE);
        }

        // Unsubscribes on every invisible hook, matching the subscription made in dispatchVisible.
        if (shouldListenNotify()) {
            AppContext.getInstance().getTipsNotifier().removeListener(notifyListener);
        }

    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Does nothing without an activity. The tips view is created once per view lifetime, full
     * width with the height of app_queue_tips_height, and gets a top margin only inside a
     * BaseActivity.
     */
    void showQueueTips(String info, int bgColor, int showTime, int icon, boolean reverse) {
        if (getActivity() != null) {
            if (tipsView == null) {
                tipsView = new QueueTipsView(getActivity());
                FrameLayout.LayoutParams pFragmentOpt = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) (getResources().getDimension(R.dimen.app_queue_tips_height)));

                FragmentActivity activity = getActivity();
                if (activity instanceof BaseActivity) {
                    // A null immersiveMode counts as not immersive. When immersive, the top inset
                    // is used as the margin only below API 23, else 0; otherwise the status bar
                    // height is used when positive. Example: immersive on API 21 with an inset of
                    // 63 gives a margin of 63, while on API 23 it is 0.
                    if(((BaseActivity) activity).immersiveMode != null && ((BaseActivity) activity).immersiveMode) {
                        int virtualHeight = 0;
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            virtualHeight = DisplayUtils.getTopInset(getContext());
                        }
                        pFragmentOpt.setMargins(0,virtualHeight,0,0);
                    } else {
                        int topMargin = ScreenUtils.getStatusBarHeight(getContext());
                        if(topMargin > 0) {
                            pFragmentOpt.setMargins(0,topMargin,0,0);
                        }
                    }
                }


                tipsContainer.addView(tipsView, pFragmentOpt);
            }
            tipsView.showTips(info, bgColor, showTime, icon, reverse);
        }
    }

    /**
     * Shows the tip in this fragment's own queue view, not reversed, so unlike FuFragment no host
     * is needed.
     */
    @Override
    public void showTips(String info, int bgColor, int showTime, int icon) {
        showQueueTips(info, bgColor, showTime, icon, false);
    }

    @Override
    public void showTipById(int strId) {
        showTips(getString(strId), -1728053248, 3000, 0);
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Opt-in for subclasses; false means dispatchVisible and onFragmentInvisible leave the
     * notifier alone.
     */
    protected boolean shouldListenNotify() {
        return false;
    }

    /**
     * Registered while visible; each message becomes a non-reversed queue tip, and the listener
     * returns true.
     */
    NotifyListener notifyListener = new NotifyListener() {
        @Override
        public boolean onNotify(String msg, int bgColor, int showTime, int icon) {
            Logger.d("msg_notify", "FullScreenFragment notify");
            showQueueTips(msg, bgColor, showTime, icon, false);
            return true;
        }
    };
}
