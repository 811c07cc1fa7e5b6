/*
 * Writes error messages to Android's log under one fixed tag.
 */
package com.lanrodex.sdk;

final class Log {
    private static final String TAG = "lanrodex";

    static void e(String message) {
        android.util.Log.e(TAG, message);
    }
}
