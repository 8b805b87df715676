/* Stand-in for libc++_shared.so, the C++ runtime the native engine links against. Empty: nothing on the Java side calls into it. */
