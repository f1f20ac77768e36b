// Stand-in for the Adjust SDK (not served): its log levels.
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR, SUPPRESS
}
