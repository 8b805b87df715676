/* Stand-in for libsslx.so, the native engine's TLS library. Empty: nothing on the Java side calls into it. */
