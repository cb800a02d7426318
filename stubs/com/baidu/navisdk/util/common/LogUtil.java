// Stand-in for the navigation SDK, which can't be had here: only the members the app calls.
package com.baidu.navisdk.util.common;

import android.util.Log;

public class LogUtil {
    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
