package com.bosch.wdw;

/**
 * Logger.setLevel maps these by ordinal, so their order is fixed: silent, error, warn, info.
 */
public enum LogLevel {
    Silent, Error, Warn, Info
}
