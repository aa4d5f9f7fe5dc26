// Stand-in for Google Analytics' Logger (play-services-analytics is not served by Maven Central): holds the log level.
package com.google.android.gms.analytics;

public class Logger {
    private int mLogLevel;

    public void setLogLevel(int level) {
        mLogLevel = level;
    }

    public int getLogLevel() {
        return mLogLevel;
    }
}
