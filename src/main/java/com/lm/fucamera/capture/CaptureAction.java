/*
 * Bundles one capture request for the renderer: a bit set of capture flags, an optional
 * ImageProcessor, a result callback and a list of output targets. The list starts empty and
 * getOutputs returns the same instance, so callers add targets through it.
 */
package com.lm.fucamera.capture;

import com.lm.fucamera.display.GlRenderer;
import com.lm.fucamera.display.ImageProcessor;
import com.lm.fucamera.display.OutputSink;

import java.util.ArrayList;
import java.util.List;

public class CaptureAction {
    private final List<OutputSink.OutputTarget> outputs = new ArrayList<OutputSink.OutputTarget>();
    private final int captureFlags;
    private final ImageProcessor processor;
    private final GlRenderer.ResultCallback callback;

    public CaptureAction(int captureFlags, ImageProcessor processor, GlRenderer.ResultCallback callback) {
        this.captureFlags = captureFlags;
        this.processor = processor;
        this.callback = callback;
    }

    /**
     * Creates a request with no processor; getProcessor then returns null.
     */
    public CaptureAction(int captureFlags, GlRenderer.ResultCallback callback) {
        this(captureFlags, null, callback);
    }

    public ImageProcessor getProcessor() {
        return processor;
    }

    public GlRenderer.ResultCallback getCallback() {
        return callback;
    }

    public List<OutputSink.OutputTarget> getOutputs() {
        return outputs;
    }

    /**
     * True only when every bit of captureFlag is set. For example, flags 0b101 queried with 0b100
     * give true, but with 0b110 give false. A query of 0 is always true.
     */
    public boolean hasFlags(int captureFlag) {
        return (captureFlags & captureFlag) == captureFlag;
    }

    @Override
    public String toString() {
        return "CaptureAction{" +
                "mCaptureFlags=" + captureFlags +
                ", mProcessor=" + processor +
                ", mCallback=" + callback +
                '}';
    }
}
