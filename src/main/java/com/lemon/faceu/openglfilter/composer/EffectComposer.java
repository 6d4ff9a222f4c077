package com.lemon.faceu.openglfilter.composer;

/**
 * A job that writes a composed video (watermark, music, silence, rotation, GIF) to an output
 * path in the background; the listener hears the outcome once.
 */
public interface EffectComposer {

    interface Listener {
        void onComplete(String outputPath);

        /**
         * Carries no cause; the job reports only that it failed.
         */
        void onFailure();
    }

    void setListener(Listener listener);

    void start();

    void stop();
}
