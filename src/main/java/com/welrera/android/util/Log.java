/*
 * Forwards Android-style tagged log calls (v, d, i, w, e) to an SLF4J logger named by the tag,
 * mapping verbose to trace and the rest to the matching level.
 */
package com.welrera.android.util;

import org.slf4j.LoggerFactory;

public class Log {

    public static void v(String tag, String message) {
        LoggerFactory.getLogger(tag).trace(message);
    }

    public static void d(String tag, String message) {
        LoggerFactory.getLogger(tag).debug(message);
    }

    public static void i(String tag, String message) {
        LoggerFactory.getLogger(tag).info(message);
    }

    public static void w(String tag, String message) {
        LoggerFactory.getLogger(tag).warn(message);
    }

    public static void e(String tag, String message) {
        LoggerFactory.getLogger(tag).error(message);
    }

}
