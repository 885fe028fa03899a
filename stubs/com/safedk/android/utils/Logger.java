// Stand-in for AppLovin SafeDK's Logger (SafeDK is not served by a registry): the log call SafeDK
// puts before instrumented calls; it writes the line to the Android log under the tag "SafeDK".
package com.safedk.android.utils;

import android.util.Log;

public class Logger {

    public static final String TAG = "SafeDK";

    private Logger() {
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
