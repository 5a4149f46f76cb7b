package com.zenvevex.android.commons.util;

import android.util.Log;

/**
 * Thin wrapper over {@link Log} that accepts null messages.
 */
public final class GoLog {

    private GoLog() {
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }
}
