/*
 * Keeps two images per view, either as resource drawables or as bitmaps, and showFace puts the one
 * matching the selected state on screen whenever the images or the selection change. Setting one
 * kind of source clears the other, and showFace checks bitmaps first. Tinting uses a colour filter
 * parsed from a hex string, and editing lowers the image alpha; both work independently of which
 * face is shown.
 */
package com.draletro.beauty.uimodule.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An icon with two faces: the normal image, and the selected image shown while the view is
 * selected. It can also be tinted with a highlight or mask colour, and dimmed while editing.
 */
public class TwoFaceImageView extends ImageView {
    private Drawable normalDrawable;
    private Drawable selectedDrawable;
    private Bitmap normalBitmap;
    private Bitmap selectedBitmap;
    private boolean editing;

    public TwoFaceImageView(Context context) {
        this(context, null);
    }

    public TwoFaceImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwoFaceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Drops both faces and any tint. */
    public void clear() {
        normalDrawable = null;
        selectedDrawable = null;
        normalBitmap = null;
        selectedBitmap = null;
        clearColorFilter();
        setImageDrawable(null);
    }

    public void setIcons(int normalRes, int selectedRes) {
        normalBitmap = null;
        selectedBitmap = null;
        // A resource id of 0 means no image for that face.
        normalDrawable = normalRes != 0 ? getResources().getDrawable(normalRes) : null;
        selectedDrawable = selectedRes != 0 ? getResources().getDrawable(selectedRes) : null;
        showFace();
    }

    public void setBitmaps(Bitmap normal, Bitmap selected) {
        normalDrawable = null;
        selectedDrawable = null;
        normalBitmap = normal;
        // A null selected bitmap falls back to the normal one, so selecting never blanks a view
        // that has a normal bitmap.
        selectedBitmap = selected != null ? selected : normal;
        showFace();
    }

    /** While editing the icon is drawn half transparent. */
    public void setIsEditing(boolean editing) {
        this.editing = editing;
        // 128 out of 255 is about half opacity; 255 restores full opacity.
        setImageAlpha(editing ? 128 : 255);
    }

    public boolean isEditing() {
        return editing;
    }

    /** Tints the icon with hexColor while on. */
    public void setMaskColor(boolean on, String hexColor) {
        // Mask and highlight share one colour filter, so whichever is called last wins, and
        // turning either off also clears the other's tint.
        applyTint(on, hexColor);
    }

    public void setHighlight(boolean on, String hexColor) {
        applyTint(on, hexColor);
    }

    private void applyTint(boolean on, String hexColor) {
        if (on && hexColor != null) {
            // SRC_ATOP paints the colour only over the image's opaque pixels, keeping its shape;
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            setColorFilter(Color.parseColor(hexColor), PorterDuff.Mode.SRC_ATOP);
        } else {
            clearColorFilter();
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Picks which stored image matches the new selection state.
        showFace();
    }

    private void showFace() {
        boolean selected = isSelected();
        // When no face is stored, the view keeps whatever image it already has.
        if (normalBitmap != null || selectedBitmap != null) {
            setImageBitmap(selected && selectedBitmap != null ? selectedBitmap : normalBitmap);
        } else if (normalDrawable != null || selectedDrawable != null) {
            // A missing selected drawable falls back to the normal one; if only a selected
            // drawable exists, the unselected view shows no image.
            setImageDrawable(selected && selectedDrawable != null ? selectedDrawable : normalDrawable);
        }
    }
}
