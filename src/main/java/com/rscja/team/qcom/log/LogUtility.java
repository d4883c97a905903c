/*
 * Wraps Android's Log: debug messages pass only while the static debug flag, which starts true, is
 * set, and errors always pass.
 */
package com.rscja.team.qcom.log;

import android.util.Log;

/**
 * 日志工具类
 */
public class LogUtility {
    private static boolean debug = true;

    public static boolean isDebug() {
        return debug;
    }

    public static void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
