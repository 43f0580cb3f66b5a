// Stands in for the xlog library's XLogLevel (outside code): the log levels that FLogConfig and FLog use,
// from the most detailed to LEVEL_NONE, which writes nothing.
package com.syvonix.xlog;

public enum XLogLevel {
    LEVEL_VERBOSE,
    LEVEL_DEBUG,
    LEVEL_INFO,
    LEVEL_WARNING,
    LEVEL_ERROR,
    LEVEL_NONE
}
