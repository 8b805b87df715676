/* Stand-in for libsrtp.so, the native engine's SRTP (secure media) library. Empty: nothing on the Java side calls into it. */
