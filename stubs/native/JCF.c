/* Stand-in for libJCF.so, the native call engine; its Java side is the stand-in in stubs/java/com/cisco/jabber/jcf. Empty: nothing on the Java side calls into it. */
