// Stand-in for the XLog logging library: configuration object and its builder.
// Only the console level is used by the stand-in; the file-log and crash-handler
// settings are accepted and have no effect.
package com.sum.xlog.core;

import android.content.Context;

public class XLogConfiguration {
    final LogLevel consoleLogLevel;

    private XLogConfiguration(Builder b) {
        this.consoleLogLevel = b.consoleLogLevel;
    }

    public static class Builder {
        private LogLevel consoleLogLevel = LogLevel.V;

        public Builder(Context context) {
        }

        public Builder setConsoleLogLevel(LogLevel level) {
            this.consoleLogLevel = level;
            return this;
        }

        public Builder setFileLogLevel(LogLevel level) {
            return this;
        }

        public Builder setCrashHandlerOpen(boolean open) {
            return this;
        }

        public Builder setOriginalHandler(Thread.UncaughtExceptionHandler handler) {
            return this;
        }

        public Builder setFileLogRetentionPeriod(int days) {
            return this;
        }

        public XLogConfiguration build() {
            return new XLogConfiguration(this);
        }
    }
}
