/*
 * Builds a panel of share targets and carries one click through to a share. setShareData picks
 * which targets buildItems shows and clears any earlier picture. A click goes through
 * performShareClick, which shares at once when the picture file is already on disk; otherwise it
 * records the tag in pendingTag and asks the owner for the picture. The owner answers with
 * setSharePicPath, which completes or fails the waiting share. share turns the tag into an event
 * posted on EventBus, or into a file uri for the listener.
 */
package com.draletro.beauty.uimodule.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lemon.faceu.common.bitmap.BitmapUtil;
import com.lemon.faceu.common.bitmap.FileUriUtil;
import com.lemon.faceu.common.events.ShareLinkToWeiboEvent;
import com.lemon.faceu.common.events.SharePicToQQEvent;
import com.lemon.faceu.common.events.SharePicToWeiboEvent;
import com.lemon.faceu.common.events.SharePicToWeixinEvent;
import com.lemon.faceu.sdk.event.EventBus;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.io.File;

/**
 * Share panel for one picture: a row of platforms chosen by the bits of "key.share.bit.all"
 * (1 WeChat, 2 Moments, 4 QQ, 8 QZone, 16 Weibo) and "more" (the system share). A click asks the
 * owner for the picture (onRequestSharePic) unless it is ready; once setSharePicPath gives it, the
 * picture goes to the platform as a share event (SharePicToWeixinEvent, SharePicToQQEvent,
 * SharePicToWeiboEvent, answered by the share channels; Weibo gets the page link, when there is one,
 * as ShareLinkToWeiboEvent) or, for "more", to onShareUri. A null path
 * shows the owner's error message.
 */
public class ShareItemsLayout extends LinearLayout {
    public static final String KEY_BITS = "key.share.bit.all";
    public static final String KEY_PATH = "key.share.data.path";
    public static final String KEY_URL = "key.share.data.url";
    public static final String KEY_TITLE = "key.share.data.title";

    public static final String TAG_WEIXIN = "weixin";
    public static final String TAG_MOMENTS = "wx_moments";
    public static final String TAG_QQ = "qq";
    public static final String TAG_QZONE = "qzone";
    public static final String TAG_WEIBO = "weibo";
    public static final String TAG_MORE = "more";

    /**
     * TAGS, NAMES and COLORS are parallel: index i answers to bit 1 << i of the bits value, so all
     * three must keep the same order and length.
     */
    private static final String[] TAGS = {TAG_WEIXIN, TAG_MOMENTS, TAG_QQ, TAG_QZONE, TAG_WEIBO};
    private static final int[] NAMES = {R.string.web_share_wechat, R.string.web_share_moments,
            R.string.web_share_qq, R.string.web_share_qzone, R.string.web_share_weibo};
    private static final int[] COLORS = {R.color.web_share_wechat, R.color.web_share_moments,
            R.color.web_share_qq, R.color.web_share_qzone, R.color.web_share_weibo};
    /**
     * 200 × 200, passed as the limit when decoding the thumbnail for TAG_WEIXIN and TAG_MOMENTS.
     */
    private static final int THUMB_SIZE_LIMIT = 200 * 200;

    /**
     * Every call site checks for a null listener first. onShareItemClick comes before any share or
     * picture request. A share that reaches share ends with onShareSuccess, and one that reaches
     * fail ends with onShareFailed.
     */
    public interface OnShareItemsListener {
        void onRequestSharePic();

        void onShareUri(Uri imageUri);

        void showToast(String msg);

        String getErrorMsg();

        void onShareSuccess(String platformName);

        void onShareFailed(String platformName);

        void onShareItemClick(String where);
    }

    public interface OnItemsClickEventListener {
        /** The top margin (dp) of the item with this tag. */
        int getFirstItemTopMargin(String itemTag);
    }

    private final LinearLayout itemsContainer;
    private OnShareItemsListener shareItemsListener;
    private OnItemsClickEventListener itemsClickEventListener;
    private Bundle shareData;
    private String sharePicPath;
    /**
     * Tag of a click still waiting for its picture. Only one is kept, so a second click before the
     * answer replaces the first.
     */
    private String pendingTag;

    public ShareItemsLayout(Context context) {
        this(context, null);
    }

    public ShareItemsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundResource(R.color.web_panel_bg);
        // A clickable root consumes touches that land between items, so they do not reach views
        // behind the panel.
        setClickable(true);
        LayoutInflater.from(context).inflate(R.layout.web_share_items_layout, this, true);
        itemsContainer = (LinearLayout) findViewById(R.id.ll_share_items);
        findViewById(R.id.tv_share_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside an Activity context the cancel button does nothing.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).onBackPressed();
                }
            }
        });
        // 31 is 0b11111, all five platform bits, so a panel without share data shows every target.
        buildItems(31);
    }

    public void setOnShareItemsListener(OnShareItemsListener listener) {
        this.shareItemsListener = listener;
    }

    public void setOnItemsClickEventListener(OnItemsClickEventListener listener) {
        this.itemsClickEventListener = listener;
        // Rebuilding makes the new listener's margins apply to the items already shown, keeping
        // the same bits.
        buildItems(shareData == null ? 31 : shareData.getInt(KEY_BITS, 31));
    }

    /** The share request: platform bits, picture source, page url and title. Resets the picture. */
    public void setShareData(Bundle data) {
        shareData = data;
        // A new request must not reuse the previous picture or complete a click made for the
        // previous data.
        sharePicPath = null;
        pendingTag = null;
        buildItems(data == null ? 31 : data.getInt(KEY_BITS, 31));
    }

    public Bundle getShareData() {
        return shareData;
    }

    /** The local picture to share, or null when it could not be had. */
    public void setSharePicPath(String path) {
        sharePicPath = path;
        // The tag is cleared before sharing, so a second setSharePicPath call does not share
        // twice. Without a waiting tag, the path is only kept for the next click.
        String tag = pendingTag;
        pendingTag = null;
        if (tag == null) {
            return;
        }
        if (path == null) {
            fail(tag);
        } else {
            share(tag, path);
        }
    }

    public String getSharePicPath() {
        return sharePicPath;
    }

    /** Drops a share waiting for its picture (the panel is being closed). */
    public void hide() {
        pendingTag = null;
    }

    /** Acts as a click on the item with this tag. */
    public void performShareClick(String tag) {
        if (shareItemsListener != null) {
            shareItemsListener.onShareItemClick(tag);
        }
        // A cached path is reused only while its file still exists. Otherwise the click waits for
        // the owner to call setSharePicPath.
        if (!TextUtils.isEmpty(sharePicPath) && new File(sharePicPath).exists()) {
            share(tag, sharePicPath);
        } else {
            pendingTag = tag;
            if (shareItemsListener != null) {
                shareItemsListener.onRequestSharePic();
            }
        }
    }

    private void buildItems(int bits) {
        itemsContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < TAGS.length; i++) {
            // Bit i selects TAGS[i]. For example, bits 5 (0b101) gives TAG_WEIXIN and TAG_QQ, and
            // TAG_MORE is then added whatever the bits are.
            if ((bits & (1 << i)) != 0) {
                addItem(inflater, TAGS[i], NAMES[i], COLORS[i]);
            }
        }
        addItem(inflater, TAG_MORE, R.string.web_share_more, R.color.web_title_text);
    }

    private void addItem(LayoutInflater inflater, final String tag, int nameRes, int colorRes) {
        View item = inflater.inflate(R.layout.web_share_item, itemsContainer, false);
        item.setTag(tag);
        ImageView icon = (ImageView) item.findViewById(R.id.iv_share_item_icon);
        icon.setColorFilter(getResources().getColor(colorRes));
        ((TextView) item.findViewById(R.id.tv_share_item_name)).setText(nameRes);
        if (itemsClickEventListener != null) {
            int margin = itemsClickEventListener.getFirstItemTopMargin(tag);
            // The cast needs the icon's parent in web_share_item to be a LinearLayout. The margin
            // arrives in dp and is scaled by density, so 12 at density 3 becomes 36 pixels.
            LayoutParams params = (LayoutParams) icon.getLayoutParams();
            params.topMargin = (int) (margin * getResources().getDisplayMetrics().density);
            icon.setLayoutParams(params);
        }
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performShareClick(tag);
            }
        });
        itemsContainer.addView(item);
    }

    private void fail(String tag) {
        if (shareItemsListener == null) {
            return;
        }
        String msg = shareItemsListener.getErrorMsg();
        // An empty message skips the toast, but onShareFailed is still reported.
        if (!TextUtils.isEmpty(msg)) {
            shareItemsListener.showToast(msg);
        }
        shareItemsListener.onShareFailed(tag);
    }

    private void share(String tag, String path) {
        // Events carry a null activity when the panel sits in a non-Activity context.
        Activity activity = getContext() instanceof Activity ? (Activity) getContext() : null;
        // An empty title is used when there is no share data or no title.
        String title = shareData == null ? "" : shareData.getString(KEY_TITLE, "");
        switch (tag) {
            case TAG_WEIXIN:
            case TAG_MOMENTS: {
                SharePicToWeixinEvent event = new SharePicToWeixinEvent();
                event.activity = activity;
                event.picPath = path;
                event.bitmap = createThumbnail(path);
                // type 0 is the TAG_WEIXIN target and 1 the TAG_MOMENTS one. The branch below uses
                // the same 0/1 split for TAG_QQ and TAG_QZONE.
                event.type = TAG_WEIXIN.equals(tag) ? 0 : 1;
                EventBus.getInstance().post(event);
                break;
            }
            case TAG_QQ:
            case TAG_QZONE: {
                SharePicToQQEvent event = new SharePicToQQEvent();
                event.activity = activity;
                event.picPath = path;
                event.title = title;
                event.type = TAG_QQ.equals(tag) ? 0 : 1;
                EventBus.getInstance().post(event);
                break;
            }
            case TAG_WEIBO: {
                // A web page's link goes to Weibo as the link share, after the title.
                String url = shareData == null ? null : shareData.getString(KEY_URL);
                // With a url, the picture path is not sent. The link is the title and url joined
                // with nothing between them, so title "A" and url "b" give "Ab".
                if (!TextUtils.isEmpty(url)) {
                    ShareLinkToWeiboEvent link = new ShareLinkToWeiboEvent();
                    link.activity = activity;
                    link.link = title + url;
                    EventBus.getInstance().post(link);
                    break;
                }
                SharePicToWeiboEvent event = new SharePicToWeiboEvent();
                event.activity = activity;
                event.picPath = path;
                EventBus.getInstance().post(event);
                break;
            }
            // TAG_MORE and any unknown tag land here and hand the listener a uri for the file from
            // FileUriUtil.
            default:
                if (shareItemsListener != null) {
                    shareItemsListener.onShareUri(FileUriUtil.getUriForFile(new File(path)));
                }
                break;
        }
        // Success is reported once the event is posted or the uri handed over. Nothing here waits
        // for the receiver's outcome.
        if (shareItemsListener != null) {
            shareItemsListener.onShareSuccess(tag);
        }
    }

    private static Bitmap createThumbnail(String path) {
        return BitmapUtil.decodeSampledBitmap(path, THUMB_SIZE_LIMIT, false);
    }
}
