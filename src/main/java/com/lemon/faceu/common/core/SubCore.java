package com.lemon.faceu.common.core;

/**
 * A part of the app that AppContext starts with its service and releases with it.
 */
public interface SubCore {
    void onInit(SubCoreHost host);

    /**
     * The counterpart of onInit, called when AppContext releases its service.
     */
    void onRelease();
}
