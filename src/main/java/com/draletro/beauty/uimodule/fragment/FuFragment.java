/*
 * Base fragment that nests one child FuFragment at a time and tracks its own visibility in the int
 * state field: 0 visible, 1 covered by a child, 2 paused while visible, 3 child gone while off
 * screen, and -1 not yet shown. onAttach links each fragment to its parent fragment, or to the
 * activity at the root, as tips host, result listener and child listener. It then reports itself,
 * so the parent marks itself covered and passes visibility down to the new child. Children started
 * while this fragment is not visible are stored by class and arguments in the app's FragmentStore
 * under fragmentId and replayed from dispatchVisible. Pops requested after onSaveInstanceState are
 * recorded there too and carried out on the next dispatchVisible. On pop, posted main-thread tasks
 * tell the parent its child detached and then hand it the request code, result code and data.
 */
package com.draletro.beauty.uimodule.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.meiyanmeizhuangzipaixangji.com.R;
import com.draletro.beauty.uimodule.provider.FragmentProvider;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.PendingTaskQueue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class FuFragment extends Fragment implements CommonTipsHost, FragmentResultListener, FragmentMarker,
        ChildFragmentListener {

    /**
     * Result reported to the parent on pop; it stays 0 until setResult or setResultWithData
     * changes it.
     */
    int resultCode = 0;
    Bundle resultData = null;
    /**
     * Restored from the saved instance in onViewCreated; isFragmentVisible tests it for 0.
     */
    int state = -1;
    /**
     * When false, a BACK key reaching this leaf fragment is left unprocessed instead of finishing
     * it.
     */
    boolean finishOnBack = true;
    boolean resumed = false;                    // 该标志是用来表示onResume和onPause否之间对应的。
    /**
     * Set in onSaveInstanceState and cleared in onResume. While set, popFragment records the
     * finish in FragmentStore instead of popping, and isEffectivelyInScreen reports false.
     */
    boolean stateSaved = false;
    /**
     * These three are filled in onAttach from the parent fragment or, at the root, from the
     * activity; each stays null if that object lacks the interface.
     */
    CommonTipsHost tipsHost = null;
    FragmentResultListener resultListener = null;
    ChildFragmentListener childListener = null;
    /**
     * One-shot callbacks keyed by request code, consumed and removed in onFragmentResult.
     */
    @SuppressLint("UseSparseArrays")
    Map<Integer, ResultCallback> pendingResultCallbacks = new HashMap<Integer, ResultCallback>();
    /**
     * Work deferred until the next onResume, which runs it all; fed by postWhenResumed and
     * setFragmentVisible.
     */
    PendingTaskQueue pendingTasks = new PendingTaskQueue();
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The single attached child, set by onChildAttached and cleared by onChildDetached. While it
     * is non-null, visibility and key events are forwarded to it and startChildFragment refuses
     * another child.
     */
    public FuFragment childFragment;
    /**
     * Key into FragmentStore for pending children and deferred finishes. It defaults to this
     * object's toString() and is replaced by the saved value on restore, so entries made before
     * recreation still match.
     */
    String fragmentId = toString();
    /**
     * Only the root fragment's flag matters; nested fragments defer to the root through
     * isEffectivelyInScreen.
     */
    boolean inScreen = false;

    /**
     * Hook run when this fragment stops being the visible one. childFragment is the covering
     * child, or null on pause or pop.
     */
    protected void onFragmentInvisible(FuFragment childFragment) {
        Logger.d("FuFragment", "onFragmentInvisible, " + fragmentId);
    }

    /**
     * First carries out a finish that was deferred because state had been saved, then replays the
     * children queued while this fragment was not visible.
     */
    protected void dispatchVisible() {
        Logger.d("FuFragment", "onFragmentVisible, " + fragmentId);

        if (fragmentId != null) {
            //检查当前fragment是否已被销毁，如果已被销毁，则将已保存的pending Fragment移除
            String fragmentName = AppContext.getInstance().getFragmentStore().getFinishedFragment(fragmentId);
            // Matching on class name means the entry only finishes a fragment of the same class
            // restored under this id.
            if (fragmentName != null && fragmentName.equals(this.getClass().toString())) {
                finish();
                // finish() only posts the pop, so the stored entry is cleared here, and the return
                // skips replaying pending children.
                AppContext.getInstance().getFragmentStore().remove(fragmentId);
                return;
            }

            List<Bundle> fragmentBundleList = AppContext.getInstance().getFragmentStore().getPendingFragments(fragmentId);
            if (fragmentBundleList != null) {
                // The list is removed before replay so it is not started twice. Each start is
                // posted to the main looper, so it runs after this dispatch returns.
                AppContext.getInstance().getFragmentStore().remove(fragmentId);
                for (Bundle fragmentBundle : fragmentBundleList) {
                    handler.post(new PendingFragmentStarter(fragmentBundle));
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // state resets to -1 on each view creation and then takes the saved value, if any; the
        // keys match onSaveInstanceState.
        state = -1;
        if (savedInstanceState != null) {
            fragmentId = savedInstanceState.getString("fufragment:id");
            state = savedInstanceState.getInt("fufragment:state");
            inScreen = savedInstanceState.getBoolean("fufragment:inscreen");
        }
        Logger.d("FuFragment", "onViewCreated, %s, state: %d", fragmentId, state);
        if (null != savedInstanceState) {
            Logger.i("FuFragment", "fragment(" + getClass().getSimpleName() + ") is restored");
        }
    }

    /**
     * Runs the task now if resumed, otherwise queues it for the next onResume.
     */
    void postWhenResumed(Runnable runnable) {
        if (!resumed) {
            pendingTasks.enqueue(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public void onPause() {
        // Only a visible fragment (0) moves to 2, so onResume can tell it must become visible
        // again; covered or unseen states are left alone.
        if (state == 0) {
            state = 2;
            onFragmentInvisible(null);
        }
        resumed = false;
        Logger.d("FuFragment", "onPause, %s, state: %d", fragmentId, state);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing stateSaved and setting resumed before runAll lets queued tasks such as
        // setFragmentVisible pass their checks instead of queueing themselves again.
        stateSaved = false;
        resumed = true;
        pendingTasks.runAll();

        // Example: visible (0), then onPause sets 2, then onResume restores 0 and calls
        // dispatchVisible again.
        if (2 == state) {
            state = 0;
            dispatchVisible();
        }
        Logger.d("FuFragment", "onResume, %s, state: %d", fragmentId, state);
    }

    public void setInScreen(boolean visible) {
        this.inScreen = visible;
    }

    /**
     * Visible only if neither this fragment nor any ancestor has saved its state and the root's
     * inScreen is true. A parent must be a FuFragment, or the cast throws.
     */
    boolean isEffectivelyInScreen() {
        if (stateSaved) {
            return false;
        }
        if (null != getParentFragment()) {
            FuFragment fuFragment = (FuFragment) getParentFragment();
            return fuFragment.isEffectivelyInScreen();
        } else {
            return inScreen;
        }
    }

    /**
     * Until resumed, the call re-queues itself. Once resumed it returns early when not in screen.
     * Otherwise a fragment with no child marks itself visible, and one with a child hands the call
     * down, so only the deepest fragment is marked visible.
     */
    public void setFragmentVisible() {
        if (!resumed) {
            Logger.d("FuFragment", "setFragmentVisible");
            pendingTasks.enqueue(new Runnable() {
                @Override
                public void run() {
                    setFragmentVisible();
                }
            });
        } else {
            Logger.d("FuFragment", "root of %s is %b", fragmentId, isEffectivelyInScreen());
            if (!isEffectivelyInScreen()) {
                Logger.d("FuFragment", "not in screen");
                return;
            }

            if (null == childFragment) {
                state = 0;
                dispatchVisible();
            } else {
                childFragment.setFragmentVisible();
            }
            Logger.d("FuFragment", "setFragmentVisible, %s, state: %d", fragmentId, state);
        }
    }

    /**
     * True only for state 0; covered (1), paused (2) and the other values count as not visible.
     */
    protected boolean isFragmentVisible() {
        return state == 0;
    }

    /**
     * Called from the child's onAttach. The child is asked to become visible, which waits for its
     * own onResume. This fragment is marked covered (1), and the invisible hook runs once this
     * fragment is resumed, with the child passed in so a subclass can hide content beneath it.
     */
    @Override
    public void onChildAttached(FuFragment childFragment) {
        this.childFragment = childFragment;
        this.childFragment.setFragmentVisible();
        state = 1;
        postWhenResumed(new Runnable() {
            @Override
            public void run() {
                // Reads the field when the task runs, so if the child has already detached, the
                // hook gets null.
                onFragmentInvisible(FuFragment.this.childFragment);
                Logger.d("FuFragment", "delay invisible action, %s, state: %d", fragmentId, state);
            }
        });
        Logger.d("FuFragment", "onFuFragmentChildAttach, %s, state: %d", fragmentId, state);
    }

    /**
     * Called from a posted task in the child's popFragment. If still in screen, this fragment
     * becomes 0 again, with dispatchVisible deferred until resumed. Otherwise it is left at 3, and
     * because onResume only revives state 2, nothing is dispatched until setFragmentVisible is
     * called.
     */
    @Override
    public void onChildDetached() {
        childFragment = null;

        //0代表可见
        if (isEffectivelyInScreen()) {
            state = 0;
            postWhenResumed(new Runnable() {
                @Override
                public void run() {
                    dispatchVisible();
                    Logger.d("FuFragment", "delay visible action, %s, state: %d", fragmentId, state);
                }
            });
            Logger.d("FuFragment", "onFuFragmentChildDetach, %s, state: %d", fragmentId, state);
        } else {
            //3代表子Fragment已移除但当前不在屏幕上
            state = 3;
        }
    }

    /**
     * Reporting to childListener comes last, so the parent sees this fragment only after its tips
     * host and result listener are set.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Fragment parentFragment = getParentFragment();
        if (parentFragment == null) {
            if (activity instanceof CommonTipsHost) {
                tipsHost = (CommonTipsHost) activity;
            }

            if (activity instanceof FragmentResultListener) {
                resultListener = (FragmentResultListener) activity;
            }

            if (activity instanceof ChildFragmentListener) {
                childListener = (ChildFragmentListener) activity;
            }
        } else {
            if (parentFragment instanceof CommonTipsHost) {
                tipsHost = (CommonTipsHost) parentFragment;
            }

            if (parentFragment instanceof FragmentResultListener) {
                resultListener = (FragmentResultListener) parentFragment;
            }

            if (parentFragment instanceof ChildFragmentListener) {
                childListener = (ChildFragmentListener) parentFragment;
            }
        }

        if (null != childListener) {
            childListener.onChildAttached(this);
        }
    }

    /**
     * Uses the no-argument constructor. If that fails, the error is logged and
     * startFragmentForResult receives null, which it ignores.
     */
    public void startFragment(int requestCode, Class<? extends FuFragment> fragmentClz, Bundle args) {
        FuFragment fuFragment = null;
        try {
            fuFragment = fragmentClz.newInstance();
        } catch (Exception e) {
            Logger.e("FuFragment", "unable instantiate Fragment, " + e.getMessage());
        }
        startFragmentForResult(requestCode, fuFragment, args);
    }

    /**
     * Stores the request code under fufragment:reqcode in the arguments, creating them if absent,
     * so popFragment and getRequestCode can read it back. A null fragment is ignored.
     */
    public void startFragmentForResult(int requestCode, FuFragment fuFragment, Bundle args) {
        if (fuFragment != null) {
            if (args == null) {
                args = new Bundle();
            }

            args.putInt("fufragment:reqcode", requestCode);
            fuFragment.setArguments(args);
            startChildFragment(fuFragment);
        }
    }

    /**
     * 根据FragmentProvider的定义，激活相应的Fragment
     *
     * @param reqCode  请求码
     * @param provider Fragment提供者
     */
    public void startFragmentFromProvider(int reqCode, FragmentProvider provider) {
        // Whatever bundle getParams returns receives the request code in place.
        this.startFragmentForResult(reqCode, provider.createFragment(), provider.getParams());
    }

    /**
     * A second call while a child is attached is logged and dropped. When state is not 0, only the
     * class and arguments go to FragmentStore. The instance itself is discarded, and
     * dispatchVisible later rebuilds it with newInstance.
     */
    public void startChildFragment(Fragment f) {
        if (childFragment != null) {
            Logger.e("FuFragment", "This FuFragment already have a children, can't add one more!");
            return;
        }

        Logger.d("FuFragment", "startFragment " + fragmentId + " mFragState: " + state);
        if (state != 0) {
            Bundle fragmentBundle = new Bundle();
            fragmentBundle.putSerializable(com.lemon.faceu.sdk.constants.FragmentKeys.PENDING_FRAGMENT_CLASS, f.getClass());
            fragmentBundle.putBundle(com.lemon.faceu.sdk.constants.FragmentKeys.PENDING_FRAGMENT_ARGS, f.getArguments());
            AppContext.getInstance().getFragmentStore().addPendingFragment(fragmentId, fragmentBundle);
        } else {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            // do/while(false) acts as a breakable block. Custom animations are set only when
            // arguments exist and at least one of the four anim ids is non-zero. For example,
            // enter alone set and the others 0 still calls setCustomAnimations, with 0 meaning no
            // animation for the rest.
            do {
                Bundle args = f.getArguments();
                if (null == args) {
                    break;
                }

                int enterId = args.getInt("fragment_transit_anim_enter", 0);
                int exitId = args.getInt("fragment_transit_anim_exit", 0);
                int popEnterId = args.getInt("fragment_transit_anim_pop_enter", 0);
                int popExitId = args.getInt("fragment_transit_anim_pop_exit", 0);

                if (enterId == 0 && exitId == 0 && popEnterId == 0 && popExitId == 0) {
                    break;
                }

                transaction.setCustomAnimations(enterId, exitId, popEnterId, popExitId);
            } while (false);

            // The child goes into the view with id fl_fragment_content_container, which
            // FullScreenFragment gives its root. The transaction is pushed on the back stack so
            // popFragment can undo it, and toString() serves as both tag and back-stack name.
            transaction.add(R.id.fl_fragment_content_container, f, f.toString());
            transaction.addToBackStack(f.toString());
            transaction.commit();
        }
    }

    /**
     * Posted task that rebuilds a queued child from the saved class and arguments. A missing class
     * or a failed newInstance means nothing starts.
     */
    class PendingFragmentStarter implements Runnable {
        Bundle pendingBundle;

        public PendingFragmentStarter(Bundle bundle) {
            pendingBundle = bundle;
        }

        @Override
        public void run() {
            Class<? extends Fragment> fragmentClass = (Class<? extends Fragment>) pendingBundle
                    .getSerializable(com.lemon.faceu.sdk.constants.FragmentKeys.PENDING_FRAGMENT_CLASS);
            Bundle fragmentArgs = pendingBundle
                    .getBundle(com.lemon.faceu.sdk.constants.FragmentKeys.PENDING_FRAGMENT_ARGS);

            // A pending entry with null arguments starts the fragment without arguments, as the
            // original fragment had none.
            if (fragmentClass != null) {
                Fragment fragment = null;
                try {
                    fragment = fragmentClass.newInstance();
                } catch (Exception e) {
                    Logger.e("FuFragment", "start pending fragment failed, "
                            + e.getMessage());
                }

                if (fragment != null) {
                    fragment.setArguments(fragmentArgs);
                    // Goes through startChildFragment again, so if this fragment is not visible by
                    // then, the child is queued once more.
                    startChildFragment(fragment);
                }
            }
        }

    }

    @Override
    public void showTips(String info, int bgColor, int showTime, int icon) {
        // Throws when onAttach found no CommonTipsHost; FullScreenFragment overrides showTips and
        // does not reach this.
        if (tipsHost == null) {
            throw new RuntimeException("Host not implements ICommonTips");
        }

        tipsHost.showTips(info, bgColor, showTime, icon);
    }

    public void showTipById(int textId) {
        // Uses a fixed background colour value, a showTime of 3000 and icon 0.
        showTips(getString(textId), -1728053248, 3000, 0);
    }

    /**
     * Clears any earlier data so only the code reaches the parent; both setters lock on this
     * fragment.
     */
    public void setResult(int resultCode) {
        synchronized (this) {
            this.resultCode = resultCode;
            this.resultData = null;
        }
    }

    public void setResultWithData(int resultCode, Bundle data) {
        synchronized (this) {
            this.resultCode = resultCode;
            this.resultData = data;
        }
    }

    /**
     * With delayed true, the pop is posted to the main looper and runs after the current message,
     * e.g. after a key handler returns.
     */
    public void finishFragment(boolean delayed) {
        if (delayed) {
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    popFragment();
                }
            });
        } else {
            popFragment();
        }
    }

    /**
     * Always delayed, so the pop runs after the caller returns, as in onKeyDown and
     * dispatchVisible.
     */
    public void finish() {
        finishFragment(true);
    }

    /**
     * Fires the invisible hook first. If state is already saved, it only records the finish for
     * the next dispatchVisible. Otherwise it pops the back stack of the manager holding this
     * fragment. With no manager or activity it logs and returns, and no detach or result is
     * delivered.
     */
    protected void popFragment() {
        onFragmentInvisible(null);

        FragmentManager fragmentManager = null;
        // The support FragmentManager refuses back-stack changes once state is saved, hence the
        // record instead of a pop.
        if (stateSaved) {
            AppContext.getInstance().getFragmentStore().setFinishedFragment(fragmentId, this.getClass().toString());
        } else {
            if (getParentFragment() == null) {
                if (getActivity() != null) {
                    fragmentManager = getActivity().getSupportFragmentManager();
                }
            } else {
                fragmentManager = getParentFragment().getChildFragmentManager();
            }

            if (fragmentManager == null) {
                Logger.e("FuFragment", "try to finish fragment, but fragment manager is null");
                return;
            }

            if (getActivity() == null) {
                Logger.e("FuFragment", "try to finish fragment, but activity is null");
                return;
            }
            fragmentManager.popBackStack();

            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    if (childListener != null) {
                        childListener.onChildDetached();
                    }
                }
            });

            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    if (resultListener != null) {
                        // No result is sent for fragments started without a request code; getInt
                        // alone would return 0 for a missing key.
                        if (getArguments() == null || getArguments().get("fufragment:reqcode") == null) {
                            return;
                        }
                        int reqCode = getArguments().getInt("fufragment:reqcode");
                        resultListener.onFragmentResult(reqCode, resultCode, getArguments(), resultData);
                    }
                }
            });
        }

    }

    /**
     * Looks up a registered callback by request code. If one is found, it runs once and is
     * removed; otherwise the result is only logged.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle args, Bundle data) {
        Logger.d("FuFragment", "onFragmentResult, reqCode: %d, result: %d", requestCode, resultCode);
        ResultCallback callback = pendingResultCallbacks.get(requestCode);
        if (callback != null) {
            callback.onResult(requestCode, resultCode, args, data);
            pendingResultCallbacks.remove(requestCode);
        }
    }

    /**
     * Persists id, state and inScreen for onViewCreated. It then marks the fragment not resumed
     * and state-saved, so visibility work is queued and pops are deferred until onResume.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("fufragment:id", fragmentId);
        outState.putInt("fufragment:state", state);
        outState.putBoolean("fufragment:inscreen", inScreen);
        Logger.d("FuFragment", "onSaveInstanceState %s, state: %d", fragmentId, state);
        resumed = false;
        stateSaved = true;
    }

    /**
     * Returns -1 when no request code was stored, which tells it apart from a real code 0 that
     * getInt would also return for a missing key.
     */
    protected int getRequestCode() {
        if (getArguments() == null || getArguments().get("fufragment:reqcode") == null) {
            return -1;
        }

        return getArguments().getInt("fufragment:reqcode");
    }

    public void setFinishOnBack(boolean finishOnBack) {
        this.finishOnBack = finishOnBack;
    }

    /**
     * Key events go down to the deepest child, and only that leaf acts. It reacts only to BACK
     * with finishOnBack set: it calls onBackPressed, then finish(), and reports the key as
     * handled. Anything else returns false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean processed = false;
        if (childFragment != null){
            processed=childFragment.onKeyDown(keyCode, event);
        }else{
            if (finishOnBack && KeyEvent.KEYCODE_BACK ==keyCode) {
                onBackPressed();
                finish();
                processed = true;
            }
        }
        return processed;
    }

    /**
     * Hook run just before a BACK-triggered finish; empty by default.
     */
    public void onBackPressed() {

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Forwards down the child chain; the leaf always returns false.
     */
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (childFragment != null) {
            boolean res = childFragment.onKeyUp(keyCode, event);
            return res;
        }
        return false;
    }

    /**
     * Returning true keeps the parent's content shown beneath this fragment; see
     * FullScreenFragment.onFragmentInvisible.
     */
    protected boolean isTransparent() {
        return false;
    }

    protected boolean isStateSaved() {
        return stateSaved;
    }

    /**
     * Unchecked cast to the caller's expected type, so a wrong type fails at the assignment;
     * returns null for a null parent.
     */
    protected <T extends View> T findView(View parent, int id) {
        return parent == null ? null : (T) parent.findViewById(id);
    }
}
