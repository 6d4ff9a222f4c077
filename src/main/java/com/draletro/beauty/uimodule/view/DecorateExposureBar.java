/*
 * Turns vertical touch positions into a level from 0 to 100 and draws it as a thumb on a line,
 * with the top of the line at 0. A drag calls onLevelChanged only when the rounded level differs
 * from the last one. A release or cancel calls onLevelSelected with the final level. A main-thread
 * handler posts hideRunnable 3 s after onShow or a release, so the listener hears onHideRequested
 * unless a new touch removes it first. setLevel clamps values set from code and reports nothing to
 * the listener.
 */
package com.draletro.beauty.uimodule.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lemon.faceu.common.bitmap.DeviceInfo;

/**
 * A vertical exposure slider: level 0 at the top to 100 at the bottom, 50 in the middle. Dragging
 * reports each change, releasing reports the selection, and after 3 s without touch it asks to be
 * hidden.
 */
public class DecorateExposureBar extends View {

    public interface OnLevelChangeListener {
        void onLevelSelected(int level);

        void onLevelChanged(int level);

        void onHideRequested();
    }

    private static final int MAX_LEVEL = 100;
    private static final long HIDE_DELAY_MS = 3000;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnLevelChangeListener listener;
    /**
     * Starts at the middle of the range; onDraw places a level of 50 halfway between the
     * thumb-radius insets at top and bottom.
     */
    private int level = MAX_LEVEL / 2;
    private boolean white = true;

    /**
     * Posted only through scheduleHide, which first removes any pending copy, so at most one hide
     * request is waiting at a time.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onHideRequested();
            }
        }
    };

    public DecorateExposureBar(Context context) {
        this(context, null);
    }

    public DecorateExposureBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DecorateExposureBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setStrokeWidth(DeviceInfo.dpToPx(1.5f));
        applyColor();
    }

    public void setOnLevelChangeListener(OnLevelChangeListener listener) {
        this.listener = listener;
    }

    /** White for a dark preview background, grey otherwise. */
    public void setIsWhite(boolean white) {
        this.white = white;
        applyColor();
        invalidate();
    }

    /** Called when the bar fades in: it hides itself again unless touched. */
    public void onShow() {
        scheduleHide();
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        // Clamps out-of-range input: setLevel(150) stores 100 and setLevel(-5) stores 0, and no
        // listener method is called.
        this.level = Math.max(0, Math.min(MAX_LEVEL, level));
        invalidate();
    }

    private void applyColor() {
        int color = white ? Color.WHITE : Color.parseColor("#818181");
        linePaint.setColor(color);
        thumbPaint.setColor(color);
    }

    private void scheduleHide() {
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, HIDE_DELAY_MS);
    }

    /**
     * Maps y to a level across the height minus one thumb radius at each end, the same span onDraw
     * draws the line over. Example: height 216 px and radius 8 give range 200; y = 108 gives
     * round(100 / 200 * 100) = 50, and y = 2 clamps to 0.
     */
    private int levelAt(float y) {
        int pad = thumbRadius();
        float range = getHeight() - 2 * pad;
        // Before layout, or when the view is no taller than two radii, there is no usable span, so
        // the current level is kept instead of dividing by zero or a negative.
        if (range <= 0) {
            return level;
        }
        return Math.round(Math.max(0, Math.min(range, y - pad)) / range * MAX_LEVEL);
    }

    private int thumbRadius() {
        // At most 8 dp, and never more than half the width, so the thumb fits a narrow bar.
        return Math.min(getWidth() / 2, DeviceInfo.dpToPx(8));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops a pending hide; the release that ends this touch schedules a
                // fresh one.
                handler.removeCallbacks(hideRunnable);
                // fall through
            case MotionEvent.ACTION_MOVE: {
                int newLevel = levelAt(event.getY());
                // Moves that land on the same rounded level neither redraw nor call
                // onLevelChanged.
                if (newLevel != level) {
                    level = newLevel;
                    invalidate();
                    if (listener != null) {
                        listener.onLevelChanged(level);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    // Cancel is handled like a release, so the level reached so far is still
                    // reported as selected.
                    listener.onLevelSelected(level);
                }
                scheduleHide();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int radius = thumbRadius();
        float cx = getWidth() / 2f;
        float top = radius;
        float bottom = getHeight() - radius;
        canvas.drawLine(cx, top, cx, bottom, linePaint);
        // The inverse of levelAt: level 0 puts the thumb centre at the top inset, 100 at the
        // bottom inset.
        float cy = top + (bottom - top) * level / MAX_LEVEL;
        canvas.drawCircle(cx, cy, radius, thumbPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending hide so the listener is not called after the bar has left its window.
        handler.removeCallbacks(hideRunnable);
        super.onDetachedFromWindow();
    }
}
