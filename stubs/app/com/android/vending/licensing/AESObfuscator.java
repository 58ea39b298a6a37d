/*
 * Stand-in for Google's licence library (com.android.vending.licensing), which is not served.
 * It stands for the licence server and always refuses: checkAccess answers dontAllow().
 */
package com.android.vending.licensing;

public class AESObfuscator {

    /**
     * Ignores its arguments; the library's constructor derives an AES key from them.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
