/*
 * Owns one native result handle and frees it once through a shared static LMDetector, either on an
 * explicit destroy call or when the object is finalized.
 */
package com.lm.cvlib.common;

import com.lm.cvlib.jni.LMDetector;

public class CvResultHandle {


    private long handle;
    private static LMDetector lmDetector = new LMDetector();


    public CvResultHandle(long handle) {
        this.handle = handle;
    }


    /**
     * The handle is zeroed after release, so a later call, including the one from finalize, skips
     * freeing it again.
     */
    public synchronized void destroy() {
        if (handle != 0) {
            lmDetector.destroyLMResult(handle);
            handle = 0;
        }
    }

    public long getHandle() {
        return handle;
    }

    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }
}
