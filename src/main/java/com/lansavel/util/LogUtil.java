/*
 * Info-level and error-level wrappers over android.util.Log; the switch is read on every call, so
 * turning it off silences later messages at once.
 */
package com.lansavel.util;

import android.util.Log;

/**
 * The pay SDK's log: it writes only while PublicUtils.LOG_SWITCH is on.
 */
public class LogUtil {

    public static void printInfo(String tag, String msg) {
        if (PublicUtils.LOG_SWITCH) {
            Log.i(tag, msg);
        }
    }

    public static void printError(String tag, String msg) {
        if (PublicUtils.LOG_SWITCH) {
            Log.e(tag, msg);
        }
    }
}
