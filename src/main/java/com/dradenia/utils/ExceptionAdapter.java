/*
 * The wrapped exception becomes the cause, so callers can recover it with getCause.
 */
package com.dradenia.utils;

/**
 * Carries a checked exception out of a method that cannot declare it.
 */
public class ExceptionAdapter extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ExceptionAdapter(Exception e) {
        super(e);
    }
}
