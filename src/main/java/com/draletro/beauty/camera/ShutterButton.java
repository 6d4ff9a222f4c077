/*
 * Draws a round shutter button and turns touches into shutter events for a listener. In record
 * mode, a press arms longPressRunnable on a main-looper handler. A release or cancel within 500 ms
 * removes it, and a release then counts as a click; otherwise the runnable enters STATE_RECORDING,
 * stamps recordStart and reports the long-press start, and the later release reports its end.
 * While recording, progressRunnable redraws every 50 ms so onDraw can grow the arc from
 * recordStart and recordDuration. reset and detaching remove pending runnables.
 */
package com.draletro.beauty.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lemon.faceu.common.bitmap.DeviceInfo;

/**
 * The round shutter: a tap takes a photo; in record mode a hold of 500 ms starts a video, which
 * ends on release. While recording it draws the elapsed share of the record duration as an arc.
 */
public class ShutterButton extends View {

    /** Tap for a photo, hold for a video. */
    public interface ShutterNormalVideoEventListener {
        void onShutterClick();

        void onLongPressStart();

        void onLongPressEnd();
    }

    public static final int STATE_IDLE = 1002;
    public static final int STATE_RECORDING = 1003;

    private static final long LONG_PRESS_MS = 500;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ShutterNormalVideoEventListener listener;
    private boolean upClickAble = true;
    private boolean captureEnabled = true;
    private boolean recordMode = true;
    private boolean longPressing = false;
    private boolean shrunk = false;
    private int state = STATE_IDLE;
    private int buttonStatus = 0;
    private float recordDuration = 10f;
    private long recordStart = 0;
    private float scale = 1f;

    /**
     * Fires 500 ms after a press in record mode unless a release or cancel removed it. The
     * recordStart set here is what the arc in onDraw measures from. It does not start
     * progressRunnable; the redraw loop starts only from onShrinkForRecord.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            longPressing = true;
            state = STATE_RECORDING;
            recordStart = System.currentTimeMillis();
            if (listener != null) {
                listener.onLongPressStart();
            }
            invalidate();
        }
    };

    /**
     * Redraw loop every 50 ms that stops by itself once state leaves STATE_RECORDING; reset also
     * removes it.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (state == STATE_RECORDING) {
                invalidate();
                handler.postDelayed(this, 50);
            }
        }
    };

    public ShutterButton(Context context) {
        this(context, null);
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShutterButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStrokeWidth(DeviceInfo.dpToPx(4));
        fillPaint.setColor(Color.parseColor("#80FFFFFF"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(Color.parseColor("#FF8AB4"));
        progressPaint.setStrokeWidth(DeviceInfo.dpToPx(4));
    }

    public void setShutterNormalVideoEventListener(ShutterNormalVideoEventListener listener) {
        this.listener = listener;
    }

    /** Whether a release is taken as a click. */
    public void setUpClickAble(boolean clickAble) {
        this.upClickAble = clickAble;
    }

    public boolean isUpClickAble() {
        return upClickAble;
    }

    /**
     * Drops any pending long press and the redraw loop, so a press in flight can no longer start
     * recording, then forces the given state.
     */
    public void reset(int state) {
        handler.removeCallbacks(longPressRunnable);
        handler.removeCallbacks(progressRunnable);
        longPressing = false;
        this.state = state;
        invalidate();
    }

    /** Seconds one recording may last; the arc is full when they have passed. */
    public void setRecordDuration(float recordDuration) {
        this.recordDuration = recordDuration;
    }

    public void setButtonStatus(int status) {
        this.buttonStatus = status;
        invalidate();
    }

    public int getButtonStatus() {
        return buttonStatus;
    }

    /**
     * Clearing recordStart keeps onDraw from drawing an arc until a new long press sets it again.
     */
    public void resetRecordState() {
        recordStart = 0;
        reset(STATE_IDLE);
    }

    public void setCaptureEnabled(boolean enabled) {
        this.captureEnabled = enabled;
        // Besides the dimming, captureEnabled false makes onTouchEvent refuse touches.
        setAlpha(enabled ? 1f : 0.5f);
    }

    public void enableRecordMode() {
        recordMode = true;
    }

    public void disableRecordMode() {
        recordMode = false;
    }

    public void onShrinkForRecord() {
        shrunk = true;
        // Starts the redraw loop, which only keeps going if state is already STATE_RECORDING when
        // it runs.
        handler.post(progressRunnable);
    }

    public void onRestoreFromRecord() {
        shrunk = false;
        invalidate();
    }

    public boolean isShrunk() {
        return shrunk;
    }

    /** Animated property "scale": scales the whole button about its centre. */
    public void setScale(float scale) {
        this.scale = scale;
        setScaleX(scale);
        setScaleY(scale);
    }

    public float getScale() {
        return scale;
    }

    public int getViewHeight() {
        return getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled refuses the gesture, so no later event of it arrives
        // here.
        if (!captureEnabled || !isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                longPressing = false;
                if (recordMode) {
                    // Without record mode nothing is armed, and every release is a tap.
                    handler.postDelayed(longPressRunnable, LONG_PRESS_MS);
                }
                // Returning true keeps this view receiving the rest of the gesture.
                return true;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPressRunnable);
                // A release after the runnable fired ends the recording; a shorter press is a
                // click unless setUpClickAble(false) was called.
                if (longPressing) {
                    longPressing = false;
                    if (listener != null) {
                        listener.onLongPressEnd();
                    }
                } else if (upClickAble) {
                    performClick();
                }
                return true;
            // A cancel ends a running recording but never counts as a click.
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPressRunnable);
                if (longPressing) {
                    longPressing = false;
                    if (listener != null) {
                        listener.onLongPressEnd();
                    }
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        // super runs any OnClickListener and the accessibility event; the listener then gets the
        // photo event, and the click counts as handled.
        boolean handled = super.performClick();
        if (listener != null) {
            listener.onShutterClick();
            return true;
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = ringPaint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is inset by the stroke width so the ring stays inside the view; the fill
        // circle uses 80% of that radius.
        float radius = Math.min(cx, cy) - stroke;
        if (radius <= 0) {
            return;
        }
        canvas.drawCircle(cx, cy, radius * 0.8f, fillPaint);
        canvas.drawCircle(cx, cy, radius, ringPaint);
        // Arc example: recordDuration 10 and 2.5 s elapsed give 0.25 × 360 = 90°, drawn clockwise
        // from 12 o'clock (-90°). Past the duration the sweep stays at 360.
        if (state == STATE_RECORDING && recordStart > 0 && recordDuration > 0) {
            float elapsed = (System.currentTimeMillis() - recordStart) / 1000f;
            float sweep = Math.min(1f, elapsed / recordDuration) * 360f;
            arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
            canvas.drawArc(arcRect, -90, sweep, false, progressPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes both runnables so neither fires after the view leaves the window.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }
}
