package com.cisco.jabber.guest.api;

/**
 * Sets the levels of the native loggers. The natives live in the library "csfloghelper", which
 * JcfJabberGuestCall loads.
 */
public class CSFLogHelper {
    /**
     * The native call engine writes its log to logFile.
     */
    public static native void setCsfLoggingLevel(int level, String logFile);

    public static native void setCpveLoggingLevel(int level);

    public static native void setGlobalLogLevel(int level);
}
