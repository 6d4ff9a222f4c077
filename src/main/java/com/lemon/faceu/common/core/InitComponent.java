package com.lemon.faceu.common.core;

/**
 * A component that the launch registry starts once.
 */
public interface InitComponent {
    /**
     * Does the component's setup; nothing here guards against a second call.
     */
    void init();
}
