/*
 * Drives a hold, pending and cancel cycle for a target id and reports it to a listener on the main
 * thread. Public calls set holdState at once, clear queued callbacks and post START, END or
 * CANCELED messages; the handler then adjusts holdState again and invokes the listener. Entering
 * pending also schedules a cancel 2000 ms later, which a later hold, finish, cancel or
 * state-changing target switch removes. The handler reaches the controller through a
 * WeakReference, so queued messages do not keep it alive and are dropped once it is collected or
 * when the listener is null.
 */
package com.draletro.beauty.uimodule.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class HoldStateController {

    // state
    private final static int HOLD_STATE_IDLE = 0;
    /**
     * Together with IDLE above, these are the holdState values; isActive treats every one except
     * IDLE as active.
     */
    private final static int HOLD_STATE_PENDING = 1;
    private final static int HOLD_STATE_STARTED = 2;
    private final static int HOLD_STATE_CANCELED = 3;
    private final static int HOLD_STATE_FINISHED = 4;

    // msg
    private final static int CALLBACK_HOLD_START = 16;
    /**
     * Message codes handled on the main looper.
     */
    private final static int CALLBACK_HOLD_END = 17;
    private final static int CALLBACK_HOLD_CANCELED = 18;

    private HoldStateListener listener = null;
    /**
     * Last id passed to onTargetChanged, starting at 0.
     */
    private long activeId = 0;
    private Handler mHandler = null;
    private int holdState = 0;

    public interface HoldStateListener {
        void onHoldStarted();
        void onHoldEnded();
        void onCancelled();
    }

    private static class HoldStateHandler extends Handler {
        private WeakReference<HoldStateController> controllerRef = null;

        private HoldStateHandler(Looper looper, HoldStateController controller) {
            super(looper);
            controllerRef = new WeakReference<HoldStateController>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            // Returns without effect when the controller is gone or has no listener.
            if (controllerRef == null) {
                return;
            }
            HoldStateController controller = controllerRef.get();
            if (controller == null || controller.listener == null) {
                return;
            }

            switch (msg.what) {
                case CALLBACK_HOLD_START: {
                    // A START posted by hold keeps STARTED, while one posted by enterPending
                    // leaves PENDING.
                    if (controller.holdState != HOLD_STATE_STARTED) {
                        controller.holdState = HOLD_STATE_PENDING;
                    }
                    controller.listener.onHoldStarted();
                    break;
                }
                case CALLBACK_HOLD_END: {
                    // After onTargetChanged(10000), activeId is 10000, so holdState keeps its
                    // value while onHoldEnded still fires; e.g. STARTED stays STARTED.
                    if (controller.activeId != 10000) {
                        controller.holdState = HOLD_STATE_IDLE;
                    }
                    controller.listener.onHoldEnded();
                    break;
                }
                case CALLBACK_HOLD_CANCELED: {
                    // The delayed cancel ends in FINISHED, which isActive still counts as active.
                    controller.holdState = HOLD_STATE_FINISHED;
                    controller.listener.onCancelled();
                    break;
                }
                default:
                    break;
            }
        }
    }

    public HoldStateController(HoldStateListener listener) {
        this.listener = listener;
        mHandler = new HoldStateHandler(Looper.getMainLooper(), this);
    }

    /**
     * Id 10000 clears the queue and posts END. The current id again toggles the state: active goes
     * idle, idle goes pending. A different id restarts pending only if active. activeId is updated
     * in every case. Example: with activeId 5 and idle, onTargetChanged(5) sets PENDING and posts
     * START now and CANCELED after 2000 ms. Unless something clears it, that ends in FINISHED with
     * onCancelled.
     */
    public void onTargetChanged(long targetId) {
        if (targetId == 10000) {
            mHandler.removeMessages(CALLBACK_HOLD_START);
            mHandler.removeMessages(CALLBACK_HOLD_END);
            mHandler.removeMessages(CALLBACK_HOLD_CANCELED);
            mHandler.sendEmptyMessage(CALLBACK_HOLD_END);
        } else if (this.activeId == targetId) {
            if (isActive()) {
                enterIdle();
            } else {
                enterPending();
            }
        } else {
            if (isActive()) {
                enterPending();
            }
        }
        activeId = targetId;
    }

    /**
     * Repeated holds while STARTED do nothing; otherwise every queued callback is replaced by a
     * single START.
     */
    public void hold() {
        if (holdState == HOLD_STATE_STARTED) {
            return;
        }
        holdState = HOLD_STATE_STARTED;

        mHandler.removeMessages(CALLBACK_HOLD_END);
        mHandler.removeMessages(CALLBACK_HOLD_START);
        mHandler.removeMessages(CALLBACK_HOLD_CANCELED);

        mHandler.sendEmptyMessage(CALLBACK_HOLD_START);
    }

    /**
     * A queued START is kept, while END and earlier cancels are replaced by a cancel 2000 ms
     * later, after which the handler sets FINISHED.
     */
    public void cancel() {
        holdState = HOLD_STATE_CANCELED;

        mHandler.removeMessages(CALLBACK_HOLD_END);
        mHandler.removeMessages(CALLBACK_HOLD_CANCELED);
        mHandler.sendEmptyMessageDelayed(CALLBACK_HOLD_CANCELED, 2000);
    }

    /**
     * Clears every queued callback and posts END, leaving holdState IDLE.
     */
    public void finish() {
        enterIdle();
    }

    /**
     * Posts START now and CANCELED after 2000 ms unless a later transition clears it first.
     */
    private void enterPending() {
        holdState = HOLD_STATE_PENDING;

        mHandler.removeMessages(CALLBACK_HOLD_START);
        mHandler.removeMessages(CALLBACK_HOLD_END);
        mHandler.removeMessages(CALLBACK_HOLD_CANCELED);

        mHandler.sendEmptyMessage(CALLBACK_HOLD_START);
        mHandler.sendEmptyMessageDelayed(CALLBACK_HOLD_CANCELED, 2000);
    }

    private void enterIdle() {
        holdState = HOLD_STATE_IDLE;

        mHandler.removeMessages(CALLBACK_HOLD_START);
        mHandler.removeMessages(CALLBACK_HOLD_END);
        mHandler.removeMessages(CALLBACK_HOLD_CANCELED);

        mHandler.sendEmptyMessage(CALLBACK_HOLD_END);
    }

    private boolean isActive() {
        return holdState != HOLD_STATE_IDLE;
    }
}
