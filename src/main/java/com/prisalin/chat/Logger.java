package com.prisalin.chat;

import android.util.Log;

import com.smart.framework.SmartApplication;

/**
 * Thin wrapper around android.util.Log with the simple name of a class as its tag. Debug and info
 * lines are written only while the application configuration says debug is on; errors always.
 */
public class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }

    private boolean isDebugOn() {
        // The application may not exist yet (class initialisers run early), so log in that case.
        return SmartApplication.REF_SMART_APPLICATION == null || SmartApplication.REF_SMART_APPLICATION.isDebugOn();
    }

    public void d(String message) {
        if (isDebugOn()) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public void i(String message) {
        if (isDebugOn()) {
            Log.i(tag, String.valueOf(message));
        }
    }

    public void e(String message) {
        Log.e(tag, String.valueOf(message));
    }

    public void e(String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
