/*
 * Hosts a web page in a WebView and lets the page drive native features through a JavaScript
 * bridge: sharing an image or a link to five social targets, saving an image to the gallery, and
 * returning a group id to the caller. onCreate rewrites the launching intent's url before base
 * setup runs, and the content and WebView hooks then bind views, listeners, animations, the bridge
 * and a custom chrome client. Bridge calls arrive off the UI thread, so image work runs on a
 * worker thread or in the image loader's callback, and view updates are posted through
 * mainHandler. Page file inputs open a camera-or-gallery menu whose result is routed back to the
 * pending WebView callback from onActivityResult. The cached share url, the written share file and
 * its success flag are shared by the bridge, the share buttons and the loader.
 */
package com.draletro.beauty.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.lemon.faceu.common.bitmap.BitmapUtil;
import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.common.bitmap.FileUriUtil;
import com.lemon.faceu.common.bitmap.IOUtil;
import com.lemon.faceu.common.bitmap.PackageUtil;
import com.lemon.faceu.common.bitmap.Throttle;
import com.lemon.faceu.common.config.FileConfig;
import com.lemon.faceu.common.config.AppConfig;
import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.events.ShareLinkToWeiboEvent;
import com.lemon.faceu.common.events.SharePicToQQEvent;
import com.lemon.faceu.common.events.SharePicToWeiboEvent;
import com.lemon.faceu.common.events.SharePicToWeixinEvent;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.imageloader.ImageLoader;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.draletro.beauty.reporting.event.EventChannel;
import com.draletro.beauty.stats.EventReporter;
import com.draletro.beauty.uimodule.util.DisplayUtils;
import com.draletro.beauty.uimodule.view.TitleBar;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Share targets are identified by ints throughout, matching the shareToPlatform switch: 0 wechat,
 * 1 circle, 2 qq, 3 qzone, 4 sina; -1 means load and cache the image without sharing.
 */
public class DeepLinkWebViewActivity extends WebViewActivity {

    /**
     * Pending file request from onShowFileChooser; it is held until the chooser result or a cancel
     * answers it, then cleared so each request is answered once.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Single-Uri request from the openFileChooser overloads; onActivityResult and
     * cancelFileChooser check filePathCallback first, so this one is answered only when that one
     * is null.
     */
    private ValueCallback legacyFilePathCallback;
    /**
     * The two request codes let onActivityResult tell a camera capture (12) from a gallery pick
     * (11) and ignore every other result.
     */
    private static final int CREATE_PICTURE_REQUEST_CODE = 12;
    private static final int CREATE_PICTURE_FROM_LOCAL_REQUEST_CODE = 11;
    private String capturePath;

    private View shareLayout;
    private View webViewContainer;

    /**
     * File the share image is written to; all image share events point at it unless qzone gets its
     * own copy, which is made from it.
     */
    private String shareCachePath = AppConfig.cacheDir + "/file_share_cache.jpg";
    /**
     * Image source from the page's last share call, either an http url or inline image data; the
     * share listeners compare it with cachedShareUrl.
     */
    private String shareUrl = null;
    /**
     * Bitmap last written to shareCachePath; createThumbnail scales it for the wechat and circle
     * events.
     */
    private Bitmap thumbBitmap;
    /**
     * Install flags filled in setupWebSettings and read by the share listeners to choose between
     * sharing and a not-installed toast.
     */
    private Boolean weiboInstalled;
    private Boolean qqInstalled;
    private Boolean wechatInstalled;

    private ImageView wechatShareButton;
    private View wechatProgress = null;
    private ImageView circleShareButton;
    private View circleProgress = null;
    private ImageView qqShareButton;
    private View qqProgress = null;
    private ImageView qzoneShareButton;
    private View qzoneProgress = null;
    private ImageView sinaShareButton;
    private View sinaProgress = null;

    /**
     * Created with the looper of the thread that constructs the activity, the UI thread, so
     * runnables posted from worker threads or bridge calls run where views may be touched.
     */
    private Handler mainHandler = new Handler(Looper.myLooper());
    /**
     * Absolute path of the latest camera output file; both result paths turn it into the Uri
     * returned for a camera request.
     */
    private String capturePathAbsolute = null;

    /**
     * True when the last saveBitmapAsPng to shareCachePath succeeded; together with cachedShareUrl
     * it decides whether a share can skip reloading the image.
     */
    private boolean thumbReady = false;
    private String unusedUrl = null;
    /**
     * Source url whose image currently sits in shareCachePath.
     */
    private String cachedShareUrl = null;
    private View menuLayout = null;
    private View menuShadeView = null;
    private TextView menuTextView = null;
    private TextView menuTextSecondView = null;
    private TextView menuCancelView = null;
    private ProgressBar progressBar = null;
    private TitleBar titleBar = null;
    private View shareShadeView = null;
    /**
     * Path of the last qzone-specific copy, or null when the copy failed; shareToPlatform(3) falls
     * back to shareCachePath on null.
     */
    private String qzoneImagePath = null;
    /**
     * Keeps the user-agent suffix from being appended twice if initWebView runs again.
     */
    private boolean userAgentSet = false;

    /**
     * Page url and topic from the page's share call; the sina listener joins them into the link
     * text, and the topic starts as empty so the join never begins with "null".
     */
    private String sharePageUrl = null;
    private String shareTopic = "";

    private Animation menuEnterAnim;
    private Animation menuExitAnim;

    /**
     * Last decoded inline image and the hash of its source, so repeated non-http loads of the same
     * data skip decoding.
     */
    private String cachedThumbKey = "";
    private Bitmap cachedThumb = null;

    private Animation shareEnterAnim;
    private Animation shareExitAnim;

    /**
     * Rewrites the launching intent before super.onCreate so base setup already sees the resolved
     * url. For a command uri with host "web", its url query parameter is used, and the literal
     * "config" is replaced by the settings string stored under key 20195. An empty result finishes
     * the activity, though super.onCreate still runs because every Activity must call it. Example:
     * url=config with an empty setting finishes; url=X stores X under "param2".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent originIntent = getIntent();
        if (originIntent.getExtras() != null) {
            Uri uri = originIntent.getParcelableExtra("uri_cmd_full");
            if (uri != null && "web".equals(uri.getHost())) {
                String urlFromIntent = uri.getQueryParameter("url");
                if ("config".equals(urlFromIntent)) {
                    urlFromIntent = com.lemon.faceu.common.core.AppContext.getInstance().getSettings().getString(20195, "");
                }

                if (StringUtils.isEmpty(urlFromIntent)) {
                    finish();
                } else {
                    originIntent.putExtra("param2", urlFromIntent);
                }
            }
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * The base content must be inflated first so findViewById resolves, and bindViews must precede
     * bindClickListeners, which dereferences the bound views.
     */
    @Override
    protected void initContentView(FrameLayout contentFrame, Bundle savedInstanceState) {
        super.initContentView(contentFrame, savedInstanceState);
        bindViews();
        bindClickListeners();
        initAnimations();
        disableJsOnOldSdk();
    }

    /**
     * Below API 17 the page loses JavaScript, so the LMApiCore bridge and scripted share or save
     * cannot run; a long toast tells the user.
     */
    private void disableJsOnOldSdk() {
        // disable js if sdk version is lower than 17
        if (Build.VERSION.SDK_INT < 17) {
            Toast.makeText(this, "系统版本过低，不支持该功能", Toast.LENGTH_LONG).show();
            webView.getSettings().setJavaScriptEnabled(false);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_deeplink_web_view;
    }

    private void bindClickListeners() {

        // Consumes every touch on the share panel so taps do not fall through to the page
        // underneath.
        shareLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // Cancel and the shade both close the chooser and answer the pending file request with
        // null, so the page's file input is released without a file.
        menuCancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideChooserMenu();
                cancelFileChooser();
            }
        });

        menuShadeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideChooserMenu();
                cancelFileChooser();
            }
        });

        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Tapping the shade outside the share panel slides the panel out.
        shareShadeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setShareMenuVisible(false);
            }
        });

        // The five listeners are field initializers, so they already exist when this runs.
        qqShareButton.setOnClickListener(qqClickListener);
        qzoneShareButton.setOnClickListener(qzoneClickListener);
        wechatShareButton.setOnClickListener(wechatClickListener);
        circleShareButton.setOnClickListener(circleClickListener);
        sinaShareButton.setOnClickListener(sinaClickListener);
    }

    /**
     * Turns JavaScript on, exposes JsBridge to the page as LMApiCore and installs the chrome
     * client that handles file choosers, progress and titles. It then records whether the three
     * share packages are installed and forces software rendering on API 11 and up.
     */
    private void setupWebSettings() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(), "LMApiCore");
        webView.setWebChromeClient(new ReWebChomeClient());

        qqInstalled = PackageUtil.isPackageInstalled(this, "com.tencent.mobileqq");
        wechatInstalled = PackageUtil.isPackageInstalled(this, "com.tencent.mm");
        weiboInstalled = PackageUtil.isPackageInstalled(this, "com.sina.weibo");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Example: a base agent "A" becomes "A FaceU/" followed by the app version, once per
        // activity.
        if (!userAgentSet) {
            webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " FaceU/" + com.lemon.faceu.common.core.AppContext.getInstance().getAppVersion());
            userAgentSet = true;
        }
    }

    /**
     * Base WebView setup runs first so these settings are applied on top of it.
     */
    @Override
    public void initWebView() {
        super.initWebView();
        setupWebSettings();
    }

    /**
     * Finds every view later code dereferences; the shared header is hidden and the title bar
     * found under rl_head_title_bar is used instead.
     */
    private void bindViews() {
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }

        shareLayout = findViewById(R.id.layout_share);
        webViewContainer = findViewById(R.id.activity_web_view);
        // webViewContainer must already be assigned because setShareMenuVisible toggles its
        // enabled state; when shareLayout is not VISIBLE this call changes nothing, otherwise it
        // plays the exit animation, which ends with GONE.
        setShareMenuVisible(false);
        wechatShareButton = (ImageView)findViewById(R.id.iv_share_to_wechat);
        circleShareButton = (ImageView)findViewById(R.id.iv_share_to_circle);
        sinaShareButton = (ImageView)findViewById(R.id.iv_share_to_sina);
        qqShareButton = (ImageView)findViewById(R.id.iv_share_to_qq);
        qzoneShareButton = (ImageView)findViewById(R.id.iv_share_to_qzone);
        wechatProgress = findViewById(R.id.pb_wechat_share);
        circleProgress = findViewById(R.id.pb_circle_share);
        qqProgress = findViewById(R.id.pb_qq_share);
        qzoneProgress = findViewById(R.id.pb_qzone_share);
        sinaProgress = findViewById(R.id.pb_sina_share);

        menuLayout = findViewById(R.id.menu_layout);
        menuTextView = (TextView) findViewById(R.id.menu_text_tv);
        menuTextSecondView = (TextView) findViewById(R.id.menu_text_second_tv);
        menuCancelView = (TextView) findViewById(R.id.menu_cancle_tv);
        menuShadeView = findViewById(R.id.menu_shade_view);

        progressBar = (ProgressBar)findViewById(R.id.pb_head_title);

        DisplayUtils.setImmersive(false);

        findViewById(R.id.title_bar).setVisibility(View.GONE);

        titleBar = (TitleBar)findViewById(R.id.rl_head_title_bar);
        shareShadeView = findViewById(R.id.layout_share_shade);

        // push the title bar below the status bar
        int statusBarHeight = StringUtils.getStatusBarHeight(DeepLinkWebViewActivity.this);
        // Only a positive status bar height moves the title bar; the cast requires the title bar's
        // parent to be a LinearLayout.
        if (statusBarHeight > 0) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)titleBar.getLayoutParams();
            layoutParams.topMargin = statusBarHeight;
            titleBar.setLayoutParams(layoutParams);
        }
    }

    /**
     * Menu and share panel use the same slide-up and slide-down resources at 200 ms, loaded as
     * separate Animation instances so each carries its own listener.
     */
    private void initAnimations() {
        menuEnterAnim = AnimationUtils.loadAnimation(this, R.anim.anim_vertical_up_enter);
        menuExitAnim = AnimationUtils.loadAnimation(this, R.anim.anim_vertical_down_exit);
        menuEnterAnim.setDuration(200);
        menuExitAnim.setDuration(200);
        // Menu items are unclickable while the menu slides in; the shade appears and clicks return
        // only when the slide ends, so a tap cannot land mid-animation.
        menuEnterAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setMenuClickable(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (menuShadeView != null) {
                    menuShadeView.setVisibility(View.VISIBLE);
                }
                setMenuClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // On exit the shade disappears and clicks stop at once; the end callback is the only place
        // the menu becomes GONE, after its animation is cleared.
        menuExitAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (menuShadeView != null) {
                    menuShadeView.setVisibility(View.INVISIBLE);
                }
                setMenuClickable(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (menuLayout != null) {
                    menuLayout.clearAnimation();
                    menuLayout.setVisibility(View.GONE);
                }

                setMenuClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        shareEnterAnim = AnimationUtils.loadAnimation(this, R.anim.anim_vertical_up_enter);
        shareExitAnim = AnimationUtils.loadAnimation(this, R.anim.anim_vertical_down_exit);
        shareEnterAnim.setDuration(200);
        shareExitAnim.setDuration(200);
        // The share shade stays hidden during the slide-in and appears when it ends.
        shareEnterAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (shareShadeView != null) {
                    shareShadeView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (shareShadeView != null) {
                    shareShadeView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // shareLayout becomes GONE only here, so isShareMenuShowing still reports true during the
        // 200 ms exit.
        shareExitAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (shareShadeView != null) {
                    shareShadeView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (shareLayout != null) {
                    shareLayout.clearAnimation();
                    shareLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Returns without change when any of the four menu views is null, so animation callbacks never
     * touch an unbound view.
     */
    private void setMenuClickable(boolean bEnable) {
        if (menuShadeView == null || menuTextView == null || menuTextSecondView == null || menuCancelView == null) {
            return;
        }

        menuShadeView.setClickable(bEnable);
        menuTextView.setClickable(bEnable);
        menuTextSecondView.setClickable(bEnable);
        menuCancelView.setClickable(bEnable);
    }

    /**
     * Back closes the topmost layer first: the share panel, then the chooser menu, whose pending
     * file request is answered with null, and only then the activity.
     */
    @Override
    public void onBackPressed() {

        if (isShareMenuShowing()) {
            setShareMenuVisible(false);
        } else {
            if (menuLayout.getVisibility() == View.VISIBLE) {
                hideChooserMenu();
                cancelFileChooser();
            } else {
                finish();
            }
        }
    }

    /**
     * Acts only when the current visibility differs from the request. Showing sets VISIBLE before
     * the slide-in starts, disables the page container and restores share-button clicks; hiding
     * only starts the exit animation and re-enables the container, leaving GONE to the animation's
     * end.
     */
    private void setShareMenuVisible(boolean visible) {
        if (((shareLayout.getVisibility() == View.VISIBLE) != visible)) {
            if (visible) {
                shareLayout.setVisibility(View.VISIBLE);
                shareLayout.startAnimation(shareEnterAnim);
                webViewContainer.setEnabled(false);
                enableShareButtons();
            } else {
                shareLayout.startAnimation(shareExitAnim);
                webViewContainer.setEnabled(true);
            }
        }
    }

    private boolean isShareMenuShowing() {
        return shareLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Copies thumbBitmap, scales it to height 200 keeping its aspect ratio, asks
     * compressBitmapToRange for a JPEG with a 30 * 1024 = 30720 byte target, and decodes those
     * bytes into the returned Bitmap. Example: a 1080x1920 source gives scale 9.6 and width 112
     * (1080 / 9.6 = 112.5, truncated). Returns null when nothing has been cached for sharing.
     */
    Bitmap createThumbnail() {

        if (thumbBitmap == null) {
            return null;
        }

        // scale down to a height of 200 and compress to about 30 KB
        byte[] thumbnailBytes;
        Bitmap thumbnailBitmap = thumbBitmap.copy(Bitmap.Config.ARGB_8888, true);

        final int expectedHeight = 200;

        float scale = (float)thumbBitmap.getHeight() / expectedHeight;
        int width = (int)((float)thumbBitmap.getWidth() / scale);
        thumbnailBitmap = BitmapUtil.scaleBitmap(thumbnailBitmap, width, (double) expectedHeight);

        thumbnailBytes = BitmapUtil.compressBitmapToRange(thumbnailBitmap, Bitmap.CompressFormat.JPEG, 30 * 1024, 0);

        Logger.i(TAG, "thumb size: " + thumbnailBytes.length);
        return BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
    }

    /**
     * Stores the request so onActivityResult can answer it, then opens the camera-or-gallery menu.
     */
    private void onFileChooserRequested(ValueCallback<Uri[]> filePathCallback) {
        this.filePathCallback = filePathCallback;
        showImageChooser();
    }

    private void onLegacyFileChooserRequested(ValueCallback<Uri> filePathCallback) {
        this.legacyFilePathCallback = filePathCallback;
        showImageChooser();
    }

    private void showImageChooser() {
        showChooserMenu();
    }

    /**
     * Texts and item actions are set on every show; the shade stays hidden until the enter
     * animation ends and shows it.
     */
    private void showChooserMenu() {

        menuLayout.clearAnimation();
        menuLayout.setVisibility(View.VISIBLE);
        menuTextView.setText("拍摄");
        menuTextSecondView.setText("从手机相册选择");

        // The pending file request stays open after the menu hides; onActivityResult answers it
        // once the camera or gallery returns.
        menuTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCamera();
                hideChooserMenu();
            }
        });

        menuTextSecondView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openGallery();
                hideChooserMenu();
            }
        });

        if (menuShadeView != null) {
            menuShadeView.setVisibility(View.INVISIBLE);
        }
        menuLayout.startAnimation(menuEnterAnim);
    }

    /**
     * The exit animation starts only when Throttle.isThrottled(500) returns false; otherwise the
     * menu is left as it is.
     */
    private void hideChooserMenu() {
        if (!Throttle.isThrottled(500)) {
            menuLayout.startAnimation(menuExitAnim);
        }
    }

    /**
     * Runs only when some app can handle image capture; the file from createCaptureFile is passed
     * as EXTRA_OUTPUT so the photo is written to capturePathAbsolute rather than returned in the
     * result intent.
     */
    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            Uri capturePathUri = null;
            try {
                capturePathUri = FileUriUtil.getUriForFile(createCaptureFile());
            } catch (IOException e) {
                e.printStackTrace();
            }
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturePathUri);
            startActivityForResult(takePictureIntent, CREATE_PICTURE_REQUEST_CODE);
        }
    }

    /**
     * Asks for any image content through the system chooser with no title.
     */
    private void openGallery() {
        Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
        getAlbum.setType("image/*");
        startActivityForResult(Intent.createChooser(getAlbum, null), CREATE_PICTURE_FROM_LOCAL_REQUEST_CODE);
    }

    /**
     * Creates the cache folder if needed and names the file from the current time in milliseconds
     * plus ".jpg", so each capture gets a new file; the absolute path is kept for the result
     * handler.
     */
    private File createCaptureFile() throws IOException {
        File path = new File(AppConfig.cacheDir);
        if (!path.exists()) {
            path.mkdirs();
        }
        capturePath = AppConfig.cacheDir + "/" + System.currentTimeMillis() + ".jpg";
        File image = new File(capturePath);
        capturePathAbsolute = image.getAbsolutePath();
        return image;
    }

    /**
     * Handles only codes 11 and 12, and any result other than RESULT_OK answers the pending
     * request with null. A camera result is read from capturePathAbsolute because the photo went
     * to the EXTRA_OUTPUT file; a gallery result comes from data.getData(). The newer array
     * callback takes precedence, and whichever callback is answered is then cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode != CREATE_PICTURE_REQUEST_CODE && requestCode != CREATE_PICTURE_FROM_LOCAL_REQUEST_CODE) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            cancelFileChooser();
            return;
        }

        if (legacyFilePathCallback == null && filePathCallback == null) {
            return;
        }

        // This uri is used only by the single-Uri path; deliverFileChooserResult reads the intent
        // itself.
        Uri uri = null;
        if (data != null && resultCode == Activity.RESULT_OK) {
            uri = data.getData();
        }

        if (filePathCallback != null) {
            deliverFileChooserResult(requestCode, data);
        } else if (legacyFilePathCallback != null) {
            if (requestCode == CREATE_PICTURE_REQUEST_CODE) {
                uri = FileUriUtil.getUriForFile(new File(capturePathAbsolute));
            }
            legacyFilePathCallback.onReceiveValue(uri);
            legacyFilePathCallback = null;
        }
    }

    /**
     * Wraps the chosen Uri in a one-element array, the form the onShowFileChooser callback takes,
     * then clears the field so the request is answered once.
     */
    private void deliverFileChooserResult(int requestCode, Intent data) {

        if (filePathCallback == null) {
            return;
        }

        Uri uri = null;
        if (requestCode == CREATE_PICTURE_REQUEST_CODE) {
            uri = FileUriUtil.getUriForFile(new File(capturePathAbsolute));
        } else if (requestCode == CREATE_PICTURE_FROM_LOCAL_REQUEST_CODE) {
            uri = data.getData();
        }
        filePathCallback.onReceiveValue(new Uri[]{uri});
        filePathCallback = null;
    }

    /**
     * -1 marks a plain load: the image is cached or saved, but no share is dispatched.
     */
    private void loadH5Picture(final String url, final boolean forShare) {
        loadAndHandleImage(url, forShare, -1);
    }

    // forShare: cache the image for sharing, otherwise save it to the gallery
    private void loadAndHandleImage(final String url, final boolean forShare, final int platform) {

        // A real share target makes all five buttons unclickable for the whole load;
        // shareToPlatform and onShareFailed restore them.
        if (platform != -1) {
            disableShareButtons();
        }

        if (StringUtils.isEmpty(url)) {
            return;
        }

        // Anything not starting with "http" is treated as inline image data and decoded by
        // decodeBase64Bitmap on a new thread; http urls go through the image loader below.
        if (!url.startsWith("http")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }

                    // The hash of the whole data string is the cache key, so sharing the same data
                    // twice reuses cachedThumb unless that bitmap was recycled.
                    String thumbKey = DeviceInfo.hash(url);

                    Bitmap targetBitmap;
                    if (thumbKey.equals(cachedThumbKey) && cachedThumb != null && !cachedThumb.isRecycled()) {
                        // if url is same as before and cachedThumb is available, use cachedThumb
                        targetBitmap = cachedThumb;
                    } else {
                        targetBitmap = BitmapUtil.decodeBase64Bitmap(url);
                        if (targetBitmap != null) {
                            cachedThumb = targetBitmap;
                            cachedThumbKey = thumbKey;
                        }
                    }

                    // Save branch: JPEG into the folder from createSavePath; on success it reports
                    // save_h5_picture and asks the media scanner to index the file. The toast is
                    // posted because this runs off the UI thread.
                    if (!forShare) {
                        final String savePath = createSavePath();
                        final boolean ret = BitmapUtil.saveBitmap(targetBitmap, new File(savePath),
                                Bitmap.CompressFormat.JPEG);
                        final String msg = ret ? "保存成功" : "保存失败,请重试";
                        if (ret) {
                            reportEvent("save_h5_picture", null, null);
                            IOUtil.scanFileToMediaStore(AppContext.getInstance().getContext(), savePath);
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast(msg);
                            }
                        });
                    } else {
                        // Rewrites the share file only when the url changed or the last write
                        // failed, and thumbReady records whether this write succeeded. Example:
                        // sharing one url twice after a successful first write writes the file
                        // once.
                        if (cachedShareUrl == null || !cachedShareUrl.equals(url) || !thumbReady) {
                            thumbReady = BitmapUtil.saveBitmapAsPng(targetBitmap, shareCachePath);
                            thumbBitmap = targetBitmap;
                            cachedShareUrl = url;
                        }
                        // -1, used by the page's share call, stops after caching; otherwise the
                        // share or the failure handling is posted to the UI thread.
                        if (platform != -1) {
                            if (thumbReady) {
                                // qzone gets its own copy of the share file before dispatch;
                                // copyToQzoneFile sets qzoneImagePath, which shareToPlatform(3)
                                // reads.
                                if (platform == 3) {
                                    copyToQzoneFile(shareCachePath);
                                }
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        shareToPlatform(platform);
                                    }
                                });
                            } else {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onShareFailed(platform);
                                    }
                                });
                            }
                        }
                    }
                }
            }).start();
        } else {
            // Mirrors the inline branch with the loader's bitmap, minus the cachedThumb lookup.
            com.lemon.faceu.common.image.ImageLoaderManager.getInstance().load(url, FileConfig.getDefault(), new ImageLoader.Callback() {
                @Override
                public void onLoaded(final String url, final Bitmap bitmap) {

                    // Nothing is saved or shared once the activity is finishing.
                    if (isFinishing()) {
                        return;
                    }

                    if (!forShare) {
                        final String savePath = createSavePath();
                        final boolean ret = BitmapUtil.saveBitmap(bitmap, new File(savePath),
                                Bitmap.CompressFormat.JPEG);
                        final String msg = ret ? "保存成功" : "保存失败,请重试";
                        if (ret) {
                            reportEvent("save_h5_picture", null, null);
                            IOUtil.scanFileToMediaStore(AppContext.getInstance().getContext(), savePath);
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showToast(msg);
                            }
                        });
                    } else {
                        if (cachedShareUrl == null || !cachedShareUrl.equals(url) || !thumbReady) {
                            thumbReady = BitmapUtil.saveBitmapAsPng(bitmap, shareCachePath);
                            thumbBitmap = bitmap;
                            cachedShareUrl = url;
                        }
                        if (platform != -1) {
                            if (thumbReady) {
                                if (platform == 3) {
                                    copyToQzoneFile(shareCachePath);
                                }
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        shareToPlatform(platform);
                                    }
                                });
                            } else {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onShareFailed(platform);
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * The folder from IOUtil.getSaveDir(false) is created if missing, and the name from
     * generateBeautyFileName gets a ".jpg" suffix.
     */
    private String createSavePath() {
        String fileName = IOUtil.generateBeautyFileName();
        String folderPath = IOUtil.getSaveDir(false);
        StringUtils.ensureDir(folderPath);

        return folderPath + "/" + fileName + ".jpg";
    }

    /**
     * Runs on the UI thread, either from a click or posted by the loader. For the chosen code it
     * reports share_h5_social_media with its shared_where value, hides that target's spinner,
     * re-enables its button and posts the matching share event on EventBus for its subscribers. An
     * unknown code only restores button clicks. The closing enableShareButtons undoes
     * disableShareButtons.
     */
    private void shareToPlatform(int which) {
        if (isFinishing()) {
            return;
        }

        switch (which) {
            case 0: {

                reportEvent("share_h5_social_media", "shared_where", "share_weixin");

                wechatProgress.setVisibility(View.GONE);
                wechatShareButton.setEnabled(true);

                SharePicToWeixinEvent weixinEvent = new SharePicToWeixinEvent();
                weixinEvent.activity = DeepLinkWebViewActivity.this;
                weixinEvent.picPath = shareCachePath;
                // Wechat and circle events carry a thumbnail from createThumbnail and differ only
                // in type, 0 for wechat and 1 for circle; qq and qzone events likewise use types 0
                // and 1.
                weixinEvent.bitmap = createThumbnail();
                weixinEvent.type = 0;
                EventBus.getInstance().post(weixinEvent);
                break;
            }
            case 1: {
                reportEvent("share_h5_social_media", "shared_where", "share_wx_moments");

                circleProgress.setVisibility(View.GONE);
                circleShareButton.setEnabled(true);

                SharePicToWeixinEvent circleEvent = new SharePicToWeixinEvent();
                circleEvent.activity = DeepLinkWebViewActivity.this;
                circleEvent.bitmap = createThumbnail();
                circleEvent.picPath = shareCachePath;
                circleEvent.type = 1;
                EventBus.getInstance().post(circleEvent);
                break;
            }
            case 2: {

                reportEvent("share_h5_social_media", "shared_where", "share_qq");

                qqProgress.setVisibility(View.GONE);
                qqShareButton.setEnabled(true);

                SharePicToQQEvent qqEvent = new SharePicToQQEvent();
                qqEvent.picPath = shareCachePath;
                qqEvent.activity = DeepLinkWebViewActivity.this;
                qqEvent.title = "";
                qqEvent.type = 0;
                EventBus.getInstance().post(qqEvent);
                break;
            }
            case 3: {
                reportEvent("share_h5_social_media", "shared_where", "share_qzone");

                qzoneProgress.setVisibility(View.GONE);
                qzoneShareButton.setEnabled(true);

                SharePicToQQEvent qzoneEvent = new SharePicToQQEvent();
                // Prefers the qzone-specific copy and falls back to the shared file when the copy
                // failed.
                if (qzoneImagePath != null) {
                    qzoneEvent.picPath = qzoneImagePath;
                } else {
                    qzoneEvent.picPath = shareCachePath;
                }
                qzoneEvent.activity = DeepLinkWebViewActivity.this;
                qzoneEvent.title = "";
                qzoneEvent.type = 1;
                EventBus.getInstance().post(qzoneEvent);
                break;
            }
            case 4: {
                reportEvent("share_h5_social_media", "shared_where", "share_weibo");

                sinaProgress.setVisibility(View.GONE);
                sinaShareButton.setEnabled(true);

                SharePicToWeiboEvent weiboEvent = new SharePicToWeiboEvent();
                weiboEvent.picPath = shareCachePath;
                weiboEvent.activity = DeepLinkWebViewActivity.this;
                EventBus.getInstance().post(weiboEvent);
                break;
            }
        }

        enableShareButtons();
    }


    /**
     * Link-only share with no image load: the text is shareTopic directly followed by the url, so
     * topic T and url U give "TU". The spinner and button are reset before the event is posted.
     */
    private void shareTextToWeibo(String url) {
        reportEvent("share_h5_social_media", "shared_where", "share_weibo");

        sinaProgress.setVisibility(View.GONE);
        sinaShareButton.setEnabled(true);

        ShareLinkToWeiboEvent weiboEvent = new ShareLinkToWeiboEvent();
        weiboEvent.activity = DeepLinkWebViewActivity.this;
        weiboEvent.link = shareTopic + url;
        EventBus.getInstance().post(weiboEvent);

        enableShareButtons();
    }

    /**
     * Resets the failed target's spinner and button, restores clicks on all five buttons and shows
     * a long toast.
     */
    private void onShareFailed(int platform) {
        if (isFinishing()) {
            return;
        }

        switch (platform) {
            case 0: {
                wechatProgress.setVisibility(View.GONE);
                wechatShareButton.setEnabled(true);
                break;
            }
            case 1: {
                circleProgress.setVisibility(View.GONE);
                circleShareButton.setEnabled(true);
                break;
            }
            case 2: {
                qqProgress.setVisibility(View.GONE);
                qqShareButton.setEnabled(true);
                break;
            }
            case 3: {
                qzoneProgress.setVisibility(View.GONE);
                qzoneShareButton.setEnabled(true);
                break;
            }
            case 4: {
                sinaProgress.setVisibility(View.GONE);
                sinaShareButton.setEnabled(true);
                break;
            }
        }

        enableShareButtons();
        showShareFailedToast();
    }

    private void showShareFailedToast() {
        Toast.makeText(this, "分享失败，照片不存在", Toast.LENGTH_LONG).show();
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Clickability is toggled on all five buttons together, separately from the per-button enabled
     * flag that the listeners clear; nothing changes if any button is unbound.
     */
    private void disableShareButtons() {
        if (wechatShareButton == null || circleShareButton == null || sinaShareButton == null ||
                qqShareButton == null || qzoneShareButton == null) {
            return;
        }

        wechatShareButton.setClickable(false);
        circleShareButton.setClickable(false);
        sinaShareButton.setClickable(false);
        qqShareButton.setClickable(false);
        qzoneShareButton.setClickable(false);
    }

    private void enableShareButtons() {
        if (wechatShareButton == null || circleShareButton == null || sinaShareButton == null ||
                qqShareButton == null || qzoneShareButton == null) {
            return;
        }

        wechatShareButton.setClickable(true);
        circleShareButton.setClickable(true);
        sinaShareButton.setClickable(true);
        qqShareButton.setClickable(true);
        qzoneShareButton.setClickable(true);
    }

    /**
     * Answers the pending request with null so the page's file input is released; when both are
     * set only the newer array callback is answered.
     */
    private void cancelFileChooser() {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        } else if (legacyFilePathCallback != null) {
            legacyFilePathCallback.onReceiveValue(null);
            legacyFilePathCallback = null;
        }
    }

    /**
     * Copies the share file to a fresh cacheDir/qzone followed by the current milliseconds and
     * ".jpg"; on IOException the path is reset to null so shareToPlatform(3) uses shareCachePath.
     */
    private void copyToQzoneFile(String originPath) {

        qzoneImagePath = AppConfig.cacheDir + "/qzone" + System.currentTimeMillis() + ".jpg";

        try {

            IOUtil.copyFile(new File(originPath),
                    new File(qzoneImagePath));
        } catch (IOException e) {
            Logger.e(TAG, e.toString());
            qzoneImagePath = null;
        }
    }

    /**
     * Shares at once when the share file is ready for the current shareUrl; otherwise it shows the
     * spinner, disables the button and loads the image with platform 2.
     */
    View.OnClickListener qqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (qqInstalled) {
                if (cachedShareUrl != null && cachedShareUrl.equals(shareUrl) && thumbReady) {
                    shareToPlatform(2);
                } else {
                    qqProgress.setVisibility(View.VISIBLE);
                    qqShareButton.setEnabled(false);
                    loadAndHandleImage(shareUrl, true, 2);
                }
            } else {
                Toast.makeText(DeepLinkWebViewActivity.this, "未安装QQ正式版", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * qzone always goes through the loader, because the copy to a qzone-specific file happens only
     * there for platform 3; the PNG itself is not rewritten when the url is already cached.
     */
    View.OnClickListener qzoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (qqInstalled) {
                qzoneProgress.setVisibility(View.VISIBLE);
                qzoneShareButton.setEnabled(false);
                loadAndHandleImage(shareUrl, true, 3);
            } else {
                Toast.makeText(DeepLinkWebViewActivity.this, "未安装QQ正式版", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Weibo gets the page link built from sharePageUrl and shareTopic, not the image.
     */
    View.OnClickListener sinaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (weiboInstalled) {
                shareTextToWeibo(sharePageUrl);
            } else {
                Toast.makeText(DeepLinkWebViewActivity.this, "未安装微博", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Same pattern as qq with platform 0; both wechat and circle require wechatInstalled.
     */
    View.OnClickListener wechatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (wechatInstalled) {
                if (cachedShareUrl != null && cachedShareUrl.equals(shareUrl) && thumbReady) {
                    shareToPlatform(0);
                } else {
                    wechatProgress.setVisibility(View.VISIBLE);
                    wechatShareButton.setEnabled(false);
                    loadAndHandleImage(shareUrl, true, 0);
                }
            } else {
                Toast.makeText(DeepLinkWebViewActivity.this, "未安装微信", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Same pattern with platform 1, the circle variant of the wechat share.
     */
    View.OnClickListener circleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (wechatInstalled) {
                if (cachedShareUrl != null && cachedShareUrl.equals(shareUrl) && thumbReady) {
                    shareToPlatform(1);
                } else {
                    circleProgress.setVisibility(View.VISIBLE);
                    circleShareButton.setEnabled(false);
                    loadAndHandleImage(shareUrl, true, 1);
                }
            } else {
                Toast.makeText(DeepLinkWebViewActivity.this, "未安装微信", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Builds a one-entry map only when the key is not empty, and either way reports to the TOUTIAO
     * channel. Example: ("save_h5_picture", null, null) uses the overload without a map.
     */
    private void reportEvent(String eventName, String key, String val) {

        Map<String, String> map = null;
        if (!StringUtils.isEmpty(key)) {
            map = new HashMap<>(1);
            map.put(key, val);
        }
        if (map != null) {
            EventReporter.report(eventName, map, new EventChannel[]{EventChannel.TOUTIAO});
        } else {
            EventReporter.report(eventName, EventChannel.TOUTIAO);
        }
    }

    /**
     * Exposed to the page as LMApiCore. The page calls invokeClientMethod with a method name and a
     * JSON string, and a name other than share, save or deepLink, or a null name or param, does
     * nothing. WebView runs these calls on its JavaScript thread rather than the UI thread, so
     * view changes are posted to mainHandler.
     */
    class JsBridge {
        @JavascriptInterface
        public void invokeClientMethod(Object object, String methodName, String methodParam, Object methodCb) {

            String url;
            // share reads fileName as the image source plus pageUrl and topic; a parse failure
            // leaves url null and shows the failure toast. On success the image is cached with
            // platform -1 so buttons can often share at once, and the panel opens on the UI
            // thread.
            if (methodName != null && methodParam != null && methodName.equals("share")) {
                url = null;
                try {
                    JSONObject jsonObject = JSONObject.parseObject(methodParam);
                    url = jsonObject.getString("fileName");
                    sharePageUrl = jsonObject.getString("pageUrl");
                    shareTopic = jsonObject.getString("topic");
                } catch (Exception e) {
                    Logger.e(TAG, "invokeClientMethod exception", e);
                }

                if (StringUtils.isEmpty(shareTopic)) {
                    shareTopic = "";
                }

                if (StringUtils.isEmpty(url)) {
                    showShareFailedToast();
                } else {
                    shareUrl = url;
                    loadH5Picture(shareUrl, true);

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setShareMenuVisible(true);
                        }
                    });
                }
            } else if (methodName != null && methodParam != null && methodName.equals("save")) {

                // save passes the fileName value to the gallery-saving path; an empty value makes
                // loadAndHandleImage return without saving.
                url = null;
                try {
                    JSONObject jsonObject = JSONObject.parseObject(methodParam);
                    url = jsonObject.getString("fileName");
                } catch (Exception e) {
                    Logger.e(TAG, "invokeClientMethod exception", e);
                }
                loadH5Picture(url, false);
            } else if (methodName != null && methodParam != null && methodName.equals("deepLink")) {

                // deepLink returns RESULT_OK with the groupId extra to the caller; the activity
                // finishes even when parsing fails, and then no result is set.
                int groupId = -1;
                try {
                    JSONObject jsonObject = JSONObject.parseObject(methodParam);
                    groupId = jsonObject.getIntValue("groupId");
                    Intent intent = new Intent();
                    intent.putExtra("groupId", groupId);
                    setResult(Activity.RESULT_OK, intent);
                } catch (Exception e) {
                    Logger.e(TAG, "invokeClientMethod exception", e);
                }

                finish();
            }
        }
    }

    public class ReWebChomeClient extends WebChromeClient {

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType){
            onLegacyFileChooserRequested(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            openFileChooser(uploadMsg, acceptType);
        }

        /**
         * Returning true tells WebView the app will answer filePathCallback later, which
         * deliverFileChooserResult or cancelFileChooser does.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            onFileChooserRequested(filePathCallback);
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // At 100 the bar hides; any other value re-shows a hidden bar and sets its progress,
            // so 40 shows the bar at 40.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                if (View.GONE == progressBar.getVisibility()) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            // The page's title replaces the title bar text each time WebView reports one.
            titleBar.setTitle(title);
        }
    }
}
