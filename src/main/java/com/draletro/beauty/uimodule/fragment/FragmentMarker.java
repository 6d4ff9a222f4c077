package com.draletro.beauty.uimodule.fragment;

/**
 * 标志Fragment的接口
 */

public interface FragmentMarker {}
