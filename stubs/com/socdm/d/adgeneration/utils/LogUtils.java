/*
 * Stand-in for the banner ad SDK's logger (not served here): writes to the platform log.
 */
package com.socdm.d.adgeneration.utils;

import android.util.Log;

public class LogUtils {
    public static void d(String message) {
        Log.d("ADG", message == null ? "" : message);
    }
}
