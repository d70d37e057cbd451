/*
 * Formats with String.format and logs at debug level under the fixed tag "MyLog", which the tests
 * read back.
 */
package com.solrovia.regaimronen.utils;

import android.util.Log;

public class MyLog {
    private static final String TAG = "MyLog";

    public static void d(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }
}
