/*
 * Wraps the layout chosen by getLayoutId in a FrameLayout and hands it to initContentView, which
 * wires the header views and builds the WebView inside the activity_web_view container. onCreate
 * then loads the ARG_URL extra, or finishes at once when it is missing or empty. Each finished
 * page updates the title view, the back button and the system back key step through web history
 * before closing, and onDestroy detaches and destroys the web view.
 */
package com.draletro.beauty.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * A page showing one web address (extra "param2") in the system web view: a header with the page
 * title and a back button above the web view container. Subclasses give their own layout (it must
 * hold title_bar and the activity_web_view container) and add to the content and the web view.
 */
public class WebViewActivity extends FragmentActivity {
    protected static String TAG = "WebViewActivity";

    /**
     * Intent extra key read in onCreate for the address to open.
     */
    public static final String ARG_URL = "param2";

    protected WebView webView;
    protected View headerView;
    private TextView titleView;

    protected int getLayoutId() {
        return R.layout.activity_web_view_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFrame = new FrameLayout(this);
        // Attaching to contentFrame puts the inflated layout inside it, so the frame is the single
        // content root.
        LayoutInflater.from(this).inflate(getLayoutId(), contentFrame, true);
        setContentView(contentFrame);
        // Must run before loadUrl, since initWebView (called from here) creates webView; an
        // override that skips it leaves webView null.
        initContentView(contentFrame, savedInstanceState);

        String url = getIntent().getStringExtra(ARG_URL);
        // A missing or empty address logs a warning and closes the page; the return keeps loadUrl
        // from running.
        if (StringUtils.isEmpty(url)) {
            Logger.w(TAG, "no url to load");
            finish();
            return;
        }
        webView.loadUrl(url);
    }

    protected void initContentView(FrameLayout contentFrame, Bundle savedInstanceState) {
        // Title and back views may be absent from a subclass layout, which is why they are
        // null-checked below.
        headerView = findViewById(R.id.title_bar);
        titleView = (TextView) findViewById(R.id.tv_web_title);
        View backView = findViewById(R.id.iv_web_back);
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through onBackPressed so a tap first steps back in web history.
                    onBackPressed();
                }
            });
        }
        initWebView();
    }

    public void initWebView() {
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only a non-empty page title replaces the text; otherwise the previous title
                // stays.
                if (titleView != null && !StringUtils.isEmpty(view.getTitle())) {
                    titleView.setText(view.getTitle());
                }
            }
        });
        // The layout must hold this container; without it the addView call throws a
        // NullPointerException.
        ViewGroup container = (ViewGroup) findViewById(R.id.activity_web_view);
        container.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The web view is removed from its parent before destroy, and nulled so a later
        // onBackPressed falls through to super.
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
