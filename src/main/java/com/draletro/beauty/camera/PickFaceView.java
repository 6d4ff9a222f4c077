/*
 * Draws a horizontal row of circular bitmap items across the screen, where each circle's radius
 * shrinks with its distance from the screen center, and lets the user drag, tap or long-press to
 * choose one. onTouch moves currentX while the finger drags. onDraw lays out up to three
 * neighbours on each side of selectedIndex, and it moves the selection to a neighbour once that
 * neighbour is drawn larger than the center item. Three LooperTimers on the main looper then
 * animate: recenterTimer glides currentX back to centerX, snapTimer slides a tapped neighbour to
 * the center, and growTimer enlarges the center item after a long press. The recenter and snap
 * animations report selectedIndex to ChooseFaceListener, and touch milestones go to
 * GestureActionListener.
 */
package com.draletro.beauty.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lemon.faceu.common.bitmap.DeviceInfo;
import com.lemon.faceu.sdk.utils.LooperTimer;

import java.util.ArrayList;
import java.util.List;

public class PickFaceView extends View implements View.OnTouchListener {

    /**
     * Index into bitmaps of the item drawn at currentX; onDraw reassigns it while the row is
     * dragged or snapped, so it changes without any setter being called.
     */
    public int selectedIndex;

    /**
     * While touchEnabled, every event is consumed. touchState is 1 from finger down, 3 once the
     * long press fires, and 4 after a long press is released. gestureListener must be set before
     * the first event, because both down and up call it.
     */
    @Override public boolean onTouch(View v, MotionEvent event) {
        if (touchEnabled) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                gestureListener.onTouchDown();
                downX = event.getX();
                downY = event.getY();
                downTime = System.currentTimeMillis();
                recenterTimer.stopTimer();
                snapTimer.stopTimer();
                touchState = 1;
                isDragging = false;
                // The long press fires only if the finger stays within dragThreshold for 200 ms; a
                // larger move or the release removes this callback first.
                handler.postDelayed(longPressRunnable, 200);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                handler.removeCallbacks(longPressRunnable);
                gestureListener.onTouchUp();
                if (touchState == 1) {
                    boolean snapping = false;
                    // A release within 2 dp of the down point on both axes counts as a tap, and
                    // taps are ignored while the neighbours are hidden.
                    if ((Math.abs(event.getX() - downX) < DeviceInfo.dpToPx(2))
                            && (Math.abs(event.getY() - downY) < DeviceInfo.dpToPx(2)) && showOthers) {
                        // indexAt gives a slot offset from -3 to 3 relative to the selected item,
                        // so targetIndex is an absolute index that can fall outside bitmaps and is
                        // range-checked below.
                        int clickIndex = indexAt(downX);
                        targetIndex = selectedIndex + clickIndex;
                        //点击了周围的item
                        if (targetIndex < bitmaps.size() && targetIndex >= 0 && targetIndex != selectedIndex && !isDragging
                                && !settling) {
                            // snapDelta is the screen distance from the tapped slot to the center;
                            // snapTick moves the row by a fifteenth of it on every 5 ms tick.
                            snapDelta = centerOfIndex(clickIndex) - centerX;
                            if (Math.abs(snapDelta) > 0.0f) {
                                snapTimer.startTimer(0, 5);
                                snapping = true;
                            }
                        }
                        //点击了中间
                        if (targetIndex < bitmaps.size() && targetIndex >= 0 && targetIndex == selectedIndex && !isDragging
                               && !settling) {
                            gestureListener.onCenterTap();
                            currentX = centerX;
                            invalidate();
                        }
                    }
                    // Every other release from the touching state starts the recenter
                    // animation; a snap started by a neighbour tap recenters by itself.
                    if (!snapping) {
                        // recenterTick interpolates from this position and time, and settling
                        // blocks further taps until the center is reached.
                        releasePosition = currentX;
                        releaseTime = System.currentTimeMillis();
                        recenterTimer.startTimer(0, 16);
                        settling = true;
                    }
                } else if (touchState == 3) {
                    // A long press held longer than 10000 ms is not reported on release, and
                    // touchState stays 3.
                    if (System.currentTimeMillis() - downTime <= 10000) {
                        gestureListener.onLongPressRelease();
                        reset();
                        touchState = 4;
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (Math.abs(event.getX() - downX) > dragThreshold) {
                    handler.removeCallbacks(longPressRunnable);
                    isDragging = true;
                }
                if ((touchState != 3) && (Math.abs(event.getX() - downX) > dragThreshold)) {
                    // Moves the row by the finger's travel since the last applied step; resetting
                    // downX keeps each step incremental. While long-pressed (state 3), the row
                    // does not follow the finger.
                    currentX += (event.getX() - downX);
                    downX = event.getX();
                    invalidate();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Items in display order; a slot holds null if decoding failed, and then only its circle is
     * drawn.
     */
    List<Bitmap> bitmaps = new ArrayList<Bitmap>();

    public void setChooseFaceLsn(ChooseFaceListener listener){
        chooseFaceListener = listener;
    }

    public interface ChooseFaceListener {
        void onFaceChosen(int index);
    }

    ChooseFaceListener chooseFaceListener;

    Paint paint;
    Paint circlePaint;

    /**
     * Screen x of the selected item's center; it equals centerX at rest.
     */
    float currentX;
    float centerX;
    float baseSize;
    /**
     * Extra radius given only to the center item during the long-press grow, from 0 up to
     * edgeInset.
     */
    float growOffset;
    float growStep;

    /**
     * edgeInset serves both as the vertical padding in onMeasure and as the cap for growOffset.
     */
    static final float edgeInset = DeviceInfo.dpToPx(3);
    static final int dragThreshold = DeviceInfo.dpToPx(4);
    float minSize;

    Handler handler;

    IndexCursor indexCursor = new IndexCursor();

    float density;

    float scale;
    float halfSize;

    boolean touchEnabled = true;
    boolean showOthers = true;
    boolean settling;

    float releasePosition;
    float downX;
    float downY;
    long releaseTime;
    long downTime;
    int touchState;
    boolean isDragging = false;
    boolean videoAble = true;
    public PickFaceView(Context context) {
        this(context, null);
    }

    public PickFaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PickFaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        recenterTimer = new LooperTimer(Looper.getMainLooper(), recenterTick);
        snapTimer = new LooperTimer(Looper.getMainLooper(), snapTick);
        growTimer = new LooperTimer(Looper.getMainLooper(), growTick);
        centerX = DeviceInfo.getScreenWidth() / 2;
        baseSize = DeviceInfo.dpToPx(32);
        minSize = DeviceInfo.dpToPx(26);
        growOffset = 0;
        // growStep is a fiftieth of edgeInset, so growTick at 10 ms per tick reaches the cap after
        // about 50 ticks, roughly 500 ms.
        growStep = edgeInset / 100 * 2;
        currentX = centerX;
        selectedIndex = 0;
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAlpha(100);
        circlePaint.setColor(Color.WHITE);

        paint = new Paint();
        paint.setAntiAlias(true);
        srcRect = new Rect();
        dstRect = new Rect();
        handler = new Handler(Looper.getMainLooper());
        setOnTouchListener(this);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits the diameter of the largest possible circle, baseSize plus the full
        // growOffset, so the grown center item is not clipped.
        setMeasuredDimension(
                DeviceInfo.getScreenWidth(), (int) (DeviceInfo.dpToPx(32) + edgeInset) * 2);
    }

    /**
     * Replaces every item by decoding each resource synchronously on the calling thread.
     */
    public void setResIdList(int[] resIdList) {
        bitmaps.clear();
        for (int i = 0; i < resIdList.length; ++i) {
            bitmaps.add(BitmapFactory.decodeResource(getResources(), resIdList[i]));
        }
    }

    public void setShowOthers(boolean showState) {
        showOthers = showState;
        invalidate();
    }

    public void setVideoAble(boolean videoState) {
        videoAble = videoState;
    }

    public void setGesActionLsn(GestureActionListener actionLsn) {
        gestureListener = actionLsn;
    }

    public void setFaceMoveLsn(FaceMoveListener moveLsn) {
        faceMoveListener = moveLsn;
    }

    Rect srcRect;
    Rect dstRect;

    /**
     * Draws a translucent disc of radius size at the vertical middle, then draws the bitmap over
     * it in a square whose half-side is size times 0.77272725, since scale times baseSize equals
     * size. An out-of-range index draws nothing.
     */
    void drawItem(Canvas canvas, int index, float x, float size) {
        if (index < 0 || index >= bitmaps.size()) {
            return;
        }
        currentBitmap = bitmaps.get(index);
        canvas.drawCircle(x, getHeight() / 2.0f, size, circlePaint);
        if (currentBitmap != null) {
            srcRect = new Rect(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
            scale = size / baseSize;
            halfSize = baseSize * 0.77272725f * scale;
            dstRect = new Rect((int) (x - halfSize), (int) (getHeight() / 2 - halfSize),
                    (int) (x + halfSize), getHeight() / 2 + (int) (halfSize));
            canvas.drawBitmap(currentBitmap, srcRect, dstRect, paint);
        }
    }

    Bitmap currentBitmap;

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = currentX;
        float size;
        int index = selectedIndex;
        int i;

        indexCursor.setValue(index);
        // Only the center item receives growOffset; its neighbours are placed from the ungrown
        // radius.
        size = getSizeAt(x) + growOffset;
        drawItem(canvas, indexCursor.getValue(), x, size);

        float purvSize = getSizeAt(x);
        float nextSize = minSize;
        float purvX;
        float nextX;

        int leftIndexAbsMax = 3;
        //往左的Index
        indexCursor.setValue(index);
        // At most three neighbours are drawn per side, fewer near the list ends; for example,
        // selectedIndex 1 draws only one item on the left.
        int leftIndexAbs = leftIndexAbsMax > index ? index : leftIndexAbsMax;

        purvX = x;
        for (i = 0; i < leftIndexAbs; ++i) {
            indexCursor.decrement();
            if (i == 0) {
                // edgeX lies half a radius beyond the previous circle's left edge. The first
                // neighbour is centered where its own curve radius just reaches edgeX.
                float edgeX = purvX - purvSize - purvSize * 0.5f;
                nextX = findIndexBelow(edgeX);
                nextSize = edgeX - nextX;
                // If the fitted radius comes out more than 3 px below minSize, the fit is dropped
                // and fixed spacing is used instead.
                if (nextSize < minSize - 3) {
                    nextSize = minSize;
                    nextX = purvX - nextSize - nextSize * 0.5f - minSize;
                }
            } else {
                // Later neighbours always have radius minSize and sit 1.5 previous radii plus
                // minSize further out.
                nextX = purvX - purvSize - purvSize * 0.5f - minSize;
                nextSize = minSize;
            }
            // A neighbour drawn more than 1 px larger than the center item takes over: currentX
            // jumps to it and selectedIndex to its index. This pass keeps using the local x and
            // index, so the swap shows on the next frame. If both sides qualify, the right-hand
            // loop runs later and wins.
            if (nextSize > size + 1) {
                this.currentX = nextX;
                this.selectedIndex = indexCursor.getValue();
            }
            if (showOthers) {
                drawItem(canvas, indexCursor.getValue(), nextX, nextSize);
            }
            purvX = nextX;
            purvSize = nextSize;
        }

        //往右的Index
        purvX = x;
        purvSize = getSizeAt(x);
        indexCursor.setValue(index);
        int rightIndexAbs = (bitmaps.size() - index - 1) > 3 ? 3 : bitmaps.size() - index - 1;
        for (i = 0; i < rightIndexAbs; ++i) {
            indexCursor.increment();
            if (i == 0) {
                float edgeX = purvX + purvSize + purvSize * 0.5f;
                // Mirrors the left-hand fit, searching between edgeX and the screen width.
                nextX = findIndexAbove(edgeX, DeviceInfo.getScreenWidth());
                nextSize = nextX - edgeX;
                if (nextSize < minSize - 3) {
                    nextSize = minSize;
                    nextX = purvX + nextSize + nextSize * 0.5f + minSize;
                }
            } else {
                nextX = purvX + purvSize + purvSize * 0.5f + minSize;
                nextSize = minSize;
            }
            if (nextSize > size + 1) {
                this.currentX = nextX;
                this.selectedIndex = indexCursor.getValue();
            }
            if (showOthers) {
                drawItem(canvas, indexCursor.getValue(), nextX, nextSize);
            }
            purvX = nextX;
            purvSize = nextSize;
        }
    }

    /**
     * Binary-searches whole-pixel positions between -x and x for a center c whose curve radius
     * getSizeAt(c) just reaches x from the left, that is getSizeAt(c) ≈ x - c. The upper bound
     * keeps positions where the radius exceeds the gap, and the method returns whichever bracket
     * end fits closer.
     */
    int findIndexBelow(float x) {
        int index1 = (int) -x;
        int index2 = (int) x;
        int mid = index2;
        while (index2 - index1 > 1) {
            mid = (index2 + index1) / 2;
            if (getSizeAt(mid) > x - mid) {
                index2 = mid;
            } else {
                index1 = mid;
            }
        }
        if (Math.abs(x - index1 - getSizeAt(index1)) > Math.abs(x - index2 - getSizeAt(index2))) {
            return index2;
        } else {
            return index1;
        }
    }

    /**
     * Right-hand counterpart of findIndexBelow: it narrows positions between x and maxx toward
     * getSizeAt(c) ≈ c - x and returns one of the two bracketing positions.
     */
    int findIndexAbove(float x, float maxx) {
        int index1 = (int) x;
        int index2 = (int) maxx;
        int mid = index2;
        while (index2 - index1 > 1) {
            mid = (index2 + index1) / 2;
            if (getSizeAt(mid) < mid - x) {
                index2 = mid;
            } else {
                index1 = mid;
            }
        }
        if (Math.abs(mid - x - getSizeAt(index1)) > Math.abs(mid - x - getSizeAt(index2))) {
            return index2;
        } else {
            return index1;
        }
    }

    /**
     * Walks an item index for onDraw, clamped to the range 0 to bitmaps.size(); the upper end is
     * one past the last item, which drawItem rejects.
     */
    private class IndexCursor {
        public void setValue(int value) {
            this.value = value;
        }

        int value;

        public int decrement() {
            value--;
            if (value < 0) {
                value = 0;
            }
            return value;
        }

        public int increment() {
            value++;
            if (value > bitmaps.size()) {
                value = bitmaps.size();
            }
            return value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Gaussian falloff: baseSize times 2.71828 raised to -4.830918·d²/(2·centerX²), with d = x -
     * centerX, floored at minSize. At d = 0 it gives baseSize. At the screen edge, d = centerX
     * gives about 0.089·baseSize, so the result is clamped to minSize.
     */
    float getSizeAt(float x) {
        float result = (float) (baseSize * Math.pow(2.71828, -4.830918f * (x - centerX) * (x - centerX) / centerX / centerX / 2));
        result = result <= minSize ? minSize : result;
        return result;
    }

    LooperTimer.Callback recenterTick = new LooperTimer.Callback() {
        @Override public void onTick() {
            // Linear glide over 200 ms driven by wall-clock time rather than tick count; for
            // example, released at centerX - 100, after 100 ms currentX is centerX - 50.
            float newX = (centerX - releasePosition) * (System.currentTimeMillis() - releaseTime) / 200;

            currentX = newX + releasePosition;

            // Settling is done once the center has been reached or crossed from the release side.
            if ((releasePosition <= centerX && currentX >= centerX)
                    || (releasePosition > centerX && currentX < centerX)) {
                recenterTimer.stopTimer();
                settling = false;
                currentX = centerX;
                // chooseFaceListener must be set before any glide can finish.
                chooseFaceListener.onFaceChosen(selectedIndex);
            }
            invalidate();
        }
    };

    LooperTimer.Callback snapTick = new LooperTimer.Callback() {
        @Override public void onTick() {
            // Shifting the row against snapDelta carries the tapped item toward the center; a
            // snapDelta of 150 px moves it 10 px per tick.
            float snapMovement = snapDelta / 15;
            currentX -= snapMovement;
            // The snap stops only after onDraw has handed the selection to targetIndex and
            // currentX is within one step plus 1 px of centerX, 11 px in the example above.
            if (selectedIndex == targetIndex) {
                if ((currentX < centerX + Math.abs(snapMovement) + 1) && (currentX > centerX - Math.abs(
                        snapMovement) - 1)) {
                    snapTimer.stopTimer();
                    currentX = centerX;
                    chooseFaceListener.onFaceChosen(selectedIndex);
                }
            }
            invalidate();
        }
    };

    LooperTimer recenterTimer;

    LooperTimer snapTimer;

    LooperTimer growTimer;

    /**
     * Cancels all three animations, recenters and removes the grow, without changing selectedIndex
     * or notifying any listener.
     */
    public void reset() {
        recenterTimer.stopTimer();
        snapTimer.stopTimer();
        growTimer.stopTimer();

        currentX = centerX;
        growOffset = 0;

        invalidate();
    }

    public int getIndex() {
        return selectedIndex;
    }

    Runnable longPressRunnable = new Runnable() {

        // Runs on the main-looper handler 200 ms after the finger goes down.
        @Override public void run() {
            if ((touchState == 1) && !isDragging && videoAble) {
                currentX = centerX;
                invalidate();
                gestureListener.onLongPress();
                growTimer.startTimer(0, 10);
                touchState = 3;
            }
        }
    };

    /**
     * Maps a screen x to a slot offset. Offsets within baseSize B give 0, and band i, from 1.5B +
     * 2.5M·i to 1.5B + 2.5M·(i+1) with M = minSize, gives ±(i+1) by the offset's sign. For
     * example, with B = 32 and M = 26, an offset of 60 lies between 48 and 113, giving 1. The gap
     * between B and 1.5B, exact band edges and far offsets fall through to 0.
     */
    private int indexAt(float x) {
        //当前中心点的x坐标偏移量
        float offsetX = x - currentX;
        float absOffsetX = Math.abs(offsetX);
        if (absOffsetX < baseSize) {
            return 0;
        } else {
            float sxHalfBaseSize = baseSize * 0.5f;
            float sxMinSize = minSize;
            for (int i = 0; i < 3; i++) {
                if (absOffsetX > baseSize + sxHalfBaseSize + sxMinSize * 2 * i + sxMinSize * 0.5f * i
                        && absOffsetX < baseSize + sxHalfBaseSize + sxMinSize * 2 * (i + 1) + sxMinSize * 0.5f * (i + 1)) {
                    return offsetX > 0 ? i + 1 : -i - 1;
                }
            }
        }
        //以上都获取不到，选择点击中间的item
        return 0;
    }

    /**
     * Fixed-spacing slot centers: slot ±1 sits at centerX ± (1.5B + M), and each further slot sits
     * 2.5M further out, so slot -2 is at centerX - (1.5B + 3.5M).
     */
    private float centerOfIndex(int index) {
        float result;
        float margin = baseSize + baseSize * 0.5f + minSize;
        float interval = minSize * 2;
        if (index == 0) {
            result = centerX;
        } else {
            result = margin + interval * (Math.abs(index) - 1) + minSize * 0.5f * (Math.abs(index) - 1);
            if (index > 0) {
                result += centerX;
            } else if (index < 0) {
                result = centerX - result;
            } else {
                result = 0.0f;
            }
        }
        return result;
    }

    FaceMoveListener faceMoveListener;
    GestureActionListener gestureListener;

    float snapDelta;
    int targetIndex;
    public interface FaceMoveListener {

    }

    /**
     * Called on the main thread from onTouch and longPressRunnable.
     */
    public interface GestureActionListener {
        void onCenterTap();

        void onLongPress();

        void onLongPressRelease();

        void onTouchDown();

        void onTouchUp();
    }

    /**
     * Grows the center item by growStep per 10 ms tick until it reaches edgeInset, then holds
     * there until reset clears it.
     */
    LooperTimer.Callback growTick = new LooperTimer.Callback() {
        @Override public void onTick() {
            growOffset += growStep;
            if (growOffset >= edgeInset) {
                growOffset = edgeInset;
                invalidate();
                growTimer.stopTimer();
            } else {
                invalidate();
            }
        }
    };
}
