/*
 * Base for controllers: the constructor builds a target from the view with createController, then
 * passes it and the offset to bindController. Both run before any subclass field initializer or
 * constructor body.
 */
package com.draletro.beauty.camera.controller;

import android.view.View;

import com.draletro.beauty.camera.controller.main.ControllerTarget;

/**
 * 控制器
 */
public abstract class AbstractController {

    protected ControllerTarget controller;

    public AbstractController(View view, int offset) {
        controller = createController(view);
        bindController(controller, offset);
    }

    /**
     * 创建需要的对象
     * */
    protected abstract ControllerTarget createController(View view);

    /**
     * 绑定对象和设置参数
     * @param offset 偏移量
     * */
    protected abstract void bindController(ControllerTarget controller, int offset);

}
