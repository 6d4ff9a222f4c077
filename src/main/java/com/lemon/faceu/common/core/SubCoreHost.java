package com.lemon.faceu.common.core;

/**
 * What AppContext hands its sub cores when it starts them.
 */
public interface SubCoreHost {
}
