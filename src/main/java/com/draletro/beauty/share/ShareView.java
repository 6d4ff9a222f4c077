/*
 * Wraps an inflated ShareListView and an optional shade view, both found by id in
 * onFinishInflate(). List and listener calls are passed on to the inner list. show() and hide()
 * only toggle this view's own visibility.
 */
package com.draletro.beauty.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.lemon.share.ShareChannel;
import com.meiyanmeizhuangzipaixangji.com.R;

import java.util.List;

/**
 * The share panel at the bottom of a page: the channel list over a shade; a tap on the shade
 * closes it.
 */
public class ShareView extends RelativeLayout {
    private ShareListView listView;

    public ShareView(Context context) {
        super(context);
    }

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Stays null if the view is built in code or the layout lacks this id. The forwarding
        // methods need it set, or they fail with NullPointerException.
        listView = (ShareListView) findViewById(R.id.share_lv_channels);
        View shade = findViewById(R.id.share_v_shade);
        // The shade is optional. Without it, only hide() closes the panel.
        if (shade != null) {
            shade.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
        }
    }

    public void setShareItemList(List<ShareChannel> list) {
        // Each call rebuilds the inner row's items. The list is not kept here.
        listView.setShareItemList(list);
    }

    public void setShareClickListener(ShareListView.ShareClickListener listener) {
        listView.setShareClickListener(listener);
    }

    public ShareListView getListView() {
        return listView;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        // GONE frees the panel's layout space, but the channels stay, so a later show() displays
        // the same items.
        setVisibility(GONE);
    }
}
