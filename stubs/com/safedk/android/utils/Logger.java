// Stand-in for SafeDK's Logger (com.safedk.android.utils.Logger), which the AppLovin SafeDK build
// plugin injects and no public artifact provides. It writes the instrumentation lines to the log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
