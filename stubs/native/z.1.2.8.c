/* Stand-in for libz.1.2.8.so, zlib 1.2.8, used by the native engine. Empty: nothing on the Java side calls into it. */
