/* Stand-in for libcryptox.so, the native engine's crypto library. Empty: nothing on the Java side calls into it. */
