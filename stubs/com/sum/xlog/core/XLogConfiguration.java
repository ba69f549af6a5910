// Stand-in for the XLog logging library: configuration object and its builder.
// Only the console level is used by the stand-in; the file-log and crash-handler
// settings are kept in fields but have no effect.
package com.sum.xlog.core;

import android.content.Context;

public class XLogConfiguration {
    final Context context;
    final LogLevel consoleLogLevel;
    final LogLevel fileLogLevel;
    final boolean crashHandlerOpen;
    final Thread.UncaughtExceptionHandler originalHandler;
    final int fileLogRetentionPeriod;

    private XLogConfiguration(Builder b) {
        this.context = b.context;
        this.consoleLogLevel = b.consoleLogLevel;
        this.fileLogLevel = b.fileLogLevel;
        this.crashHandlerOpen = b.crashHandlerOpen;
        this.originalHandler = b.originalHandler;
        this.fileLogRetentionPeriod = b.fileLogRetentionPeriod;
    }

    public LogLevel getConsoleLogLevel() {
        return consoleLogLevel;
    }

    public LogLevel getFileLogLevel() {
        return fileLogLevel;
    }

    public boolean isCrashHandlerOpen() {
        return crashHandlerOpen;
    }

    public Thread.UncaughtExceptionHandler getOriginalHandler() {
        return originalHandler;
    }

    public int getFileLogRetentionPeriod() {
        return fileLogRetentionPeriod;
    }

    public static class Builder {
        private final Context context;
        private LogLevel consoleLogLevel = LogLevel.V;
        private LogLevel fileLogLevel = LogLevel.V;
        private boolean crashHandlerOpen;
        private Thread.UncaughtExceptionHandler originalHandler;
        private int fileLogRetentionPeriod;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setConsoleLogLevel(LogLevel level) {
            this.consoleLogLevel = level;
            return this;
        }

        public Builder setFileLogLevel(LogLevel level) {
            this.fileLogLevel = level;
            return this;
        }

        public Builder setCrashHandlerOpen(boolean open) {
            this.crashHandlerOpen = open;
            return this;
        }

        public Builder setOriginalHandler(Thread.UncaughtExceptionHandler handler) {
            this.originalHandler = handler;
            return this;
        }

        public Builder setFileLogRetentionPeriod(int days) {
            this.fileLogRetentionPeriod = days;
            return this;
        }

        public XLogConfiguration build() {
            return new XLogConfiguration(this);
        }
    }
}
