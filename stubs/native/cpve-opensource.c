/* Stand-in for libcpve-opensource.so, the open-source parts of the native media engine. Empty: nothing on the Java side calls into it. */
