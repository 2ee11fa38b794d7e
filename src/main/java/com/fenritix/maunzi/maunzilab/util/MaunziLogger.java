/*
 * Wraps android.util.Log so that every call does nothing unless the static enabled flag is true;
 * logInfo and logError use the fixed tag "MaunziLog".
 */
package com.fenritix.maunzi.maunzilab.util;

import android.util.Log;

public class MaunziLogger {
    /**
     * Defaults to false, so nothing is logged until code sets it.
     */
    public static boolean enabled;

    public static final void logInfo(String message) {
        if (enabled) {
            logDebug("MaunziLog", message);
        }
    }

    public static final void logInfoWithTag(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    /**
     * Prints the stack trace instead of going through Log, and still only when enabled is true.
     */
    public static final void logException(Exception exception) {
        if (enabled) {
            exception.printStackTrace();
        }
    }

    public static final void logError(String errorMessage) {
        if (enabled) {
            logErrorWithTag("MaunziLog", errorMessage);
        }
    }

    public static final void logErrorWithTag(String tag, String errorMessage) {
        if (enabled) {
            Log.e(tag, errorMessage);
        }
    }

    public static final void logWarningWithTag(String tag, String warnMessage) {
        if (enabled) {
            Log.w(tag, warnMessage);
        }
    }

    public static final void logDebug(String tag, String debugMessage) {
        if (enabled) {
            Log.d(tag, debugMessage);
        }
    }

}
