package com.lemon.faceu.sdk.utils;

/**
 * The log mode chosen in settings (1 by default).
 */
public class LogSwitch {
    /**
     * Plain static field with no synchronization; any code may change it.
     */
    public static int logMode = 1;
}
