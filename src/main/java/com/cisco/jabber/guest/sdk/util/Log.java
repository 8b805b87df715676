package com.cisco.jabber.guest.sdk.util;

import com.cisco.jabber.guest.sdk.JabberGuestCall;
import com.cisco.jabber.guest.sdk.jcf.JcfJabberGuestCall;

/**
 * Level-filtered logging over android.util.Log. One level scale serves the SDK and the native
 * loggers: 0 is off, then Error 1, Warning 2, Info 3, Debug 4, Verbose 5 and Trace 6. A message is
 * written when its level is at or below the current level.
 */
public class Log {
    private static final int LOG_LEVEL_NONE = 0;
    private static final int LOG_LEVEL_ERROR = 1;
    private static final int LOG_LEVEL_WARNING = 2;
    private static final int LOG_LEVEL_INFO = 3;
    private static final int LOG_LEVEL_DEBUG = 4;
    private static final int LOG_LEVEL_VERBOSE = 5;
    private static final int LOG_LEVEL_TRACE = 6;

    private static int sLogLevel = LOG_LEVEL_WARNING;
    private static int sJcfLogLevel = LOG_LEVEL_WARNING;
    private static int sCpveLogLevel = LOG_LEVEL_WARNING;
    private static boolean sGlobalLoggingEnabled = true;

    private Log() {
    }

    /**
     * Matching is exact and case-sensitive, as in the settings. Any other value, null included,
     * gives the Warning level.
     */
    public static int convertLogLevelString(String level) {
        if ("Error".equals(level)) {
            return LOG_LEVEL_ERROR;
        } else if ("Info".equals(level)) {
            return LOG_LEVEL_INFO;
        } else if ("Debug".equals(level)) {
            return LOG_LEVEL_DEBUG;
        } else if ("Verbose".equals(level)) {
            return LOG_LEVEL_VERBOSE;
        } else if ("Trace".equals(level)) {
            return LOG_LEVEL_TRACE;
        }
        return LOG_LEVEL_WARNING;
    }

    /**
     * The level of the SDK's own output. A new call also starts its native logger at this level.
     */
    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static int getLogLevel() {
        return sLogLevel;
    }

    /**
     * Stored, and applied at once to the native call engine of the current call, if there is one.
     */
    public static void setJcfLogLevel(int level) {
        sJcfLogLevel = level;
        JcfJabberGuestCall call = getJcfCall();
        if (null != call) {
            call.setJcfLogLevel(sJcfLogLevel);
        }
    }

    /**
     * Stored, and applied at once to the media engine of the current call, if there is one.
     */
    public static void setCpveLogLevel(int level) {
        sCpveLogLevel = level;
        JcfJabberGuestCall call = getJcfCall();
        if (null != call) {
            call.setCpveLogLevel(sCpveLogLevel);
        }
    }

    /**
     * Turns all output on or off. The native loggers of the current call are opened to their own
     * levels (Trace as the global level) or shut off (0).
     */
    public static void setGlobalLoggingEnable(boolean enabled) {
        sGlobalLoggingEnabled = enabled;
        JcfJabberGuestCall call = getJcfCall();
        if (null != call) {
            call.setGlobalLogLevel(enabled ? LOG_LEVEL_TRACE : LOG_LEVEL_NONE);
        }
    }

    public static void d(String tag, String msg) {
        if (isLoggable(LOG_LEVEL_DEBUG)) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isLoggable(LOG_LEVEL_DEBUG)) {
            android.util.Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (isLoggable(LOG_LEVEL_INFO)) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isLoggable(LOG_LEVEL_WARNING)) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (isLoggable(LOG_LEVEL_WARNING)) {
            android.util.Log.w(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (isLoggable(LOG_LEVEL_ERROR)) {
            android.util.Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (isLoggable(LOG_LEVEL_ERROR)) {
            android.util.Log.e(tag, msg, tr);
        }
    }

    private static boolean isLoggable(int level) {
        return sGlobalLoggingEnabled && level <= sLogLevel;
    }

    private static JcfJabberGuestCall getJcfCall() {
        JabberGuestCall call = JabberGuestCall.getInstance();
        return call instanceof JcfJabberGuestCall ? (JcfJabberGuestCall) call : null;
    }
}
