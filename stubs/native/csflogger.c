/* Stand-in for libcsflogger.so, the native engine's logger. Empty: nothing on the Java side calls into it. */
