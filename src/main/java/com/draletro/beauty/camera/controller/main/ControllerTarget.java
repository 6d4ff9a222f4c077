package com.draletro.beauty.camera.controller.main;

/**
 * 控制的对象(目标)
 * */
public interface ControllerTarget {

}
