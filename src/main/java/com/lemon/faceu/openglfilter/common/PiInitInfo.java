package com.lemon.faceu.openglfilter.common;

/**
 * Start-up values handed to the pi effect engine.
 */
public class PiInitInfo {
    /**
     * Default values: no resource directory and debug off.
     */
    public String resourceDir = "";
    public boolean debug = false;
}
