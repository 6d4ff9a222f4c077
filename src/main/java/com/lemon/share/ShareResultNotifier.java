package com.lemon.share;

/**
 * Hands the outcome of a share (reported by the share activities) to whoever started it.
 */
public class ShareResultNotifier {

    public interface Listener {
        void onSuccess();

        void onError(int code, String msg);

        void onCancel();
    }

    private static final ShareResultNotifier INSTANCE = new ShareResultNotifier();
    /**
     * volatile so a listener set on one thread is seen by outcomes reported on another.
     */
    private volatile Listener listener;

    public static ShareResultNotifier getInstance() {
        return INSTANCE;
    }

    /** The one listener that hears the next outcomes; null to stop listening. */
    public void setListener(Listener listener) {
        // Replaces the previous listener; outcomes go to one listener only.
        this.listener = listener;
    }

    public void onSuccess() {
        // Read once so a concurrent setListener(null) cannot clear it between the check and the
        // call.
        Listener l = listener;
        if (l != null) {
            l.onSuccess();
        }
    }

    /** code 1: the starting activity is gone; 2: the share app reported a failure. */
    public void onError(int code, String msg) {
        Listener l = listener;
        if (l != null) {
            l.onError(code, msg);
        }
    }

    public void onCancel() {
        Listener l = listener;
        if (l != null) {
            l.onCancel();
        }
    }
}
