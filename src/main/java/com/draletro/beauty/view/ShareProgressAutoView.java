package com.draletro.beauty.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * A progress bar that advances by itself while work of unknown length runs: it climbs toward
 * 95% and slows down on the way; {@link #finish()} runs it to 100% and then tells the listener.
 * The parent view (the progress panel) is shown on start and hidden when done or cancelled.
 */
public class ShareProgressAutoView extends ProgressBar {
    private static final int MAX = 100;
    /**
     * The auto climb stops at 95, so the bar never looks done before finish().
     */
    private static final int AUTO_LIMIT = 95;
    private static final long TICK_MS = 100;

    public interface ProgressListener {
        void onProgress(int progress);

        void onFinish();
    }

    /**
     * The handler is on the main looper, so ticks touch the view on the UI thread whichever thread
     * calls start or finish.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View parentView;
    private ProgressListener listener;
    private boolean running;
    private boolean finishing;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            int progress = getProgress();
            // Auto steps shrink toward the limit: 9 at 0, 4 at 50, and 1 from 85 up. The climb
            // never passes 95.
            if (finishing) {
                progress = Math.min(MAX, progress + 10);
            } else if (progress < AUTO_LIMIT) {
                // Larger steps at first, one point at a time near the limit.
                progress += Math.max(1, (AUTO_LIMIT - progress) / 10);
            }
            setProgress(progress);
            if (listener != null) {
                listener.onProgress(progress);
            }
            // Only finishing ends the chain. At 95 the tick keeps running unchanged, so finish()
            // takes over without posting again.
            if (finishing && progress >= MAX) {
                // The flags are cleared before onFinish, so a start() called from onFinish is not
                // undone.
                running = false;
                finishing = false;
                if (parentView != null) {
                    parentView.setVisibility(GONE);
                }
                if (listener != null) {
                    listener.onFinish();
                }
                return;
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    public ShareProgressAutoView(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        setMax(MAX);
    }

    public ShareProgressAutoView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setMax(MAX);
    }

    public void setParentView(View parentView) {
        this.parentView = parentView;
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    /** Shows the panel and starts climbing from 0. */
    public void start() {
        // Removing the pending tick first keeps a restart from running two chains.
        handler.removeCallbacks(tick);
        setProgress(0);
        finishing = false;
        running = true;
        if (parentView != null) {
            parentView.setVisibility(VISIBLE);
        }
        handler.postDelayed(tick, TICK_MS);
    }

    /** The work is done: run to 100%, hide the panel, then call onFinish. */
    public void finish() {
        finishing = true;
        // While the chain is running it reads the flag by itself. After stop(), or before start(),
        // ticking resumes from the current progress.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    /** The work failed: stop where it is and leave the panel up (with its message). */
    public void stop() {
        running = false;
        finishing = false;
        handler.removeCallbacks(tick);
    }

    /** The user gave up: stop and hide the panel; the listener is not called. */
    public void cancelProgress() {
        // The progress goes back to 0 and neither listener method is called.
        stop();
        setProgress(0);
        if (parentView != null) {
            parentView.setVisibility(GONE);
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The remove guards against a second chain. running is kept through detach, so ticking
        // resumes here.
        handler.removeCallbacks(tick);
        if (running) {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending ticks are dropped while detached. running is left set so that attaching resumes
        // them.
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
