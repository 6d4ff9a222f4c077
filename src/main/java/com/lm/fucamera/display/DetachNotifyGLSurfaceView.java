/*
 * GLSurfaceView that tells a registered listener it is leaving its window before GLSurfaceView's
 * own detach handling runs.
 */
package com.lm.fucamera.display;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.View;

public class DetachNotifyGLSurfaceView extends GLSurfaceView {
    interface OnDetachingFromWindowListener {
        void onDetach(View view);
    }

    private OnDetachingFromWindowListener detachListener;

    public DetachNotifyGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDetachingFromWindowListener(OnDetachingFromWindowListener listener) {
        detachListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Called before super so the listener acts while the GL thread still runs.
        if (detachListener != null) {
            detachListener.onDetach(this);
        }
        super.onDetachedFromWindow();
    }
}
