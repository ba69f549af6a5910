// Stand-in for the XLog logging library: log levels, lowest (V) to highest (E).
package com.sum.xlog.core;

public enum LogLevel {
    V, D, I, W, E
}
