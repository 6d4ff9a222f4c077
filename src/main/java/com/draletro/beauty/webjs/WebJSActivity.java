/*
 * Shows a web page in a SafeWebView and lets the page's JavaScript ask the app for native work.
 * onCreate may turn a routed "web" URI into the page-url extra. initView then reads that URL,
 * waits for the QbSdk environment or a 2 s timeout, and builds the web view. Bridge calls are
 * posted to the main thread, wrapped as BaseTask objects and tracked in actions and currentAction;
 * task callbacks and picked images go back to the page. A picture menu and a share panel slide in
 * from the bottom over a shared dim mask, and the animating flag guards the mask against taps
 * mid-animation.
 */
package com.draletro.beauty.webjs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.bitmap.FileUriUtil;
import com.lemon.faceu.common.compatibility.DeviceCompat;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.web.JsBridge;
import com.lemon.faceu.common.web.SafeWebView;
import com.lemon.faceu.sdk.utils.EncodeUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.draletro.beauty.router.PostInfo;
import com.draletro.beauty.router.Router;
import com.draletro.beauty.uimodule.fragment.BaseActivity;
import com.draletro.beauty.uimodule.view.MaterialTilteBar;
import com.draletro.beauty.uimodule.view.loading.AVLoadingIndicatorView;
import com.draletro.beauty.uimodule.widget.ShareItemsLayout;
import com.draletro.beauty.webjs.task.BaseTask;
import com.draletro.beauty.webjs.task.DeviceInfoTask;
import com.draletro.beauty.webjs.task.LogUploadTask;
import com.draletro.beauty.webjs.task.SavePicTask;
import com.draletro.beauty.webjs.task.SharePicTask;
import com.draletro.beauty.webjs.widget.MenuChooseLayout;
import com.meiyanmeizhuangzipaixangji.com.R;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class WebJSActivity extends BaseActivity {
    private static final String TAG = "WebJSActivity";

    /** 打开camera的requestCode值 */
    private static final int REQ_CODE_CAMERA = 12;

    /** 打开相册的requestCode值 */
    private static final int REQ_CODE_GALLERY = 11;

    /** 显示进度的view */
    private AVLoadingIndicatorView loadingView;

    /** 页面内容加载失败的显示 */
    private TextView reloadText;

    /** 展示web内容的容器 */
    private FrameLayout webViewContainer;

    /** 分享view层 */
    private ShareItemsLayout shareItemsLayout;
    private MaterialTilteBar titleBar;
    private MenuChooseLayout menuChooseLayout;
    /** 黑色半透明蒙层 */
    private View bgFadeView;
    /**
     * Null until initWebView runs, which can be up to 2 s after creation on the first launch in a
     * process; the reload click checks for this.
     */
    private SafeWebView webView;

    /**
     * Tasks started from the page that have not finished yet. onTaskFinished removes them,
     * toggleShare may remove a type-2 task early, and onDestroy cancels whatever is left.
     */
    private Vector<BaseTask> actions = new Vector<>();
    /** 正在执行的任务 */
    private BaseTask currentAction;

    /** 拍照或者通过相册获取图片的返回结果 */
    private ValueCallback<Uri> fileCallback = null;
    /**
     * Array form of the chooser callback, set by onShowFileChooser. When both this and
     * fileCallback are set, this one is answered first.
     */
    private ValueCallback<Uri[]> fileCallbacks;

    /** 打开camera获取结果之后，相片文件的路径 */
    private String cameraImagePath;

    /** webview加载的目标地址 */
    private String targetUrl;

    /** 菜单menu的高度 */
    private int menuHeight;

    /**
     * 分享view的高度
     */
    private int shareHeight;

    /** 动画进行中的flag */
    private boolean animating = false;

    /**
     * Set only when the request for targetUrl itself fails. onPageFinished reads it so the reload
     * text stays shown, and the reload click clears it.
     */
    private boolean loadError = false;

    /** 是否初始化过x5内核的标识 */
    private static boolean x5Initialized = false;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 对webView提供的java方法 */
    private JsBridge jsBridge = new JsBridge() {
        @JavascriptInterface
        public void invokeClientMethod(String name, final String keyCode, final String data, final String params) {
            Logger.d(TAG, "invokeClientMethod keyCode = %s", keyCode);
            // Both are checked before posting, because a null keyCode would make the string switch
            // below throw; params may still be null.
            if (keyCode == null || data == null) {
                Logger.e(TAG, "invokeClientMethod error keyCode == null || data == null");
                return;
            }
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    BaseTask action = null;
                    // An unknown keyCode leaves action null, so nothing is queued.
                    switch (keyCode) {
                        case "share":
                            action = new SharePicTask(WebJSActivity.this, shareItemsLayout, actionListener);
                            break;
                        case "save":
                            action = new SavePicTask(WebJSActivity.this, actionListener);
                            break;
                        case "getInfo":
                            action = new DeviceInfoTask(WebJSActivity.this, actionListener, params);
                            break;
                        case "deepLink":
                            // Whatever handleDeepLink returns, no task is queued for a deep link:
                            // true ends the runnable, and false leaves action null.
                            if (handleDeepLink(data)) return;
                            break;
                        case "reportLog":
                            action = new LogUploadTask(WebJSActivity.this, actionListener);
                            break;
                    }

                    if (action != null) {
                        action.setParams(data);
                        // A request that isSameTask reports as matching the running task is
                        // dropped, so repeated calls do not start duplicates.
                        if (!isCurrentAction(action)) {
                            // A different new task replaces currentAction even if the old one is
                            // still running; the old one stays in actions until it finishes or is
                            // cancelled.
                            currentAction = action;
                            addAction(currentAction);
                            currentAction.execute();
                        }
                    }
                }
            });
        }
    };

    public class WebViewChromeClient extends WebChromeClient {
        @Override
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
            setFileCallback(valueCallback);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
            setFileCallbacks(valueCallback);
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress 100 hides the spinner. A lower value shows it again only if it is currently
            // GONE, so the view is not set VISIBLE on every progress tick.
            if (newProgress == 100) {
                loadingView.setVisibility(View.GONE);
            } else {
                if (View.GONE == loadingView.getVisibility()) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String s) {
            super.onReceivedTitle(view, s);
            titleBar.setTitle(s);
        }
    }

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            Logger.d(TAG, "onPageStarted");
            super.onPageStarted(webView, s, bitmap);
        }

        @Override
        public void onReceivedSslError(com.tencent.smtt.sdk.WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // Any certificate error cancels the load instead of going on.
            sslErrorHandler.cancel();
            Logger.d(TAG, "onReceivedSslError");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Logger.d(TAG, "onPageFinished url = %s", url);
            // The page can still "finish" after a failed main request. Example: targetUrl returns
            // 404, onReceivedHttpError sets loadError, and here setLoadState(true) keeps the
            // reload text shown.
            if (loadError) {
                setLoadState(true);
            } else {
                setLoadState(false);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);

            // request.getUrl needs API 21, so older devices never set loadError here. Only an
            // exact string match with targetUrl counts, so a failed image or script leaves the
            // page visible.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                Uri uri = request.getUrl();
                if (uri.toString().equals(targetUrl) ) {
                    loadError = true;
                    setLoadState(true);
                }
            }
        }

        @Override
        public void onReceivedError(com.tencent.smtt.sdk.WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);

            if (android.os.Build.VERSION.SDK_INT >= 21) {
                Uri uri = request.getUrl();
                if (uri.toString().equals(targetUrl)) {
                    loadError = true;
                    setLoadState(true);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(com.tencent.smtt.sdk.WebView webView, String s) {
            // Only http, https and wss addresses load in the web view. Any other scheme returns
            // true, so the web view does not navigate and the link is dropped here.
            if (s.startsWith("https://") || s.startsWith("http://") || s.startsWith("wss://")) {
                return false;
            } else {
                return true;
            }
        }
    };

    private BaseTask.TaskListener actionListener = new BaseTask.TaskListener() {
        @Override
        public void onTaskFinished(boolean success, BaseTask action) {
            // currentAction is cleared only if it is this task, so a newer task that already
            // replaced it stays current.
            removeAction(action);
            if (action.isSameTask(currentAction)) {
                currentAction = null;
            }
        }

        @Override
        public void onCallback(String keyCode, JSONObject object, String extData) {
            switch (keyCode) {
                case "getInfo":
                    // Only "getInfo" answers the page. extData and the JSON are pasted into the
                    // script unquoted, so extData must already be valid script text.
                    webView.loadUrl(buildInvokeScript(extData, object.toString()));
                    break;
            }
        }
    };

    /** 展示取图方式菜单的监听回调 */
    private MenuChooseLayout.MenuChooseListener menuListener = new MenuChooseLayout.MenuChooseListener() {
        @Override
        public void onCancel() {
            // Cancelling answers the pending chooser with null, so the page can open it again.
            toggleMenu(false);
            clearFileCallbacks();
        }

        @Override
        public void onGallery() {
            // The chooser callback stays pending here; onActivityResult answers it once the picker
            // returns.
            openGallery();
            toggleMenu(false);
        }

        @Override
        public void onCamera() {
            openCamera();
            toggleMenu(false);
        }
    };

    /** 黑色蒙版的点击事件 */
    private View.OnClickListener maskClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 如果正在出入场动画，则不响应点击事件，判断是menu显示还是分享view显示，两者之间同时只能显示一个
            if (!animating) {
                if (isMenuShowing()) {
                    toggleMenu(false);
                    clearFileCallbacks();
                } else if (isShareShowing()) {
                    toggleShare(false);
                }
            }

        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener menuLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Records the menu height on the first layout where it is positive, then unregisters.
            // removeOnGlobalLayoutListener exists only from API 16, so on older devices the
            // listener keeps updating the height on every layout.
            if (menuChooseLayout.getHeight() > 0) {
                menuHeight = menuChooseLayout.getHeight();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    menuChooseLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        }
    };

    private ViewTreeObserver.OnGlobalLayoutListener shareLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (shareItemsLayout.getHeight() > 0) {
                shareHeight = shareItemsLayout.getHeight();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    shareItemsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        }
    };

    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

            // Downloads are not handled in the app; the URL goes to an ACTION_VIEW intent so
            // another app can open it. An empty URL is ignored.
            if (!StringUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Uri uri_full = intent.getParcelableExtra("uri_cmd_full");
            if (uri_full != null) {
                String host = uri_full.getHost();
                if ("web".equals(host)) {
                    String pageUrl = uri_full.getQueryParameter("url");
                    if ("config".equals(pageUrl)) {
                        pageUrl = AppContext.getInstance().getSettings().getString(20195, "");
                    }
                    if (StringUtils.isEmpty(pageUrl)) {
                        finish();
                    } else {
                        intent.putExtra("web_js_activity_arg_page_url", pageUrl);
                    }
                }
            }
        }
        // The window is made translucent before super.onCreate sets up the content.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_js_layout;
    }

    @Override
    protected void initView(FrameLayout rootContainer, Bundle savedInstanceState) {
        // Order matters: views must be found before listeners attach to them, and readArguments
        // may build the web view, which is added into webViewContainer.
        initViews();
        bindListeners();
        readArguments();
    }

    private void initViews() {
        titleBar = (MaterialTilteBar) findViewById(R.id.rl_head_title_bar);
        menuChooseLayout = (MenuChooseLayout) findViewById(R.id.menu_choose_container);
        bgFadeView = findViewById(R.id.bg_fade_view);
        loadingView = (AVLoadingIndicatorView) findViewById(R.id.loading_view);
        reloadText = (TextView) findViewById(R.id.tv_reloading);
        webViewContainer = (FrameLayout) findViewById(R.id.js_webview_container);
        shareItemsLayout = (ShareItemsLayout) findViewById(R.id.share_items_container);
        reloadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears loadError and shows the web view right away; a new failure for targetUrl
                // sets it again.
                if (webView != null) {
                    webView.reload();
                    loadError = false;
                    setLoadState(false);
                }
            }
        });
    }

    private void bindListeners() {
        menuChooseLayout.setListener(menuListener);
        bgFadeView.setOnClickListener(maskClickListener);
        menuChooseLayout.getViewTreeObserver().addOnGlobalLayoutListener(menuLayoutListener);
        shareItemsLayout.getViewTreeObserver().addOnGlobalLayoutListener(shareLayoutListener);
        titleBar.setOnBarClickListener(new MaterialTilteBar.OnBarClickListener() {
            @Override
            public void onBackClick(View view) {
                finish();
            }

            @Override
            public void onMenuClick(View view) {

            }
        });
    }

    private void readArguments() {
        Intent intent = getIntent();
        // The extra written by onCreate comes first. With no URL at all, the activity closes.
        targetUrl = intent.getStringExtra("web_js_activity_arg_page_url");
        // a route (beauty://webjs/open?url=...) hands the page over as its query parameter "url"
        if (StringUtils.isEmpty(targetUrl)) targetUrl = intent.getStringExtra("url");
        if (StringUtils.isEmpty(targetUrl)) {
            finish();
        } else {
            // Only the first instance in a process waits for the SDK; later ones go straight to
            // initWebView.
            if (!x5Initialized) {
                initX5Environment();
            } else {
                initWebView();
            }
        }
    }

    private void setFileCallback(ValueCallback<Uri> vc) {
        // The menu opens so the user can pick camera or gallery; the callback stays pending until
        // a result or a cancel.
        fileCallback = vc;
        toggleMenu(true);
    }

    private void setFileCallbacks(ValueCallback<Uri[]> vcs) {
        fileCallbacks = vcs;
        toggleMenu(true);
    }

    /**
     * 处理deepLink
     */
    private boolean handleDeepLink(String data) {
        try {
            JSONObject json = new JSONObject(data);
            String link = json.optString("deepLink");
            if (link == null) {
                return true;
            }
            Uri uri = Uri.parse(link);

            PostInfo postInfo = Router.Companion.getInstance().parse(uri);
            if (postInfo != null) {
                postInfo.dispatch(null, null, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 任务检测方法，判断当前参数任务是否是当前在执行的任务
     *
     * @param task 被检测的任务
     * @return 当前执行任务则返回true，否则false
     */
    private boolean isCurrentAction(BaseTask task) {
        // False whenever nothing is running, so the first request always starts.
        return currentAction != null && currentAction.isSameTask(task);
    }

    /**
     * 移除任务
     */
    private void removeAction(BaseTask action) {
        actions.remove(action);
    }

    /**
     * 设置任务
     */
    private void addAction(BaseTask action) {
        actions.add(action);
    }

    /**
     * 构造调用js方法的字符串
     */
    public String buildInvokeScript(String keyCode, String argument) {
        // Both values are inserted verbatim. Example: keyCode "'getInfo'" and argument {"a":1}
        // give javascript:LMApiCore.invokeWebMethod('getInfo',{"a":1}), which runs in the page
        // when passed to loadUrl.
        String template = "javascript:LMApiCore.invokeWebMethod(%s,%s)";
        String result = String.format(template, keyCode, argument);
        Logger.d(TAG, result + ",argument = %s", argument);
        return result;
    }

    /**
     * 判断menu菜单是否正显示
     */
    private boolean isMenuShowing() {
        return menuChooseLayout != null && menuChooseLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * 判断分享view是否正显示
     */
    private boolean isShareShowing() {
        return shareItemsLayout != null && shareItemsLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * 使用动画显示或隐藏menu 菜单
     */
    private void toggleMenu(boolean show) {
        // No check on animating here; callers decide when a toggle is allowed.
        animateLayout(show, menuHeight, menuChooseLayout);
    }

    /**
     * 使用动画显示或者隐藏分享view
     */
    public void toggleShare(boolean show) {
        animateLayout(show, shareHeight, shareItemsLayout);
        // 关闭分享时若任务类型为2，则取消并移除该任务
        if (!show && currentAction != null && currentAction.getType() == 2) {
            // Clearing currentAction also lets the same share be requested again, because
            // isCurrentAction would otherwise reject it.
            currentAction.cancel();
            removeAction(currentAction);
            currentAction = null;
        }
    }

    /**
     * 执行相关view的动画操作
     *
     * @param show      是否显示
     * @param distance  目标view的高度
     * @param target    目标动画执行的view
     */
    private void animateLayout(final boolean show, final int distance, final View target) {

        // Animates from 0 to distance over 200 ms. When showing, bottomMargin goes from -distance
        // to 0, so the view slides up from below, and mask alpha is value/(2*distance), from 0 to
        // 0.5. Example with distance 300: at value 150, margin is -150 and alpha 0.25. Hiding runs
        // the reverse: margin 0 to -300 and alpha 0.5 to 0.
        final ValueAnimator animator = ValueAnimator.ofFloat(0, distance);
        animator.setTarget(target);
        animating = true;
        if (show) {
            // The target and mask become visible before the first frame so updates are drawn; the
            // mask starts fully transparent.
            target.setVisibility(View.VISIBLE);
            bgFadeView.setVisibility(View.VISIBLE);
            bgFadeView.setAlpha(0);
        }
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            /**
             * 动画刷新的监听回调
             **/
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                if (show) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) target.getLayoutParams();
                    params.bottomMargin = (int) ((float) valueAnimator.getAnimatedValue() - distance);
                    target.setLayoutParams(params);
                    //设置蒙层的透明度，基准值为0.5
                    bgFadeView.setAlpha((float) valueAnimator.getAnimatedValue() / (distance << 1));
                } else {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) target.getLayoutParams();
                    params.bottomMargin = -(int) (float) valueAnimator.getAnimatedValue();
                    target.setLayoutParams(params);
                    bgFadeView.setAlpha((distance - (float) valueAnimator.getAnimatedValue()) / (distance << 1));
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The end step is skipped if the activity is finishing. Otherwise, showing pins
                // the margin to 0 and alpha to 0.5 to undo int rounding, and hiding sets both
                // views GONE, which isMenuShowing and isShareShowing check.
                if (!isFinishing()) {
                    animating = false;
                    if (show) {
                        // 如果显示则设定正常的margin进行校准
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) target.getLayoutParams();
                        params.bottomMargin = 0;
                        target.setLayoutParams(params);
                        bgFadeView.setAlpha(0.5f);
                    } else {
                        target.setVisibility(View.GONE);
                        bgFadeView.setVisibility(View.GONE);
                    }
                }
            }
        });
        animator.setDuration(200).start();
    }

    /**
     * 清楚接收文件的回调
     */
    private void clearFileCallbacks() {
        // A null value tells the page the pick was cancelled. Each reference is dropped after use
        // so it is never answered twice.
        if (fileCallbacks != null) {
            fileCallbacks.onReceiveValue(null);
            fileCallbacks = null;
        } else if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    /**
     * 设置页面加载成功或者失败的显示，true为加载失败
     */
    void setLoadState(boolean state) {
        // Needs webView to be non-null. Its callers are web view callbacks and the reload click,
        // which checks first.
        if (state) {
            reloadText.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        } else {
            reloadText.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // An open panel is closed first, and a pending chooser is cancelled; back leaves the page
        // only when neither panel is open.
        if (isMenuShowing()) {
            toggleMenu(false);
            clearFileCallbacks();
        } else if (isShareShowing()) {
            toggleShare(false);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Every unfinished task is cancelled when the activity is destroyed.
        for (BaseTask action : actions) {
            action.cancel();
        }
        actions.clear();
    }

    // 调用camera拍照获取图片
    private void openCamera() {
        // The photo path is stored in cameraImagePath before launch. With EXTRA_OUTPUT set, the
        // camera writes to that file, and onActivityResult rebuilds the URI from the path.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go

            Uri photoURI = null;
            try {
                File photoFile = createImageFile();
                if (photoFile == null) {
                    // With no directory to save into, the pending chooser is answered with null
                    // instead of starting the camera.
                    clearFileCallbacks();
                    return;
                }
                photoURI = FileUriUtil.getUriForFile(photoFile);
            } catch (IOException e) {
                // On an IOException photoURI stays null, and the camera is still started.
                e.printStackTrace();
            }

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

            startActivityForResult(takePictureIntent, REQ_CODE_CAMERA);
        }
    }

    // 调用相册获取图片
    private void openGallery() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        // Accepts any image type; the chooser has no title.
        startActivityForResult(Intent.createChooser(i, null), REQ_CODE_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Other request codes belong to other flows and are left alone.
        if (requestCode != REQ_CODE_CAMERA && requestCode != REQ_CODE_GALLERY) {
            return;
        }

        // A cancelled or failed pick answers the page with null.
        if (resultCode != RESULT_OK) {// 未成功时重置callback
            clearFileCallbacks();
            return;
        }

        if (fileCallback == null && fileCallbacks == null) {
            return;
        }
        // This value is used only for a single-file gallery pick; the camera case rebuilds the URI
        // from cameraImagePath.
        Uri result = intent == null ? null : intent.getData();
        if (fileCallbacks != null) {
            deliverFileResult(requestCode, intent);
        } else if (fileCallback != null) {
            result = requestCode == REQ_CODE_CAMERA ? FileUriUtil.getUriForFile(new File(cameraImagePath)) : result;
            fileCallback.onReceiveValue(result);
            fileCallback = null;
        }
    }

    private void deliverFileResult(int requestCode, Intent intent) {
        // Example: a camera result with fileCallbacks set gives new Uri[]{uri of cameraImagePath},
        // and a gallery result wraps intent.getData().
        if (fileCallbacks == null) {
            return;
        }
        Uri result = null;
        if (requestCode == REQ_CODE_CAMERA) {
            result = FileUriUtil.getUriForFile(new File(cameraImagePath));
        } else if (requestCode == REQ_CODE_GALLERY) {
            result = intent.getData();
        }
        fileCallbacks.onReceiveValue(new Uri[]{result});
        fileCallbacks = null;
    }

    /**
     * Creates an image file for storing the camera photos.
     *
     * @return the created file, or null if the directory could not be created
     */
    private File createImageFile() throws IOException {
        // Creates PHOTO_DIR if it is missing. The name is the current time in milliseconds plus
        // ".jpg", and only the path is made; the camera creates the file.
        File appDir = new File(AppConfig.PHOTO_DIR);
        if (!appDir.exists() && !appDir.mkdirs()) {
            Logger.e(TAG, "mkdirs error");
            return null;
        }
        String path = AppConfig.PHOTO_DIR + "/" + System.currentTimeMillis() + ".jpg";
        File f = new File(path);
        cameraImagePath = f.getAbsolutePath();
        return f;
    }

    /**
     * 对s参数替换对应字符传，此处主要是web页面需要用户的基本资料时可以直接传对应参数值
     */
    private void replaceUrlPlaceholders() {
        if (!StringUtils.isEmpty(targetUrl)) {
            //设置uid
            if (targetUrl.indexOf("__UID__") > 0) {
                String uid = DeviceCompat.getUserId();
                if (!StringUtils.isEmpty(uid)) {
                    targetUrl = targetUrl.replace("__UID__", EncodeUtils.encode(uid));
                } else {
                    targetUrl = targetUrl.replace("__UID__", "null");
                }
            }

            //设置did
            if (targetUrl.indexOf("__DID__") > 0) {
                String did = AppContext.getInstance().getDeviceId();
                if (!StringUtils.isEmpty(did)) {
                    targetUrl = targetUrl.replace("__DID__", did);
                } else {
                    targetUrl = targetUrl.replace("__DID__", "null");
                }
            }

            //设置region
            if (targetUrl.indexOf("__REGION__") > 0) {
                String region = DeviceCompat.getRegion();
                if (!StringUtils.isEmpty(region)) {
                    targetUrl = targetUrl.replace("__REGION__", region);
                } else {
                    targetUrl = targetUrl.replace("__REGION__", "null");
                }
            }

            //设置语言
            if (targetUrl.indexOf("__LAN__") > 0) {
                String lan = DeviceCompat.getLanguage(this);
                if (!StringUtils.isEmpty(lan)) {
                    targetUrl = targetUrl.replace("__LAN__", lan);
                } else {
                    targetUrl = targetUrl.replace("__LAN__", "zh");
                }
            }
            Logger.d(TAG, "final mTargetUrl = " + targetUrl);
        }
    }

    /**
     * Two paths race here: the SDK callback and a 2 s timeout. Whichever runs first sets
     * x5Initialized and builds the web view, and the flag makes the other a no-op, so the page
     * loads even if the SDK never calls back.
     */
    private void initX5Environment() {
        //2s超时处理策略
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!x5Initialized) {
                    x5Initialized = true;
                    initWebView();
                }
            }
        }, 2000);

        // QbSdk.PreInitCallback：预加载x5 内核
        QbSdk.PreInitCallback staCb = new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean state) {
                Logger.d(TAG, "initX5Environment onViewInitFinished is " + state);
                if (!x5Initialized) {
                    x5Initialized = true;
                    initWebView();
                }
            }

            @Override
            public void onCoreInitFinished() {
            }
        };
        QbSdk.initX5Environment(AppContext.getInstance().getContext(), staCb);
    }

    private void initWebView() {
        // The activity may have closed while waiting for init, so then no view is built.
        if (!isFinishing()) {
            webView = new SafeWebView(this);
            // The bridge is registered before loadUrl so the page's scripts can reach it from the
            // start.
            webView.addJavascriptInterface(jsBridge, "LMApiCoreAndroid");
            webView.setWebChromeClient(new WebViewChromeClient());
            webView.setWebViewClient(webViewClient);
            // The user agent gets the suffix "beauty_me_" plus the app version.
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " " + "beauty_me_" + AppContext.getInstance().getAppVersion());
            // Placeholders are filled before loading, so the error callbacks compare request URLs
            // against the final targetUrl.
            replaceUrlPlaceholders();

            webView.setDownloadListener(downloadListener);
            webView.loadUrl(targetUrl);
            webViewContainer.addView(webView);
        }
    }
}
