package com.draletro.beauty.decorate;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lemon.faceu.common.bitmap.BitmapUtil;
import com.meiyanmeizhuangzipaixangji.com.R;

/**
 * The tool bar of a decorate page: tab 0 holds the sound switch (silent), tab 1 the logo mark
 * laid over the saved or shared content. The page hears the switches through
 * {@link Callback} / {@link ToolListener}.
 */
public class ToolFragment extends Fragment {
    /** Width of the decoration bitmap; its height follows the content ratio. */
    private static final int MARK_BITMAP_WIDTH = 720;

    /** What the tool bar tells the page it sits on. */
    public interface Callback {
        void setSilentMode(boolean silentMode);
    }

    /**
     * 1 is a picture, which hides the sound tab.
     */
    private int decorateType;
    /**
     * Width over height; 0 or less falls back to 9/16.
     */
    private float contentRatio;
    private int phoneOrigDegress;
    /**
     * -1 means no tab. Kept across view recreation so onCreateView can reselect it.
     */
    private int selectedTab = -1;
    private boolean panelShown;
    private View rootView;
    private TextView[] tabs;
    private View[] panels;
    private CheckBox silentBox;
    private CheckBox markBox;
    /**
     * These hold values set while no view exists; onCreateView applies them.
     */
    private boolean silentChecked;
    private boolean silentEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            decorateType = args.getInt("decorate_type", 0);
            contentRatio = args.getFloat("content_ratio", 0f);
            phoneOrigDegress = args.getInt("phoneOrigDegress", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.decorate_tool_fragment, container, false);
        tabs = new TextView[]{(TextView) rootView.findViewById(R.id.decorate_tab_sound),
                (TextView) rootView.findViewById(R.id.decorate_tab_mark)};
        panels = new View[]{rootView.findViewById(R.id.decorate_panel_sound),
                rootView.findViewById(R.id.decorate_panel_mark)};
        silentBox = (CheckBox) rootView.findViewById(R.id.decorate_cb_silent);
        markBox = (CheckBox) rootView.findViewById(R.id.decorate_cb_mark);
        // Pictures have no sound.
        tabs[0].setVisibility(decorateType == 1 ? View.GONE : View.VISIBLE);
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tab whose panel is open closes it.
                    if (selectedTab == index && panelShown) {
                        hidePanel();
                    } else {
                        selectTab(index);
                    }
                }
            });
        }
        // Set before the listener is attached, so restoring the box does not report to the parent
        // again.
        silentBox.setChecked(silentChecked);
        silentBox.setEnabled(silentEnabled);
        silentBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                silentChecked = isChecked;
                Fragment parent = getParentFragment();
                // Callback wins when the parent implements both.
                if (parent instanceof Callback) {
                    ((Callback) parent).setSilentMode(isChecked);
                } else if (parent instanceof ToolListener) {
                    ((ToolListener) parent).setSilentMode(isChecked);
                }
            }
        });
        // The logo goes into the saved file: a change makes the page unsaved.
        markBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getParentFragment() instanceof DecorateBaseFragment) {
                    ((DecorateBaseFragment) getParentFragment()).refreshSaveState();
                }
            }
        });
        if (selectedTab >= 0) {
            selectTab(selectedTab);
        }
        return rootView;
    }

    /** Shows the panel of this tab (0 sound, 1 mark). */
    public void selectTab(int index) {
        // Kept even without views; onCreateView applies it later.
        selectedTab = index;
        if (tabs == null) {
            return;
        }
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
            panels[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
        // An index out of range, such as -1, hides every panel and counts as none shown.
        panelShown = index >= 0 && index < panels.length;
    }

    private void hidePanel() {
        for (View panel : panels) {
            panel.setVisibility(View.GONE);
        }
        panelShown = false;
    }

    public boolean isPanelShown() {
        return panelShown;
    }

    public void setToolAlpha(float alpha) {
        if (rootView != null) {
            rootView.setAlpha(alpha);
        }
    }

    public void setSilentChecked(boolean checked) {
        silentChecked = checked;
        if (silentBox != null) {
            silentBox.setChecked(checked);
        }
    }

    public void setSilentEnabled(boolean enabled) {
        silentEnabled = enabled;
        if (silentBox != null) {
            silentBox.setEnabled(enabled);
        }
    }

    /**
     * The decoration laid over the content: the logo mark upright in the bottom-left corner of a
     * transparent bitmap of the content's ratio, turned as the saved video is (phoneOrigDegress),
     * or null when the mark is off.
     */
    public Bitmap getWatermarkBitmap() {
        // Null also when detached, since the resources need an activity.
        if (markBox == null || !markBox.isChecked() || getActivity() == null) {
            return null;
        }
        Bitmap mark = BitmapFactory.decodeResource(getResources(), R.drawable.water_mark);
        if (mark == null) {
            return null;
        }
        // At 9/16, height is round(720 / 0.5625) = 1280.
        float ratio = contentRatio > 0 ? contentRatio : 9f / 16f;
        int width = MARK_BITMAP_WIDTH;
        // Math.max keeps a height of at least 1 for very wide ratios.
        int height = Math.max(1, Math.round(width / ratio));
        // A turn of 90 or 270 swaps the sides: 720×1280 becomes 1280×720. -90 % 180 is -90, so
        // that counts as turned too.
        boolean turned = phoneOrigDegress % 180 != 0;
        Bitmap base = Bitmap.createBitmap(turned ? height : width, turned ? width : height, Bitmap.Config.ARGB_8888);
        // The mask is laid on the frame after its turn: position 1 draws the mark unturned.
        return BitmapUtil.drawWatermark(base, mark, 1);
    }
}
