package com.draletro.beauty;

import com.lemon.faceu.common.core.AppContext;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Robolectric starts a new application for each test in one process and, in doing so, drops the
 * receivers of the one before: this releases the previous test's core first, while they are held.
 * The new application's AppContext.init then finds that core released already.
 */
public class ReleaseCore implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        // False for the first test in the process, when there is no earlier core to release.
        if (AppContext.isInitialized()) {
            AppContext.getInstance().release();
        }
    }
}
