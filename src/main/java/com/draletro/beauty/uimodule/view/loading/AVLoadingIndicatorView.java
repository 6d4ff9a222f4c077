/*
 * Draws three dots whose radii pulse over a 750 ms cycle. Each frame is computed from the uptime
 * clock rather than from stored animation state. The view keeps redrawing by requesting another
 * frame at the end of each onDraw while it and its window are visible. Its wanted size is 36 dp
 * square, subject to the parent's measure spec.
 */
package com.draletro.beauty.uimodule.view.loading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * Loading indicator: three balls pulsing in turn while the view is shown.
 */
public class AVLoadingIndicatorView extends View {
    private static final long PERIOD_MS = 750;
    private static final int BALLS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getResources().getColor(R.color.web_loading));
    }

    public void setIndicatorColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 36 dp in pixels, for example 108 px at density 3; resolveSize lets an EXACTLY spec, or a
        // smaller AT_MOST spec, override it.
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float cell = width / (float) BALLS;
        // 80% of half the smaller of one cell's width and the height, so a ball at full scale
        // leaves a gap to its neighbours.
        float radius = Math.min(cell, height) / 2f * 0.8f;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < BALLS; i++) {
            // each ball lags the previous one by a third of the period
            float phase = ((now + i * PERIOD_MS / BALLS) % PERIOD_MS) / (float) PERIOD_MS;
            // Scale runs from 1.0 at phase 0 down to 0.4 at half a period and back. At now = 1000
            // ms, ball 0 has phase 250/750, so its scale is 0.4 + 0.6 × 0.5 = 0.7, and ball 2 has
            // phase 0, so it is full size.
            float scale = 0.4f + 0.6f * (float) Math.abs(Math.cos(Math.PI * phase));
            canvas.drawCircle(getPaddingLeft() + cell * (i + 0.5f), getPaddingTop() + height / 2f, radius * scale, paint);
        }
        // Redrawing stops once the view or its window is hidden, and resumes only when something
        // invalidates the view again.
        if (getVisibility() == VISIBLE && getWindowVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
