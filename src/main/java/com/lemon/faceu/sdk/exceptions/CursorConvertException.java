package com.lemon.faceu.sdk.exceptions;

/**
 * A database row that can't be read into its model object.
 */
public class CursorConvertException extends Exception {
    public CursorConvertException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause so its stack trace survives.
     */
    public CursorConvertException(String message, Throwable cause) {
        super(message, cause);
    }
}
