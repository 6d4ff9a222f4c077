/*
 * Shows queued text banners one at a time in a full-size, centred, white TextView. showTips
 * appends a tip and starts the chain only when nothing is showing. showNext takes the head of the
 * queue, paints it and posts itself again after that tip's time, so the queue drains in arrival
 * order until it is empty and the view hides. The showing flag is the shared state that keeps a
 * second chain from starting.
 */
package com.draletro.beauty.uimodule.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Shows tips one after another, each over its colour for its time.
 */
public class QueueTipsView extends FrameLayout {
    private static class Tip {
        final String info;
        final int bgColor;
        final int showTime;
        final int iconRes;
        final boolean reverse;

        Tip(String info, int bgColor, int showTime, int iconRes, boolean reverse) {
            this.info = info;
            this.bgColor = bgColor;
            this.showTime = showTime;
            this.iconRes = iconRes;
            this.reverse = reverse;
        }
    }

    private final Queue<Tip> queue = new ArrayDeque<>();
    private final TextView textView;
    private boolean showing;

    public QueueTipsView(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(0xffffffff);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVisibility(View.GONE);
    }

    public void showTips(String info, int bgColor, int showTimeMs, int iconRes, boolean reverse) {
        queue.add(new Tip(info, bgColor, showTimeMs, iconRes, reverse));
        // Calling showNext while a tip is up would cut the current tip short and run two timers
        // over one queue.
        if (!showing) {
            showNext();
        }
    }

    private void showNext() {
        final Tip tip = queue.poll();
        if (tip == null) {
            showing = false;
            setVisibility(View.GONE);
            return;
        }
        showing = true;
        textView.setText(tip.info);
        setBackgroundColor(tip.bgColor);
        // reverse puts the icon after the text instead of before it. An iconRes of 0 leaves that
        // side without a drawable.
        if (tip.reverse) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, tip.iconRes, 0);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(tip.iconRes, 0, 0, 0);
        }
        setVisibility(View.VISIBLE);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                showNext();
            }
        }, tip.showTime);
    }
}
