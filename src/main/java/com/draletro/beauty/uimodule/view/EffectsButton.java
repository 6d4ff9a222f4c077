/*
 * Makes an ImageView act as a press-to-scale button: a down shrinks it to 90%, and an up or cancel
 * restores full size. Only an up inside the view's bounds goes on to performClick, which calls the
 * registered listener. Touches are ignored while the view is disabled or not clickable.
 */
package com.draletro.beauty.uimodule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An icon button that shrinks while pressed and reports a click to its listener when released
 * inside itself.
 */
public class EffectsButton extends ImageView {

    public interface OnClickEffectButtonListener {
        void onClickEffectButton();
    }

    private static final float PRESSED_SCALE = 0.9f;

    private OnClickEffectButtonListener clickListener;

    public EffectsButton(Context context) {
        this(context, null);
    }

    public EffectsButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EffectsButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Turned on so the guard at the start of onTouchEvent lets touches through by default.
        setClickable(true);
    }

    public void setOnClickEffectButtonListener(OnClickEffectButtonListener listener) {
        this.clickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable() || !isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setScaleX(PRESSED_SCALE);
                setScaleY(PRESSED_SCALE);
                break;
            case MotionEvent.ACTION_UP:
                setScaleX(1f);
                setScaleY(1f);
                // The event's coordinates are relative to this view, so a finger dragged off the
                // button before release restores its size but fires no click.
                if (event.getX() >= 0 && event.getX() <= getWidth()
                        && event.getY() >= 0 && event.getY() <= getHeight()) {
                    performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setScaleX(1f);
                setScaleY(1f);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (clickListener != null) {
            clickListener.onClickEffectButton();
            // With a listener set, the click counts as handled even if no OnClickListener ran.
            return true;
        }
        return handled;
    }
}
