/*
 * Compound LinearLayout with one EffectsButton and a label that cycles a light mode on each click.
 * Its state is lightMode plus two flags saying whether soft light and flash exist; setStatusMode
 * and setLightAvailability each store their input and redraw through updateLightView. A click
 * computes the next mode with nextLightMode, redraws, and then notifies the optional listener set
 * by setSwitchLightClickLsn.
 */
package com.draletro.beauty.camera.controller.main.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draletro.beauty.uimodule.view.EffectsButton;
import com.meiyanmeizhuangzipaixangji.com.R;

/**
 *
 * 闪光灯布局
 *
 */

public class SwitchLightLayout extends LinearLayout {

    public SwitchLightLayout(Context context) {
        this(context, null);
    }

    public SwitchLightLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchLightLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as root attaches the layout to this view and returns this, so
        // rootView is the layout itself.
        rootView = LayoutInflater.from(context).inflate(R.layout.switch_light_layout, this);
        lightButton = rootView.findViewById(R.id.btn_camera_light);
        lightLabel = rootView.findViewById(R.id.tv_camera_light);

        // innerClickListener is a field initializer, which runs before this constructor body, so
        // it is already set here. The constructor draws no mode, so the inflated layout's own look
        // stays until setStatusMode or setLightAvailability is called.
        lightButton.setOnClickEffectButtonListener(innerClickListener);
    }

    public void setSwitchLightClickLsn(EffectsButton.OnClickEffectButtonListener switchLightClickLsn) {
        this.clickListener = switchLightClickLsn;
    }

    /**
     * Redraws the current mode because the LIGHT_OFF icon and label depend on both flags.
     */
    public void setLightAvailability(boolean hasSoftLight, boolean hasFlash) {
        this.softLightAvailable = hasSoftLight;
        this.flashAvailable = hasFlash;
        updateLightView(lightMode);
    }

    public void setStatusMode(LightMode mode) {
        lightMode = mode;
        updateLightView(lightMode);
    }

    /**
     * In LIGHT_OFF the icon and label follow availability: both flags give the combined label,
     * soft light only gives the front-flash label, and flash only or neither gives the plain flash
     * look. The label is selected exactly in the two on-modes.
     */
    private void updateLightView(LightMode mode) {
        switch (mode) {
            case LIGHT_OFF:
                if(softLightAvailable && flashAvailable) {
                    lightButton.setBackgroundResource(R.drawable.ic_soft_flash_off);
                    lightLabel.setText(R.string.str_soft_or_flash);
                } else if(softLightAvailable) {
                    lightButton.setBackgroundResource(R.drawable.ic_soft_flash_off);
                    lightLabel.setText(R.string.str_front_camera_flash);
                } else {
                    lightButton.setBackgroundResource(R.drawable.camera_btn_flash_light_off);
                    lightLabel.setText(R.string.str_flash);
                }
                lightLabel.setSelected(false);
                break;
            case SOFT_LIGHT_ON:
                lightButton.setBackgroundResource(R.drawable.ic_soft_on);
                lightLabel.setText(R.string.str_front_camera_flash);
                lightLabel.setSelected(true);
                break;
            case FLASH_LIGHT_ON:
                lightButton.setBackgroundResource(R.drawable.camera_btn_flash_light_on);
                lightLabel.setText(R.string.str_flash);
                lightLabel.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * Advances and redraws before calling the outer listener, so that listener already sees the
     * new mode through getCurStatusMode.
     */
    EffectsButton.OnClickEffectButtonListener innerClickListener = new EffectsButton.OnClickEffectButtonListener() {
        @Override
        public void onClickEffectButton() {
            lightMode = nextLightMode(lightMode);
            updateLightView(lightMode);
            if(clickListener != null) {
                clickListener.onClickEffectButton();
            }
        }
    };

    /**
     * Depends only on currentMode and the two flags and does not change lightMode. With both flags
     * true the cycle is LIGHT_OFF, SOFT_LIGHT_ON, FLASH_LIGHT_ON, LIGHT_OFF; with soft light only
     * it is LIGHT_OFF, SOFT_LIGHT_ON, LIGHT_OFF; without soft light, LIGHT_OFF goes to
     * FLASH_LIGHT_ON and back, even when flashAvailable is false.
     */
    public LightMode nextLightMode(LightMode currentMode) {
        LightMode mode = currentMode;
        switch (currentMode) {
            case LIGHT_OFF:
                if (softLightAvailable) {
                    mode = LightMode.SOFT_LIGHT_ON;
                } else {
                    mode = LightMode.FLASH_LIGHT_ON;
                }
                break;
            case SOFT_LIGHT_ON:
                // 针对软光、前置闪光灯等都有的情况，要先到闪光灯
                if(flashAvailable) {
                    mode = LightMode.FLASH_LIGHT_ON;
                }else {
                    mode = LightMode.LIGHT_OFF;
                }
                break;
            case FLASH_LIGHT_ON:
                mode = LightMode.LIGHT_OFF;
                break;
            default:
                break;
        }
        return mode;
    }

    public LightMode getCurStatusMode() {
        return lightMode;
    }

    /**
     * 闪光灯的模式
     */
    public enum LightMode {
        SOFT_LIGHT_ON,
        FLASH_LIGHT_ON,
        LIGHT_OFF,
    }

    View rootView;

    EffectsButton lightButton;

    TextView lightLabel;

    LightMode lightMode = LightMode.LIGHT_OFF;

    /**
     * Both start false, so before setLightAvailability a click moves LIGHT_OFF to FLASH_LIGHT_ON.
     */
    boolean softLightAvailable = false;
    boolean flashAvailable = false;

    EffectsButton.OnClickEffectButtonListener clickListener;
}
