package com.lemon.faceu.sdk.exceptions;

/**
 * The audio recorder could not be set up (no microphone permission, or the device refused it).
 */
public class AudioUninitializedException extends Exception {

    /**
     * Checked exception: callers must catch or declare it.
     */
    public AudioUninitializedException(String message) {
        super(message);
    }
}
