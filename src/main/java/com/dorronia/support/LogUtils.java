/*
 * Static logging hooks whose bodies discard every exception and message.
 */
package com.dorronia.support;

public class LogUtils {
    public static void logException(Exception e) {
    }

    public static void logMessage(String msg) {
    }
}
