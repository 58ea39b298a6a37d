/*
 * A Robolectric shadow of ExcelViewerApplication that answers true to isProVersion and false to
 * isFreeVersion. It applies only in tests that list it among their shadows.
 */
package com.gallania.viewer.excel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * Makes the application the pro build for the test that asks for it.
 */
@Implements(ExcelViewerApplication.class)
public class ShadowProBuild extends ShadowApplication {

    @Implementation
    public boolean isProVersion() {
        return true;
    }

    @Implementation
    public boolean isFreeVersion() {
        return false;
    }
}
