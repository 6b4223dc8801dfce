/*
 * A singleton holding two flags, both off by default; volatile makes a change made on one thread
 * visible to the threads that read the flags, such as MgLog.
 */
package com.prinoren.core.common.util;

/** Switches for the SDK log and debug mode (set from the log.tag.mglog / log.tag.mgdebug properties). */
public class DebugUtils {
    private static final DebugUtils instance = new DebugUtils();

    public static DebugUtils getInstance() {
        return instance;
    }

    private volatile boolean logEnable;
    private volatile boolean debugMode;

    public void enableLog(boolean enable) {
        logEnable = enable;
    }

    public void enableDebug(boolean enable) {
        debugMode = enable;
    }

    public boolean isLogEnable() {
        return logEnable;
    }

    public boolean isDebugMode() {
        return debugMode;
    }
}
