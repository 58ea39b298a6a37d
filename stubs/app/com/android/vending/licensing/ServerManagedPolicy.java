/*
 * Stand-in for Google's licence library (com.android.vending.licensing), which is not served.
 * It stands for the licence server and always refuses: checkAccess answers dontAllow().
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
