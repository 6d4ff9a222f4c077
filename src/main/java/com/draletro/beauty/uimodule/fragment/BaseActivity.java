package com.draletro.beauty.uimodule.fragment;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.draletro.beauty.activity.NecessaryPermissionCheckerActivity;
import com.draletro.beauty.permission.PermissionUtils;
import com.draletro.beauty.uimodule.provider.FragmentProvider;
import com.lemon.app.display.PermissionRequester;
import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * Base of the app's activities: a content frame that the subclass fills from its layout, the host
 * of top-level FuFragments (results, tips, keys), and the storage-permission check on resume.
 */
public abstract class BaseActivity extends FragmentActivity
        implements FragmentResultListener, ChildFragmentListener, CommonTipsHost {
    /** Whether the page draws under the status bar; null leaves the default. */
    public Boolean immersiveMode = null;

    protected FrameLayout contentView;

    /**
     * The layout put in the content frame; 0 for none.
     */
    protected int getLayoutId() {
        return 0;
    }

    protected void initView(FrameLayout contentView, Bundle savedInstanceState) {
    }

    protected void afterCreate() {
    }

    /**
     * Whether a missing storage permission opens the permission page when this page resumes.
     */
    protected boolean needCheckPermission() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a non-zero layout id builds the frame. With 0, contentView stays null, initView is
        // never called, and the subclass must set its own content view.
        if (getLayoutId() != 0) {
            contentView = new FrameLayout(this);
            // Fragments from startFragmentFromProvider are added to this id, so they lie over the
            // page's content. A page with no layout has no such container for them.
            contentView.setId(R.id.fl_fragment_content_container);
            LayoutInflater.from(this).inflate(getLayoutId(), contentView, true);
            setContentView(contentView);
            initView(contentView, savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so coming back from the permission page without granting
        // opens it again. Any result other than 1 counts as not granted.
        if (needCheckPermission()
                && PermissionUtils.isPermissionGranted(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 1) {
            // With CLEAR_TOP, an instance of the permission page already in the task is reused,
            // and activities above it are cleared, rather than a second copy being stacked.
            startActivity(new Intent(this, NecessaryPermissionCheckerActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A top-level fragment is on screen as soon as it is attached; without this its state
        // stays unset and every child it starts is parked.
        if (fragment instanceof FuFragment) {
            ((FuFragment) fragment).setInScreen(true);
            ((FuFragment) fragment).setFragmentVisible();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A request made by this page (a dialog or a child fragment) has answered.
     */
    protected void onRequestResult(int requestCode, int resultCode, Bundle data, Bundle extras) {
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle userArgs, Bundle data) {
        // The request's own arguments arrive as the third parameter of onRequestResult, and the
        // answer's bundle as the fourth.
        onRequestResult(requestCode, resultCode, userArgs, data);
    }

    @Override
    public void onChildAttached(FuFragment childFragment) {
    }

    @Override
    public void onChildDetached() {
    }

    @Override
    public void showTips(String info, int bgColor, int showTime, int icon) {
        // bgColor, showTime and icon are not used here; every tip is a short toast.
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key goes to the first visible FuFragment, in the manager's list order, that consumes
        // it. Only when none does is it handled by the activity.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FuFragment && fragment.isVisible()
                    && ((FuFragment) fragment).onKeyDown(keyCode, event)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts the provider's fragment over this page's content for a result: its answer comes back
     * through onFragmentResult under reqCode, as from a child of a FuFragment.
     */
    public void startFragmentFromProvider(int reqCode, FragmentProvider provider) {
        FuFragment fragment = provider.createFragment();
        Bundle args = provider.getParams();
        // A provider may return null; the fragment then starts with an empty bundle.
        if (args == null) {
            args = new Bundle();
        }
        // When the provider hands out its own bundle, the request code is written into that bundle
        // itself, not into a copy.
        args.putInt("fufragment:reqcode", reqCode);
        fragment.setArguments(args);
        // The fragment's toString serves as both tag and back-stack name, so Back pops this one
        // fragment.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_fragment_content_container, fragment, fragment.toString())
                .addToBackStack(fragment.toString())
                .commit();
    }
}
