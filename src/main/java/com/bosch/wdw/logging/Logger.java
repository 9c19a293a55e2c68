/*
 * Wraps android.util.Log with one shared instance, starting at WARN. Each output method compares
 * the held threshold against an Android priority and adds a fixed tag prefix, while debug output
 * is discarded at every level. setLevel maps a LogLevel by ordinal onto those priorities.
 */
package com.bosch.wdw.logging;

import android.util.Log;

import com.bosch.wdw.LogLevel;

public class Logger {

    private static final Logger instance = new Logger(Log.WARN);
    /**
     * Lower values log more: INFO lets warn and error through, ERROR only error; callers compare
     * it against Log.INFO before building debug text.
     */
    private int level;

    Logger(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    public void debug(String tag, String message) {
        // debug output is discarded
    }

    public void warn(String tag, String message) {
        if (level <= Log.WARN) {
            String prefixedTag = "[WDW-SDK] " + tag;
            Log.w(prefixedTag, message);
        }
    }

    public static Logger getInstance() {
        return instance;
    }

    public void error(String tag, String message) {
        if (level <= Log.ERROR) {
            String prefixedTag = "[WDW-SDK] " + tag;
            Log.e(prefixedTag, message);
        }
    }

    public void error(String tag, String message, Throwable t) {
        if (level <= Log.ERROR) {
            String prefixedTag = "[WDW-SDK] " + tag;
            Log.e(prefixedTag, message, t);
        }
    }

    /**
     * Maps by ordinal: 0 silences all, 1 ERROR, 2 WARN, 3 INFO; null or any other ordinal falls
     * back to WARN. Reordering LogLevel constants changes this mapping.
     */
    public void setLevel(LogLevel debugLevel) {
        if (debugLevel != null) {
            switch (debugLevel.ordinal()) {
                case 0:
                    // above every Android log priority, so nothing is logged
                    this.level = 99;
                    break;
                case 1:
                    this.level = Log.ERROR;
                    break;
                case 2:
                    this.level = Log.WARN;
                    break;
                case 3:
                    this.level = Log.INFO;
                    break;
                default:
                    this.level = Log.WARN;
                    break;
            }
        } else {
            this.level = Log.WARN;
        }
    }
}
