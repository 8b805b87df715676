/* Stand-in for libcpve.so, the native media engine (cameras, codecs, media). Empty: nothing on the Java side calls into it. */
