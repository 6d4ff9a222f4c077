/*
 * Keeps one level between 0 and 100, and the view maps it linearly onto a padded horizontal track
 * for both drawing and touch. setFaceModelLevel clamps and redraws without telling the listener.
 * Touch events turn the finger's x position back into a level through the same mapping and then
 * report it with fromUser true. The other setters only change how the level is drawn and redraw.
 */
package com.draletro.beauty.basic.filter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The strength slider of the filter panels: a track from 0 to 100 with a dot at the level, a mark at
 * the default level when one is set, and the level as text over the dot.
 */
public class FilterLevelView extends View {

    /**
     * Called only from onTouchEvent, after the level has already been clamped and stored.
     */
    public interface OnLevelChangeListener {
        void onLevelChanged(int level, boolean fromUser);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int level;
    private boolean showDefault;
    private int defaultLevel;
    private int textVisibility = VISIBLE;
    private OnLevelChangeListener listener;

    public FilterLevelView(Context context) {
        this(context, null);
    }

    public FilterLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setColor(0x80FFFFFF);
        trackPaint.setStrokeWidth(2 * density);
        dotPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(11 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnLevelChangeListener(OnLevelChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Out-of-range input is clamped, e.g. 130 becomes 100 and -5 becomes 0.
     */
    public void setFaceModelLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        invalidate();
    }

    public int getLevel() {
        return level;
    }

    public void setCircleDotColor(int color) {
        dotPaint.setColor(color);
        invalidate();
    }

    /** Shows the level text again (it is hidden while a look is being downloaded). */
    public void resetLevel() {
        textVisibility = VISIBLE;
        invalidate();
    }

    public void setLevelRange(boolean showDefault, int defaultLevel) {
        this.showDefault = showDefault;
        this.defaultLevel = defaultLevel;
        invalidate();
    }

    public void setTextVisible(int visibility) {
        textVisibility = visibility;
        invalidate();
    }

    /**
     * The track is inset 12dp inside the padding on each side, so the 7dp dot at level 0 or 100
     * stays fully on the view.
     */
    private float left() {
        return getPaddingLeft() + 12 * getResources().getDisplayMetrics().density;
    }

    private float right() {
        return getWidth() - getPaddingRight() - 12 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        // The track sits at 65% of the height, which leaves room above it for the level text drawn
        // 12dp higher.
        float y = getHeight() * 0.65f;
        float l = left();
        float r = right();
        canvas.drawLine(l, y, r, y, trackPaint);
        if (showDefault) {
            // The default mark uses the same linear mapping as the dot, so a default of 80 lands
            // on the dot's spot at level 80.
            float dx = l + (r - l) * defaultLevel / 100f;
            canvas.drawCircle(dx, y, 2 * density, trackPaint);
        }
        float x = l + (r - l) * level / 100f;
        canvas.drawCircle(x, y, 7 * density, dotPaint);
        if (textVisibility == VISIBLE) {
            canvas.drawText(String.valueOf(level), x, y - 12 * density, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Down, move and up all set the level, so a tap jumps to that spot and a drag follows the
        // finger; other actions such as cancel go to the base class.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            float l = left();
            float r = right();
            // Skips the update when the view is too narrow to have a track, which also avoids
            // dividing by zero.
            if (r > l) {
                // Example: width 300 px, density 1, no padding gives l = 12 and r = 288, so a
                // touch at x = 150 yields round(138 * 100 / 276) = 50; a touch past either end is
                // clamped by setFaceModelLevel.
                setFaceModelLevel(Math.round((event.getX() - l) * 100 / (r - l)));
                if (listener != null) {
                    listener.onLevelChanged(level, true);
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
