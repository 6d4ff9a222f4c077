/*
 * Contract for a filter item view that switches among empty, error, normal and loading states and
 * exposes selection, highlight and styling.
 */
package com.draletro.beauty.basic.filter.beautyfilter;

public interface FilterItemView {

    void showEmpty();

    void showError();

    void showNormal();

    void showLoading();

    void setSelected(boolean selected);

    boolean isSelected();

    Object getTag(int key);

    void setBackgroundResource(int resId);

    void setTextColor(int textColor);

    void setHighlighted(boolean highlighted);
}
