/*
 * Keeps a control target and an offset for subclasses such as ExposureAnimator, which read both
 * once the super constructor returns.
 */
package com.draletro.beauty.camera.controller;

import com.draletro.beauty.camera.controller.main.ControllerTarget;

public class ControllerParams {


    protected int offset;

    protected ControllerTarget controller;

    public ControllerParams(ControllerTarget controller, int offset) {
        this.offset = offset;
        this.controller = controller;
    }

}
