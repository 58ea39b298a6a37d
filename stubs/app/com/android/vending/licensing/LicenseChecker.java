/*
 * Stand-in for Google's licence library (com.android.vending.licensing), which is not served.
 * It stands for the licence server and always refuses: checkAccess answers dontAllow().
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    /**
     * Ignores its arguments; the library's constructor decodes the key and rejects a malformed
     * one.
     */
    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    /**
     * The licence server always answers "not licensed", on the main thread.
     */
    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.dontAllow();
            }
        });
    }

    public void onDestroy() {
    }
}
