/*
 * Holds a volatile stop flag that another thread can set to ask a running conversion to end.
 */
package com.dradenia.converter;

/**
 * HTML converter driven by POI's event model; the service only asks a running one to stop.
 */
public class POIEventHtmlWbkConverter {

    private volatile boolean stopProcessing;

    public void setStopProcessing(boolean stopProcessing) {
        this.stopProcessing = stopProcessing;
    }
}
