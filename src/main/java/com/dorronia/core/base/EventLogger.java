package com.dorronia.core.base;

import com.dorronia.support.LogUtils;

/**
 * Writes module events to the app's log.
 */
public final class EventLogger {

    public static void log(LogEvent event) {
        LogUtils.logMessage(event.toString());
    }
}
