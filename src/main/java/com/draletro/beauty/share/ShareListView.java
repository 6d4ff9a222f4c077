/*
 * Builds a horizontal row of TextView items, one for each ShareChannel passed to
 * setShareItemList(). Each item is labelled by labelOf() from the channel's ShareType and tagged
 * with the type's name. The row is cleared and rebuilt from scratch on every call. A tap hands the
 * item's channel to whatever ShareClickListener is set at that moment.
 */
package com.draletro.beauty.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lemon.share.ShareChannel;
import com.lemon.share.ShareType;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of share channels, one labelled item per channel.
 */
public class ShareListView extends LinearLayout {

    public interface ShareClickListener {
        void onItemClick(ShareChannel shareChannel);
    }

    private final List<ShareChannel> channels = new ArrayList<>();
    private ShareClickListener clickListener;

    public ShareListView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public ShareListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setShareClickListener(ShareClickListener listener) {
        clickListener = listener;
    }

    /**
     * Clearing happens before the null check, so passing null empties both the list and the row.
     */
    public void setShareItemList(List<ShareChannel> list) {
        channels.clear();
        removeAllViews();
        if (list == null) {
            return;
        }
        channels.addAll(list);
        for (final ShareChannel channel : channels) {
            TextView item = new TextView(getContext());
            item.setText(labelOf(channel.getShareType()));
            item.setGravity(Gravity.CENTER);
            item.setTextColor(getResources().getColor(android.R.color.white));
            // The tag is the enum constant's name, so an item can be looked up with
            // findViewWithTag(type.name()).
            item.setTag(channel.getShareType().name());
            // Converts 12dp to pixels and truncates. A density of 3.0 gives 36 px and a density of
            // 1.5 gives 18 px.
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            item.setPadding(pad, pad, pad, pad);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after the list still works.
                    // With no listener set, taps are ignored.
                    if (clickListener != null) {
                        clickListener.onItemClick(channel);
                    }
                }
            });
            // Zero width with weight 1 gives every item an equal share. With four channels, each
            // takes a quarter of the row.
            addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /**
     * Returns the internal list itself. Changing it does not add or remove any item views.
     */
    public List<ShareChannel> getShareItemList() {
        return channels;
    }

    /**
     * Any type other than the five listed, including SHARE_TYPE_DEFAULT, gets the "more" label.
     */
    static int labelOf(ShareType type) {
        switch (type) {
            case SHARE_TYPE_WECHAT:
                return R.string.share_channel_wechat;
            case SHARE_TYPE_WECHATTIMELINE:
                return R.string.share_channel_timeline;
            case SHARE_TYPE_TECENTQQ:
                return R.string.share_channel_qq;
            case SHARE_TYPE_QZONE:
                return R.string.share_channel_qzone;
            case SHARE_TYPE_MICROBLOG:
                return R.string.share_channel_weibo;
            default:
                return R.string.share_channel_more;
        }
    }
}
