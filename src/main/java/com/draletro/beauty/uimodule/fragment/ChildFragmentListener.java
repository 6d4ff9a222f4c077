/*
 * Callback pair a host receives when a child FuFragment attaches or detaches.
 */
package com.draletro.beauty.uimodule.fragment;

public interface ChildFragmentListener {
    void onChildDetached();
    void onChildAttached(FuFragment childFragment);
}
