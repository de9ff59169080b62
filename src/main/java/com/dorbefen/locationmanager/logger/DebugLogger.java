/*
 * Writes "debug event N" at debug level with a notice tag, only when the debug flag passed in is
 * true.
 */
package com.dorbefen.locationmanager.logger;

/**
 * Logs the tracker's numbered debug events while the debug setting is on.
 */
public class DebugLogger {
    public static void log(int event, boolean debug) {
        if (debug) {
            TSLog.logger.debug(TSLog.notice("debug event " + event));
        }
    }
}
