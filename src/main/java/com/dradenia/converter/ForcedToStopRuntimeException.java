/*
 * Unchecked exception used to halt a conversion; as a RuntimeException it needs no throws clause
 * on its way out, and its four constructors pass message and cause straight to RuntimeException.
 */
package com.dradenia.converter;

/**
 * 
 * Thrown to force the convertion to stop.
 * 
 */
public class ForcedToStopRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ForcedToStopRuntimeException() {
        super();
    }

    public ForcedToStopRuntimeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ForcedToStopRuntimeException(String detailMessage) {
        super(detailMessage);
    }

    public ForcedToStopRuntimeException(Throwable throwable) {
        super(throwable);
    }
}
